/*
 * Host contract that pages and annotations call back into. Through it they look up the current
 * application and its pages, and navigate to a page or a modal with pending parameters and a
 * transition. They also queue bitmaps for drawing, show messages and dialogs, and open external
 * URLs. Positive and negative dialog clicks come back by dialog type and request code. Only the
 * method shapes are fixed here; each implementer decides the behaviour.
 */
package com.jalvonex.tabletize.commons;

import android.graphics.Bitmap;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Page;

import java.util.HashMap;

public interface ITabletizeInterface {

	public Application getCurrentApplication();

	public Page getPageObject(int idx);
	
	public void goToPage(Page p, HashMap<String,String> pendingBundle, PageTransitionAnimationModel transitionModel, Boolean ignoreAnimationPage);
	public void goPageModal(int idx, int modalIdx, String text, HashMap<String, String> pendingJson);
	public void goPageModal(String idx, String text, HashMap<String, String> pendingJson);
	public void enqueueDrawBitmap(Bitmap bitmap, String id,
			String bitmapUnpressedPath, int zIndex, int alpha, int gravity,
			int horizontalMargin, int verticalMargin, int width, int height);
	public void goToPageWithNavigationOption(GotoObject object);
	public void showMessage(String message, String title);
	public void openExternalUrl(String url);
	
	public void showDialogFromAnnotation(String title, String message, AnnotationView sender) ;
	public void showDialogFromAnnotation(String title, String message, AnnotationView sender, int requestCode);
	
	public void doPositiveClick(TabletizeAlertDialogFragment.DialogType type, int requestCode);
	public void doNegativeClick(TabletizeAlertDialogFragment.DialogType type, int requestCode);
	
}
