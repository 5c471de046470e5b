/*
 * Adds a page-selection callback that reports whether a user gesture caused it.
 */
package com.jalvonex.tabletize.pagescroller;

import android.support.v4.view.ViewPager;

public interface TabletizeOnPageChangeListener extends ViewPager.OnPageChangeListener {
	public void OnPageSelected(int position, boolean userGesture);
			
}
