package com.jalvonex.tabletize.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.jalvonex.tabletize.R;

/**
 * TouchCardView
 * this is the View for TouchCard/BagTag. It contains a LazyLoadingImageLayout showing the card image.
 */
public class TouchCardView extends RelativeLayout {

	private LazyLoadingImageLayout mImageView;
	public LazyLoadingImageLayout getImageView() {
		return mImageView;
	}
	public TouchCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attachToRoot set to true, the inflated views become children of this view, so
		// findViewById can find the image right after.
		LayoutInflater.from(context).inflate(R.layout.touchcardview_layout, this, true);		
		// The cardImage view in the inflated layout must be a LazyLoadingImageLayout, or this cast
		// fails.
		mImageView = (LazyLoadingImageLayout) findViewById(R.id.cardImage);
	}
}
