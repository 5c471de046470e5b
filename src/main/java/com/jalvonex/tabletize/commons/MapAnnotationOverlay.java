/*
 * Overlay of osmdroid map markers backed by the caller's list. The same list goes to the
 * superclass and is kept here, so createItem and size read from it. addOverlayItem appends to that
 * list and then calls populate so the overlay picks up the new item. Tap handling is left to the
 * superclass, and snapping to an item is always declined.
 */
package com.jalvonex.tabletize.commons;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class MapAnnotationOverlay extends ItemizedOverlayWithFocus<OverlayItem> {

	private ArrayList<OverlayItem> overlayItems;
	
	public MapAnnotationOverlay(Drawable defaultMarker, Context pContext,
			List<OverlayItem> pList,
			ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener) {
		super(pList, defaultMarker, defaultMarker, -1, pOnItemGestureListener,
				new DefaultResourceProxyImpl(pContext));
		// The list must be an ArrayList, or this cast throws ClassCastException; later additions
		// through either reference are seen by both.
		overlayItems = (ArrayList<OverlayItem>) pList;
		populate();
	}
	


	
	public ArrayList<OverlayItem> getOverlayItems() {
		return overlayItems;
	}


	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e,
			final MapView mapView) {
		return super.onSingleTapConfirmed(e, mapView);
	}

	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		return false;
	}

	@Override
	protected OverlayItem createItem(int arg0) {
		// The null guards here and in size matter because overlayItems is assigned only after the
		// superclass constructor has returned.
		return (overlayItems != null ? overlayItems.get(arg0) : null);
	}
	
	@Override
	public int size() {
		return (overlayItems != null ? overlayItems.size() : 0);
	}
	
	public void addOverlayItem(OverlayItem item) {
		overlayItems.add(item);
		populate();
	}
	
	@Override
	public void onDetach(MapView arg0) {
		super.onDetach(arg0);
		
	}
	
	

}
