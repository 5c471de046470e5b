// Replacement for the org.taptwo android widget library, which is not served: not the real
// library; written from the app's callers only, for HorizontalListView here.
package org.taptwo.android.widget;

import android.view.View;

/**
 * Taps on the items of a HorizontalListView.
 */
public interface OnItemTapListener {

	/** A confirmed single tap on the item at position, whose cell has this width and height. */
	public void OnSingleTap(int position, int width, int height, boolean isThumbs);

	/** A double tap on the item view at position. */
	public void OnDoubleTap(View view, int position, boolean isThumbs);
}
