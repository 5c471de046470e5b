/*
 * Turns raw touch events into configured gesture notifications. Each entry in the event list is a
 * map whose "type" ends in a gesture name such as "swipe" or "pinch", and whose
 * "notificationParams" JSON holds a notification type and a payload. onTouchEvent sends
 * single-pointer events to a GestureDetectorCompat and multi-pointer events to a
 * ScaleGestureDetector. Their callbacks look up the matching entry and broadcast an Intent through
 * one shared LocalBroadcastManager. Rotation is tracked apart from both detectors, by comparing
 * the angle between the first two pointers against a baseline that onDown resets.
 */
package com.jalvonex.tabletize.commons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.jalvonex.tabletize.utils.JSONUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventCapture implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Copy of the caller's list, but the maps in it are the caller's own objects; lookups scan
	 * them in list order.
	 */
	protected ArrayList<HashMap<String,String>> events;
	/**
	 * Entry count taken at construction; nothing updates it afterwards.
	 */
	protected int numberEvent;
	/**
	 * Static and set from the first instance's context, so later instances and
	 * sendAnnotationBroadcast all reuse that one manager.
	 */
	protected static LocalBroadcastManager mBroadcastManager;
	/**
	 * Angle in whole degrees of the last rotation baseline, or -1 when no baseline is held; onDown
	 * clears it so every new touch starts from a fresh baseline.
	 */
	private int degreestate;
	
	private GestureDetectorCompat mDetector;
	private ScaleGestureDetector mScaleGestureDecture;
	
	public EventCapture(Context ctx, List<HashMap<String,String>> eventString)
	{
		
		if (null == mBroadcastManager) {
			mBroadcastManager = LocalBroadcastManager.getInstance(ctx);
		}
		
		this.degreestate = -1;
		
		this.events = new ArrayList<HashMap<String,String>>();

		numberEvent = eventString.size();
		for (int i=0; i<numberEvent;i++)
		{
			this.events.add(eventString.get(i));
		}

		// The same object listens for both gestures and double taps, so onSingleTapConfirmed fires
		// only once a second tap has been ruled out, and a double tap does not also report a tap.
		mDetector = new GestureDetectorCompat(ctx,this);
		mDetector.setOnDoubleTapListener(this);
		
		mScaleGestureDecture = new ScaleGestureDetector(ctx, this);
	}

	
	/**
	 * Events with more than one pointer go to the scale detector, while the gesture detector sees
	 * them only as a cancel, so a pinch never also produces taps or flings. Rotation is checked
	 * on every event either way.
	 */
	public boolean onTouchEvent(MotionEvent event){ 
		boolean detectorRet = false;
		if (event.getPointerCount() > 1)
		{
			// A copy marked ACTION_CANCEL ends whatever single-pointer gesture was in progress; it
			// is taken from the MotionEvent pool, so it is recycled straight after use.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			mDetector.onTouchEvent(cancel);
			cancel.recycle();
			detectorRet = mScaleGestureDecture.onTouchEvent(event);
		}
		else
			detectorRet = mDetector.onTouchEvent(event);
		
		this.findRotation(event);
		return detectorRet;   
	}
	
	/**
	 * True when any of pinch, pan, swipe or rotation is configured; taps, double taps and long
	 * presses do not count.
	 */
	public boolean isGestureComplex()
	{
		return (null != this.getGestureImplemented(Constants.KEY_PINCH) || null != this.getGestureImplemented(Constants.KEY_PAN) || null != this.getGestureImplemented(Constants.KEY_SWIPE) || null != this.getGestureImplemented(Constants.KEY_ROTATION));
	}
	
	/**
	 * Acts only on ACTION_MOVE with exactly two pointers. The first such move only records the
	 * baseline. Later moves broadcast once the angle has moved at least MINIMUMANGLEDIF degrees
	 * from it, and the baseline then moves to the new angle.
	 */
	private void findRotation(MotionEvent event)
	{
		HashMap<String,String> rotationEvent = this.getGestureImplemented(Constants.KEY_ROTATION);
		if (rotationEvent != null){
			if ( event.getAction() == MotionEvent.ACTION_MOVE  && event.getPointerCount() == 2)
			{
				Point p1 = new Point();
				p1.set((int)event.getX(0), (int)event.getY(0));
	
				Point p2 = new Point();
				p2.set((int)event.getX(1), (int)event.getY(1));
	
				int degree = (int)getDegree(p1, p2);
				
				if (this.degreestate == -1)
				{
					this.degreestate = degree;
					return;
				}
				
				
				// The difference is taken the short way round the circle. Baseline 175 and current
				// -178 give an absolute difference of 353, and 360 - 353 = 7, which is below 10,
				// so nothing is sent.
				if ( Math.min(Math.abs(this.degreestate - degree), 360 - Math.abs(this.degreestate - degree)) >= Constants.MINIMUMANGLEDIF )
				{
					// Rotate Event
					String notificationParams = rotationEvent.get(Constants.KEY_EVENT_NOTIFICATIONPARAMS);
					sendAnnotationBroadcast(this.getNotificationType(notificationParams), this.getPayload(notificationParams));
					this.degreestate = degree;
				}
				
			}
		}
	}
	
	/**
	 * atan2 of the vector from the second point to the first, converted to degrees in the range
	 * -180 to 180.
	 */
	private double getDegree(Point p1, Point p2)
	{
		double xdiff = p1.x - p2.x;
		double ydiff = p1.y - p2.y;
		double rad = Math.atan2(ydiff, xdiff);
		double deg = (rad*180)/Math.PI;
		return deg;
	}


	/**
	 * Returns the first entry in list order whose type ends with the key, so "gesture.swipe"
	 * matches "swipe". Entries without a type are skipped, and null means the gesture is not
	 * configured.
	 */
	public HashMap<String,String> getGestureImplemented(String event)
	{
		for (int i=0; i<this.events.size();i++)
		{
			HashMap<String, String> hash = this.events.get(i);
			if (hash.containsKey(Constants.KEY_EVENT_TYPE))
			{
				String mytype = hash.get(Constants.KEY_EVENT_TYPE);
				if (mytype.endsWith(event))
					return hash;
			}
		}
		return null;
	}
	
	private static class Constants
	{
		//Event Type
		private static final String KEY_SINGLETAP = "tap";
		private static final String KEY_LONGPRESS = "longPress";
		private static final String KEY_DOUBLETAP = "doubleTap";
		private static final String KEY_SWIPE     = "swipe";
		private static final String KEY_ROTATION  = "rotation";
		private static final String KEY_PINCH     = "pinch";
		private static final String KEY_PAN       = "pan";
		
		private static final String KEY_EVENT_TYPE = "type";
		private static final String KEY_EVENT_NOTIFICATIONTYPE   = "notificationType";
		private static final String KEY_EVENT_NOTIFICATIONPARAMS = "notificationParams";
		private static final String KEY_EVENT_NOTIFICATIONPAYLOAD = "notificationPayload";
		
		/**
		 * Smallest angle change, in degrees, that counts as one rotation step.
		 */
		private static final int MINIMUMANGLEDIF = 10;
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Returning true lets onTouchEvent report the down as handled, so the caller can claim the
	 * rest of the event stream.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		this.degreestate = -1;
		return true;
	}

	/**
	 * Any fling counts as a swipe, whatever its direction or speed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		HashMap<String,String> event = this.getGestureImplemented(Constants.KEY_SWIPE);
		if (null != event)
		{
			String notificationParams = event.get(Constants.KEY_EVENT_NOTIFICATIONPARAMS);
			sendAnnotationBroadcast(this.getNotificationType(notificationParams), this.getPayload(notificationParams));
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		HashMap<String,String> event = this.getGestureImplemented(Constants.KEY_LONGPRESS);
		if (null != event)
		{
			String notificationParams = event.get(Constants.KEY_EVENT_NOTIFICATIONPARAMS);
			sendAnnotationBroadcast(this.getNotificationType(notificationParams), this.getPayload(notificationParams));
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		HashMap<String, String> event = this.getGestureImplemented(Constants.KEY_DOUBLETAP);
		if (null != event)
		{
			String notificationParams = event.get(Constants.KEY_EVENT_NOTIFICATIONPARAMS);
			sendAnnotationBroadcast(this.getNotificationType(notificationParams), this.getPayload(notificationParams));
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		HashMap<String, String> event = this.getGestureImplemented(Constants.KEY_SINGLETAP);
		if (null != event)
		{
			String notificationParams = event.get(Constants.KEY_EVENT_NOTIFICATIONPARAMS);
			sendAnnotationBroadcast(this.getNotificationType(notificationParams), this.getPayload(notificationParams));
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the params JSON, reads its notificationPayload string and parses that in turn. A
	 * failure at either step prints the stack trace and yields null, and the broadcast then
	 * carries a null payload.
	 */
	private HashMap<String, String> getPayload(String notificationParams) {
		HashMap<String, String> paramsMap = null;
		try {
			paramsMap = JSONUtils.jsonObjectStringToMap(notificationParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (paramsMap == null)
			return null;
		String payloadString = paramsMap.get(Constants.KEY_EVENT_NOTIFICATIONPAYLOAD);
		HashMap<String, String> payloadMap = null;
		try {
			payloadMap = JSONUtils.jsonObjectStringToMap(payloadString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  payloadMap;
	}

	/**
	 * Parses the params JSON again, on its own, and returns its notificationType, or null when
	 * parsing fails.
	 */
	private String getNotificationType(String notificationParams) {
		HashMap<String, String> paramsMap = null;
		try {
			paramsMap = JSONUtils.jsonObjectStringToMap(notificationParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramsMap == null ? null : paramsMap.get(Constants.KEY_EVENT_NOTIFICATIONTYPE);
	}
	
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		HashMap<String, String> event = this.getGestureImplemented(Constants.KEY_PINCH);
		if (event !=  null)
		{
			String params = event.get(Constants.KEY_EVENT_NOTIFICATIONPARAMS);
			sendAnnotationBroadcast(this.getNotificationType(params), this.getPayload(params));
			return true;
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		
		HashMap<String, String> event = this.getGestureImplemented(Constants.KEY_PINCH);
		if (event !=  null)
		{
			String params = event.get(Constants.KEY_EVENT_NOTIFICATIONPARAMS);
			sendAnnotationBroadcast(this.getNotificationType(params), this.getPayload(params));
			return true;
		}
		
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		
	}
	
	
	/**
	 * Uses the type as the Intent action and puts the payload under the "payload" extra. Call it
	 * only after an EventCapture has been constructed, because the manager is set there.
	 */
	public static void sendAnnotationBroadcast(String type, Serializable payload){

		Intent i = new Intent();
		i.setAction(type);		
		i.putExtra("payload",payload);
		mBroadcastManager.sendBroadcast(i);
	}
	

}
