/*
 * Shows one column as a vertical pager. The column is split into blocks, where each page locked
 * downward closes its block, and only one block is in the pager at a time. setColumnModel builds
 * the blocks. onCreateView and setStartPage find the block that holds the start page, store in
 * mPageScrollOffset the number of pages in earlier blocks, and give that block to a PageAdapter,
 * so a pager index plus the offset gives a page number. OnPageSelected records a selection, and
 * updatePageSelected applies it once the page's fragment exists, through notifyPageReady or when
 * scrolling goes idle.
 */
package com.jalvonex.tabletize.pagescroller;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.TabletizeViewPager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.commons.TabletizePDFCore;
import com.jalvonex.tabletize.database.Column;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;

public class ColumnFragment extends Fragment implements TabletizeOnPageChangeListener {
	private TabletizeCrossScroll mTabletizeScroller;
	private TabletizeViewPager mPager;
	/**
	 * Keyed by pager index within the current block; PageAdapter adds entries in getItem and
	 * removes them in destroyItem.
	 */
	private TreeMap<Integer, Fragment> mAllocatedPages = new TreeMap<Integer, Fragment>();
	
	private Column mColumnModel;
	private int mCurrentPage;
	/**
	 * A page number, while mCurrentPage is a pager index.
	 */
	private int mStartPage;
	private int mPageScrollOffset;
	private int mPosition;
	private int mPageSelected = -1;
	
	/**
	 * -1 means no page is awaited; otherwise it holds the pager index whose fragment must exist
	 * before the selection can be applied.
	 */
	private int waitingForPage = -1;
	
	/**
	 * Maps a block index to its pages in column order; keys 0, 1, 2 and so on are appended without
	 * gaps.
	 */
	private SparseArray<ArrayList<Page>> mPagesBlocks = new SparseArray<ArrayList<Page>>();
	
	
	public TabletizeCrossScroll getTabletizeScroller() {
		return mTabletizeScroller;
	}

	public void setTabletizeScroller(TabletizeCrossScroll mTabletizeScroller) {
		this.mTabletizeScroller = mTabletizeScroller;
	}

	public TabletizeViewPager getPager() {
		return mPager;
	}
	
	public TreeMap<Integer, Fragment> getAllocatedPages() {
		return mAllocatedPages;
	}
	
	public PageFragment getFragmentAtIndex(int key) {
		return (PageFragment) mAllocatedPages.get(key);
	}
	
	public int getPageScrollOffset() {
		return mPageScrollOffset;
	}
	
	public Column getColumnModel() {
		return mColumnModel;
	}

