package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.views.TabletizePageView;

/**
 * Read-only variant of the text field annotation.
 */
public class LabelAnnotationView extends TextFieldAnnotationView {
	
	public LabelAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
	}
	
	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();
		// Set after super so it wins over whatever the parent set while appearing.
		notEditable = true;
	}
	
	/*
	 * TODO: various annotation properties
	 * * font family
	 * * font weight
	 * * text align
	 * * text color / opacity
	 * * ...
	 */
}
