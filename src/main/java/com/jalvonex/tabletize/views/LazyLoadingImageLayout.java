/*
 * Shows an image that loads asynchronously, with a small centred spinner while it arrives. Each
 * constructor stacks the spinner and a full-size LazyLoadingImageView, and gives the image view a
 * reference back to this layout. setImageUrl and setImagePath show the spinner on the UI thread
 * and hand the image view to a new BitmapDownloader. The spinner is hidden again when a bitmap,
 * drawable or resource is set here, or when the image view itself receives a bitmap. Touch events
 * seen by the layout are passed on without being consumed.
 */
package com.jalvonex.tabletize.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalvonex.tabletize.commons.BitmapDownloader;

public class LazyLoadingImageLayout extends RelativeLayout implements View.OnTouchListener {
	private ProgressBar mProgress;
	private LazyLoadingImageView mContent;
	
	public LazyLoadingImageLayout(Context context,boolean isZoomable) {
		super(context);
		mProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		par.addRule(RelativeLayout.CENTER_VERTICAL);
		par.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mProgress.setLayoutParams(par);
		// Added before the image view, so the image is drawn over the spinner.
		addView(mProgress);
		
		mContent = new LazyLoadingImageView(getContext(),isZoomable);
		RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mContent.setLayoutParams(par2);
		// A zoomable image uses MATRIX so that its image matrix controls placement; otherwise the
		// image is scaled to fit and centred.
		if(isZoomable == true) {
			mContent.setScaleType(ImageView.ScaleType.MATRIX);
		}else{
			mContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Lets the image view hide this layout's spinner once its bitmap is set.
		mContent.setContainer(this);
		addView(mContent);
		// The spinner starts hidden, and only the load methods show it.
		hideProgressIndicator();
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Runs this layout's own touch handling and returns false, so the event still reaches the
		// children.
		onTouchEvent(ev);
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Forwards the event to the image view and returns false, so this listener does not
		// consume it.
		mContent.onTouchEvent(event);
		return false;
	}
	
	public LazyLoadingImageView getLazyLoadingImageView(){
		return mContent;
	}
	
	public LazyLoadingImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		par.addRule(RelativeLayout.CENTER_VERTICAL);
		par.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mProgress.setLayoutParams(par);
		addView(mProgress);
		
		// Views inflated from XML are never zoomable and always fit and centre the image.
		mContent = new LazyLoadingImageView(getContext(),false);
		RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mContent.setLayoutParams(par2);
		mContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mContent.setContainer(this);
		addView(mContent);
		hideProgressIndicator();
	}

	public LazyLoadingImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		par.addRule(RelativeLayout.CENTER_VERTICAL);
		par.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mProgress.setLayoutParams(par);
		addView(mProgress);
		
		mContent = new LazyLoadingImageView(getContext(),false);
		RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mContent.setLayoutParams(par2);
		mContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mContent.setContainer(this);
		addView(mContent);
		hideProgressIndicator();
	}
	
	/**
	 * getContext must be an Activity. runOnUiThread runs the work at once when already on the UI
	 * thread and otherwise posts it there.
	 */
	public void setImageUrl(final String url, final long annotationId) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressIndicator();
				if (mContent != null) {
					BitmapDownloader bmDownloader = new BitmapDownloader();
					bmDownloader.download(url,annotationId,mContent);
				}
			}
		});
	}
	
	/**
	 * Same as the two-argument form, but also passes round, color, borderWidth and isTable on to
	 * the downloader.
	 */
	public void setImageUrl(final String url, final long annotationId , final float round, final int color, final int borderWidth, final boolean isTable) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressIndicator();
				if (mContent != null) {
					BitmapDownloader bmDownloader = new BitmapDownloader();
					bmDownloader.download(url,annotationId,mContent, round, color,borderWidth,isTable);
				}
			}
		});
	}
	/**
	 * Like setImageUrl, but calls BitmapDownloader.load with a path instead of download with a
	 * URL.
	 */
	public void setImagePath(final String path, final long annotationId) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressIndicator();
				if (mContent != null) {					
					BitmapDownloader bmDownloader = new BitmapDownloader();
					bmDownloader.load(path,annotationId,mContent);
				}
			}
		});
	}
	
	public void setImagePath(final String path, final long annotationId ,final float round, final int color , final int borderWidth, final boolean isTable) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressIndicator();
				if (mContent != null) {					
					BitmapDownloader bmDownloader = new BitmapDownloader();
					bmDownloader.load(path,annotationId,mContent, round,color ,borderWidth,isTable);
				}
			}
		});
	}
	
	/**
	 * Shows the drawable directly and hides the spinner; drawable must not be null, because
	 * setDither is called on it.
	 */
	public void setImageDrawable(Drawable drawable) {
		if (mContent != null) {
			drawable.setDither(true);
			mContent.setImageDrawable(drawable);
		}
		
		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setScaleType(ImageView.ScaleType sType){
		if ( mContent != null ){
			mContent.setScaleType(sType);
		}
	}
	
	public void setEmptyImage(){
		if (mContent != null){
			// A fully transparent drawable clears the image, and the spinner's visibility is left
			// unchanged.
			mContent.setImageDrawable(new ColorDrawable(0x00000000));
		}
	}
	
	public void setImageResource(int resId) {
		if (mContent != null) {
			mContent.setImageResource(resId);
			mContent.getBackground().setDither(true);
		}
		
		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Forwards to ImageView.setAlpha(int), which takes 0 for transparent up to 255 for opaque.
	 */
	public void setAlpha(int alpha){
		if (mContent != null) {
			mContent.setAlpha(alpha);
		}
	}
	
	public void hideProgressIndicator() {
		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showProgressIndicator() {
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}
	}
	
	public Drawable getDrawable() {
		// Null only when no image view exists; otherwise it returns whatever the image view
		// currently holds, which may itself be null.
		return mContent != null ? mContent.getDrawable() : null;
	}
	
	public void setImageBitmap(Bitmap bmp) {
		if (mContent != null) {
			mContent.setImageBitmap(bmp);
		}
		
		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Keeps the image view's selected state in step with the layout's.
		mContent.setSelected(selected);
	}
	
}
