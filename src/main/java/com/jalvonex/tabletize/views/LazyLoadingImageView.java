/*
 * An image view that, once setContainer links it to a LazyLoadingImageLayout, hides that layout's
 * spinner whenever a bitmap is set on it.
 */
package com.jalvonex.tabletize.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class LazyLoadingImageView extends SelectedImageView {
	private LazyLoadingImageLayout mContainer;
	
	public LazyLoadingImageView(Context ctx, boolean isZoomable) {
		super(ctx, isZoomable);
	}
	
	public LazyLoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setContainer(LazyLoadingImageLayout container) {
		mContainer = container;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The container stays null until setContainer is called, and until then the bitmap is
		// simply shown.
		if (mContainer != null) {
			mContainer.hideProgressIndicator();
		}
	}
}
