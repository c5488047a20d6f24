/*
 * Keeps a static reference to the last view given to setupItem, and holds a position-id string in
 * LibraryObject. setupItem stores the view and attaches an empty click listener to its location
 * image.
 */
package gr.cytaza.tachograph;

import android.view.View;
import android.widget.ImageView;

public class Utils {
    /**
     * Overwritten by each setupItem call, so it points at the most recent view.
     */
    static View theView;

    public static class LibraryObject {
        private String mPositionID;

        // only mPositionID is initialized in the constructor
        public LibraryObject(final String PositionID) {
            mPositionID = PositionID;
        }

        // returns the mPositionID String
        public String getPositionID() {
            return mPositionID;
        }

    }

    public static void setupItem(final View view, final LibraryObject libraryObject) {
        theView = view;
        ImageView locationImage = view.findViewById(R.id.location_image);
        // click listener without any action
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
