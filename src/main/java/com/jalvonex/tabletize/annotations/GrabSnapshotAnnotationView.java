package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvonex.tabletize.annotations.controllers.GrabSnapshotController;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.Serializable;

/**
 * Marks an area of the screen. On a notification whose payload has action "saveSnapshot" the
 * area is saved as a JPEG by its GrabSnapshotController.
 *
 * @see GrabSnapshotController Controller for this instance
 */
public class GrabSnapshotAnnotationView extends AnnotationView {

	public GrabSnapshotAnnotationView(Context context, AttributeSet attrs, Annotation model,
			TabletizePageView parent) {
		super(context, attrs, model, parent);
		setController(new GrabSnapshotController(this));
	}

	/**
	 * Notify the controller that an object was received that was shared
	 */
	@Override
	protected void processNotificationObject(String adress, Serializable object) {
		super.processNotificationObject(adress, object);
		getController().useObjectReceived(adress, object);
	}

}
