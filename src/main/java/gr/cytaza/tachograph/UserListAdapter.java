/*
 * Adapts User objects to a ListView. Each row shows the user's name, email and mobile, odd rows
 * get a translucent background, and users in group "1" get the company icon. The adapter works on
 * its own copy of the list passed to the constructor or to setData.
 */
package gr.cytaza.tachograph;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.cytaza.tachograph.models.User;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    Context context;
    ArrayList<User> data;

    public UserListAdapter(Context context, ArrayList<User> objects) {
        this.context = context;
        // Copying means later changes to the caller's list do not reach the adapter until setData
        // is called.
        this.data = new ArrayList<User>();
        this.data.addAll(objects);
    }

    public void setData(ArrayList<User> newData) {
        data.clear();
        // The field is pointed at a new list holding newData's items, and notifyDataSetChanged
        // makes the ListView redraw its rows.
        data = new ArrayList<User>();
        data.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the user's string id parsed as a long; a non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(data.get(i).getId());
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Each call inflates a fresh row instead of reusing the passed-in view. Every row
        // therefore starts from the layout's defaults, so only odd rows and group "1" users need
        // anything set.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_display_row, parent, false);
        // For example, rows 1, 3 and 5 get white_trans, and rows 0, 2 and 4 keep the layout
        // background.
        if (i % 2 == 1) {
            v.setBackgroundColor(context.getColor(R.color.white_trans));
        }
        TextView userName = v.findViewById(R.id.display_user_name);
        TextView userEmail = v.findViewById(R.id.display_user_email);
        TextView userMobile = v.findViewById(R.id.display_user_mobile);

        final User user = data.get(i);
        userName.setText(user.getFirst_name() + " " + user.getLast_name());
        userEmail.setText(user.getEmail());
        userMobile.setText(user.getMobile());

        if (user.getUser_group().equals("1")) {
            // company users get the company icon
            ImageView userIcon = v.findViewById(R.id.user_display_icon);
            userIcon.setImageResource(R.drawable.company);
        }

        return v;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
