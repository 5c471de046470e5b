/*
 * Carries one gesture from a view to a controller's sendUserInteraction: the sender fills the
 * public payload string map, sets a type, which otherwise stays UNDEFINED, and may attach the
 * MotionEvent.
 */
package com.jalvonex.tabletize.annotations.controllers;

import android.view.MotionEvent;

import java.util.HashMap;

public class UserInteractionMessage {

	public HashMap<String,String> payload;
	private InteractionType mType;
	private MotionEvent event;
	
	public UserInteractionMessage() {
		super();
		payload= new HashMap<String, String>();
		mType = InteractionType.UNDEFINED;
	}
	
	public InteractionType getType() {
		return mType;
	}


	public void setType(InteractionType type) {
		this.mType = type;
	}


	public enum InteractionType{ UNDEFINED,SINGLETAP, VIEWCHANGED, TOUCH};
	
	public MotionEvent getEvent() {
		return event;
	}


	public void setEvent(MotionEvent event) {
		this.event = event;
	}


}
