/*
 * ViewPager adapter that builds a new ImageView for each page from the drawable id at that
 * position, scaled to fit and centred, and removes it when the pager drops the page.
 */
package gr.cytaza.tachograph;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages through the given drawables, one full-page image each.
 */
public class ImageAdapter extends PagerAdapter {

    private Context mContext;

    private int[] mImageIds;

    public ImageAdapter(Context context, int[] imageIds) {
        mContext = context;
        mImageIds = imageIds;
    }

    @Override
    public int getCount() {
        // The page count is the array length, so an empty array shows no pages.
        return mImageIds.length;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(mImageIds[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Views are never reused: coming back to a page builds a new ImageView.
        container.removeView((View) object);
    }
}
