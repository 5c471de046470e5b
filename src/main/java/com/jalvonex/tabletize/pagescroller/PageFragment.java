/*
 * Shows one page of a column inside a fragment and sizes it once the activity's content view has
 * been laid out. The owning column must supply the page model, position and column fragment
 * through the setters before that first layout, because the layout listener reads them only then.
 * On that first global layout the listener tags the container with the (column number, page
 * number) pair and works out the page's size. It passes that size and the container size to the
 * page view, then tells the column fragment that the page at its position is ready.
 */
package com.jalvonex.tabletize.pagescroller;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.commons.TabletizePDFCore;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

public class PageFragment extends Fragment {
	/**
	 * If this is still null at the first layout pass, the listener removes itself without ever
	 * setting the page view.
	 */
	private Page mPageModel;
	private ColumnFragment mColumnFragment;
	/**
	 * Index of this page within its column, passed back through notifyPageReady.
	 */
	private int mPosition;
	public Page getPageModel() {
		return mPageModel;
	}
	public void setPageModel(Page pageModel) {
		this.mPageModel = pageModel;
	}
	
	public void setColumnFragment (ColumnFragment columnFragment) {
		mColumnFragment = columnFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.page_fragment, container, false);
		final TabletizePageView pageView = (TabletizePageView)rootView.findViewById(R.id.pageView);
		final ViewGroup activityContainer = (ViewGroup) getActivity().findViewById(android.R.id.content);

		// Wait until the activity's container has been laid out before sizing the page
		ViewTreeObserver vto = activityContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (mPageModel != null) {
					// Skips the work when the view already holds this exact model instance; the
					// comparison is by reference, not by equality.
					if ((pageView.getPageModel() == null) || (pageView.getPageModel() != mPageModel)) {
						// For page 4 of column 2, the container is tagged with (2, 4).
						container.setTag(new Pair<Integer, Integer>(mPageModel.getColumn().getNumber(), mPageModel.getNumber()));
						pageView.setParentSize(new Point(container.getWidth(), container.getHeight()));
						// The default size is the activity content size; only PDF pages replace it
						// below.
						PointF pageSizeF = new PointF(activityContainer.getWidth(), activityContainer.getHeight());
						if (mPageModel.getType() == TabletizeUtils.TabletizePageType.PDF) {
							// take the size from the PDF itself, or from its master page
							try {
								TabletizePDFCore core = TabletizePDFCore.getInstance();
								// A page with its own local file is measured from page 0 of that
								// file. Otherwise the size comes from page 0 of the page that
								// getPage returns for getMastro(). If neither is available, the
								// default stays.
								if (mPageModel.getLocalPath() != null)
									pageSizeF = core.getPageSize(0, mPageModel.getLocalPath());
								else
									if (mPageModel.getMastro() != null) {
										final TabletizeApplication tapp = (TabletizeApplication) getActivity().getApplication();
										Page aHardCopy = tapp.getCurrentApplication().getPage(0, mPageModel.getMastro());
										if (aHardCopy != null)
											pageSizeF = core.getPageSize(0, aHardCopy.getLocalPath());
									}
							} catch (Exception e) {
								// Any failure while measuring is only logged, and the size falls
								// back to the container size.
								e.printStackTrace();
							}
							// fall back to the container size when the PDF reports no size
							if (pageSizeF.x == 0) {
								pageSizeF.x = activityContainer.getWidth();
							}
							if (pageSizeF.y == 0) {
								pageSizeF.y = activityContainer.getHeight();
							}
						}
						// Casting truncates, so 595.7 x 842.4 becomes 595 x 842.
						Point pageSize = new Point((int) pageSizeF.x, (int) pageSizeF.y);
						pageView.setPage(mPageModel, pageSize, new Point(container.getWidth(), container.getHeight()));
						if (mColumnFragment != null)
							mColumnFragment.notifyPageReady(mPosition);
					}				
				}
				// Ensure we call this only once
				ViewTreeObserver vto = activityContainer.getViewTreeObserver();
				// The observer is fetched again because the one captured earlier may no longer be
				// alive. Removing the listener keeps later layout passes from resetting the page.
				vto.removeGlobalOnLayoutListener(this);
			}
		});
		
		return rootView;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public int getPosition() {
		return mPosition;
	}
	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}

}
