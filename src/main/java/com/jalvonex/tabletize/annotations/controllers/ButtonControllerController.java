package com.jalvonex.tabletize.annotations.controllers;

import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.ButtonControllerAnnotationView;

import java.io.Serializable;

/**
 * Controller of ButtonControllerAnnotationView: a single tap sends the button's
 * notificationTypeToSend, with the button's payload, as a command to the activity.
 */
public class ButtonControllerController extends ATabAnnotationController {

	private static final String KEY_PAYLOAD_NOTIFICATIONTOSEND = "notificationTypeToSend";

	public ButtonControllerController(AnnotationView annotationNativeView) {
		super(annotationNativeView);
	}

	@Override
	protected void updateView() {

	}

	@Override
	public void loadData(Object data, String type) {
		// nothing to do here
	}

	@Override
	public boolean useObjectReceived(String action, Serializable object) {
		return false;
	}

	@Override
	public boolean sendUserInteraction(UserInteractionMessage interactionMessage) {
		if (interactionMessage.getType() != UserInteractionMessage.InteractionType.SINGLETAP)
			return false;
		String notificationType = interactionMessage.payload.get(KEY_PAYLOAD_NOTIFICATIONTOSEND);
		if (notificationType == null)
			return false;
		ButtonControllerAnnotationView view = (ButtonControllerAnnotationView) getAnnotationView();
		// The view's context must be a TabletizeActivity. A null payload is sent as {default: null}.
		((TabletizeActivity) view.getContext()).commandFromAnnotation(notificationType, view.getPayload());
		return true;
	}

}
