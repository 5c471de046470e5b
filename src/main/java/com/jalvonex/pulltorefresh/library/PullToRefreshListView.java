package com.jalvonex.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that can be pulled to refresh. The indicator is the list's first header, so list
 * positions are one more than the adapter's.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Not built from attrs: it would take this view's id too.
		return new ListView(context);
	}

	@Override
	protected void addIndicatorFrame(View indicatorFrame) {
		getRefreshableView().addHeaderView(indicatorFrame, null, false);
		getRefreshableView().setHeaderDividersEnabled(false);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}
}