	public void setColumnModel(Column mColumnModel) {
		this.mColumnModel = mColumnModel;
		this.mStartPage = mColumnModel.getStartPage();
		// Cleared first so a second model does not append to the old blocks; on a JSON error the
		// blocks built so far remain.
		mPagesBlocks.clear();
		
		try {
			setupVerticalLocking();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getCurrentPageIndex() {
		return mCurrentPage;
	}

	public void setStartPage(int startPage) {
		this.mStartPage = startPage;
		
		// A start page found in no block gives index -1, offset 0 and no pages, so the pager shows
		// nothing.
		int blockIndex = getBlockIndexForPage(mStartPage);
		mPageScrollOffset = getBlockSpanOffset(blockIndex);
		
		if(mPager != null) {
			PageAdapter adapter = (PageAdapter) mPager.getAdapter();
			adapter.setPages(mPagesBlocks.get(blockIndex));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
	    
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.column_fragment,
	            container, false);
		
		// The column position, read back below for notifyColumnReady.
		rootView.setTag(mPosition);
		
		mPager = (TabletizeViewPager) rootView.findViewById(R.id.vertical_pager);
		mPager.setContainer(mTabletizeScroller);
		mPager.setOrientation(1);
		
		int blockIndex = getBlockIndexForPage(mStartPage);
		mPageScrollOffset = getBlockSpanOffset(blockIndex);
		
		PageAdapter adapter = new PageAdapter(getChildFragmentManager(), mPagesBlocks.get(blockIndex), this);
    	adapter.setTabletizeScroll(mTabletizeScroller);
    	mPager.setAdapter(adapter);
    	mPager.setOnPageChangeListener(this);
    	mPager.setOffscreenPageLimit(1);
    	
    	if(mTabletizeScroller != null) {
    		mTabletizeScroller.notifyColumnReady((Integer) rootView.getTag());
    	}
    	
		// Pager index = start page number minus the pages in earlier blocks. With blocks of 2 and
		// 3 pages numbered 0 to 4, start page 3 gives block 1, offset 2 and index 1.
		mPager.setCurrentItemInternal(mStartPage - mPageScrollOffset, false, false, false, false);
		return rootView;
	}
	

	// Groups pages into blocks; a page locked downwards closes its block
	private void setupVerticalLocking() throws JSONException {
		if(mColumnModel == null || mColumnModel.getPageObjects() == null) return;
		int blockIndex = 0;
		// Example: lock-down flags no, yes, no, yes put the first two pages in block 0 and the
		// last two in block 1. A block is created only when a page lands in it, so a final
		// lock-down page leaves no empty block.
		for(Page page: mColumnModel.getPageObjects()) {
			
			ArrayList<Page> block = mPagesBlocks.get(blockIndex);
			
			if(block == null) {
				block = new ArrayList<Page>();
				mPagesBlocks.append(blockIndex, block);
			}
			
			block.add(page);
			
			if(page.getLockDirection().isLockDown()) {
				blockIndex++;
			}
		}
	}
	
	public int getBlockIndexForPage(int number) {
		// Returns the first block that holds that page number, or -1.
		for(int i=0; i<mPagesBlocks.size(); i++) {
			ArrayList<Page> pages = mPagesBlocks.get(i);
			
			if(pages != null) {
				for(Page p: pages) {
					if(p.getNumber() == number) return i;
				}
			}
		}
		
		return -1;
	}
	
	public int getBlockSpanOffset(int blockIndex) {
		if(blockIndex == 0) {
			return 0;
		} else {
			int result = 0;
			// Sums the sizes of the blocks before blockIndex: sizes 2, 3, 1 with blockIndex 2 give
			// 5, and any index below 1 gives 0.
			for(int i=0; i<=blockIndex-1; i++) {
				ArrayList<Page> pages = mPagesBlocks.get(i);
				if(pages != null) result += pages.size();
			}
			return result;
		}
	}
	
	public void notifyPageReady(int targetPage) {
		// Acts only for the awaited page, and clears mPageSelected so the next idle scroll does
		// not apply it twice.
		if(targetPage == waitingForPage) {
			waitingForPage = -1;	
			updatePageSelected(targetPage);
			mPageSelected = -1;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		switch(state) {
			case ViewPager.SCROLL_STATE_IDLE:
				// A selection that notifyPageReady has not yet applied is tried again when
				// scrolling stops.
				if(mPageSelected != -1) {
					updatePageSelected(mPageSelected);
					mPageSelected = -1;
				}
			break;
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	private void setSelectedPage(TabletizePageView pageView, int key, int targetPage) {
		// key is the pager index of this view's fragment; only the selected page is loaded and
		// shown, and the others drop their annotations.
		if(key == targetPage) {
    		
			// The page isn't loaded yet so we load it
			if(pageView.getPageModel() == null) {
				// Converts the pager index back to a page number within the column.
				Page pageModel = mColumnModel.getPageByNumber(targetPage + mPageScrollOffset);
				
				// Initial size
    			PointF pageSizeF = new PointF(pageView.getWidth(), pageView.getHeight());
				
				// Extracting size from PDF
    			if(pageModel != null && pageModel.getType() == TabletizeUtils.TabletizePageType.PDF) {
    				// Reads the size of page 0 of the page's own PDF file or, when there is none,
    				// of the file of the page named by getMastro; any failure keeps the view's
    				// size.
    				try { 
    					TabletizePDFCore core = TabletizePDFCore.getInstance();
    					if(pageModel.getLocalPath() != null) {
    						pageSizeF = core.getPageSize(0, pageModel.getLocalPath() );
    					} else if(pageModel.getMastro() != null) {
    						
    			    		TabletizeApplication tapp = ((TabletizeApplication) getActivity().getApplication());
    			    		Page mastroPage = tapp.getCurrentApplication().getPage(0, pageModel.getMastro());
    			    		if(mastroPage != null) {
    			    			pageSizeF = core.getPageSize(0, mastroPage.getLocalPath());
    			    		}
    			    	}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    			
				Point pageSize = new Point((int) pageSizeF.x , (int) pageSizeF.y);
				pageView.setPage(pageModel, pageSize , new Point(pageView.getWidth() , pageView.getHeight()));
    		}
			mPager.setCurrentPageView(pageView);
			mPager.setScaleFactor(pageView.getSourceScale());
			mTabletizeScroller.pageViewVisible(pageView);
		} else {
    		pageView.clearAnnotations();
    	}
	}
	
	private void updatePageSelected(final int targetPage) {
		final PageFragment pageFragment = getFragmentAtIndex(targetPage);
		if(pageFragment != null) {
			waitingForPage = -1;
			mCurrentPage = targetPage;
			for(Integer key: mAllocatedPages.keySet()) {
				PageFragment f = getFragmentAtIndex(key);
				if(f != null) {
					final ViewGroup pageRoot = (ViewGroup) f.getView();
					if(pageRoot != null) {
						final TabletizePageView pageView = (TabletizePageView) pageRoot.findViewById(R.id.pageView);
						
						// Not laid out yet: select once the layout is done
						if(pageView.getWidth() == 0 && pageView.getHeight() == 0) {
							final int currentKey = key;
							ViewTreeObserver vto = pageRoot.getViewTreeObserver(); 
							vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout() {	
									setSelectedPage(pageView, currentKey, targetPage);
						            
						            ViewTreeObserver vto = pageRoot.getViewTreeObserver(); 
						            vto.removeGlobalOnLayoutListener(this);
						            
								}
						    });
						} else {
							setSelectedPage(pageView, key, targetPage);
						}
					} else {
						// A fragment without a view is skipped; the other keys are still processed.
						continue;
					}
				}
			}
		} else {
			// The fragment is not created yet, so notifyPageReady applies the selection once it
			// is.
			waitingForPage = targetPage;
		}
	}
	
	
	@Override
	public void onPageSelected(int targetPage) {
		OnPageSelected(targetPage, true);
	}
	
	@Override
	public void OnPageSelected(int targetPage, boolean fromAdapter) {
		// waitingForPage is set before notifyPageReady so that its check matches this page.
		mPageSelected = targetPage;
		PageFragment pageFragment = getFragmentAtIndex(targetPage);
		waitingForPage = targetPage;
		if(pageFragment != null) notifyPageReady(targetPage);
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}
}
