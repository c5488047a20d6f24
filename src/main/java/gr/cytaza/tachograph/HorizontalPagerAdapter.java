/*
 * Supplies a ViewPager with one page per Utils.LibraryObject entry: each page is inflated from
 * pager_adapter_item, filled through Utils.setupItem, and tagged by its position. Returning
 * POSITION_NONE makes every page rebuild when notifyDataSetChanged is called.
 */
package gr.cytaza.tachograph;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class HorizontalPagerAdapter extends PagerAdapter {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private boolean mIsTwoWay;

    public Utils.LibraryObject[] LIBRARIES;

    public HorizontalPagerAdapter(final Context context, final boolean isTwoWay,
                                  Utils.LibraryObject[] _LIBRARIES) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mIsTwoWay = isTwoWay;
        LIBRARIES = _LIBRARIES;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // In two-way mode the count is fixed at 6 whatever LIBRARIES holds. Otherwise it is the
        // array length, or 0 when the array is null.
        return LIBRARIES != null ? !mIsTwoWay ? LIBRARIES.length : 6 : !mIsTwoWay ? 0 : 6;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        final View v = mLayoutInflater.inflate(R.layout.pager_adapter_item, container, false);
        // Positions range up to getCount, so in two-way mode LIBRARIES must hold at least six
        // entries.
        Utils.setupItem(v, this.LIBRARIES[position]);
        container.addView(v);
        // The tag gives each page a name built from its position, such as "calls_adapter_2".
        v.setTag("calls_adapter_" + position);
        return v;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view.equals(object);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(final Object object) {
        // POSITION_NONE tells ViewPager that no page keeps its place, so all pages are destroyed
        // and re-created after a data change.
        return POSITION_NONE;
    }
}
