/*
 * Keeps a reference to the collapsed layout's title text view, found once in its private
 * constructor.
 */
package gr.cytaza.tachograph;

import android.view.View;
import android.widget.TextView;

public final class SampleCollapsedViewHolder {
    private TextView mTitleTextView;

    private SampleCollapsedViewHolder(View parent) {
        mTitleTextView = parent
                .findViewById(R.id.sample_layout_collapsed_title);
    }
}
