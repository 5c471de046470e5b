package com.jalvonex.tabletize.annotations.controllers;

import com.jalvonex.tabletize.annotations.AnnotationView;

import java.io.Serializable;

/**
 * Base of the annotation controllers. A controller holds the logic of one annotation view: it
 * loads its data, handles the objects the view receives through notifications and the user
 * interactions the view forwards.
 */
public abstract class ATabAnnotationController {

	private AnnotationView mAnnotationView;

	public ATabAnnotationController(AnnotationView annotationView) {
		mAnnotationView = annotationView;
	}

	/**
	 * Null after cancel(), so work still running can tell that its view has gone.
	 */
	public AnnotationView getAnnotationView() {
		return mAnnotationView;
	}

	protected abstract void updateView();

	/**
	 * Loads the data described by data; type tells how to read it.
	 */
	public abstract void loadData(Object data, String type);

	/**
	 * Handles an object received by the view with the notification action.
	 * @return true if this object has been consumed, false otherwise
	 */
	public abstract boolean useObjectReceived(String action, Serializable object);

	/**
	 * Controller send to this object the user interaction
	 * @return true if this object has consumed the interaction, false otherwise
	 */
	public abstract boolean sendUserInteraction(UserInteractionMessage interactionMessage);

	/**
	 * Detaches the view, so results of pending loads are no longer delivered.
	 */
	public void cancel() {
		mAnnotationView = null;
	}

}
