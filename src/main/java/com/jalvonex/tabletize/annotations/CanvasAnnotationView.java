/*
 * Holds a container layout and a hidden progress bar for an annotation whose touch input goes to
 * CanvasAnnotationController. The controller is created in onAnnotationAppear instead of the
 * constructor, along with the image size multipliers read from the parameters. Each touch is
 * wrapped in a UserInteractionMessage, and the controller's answer becomes the touch result.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotations.controllers.CanvasAnnotationController;
import com.jalvonex.tabletize.annotations.controllers.UserInteractionMessage;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.Serializable;

public class CanvasAnnotationView extends AnnotationView{
	
	/*
	 * Constants definition
	 */
	private static class Costanti{
		//Main
		private static final String KEY_PARAM_MAXIMAGE="maxImageSizeMultiplier";
		private static final String KEY_PARAM_MINIMAGE="minImageSizeMultiplier";
	}

	private RelativeLayout canvas;
	private ProgressBar progressbar;
	private double maxsize;
	private double minsize;

	
	public double getMaxsize() {
		return maxsize;
	}
	public void setMaxsize(double maxsize) {
		this.maxsize = maxsize;
	}
	public double getMinsize() {
		return minsize;
	}
	public void setMinsize(double minsize) {
		this.minsize = minsize;
	}
	public RelativeLayout getCanvas() {
		return canvas;
	}
	public void setCanvas(RelativeLayout canvas) {
		this.canvas = canvas;
	}
	
    /**
     * Tag stored on the progress bar; it is public so outside code can compare a view's tag
     * against it.
     */
    public static final int tagProgress=111222333;

	public CanvasAnnotationView(Context context, AttributeSet attrs,
			Annotation model,  TabletizePageView parent) {
		super(context, attrs, model, parent);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.canvas_layout, this);
		this.canvas=(RelativeLayout) findViewById(R.id.canvas_contenitor);
		this.progressbar=(ProgressBar) findViewById(R.id.progressBar1);
		// INVISIBLE hides the bar but keeps its space in the layout.
		this.progressbar.setVisibility(View.INVISIBLE );
		this.progressbar.setTag(tagProgress);
	}
	
	synchronized public void onAnnotationAppear() {
		super.onAnnotationAppear();
		this.setController(new CanvasAnnotationController(this));
		String msize=this.getParams().get(Costanti.KEY_PARAM_MAXIMAGE);
		// A missing or zero multiplier falls back, max to 1 and min to 0.1, while a value such as
		// "2.5" is kept as is. Text that is not a number makes parseDouble throw
		// NumberFormatException.
		this.maxsize=msize==null ? 0 : Double.parseDouble(msize);
		if(this.maxsize==0)
			this.maxsize=1;
		String omsize=this.getParams().get(Costanti.KEY_PARAM_MINIMAGE);
		this.minsize=omsize==null ? 0 : Double.parseDouble(omsize);
		if(this.minsize==0)
			this.minsize=0.1;		
	}
	/**
	 * Empties the canvas container, not this view itself.
	 */
	public void removeAllChildren(){
		canvas.removeAllViews();
	
	}	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
        UserInteractionMessage interMessage = new UserInteractionMessage();
        interMessage.setType(UserInteractionMessage.InteractionType.TOUCH);
        interMessage.setEvent(event);
		// Gestures here move the images: the page scroller must not take them for a swipe.
		getParent().requestDisallowInterceptTouchEvent(true);
		// The controller's return value is the touch result; returning false for a down event
		// means the rest of that gesture is not delivered here.
		return getController().sendUserInteraction(interMessage);	
	}
	/**
	 * Override the method to indicate that the view is able to handle user interaction
	 * 
	 * @return true
	 * 
	 * @see AnnotationView#isUserInteractionEnabled()
	 */
	@Override
	protected boolean isUserInteractionEnabled(){
		return true;
	}
	@Override
	protected void processNotificationObject(String adress, Serializable object) {
		super.processNotificationObject(adress, object);
		this.getController().useObjectReceived(adress, object);
		}
	

	public ProgressBar getProgressbar() {
		return progressbar;
	}
	public void setProgressbar(ProgressBar progressbar) {
		this.progressbar = progressbar;
	}	
	
}
