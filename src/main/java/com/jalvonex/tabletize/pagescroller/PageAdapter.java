/*
 * Feeds a column's vertical pager the pages of one block, creating one PageFragment per position,
 * bound to the Page at that index in the block. Each fragment is registered under its pager index
 * in the owning ColumnFragment's allocated map, which the column uses to find views when it
 * applies a selection. destroyItem releases the view's resources and removes the entry. setPages
 * swaps in another block, and POSITION_NONE makes every page rebuild.
 */
package com.jalvonex.tabletize.pagescroller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;

public class PageAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Page> mPages;
    private TabletizeCrossScroll mTabletizeScroll;
    private ColumnFragment mColumnFragment;

    public TabletizeCrossScroll getTabletizeScroll() {
		return mTabletizeScroll;
	}

	public void setTabletizeScroll(TabletizeCrossScroll mTabletizeScroll) {
		this.mTabletizeScroll = mTabletizeScroll;
	}

	public PageAdapter(FragmentManager fm, ArrayList<Page> pages, ColumnFragment columnFragment) {
        super(fm);
        this.mPages = pages;
        this.mColumnFragment = columnFragment;
    }
    
	public void setPages(ArrayList<Page> pages) {
		// Compares references, so the same list changed in place triggers no refresh.
		if(mPages != pages) {
			mPages = pages;
			notifyDataSetChanged();
		}
	}

	@Override
    public Fragment getItem(int position) {
    	PageFragment result = new PageFragment();
    	result.setRetainInstance(true);
    	// position is an index within the current block, not a page number.
    	result.setPageModel(mPages.get(position));
    	result.setPosition(position);
    	mColumnFragment.getAllocatedPages().put(position, result);
    	
    	result.setColumnFragment(mColumnFragment);
        return result;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		PageFragment fragment = (PageFragment) object;
		TabletizePageView pageView = (TabletizePageView) fragment.getView().findViewById(R.id.pageView);
		if(pageView != null) {
			pageView.releaseResources();
		}
    	mColumnFragment.getAllocatedPages().remove(Integer.valueOf(position));
	}
    
    @Override
    public int getCount() {
        // A null block, as for a start page found in no block, gives an empty pager.
        return (mPages != null ? mPages.size() : 0);
    }
    
    @Override
    public void finishUpdate(ViewGroup container) {
    	super.finishUpdate(container);
    }

	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
}
