/*
 * Binds a list of Projects to list rows: each row shows the project's label and a logo fetched off
 * the main thread, and tapping a row records that project as the current one. The click handler
 * writes the project's fields into default shared preferences under the keys ProjectsActivity
 * clears, then replaces the content_fragment container with LoginActivity on the back stack.
 * DownloadImageTask opens the logo URL on a background thread and sets the decoded bitmap on the
 * row's ImageView afterward.
 */
package gr.cytaza.tachograph;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.activities.LoginActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProjectsAdapter extends BaseAdapter {

    /**
     * Holds the caller's list, not a copy, so changes ProjectsActivity makes to it show up here.
     */
    private List<Projects> projects = new ArrayList<>();

    /**
     * Supplies the context and fragment manager used when a row is tapped.
     */
    private ProjectsActivity activity;

    public ProjectsAdapter(List<Projects> projects, ProjectsActivity _activity) {
        this.projects = projects;
        this.activity = _activity;
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int position) {
        return projects.get(position);
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row and starts a new download,
        // including for rows scrolled back into view.
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_adapter_item, parent, false);
        final Projects item = projects.get(position);

        TextView project_label = result.findViewById(R.id.projectlabel);
        project_label.setText(item.getProjectLabel());

        String image_url_white_logo = "";
        // With api_url U and white logo "a.png" the URL is U + "/images/projects/a.png"; a null
        // white logo falls back to U + "/images/logo.png".
        if (item.getProjectWhiteLogo() != null) {
            image_url_white_logo = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/images/projects/" + item.getProjectWhiteLogo();

            DownloadImageTask task = new DownloadImageTask(result.findViewById(R.id.project_logo));

            task.execute(image_url_white_logo);
        }
        else {
            image_url_white_logo = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/images/logo.png";

            DownloadImageTask task = new DownloadImageTask(result.findViewById(R.id.project_logo));

            task.execute(image_url_white_logo);
        }
        
        LinearLayout current_project = result.findViewById(R.id.theproject);

        current_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every getter here except getProjectWhiteLogo is followed by toString, so a null
                // in those fields throws before anything is saved.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ProjectsAdapter.this.activity.getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ProjectID", item.getProjectID().toString());
                editor.putString("ProjectLogo", item.getProjectLogo().toString());
                editor.putString("ProjectLabel", item.getProjectLabel().toString());
                editor.putString("ProjectInvoiceLogo", item.getProjectInvoiceLogo().toString());
                editor.putString("ProjectWhiteLogo", item.getProjectWhiteLogo());
                editor.putString("ProjectColor", item.getProjectColor().toString());
                editor.putString("ProjectLat", item.getProjectLat().toString());
                editor.putString("ProjectLng", item.getProjectLng().toString());
                editor.apply();

                // Adding to the back stack lets the back button return to this list.
                FragmentTransaction transaction = ProjectsAdapter.this.activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                transaction.commit();
            }
        });

        return result;
    }

    @Override
    public long getItemId(int item) {
        // Row ids are simply positions.
        return item;
    }

    /**
     * One task serves one ImageView: the download runs in doInBackground and the view update in
     * onPostExecute on the main thread.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String urldisplay = urls[0];
            Bitmap logo = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                logo = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the ImageView's image.
            bmImage.setImageBitmap(result);
        }
    }

}
