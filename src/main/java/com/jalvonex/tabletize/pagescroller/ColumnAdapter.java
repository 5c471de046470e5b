/*
 * Feeds the horizontal pager one ColumnFragment per Column and keeps the shared scroller's
 * allocated-columns map in step with the fragments the pager holds. getItem registers new
 * fragments, instantiateItem registers fragments restored from saved state, and destroyItem
 * releases their page views and removes the entry. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds every column.
 */
package com.jalvonex.tabletize.pagescroller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Column;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;

public class ColumnAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Column> mColumns;
    private TabletizeCrossScroll mDocumentScroller;
    
    public ColumnAdapter(FragmentManager fm, ArrayList<Column> columns, TabletizeCrossScroll documentScroller) {
        super(fm);
        mColumns = columns;
        mDocumentScroller = documentScroller;
    }
    
    public void setColumns(ArrayList<Column> columns) {
		// Compares references, so the same list object with changed contents triggers no refresh.
		if(mColumns != columns) {
			mColumns = columns;
			notifyDataSetChanged();
		}
	}

    @Override
    public Fragment getItem(int position) {
    	ColumnFragment result = new ColumnFragment();    	
    	result.setRetainInstance(true);
    	result.setTabletizeScroller(mDocumentScroller);
    	// position indexes mColumns directly, so it must stay below getCount.
    	result.setColumnModel(mColumns.get(position));
    	result.setPosition(position);
    	
    	mDocumentScroller.getAllocatedColumns().put(position, result);
        return result;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	// A retained column handed back from the pager's saved state skips getItem, and its view
    	// is already made: it is tied to this scroller here and reported ready.
    	ColumnFragment result = (ColumnFragment) super.instantiateItem(container, position);
    	result.setTabletizeScroller(mDocumentScroller);
    	mDocumentScroller.getAllocatedColumns().put(position, result);
    	if (result.getView() != null) {
    		mDocumentScroller.notifyColumnReady(position);
    	}
    	return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		ColumnFragment cFragment = (ColumnFragment) object;
		
		// Releases the resources of every page view the column still holds before the column's map
		// entry is dropped.
		for(Fragment fragment: cFragment.getAllocatedPages().values()) {
			PageFragment pageFragment = (PageFragment) fragment;
			TabletizePageView pageView = (TabletizePageView) pageFragment.getView().findViewById(R.id.pageView);
			if(pageView != null) {
				pageView.releaseResources();
			}
		}
    	mDocumentScroller.getAllocatedColumns().remove(Integer.valueOf(position));
	}

    @Override
    public int getCount() {
        // A null list counts as zero columns.
        return (mColumns != null ? mColumns.size() : 0);
    }
    
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
}
