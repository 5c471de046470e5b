/*
 * Shows a slideshow of images inside an annotation, using a ViewSwitcher whose two lazy-loading
 * image layouts take turns being visible. The constructor reads the annotation parameters: the
 * photo list, the interval, autoplay, and the button's position and images. If a button rectangle
 * is given and autoplay is off, each tap on an ImageButton advances the show. Otherwise a Timer
 * posts nextImage to the Handler's thread at a fixed rate. nextImage flips the switcher, tags the
 * newly shown layout with an image index and starts SlideBitmapTask, which loads the entry as a
 * file path or a URL. Detaching cancels the timer and clears both bitmaps.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SlideShowAnnotationView_gio extends AnnotationView {
private ViewSwitcher mImageSwitcher;   
LazyLoadingImageLayout first;
LazyLoadingImageLayout next;
private ArrayList<Object> imagesList;
/**
 * Counts every advance since construction; nextImage takes it modulo the list size to pick the
 * image, so the show wraps around.
 */
private int imageCounter;
private TimerTask mTimerTask;
private Timer mTimer;
/**
 * Stays null unless the buttonPosition parameter parses; its presence is one of the two conditions
 * for button mode instead of timer mode.
 */
private RectF buttonRect = null;
private ImageButton button;

	private static class Costanti extends BaseConstants{
		private static String TAG = "SlideShowAnnotationView";// Nome tag per debug
		
		private static final String KEY_DATA_PHOTODATA = "photoData";

		private static final String KEY_PARAM_TIME_TIME = "timerTime";
		private static final String KEY_PARAM_AUTOPLAY = "autoplay";
		private static final String KEY_PARAM_BUTTON_POSITION = "buttonPosition";
		private static final String KEY_PARAM_BUTTON_IMAGESLIDE = "buttonImage";
		private static final String KEY_PARAM_BUTTON_IMAGESLIDEUP = "buttonImageUp";
		
		private static final int DEFAULT_TIME = 2; // Secondi
	}

	
	public SlideShowAnnotationView_gio(Context c, AttributeSet attrs, Annotation al, TabletizePageView _mainView) {
		super(c, attrs, al, _mainView);
		
		LayoutInflater inflater = LayoutInflater.from(c);
        mImageSwitcher = (ViewSwitcher) inflater.inflate(R.layout.slideshowannotation_layout_gio, null);
        first = (LazyLoadingImageLayout)mImageSwitcher.findViewById(R.id.imagePrevious);
        next = (LazyLoadingImageLayout)mImageSwitcher.findViewById(R.id.imageNext);


        addView(mImageSwitcher);
        
		String val = getParams().get(Costanti.KEY_DATA_PHOTODATA);
		
		try {
			// Each entry is kept as its resolved local path when that file exists, otherwise as
			// the raw string if it is a valid URL, and dropped if it is neither.
			ArrayList<String> tmpList = (ArrayList<String>)JSONUtils.jsonArrayStringToList(val);
			imagesList = new ArrayList<Object>();
			for(String image : tmpList){
				String path = ResourceUtils.getResourcePath(image);
				File f = new File(path);
				if(f.exists()){
					imagesList.add(path);
				} else {
					if(URLUtil.isValidUrl(image)){
						imagesList.add(image);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean autoplay = false;
		float time = Costanti.DEFAULT_TIME;
		
		// With the default of 2 seconds this gives 2000 ms; a timerTime of "1.5" gives 1500 ms
		// below.
		int timeMillis = (int)(time * 1000);

		if(getParams().containsKey(Costanti.KEY_PARAM_TIME_TIME)){
			val = getParams().get(Costanti.KEY_PARAM_TIME_TIME);
			time = Float.parseFloat(val);
			timeMillis = (int)(time * 1000);		
		}
		
		if(getParams().containsKey(Costanti.KEY_PARAM_AUTOPLAY)){
			val = getParams().get(Costanti.KEY_PARAM_AUTOPLAY);
			// "0" turns autoplay off and any other integer turns it on; a value that is not an
			// integer throws NumberFormatException out of the constructor, because no catch
			// surrounds it.
			autoplay = Integer.parseInt(val) != 0 ? true : false;	
		}
		

		
        if(getParams().containsKey(Costanti.KEY_PARAM_BUTTON_POSITION)){
        	val = getParams().get(Costanti.KEY_PARAM_BUTTON_POSITION);
        	
        	try {
				// The array is read as left, top, width and height in model units, multiplied by
				// the model scale: [10,20,100,40] at scale 2 gives the rectangle 20,40 to 220,120.
				String[] pos = JSONUtils.jsonArrayStringToArray(val);
				float scale = getModelOriginal().getScale();
				float l = (Float.parseFloat(pos[0]) * scale);
	        	float t = (Float.parseFloat(pos[1]) * scale);
	        	float r = (Float.parseFloat(pos[2]) * scale) + l;
	        	float b = (Float.parseFloat(pos[3]) * scale) + t;
	        	buttonRect = new RectF(Math.round(l), Math.round(t), Math.round(r), Math.round(b));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        Drawable dr = null; 
        if(getParams().containsKey(Costanti.KEY_PARAM_BUTTON_IMAGESLIDE)){
        	val = getParams().get(Costanti.KEY_PARAM_BUTTON_IMAGESLIDE);
        	dr = BitmapUtils.getBitmapDrawableFromResourceString(val, getWidth(), getHeight());
        }
        
        Drawable dr2 = null; 
        if(getParams().containsKey(Costanti.KEY_PARAM_BUTTON_IMAGESLIDEUP)){
        	val = getParams().get(Costanti.KEY_PARAM_BUTTON_IMAGESLIDEUP);
			dr2 = BitmapUtils.getBitmapDrawableFromResourceString(
					val, getWidth(), getHeight());
        }
        
        // A button rectangle with autoplay on still uses the timer, and no button is created.
        if(buttonRect != null  &&  autoplay == false){

        	StateListDrawable states = new StateListDrawable();
    	    if (dr != null)
    	        states.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, dr);
    	    if (dr2 != null) 
    	        states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, dr2);
        	
        	button = new ImageButton(c);
        	button.setAdjustViewBounds(false);
        	button.setScaleType(ImageView.ScaleType.FIT_START);
        	button.setBackgroundColor(Color.TRANSPARENT);
        	button.setBackgroundDrawable(states);
        	button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					nextImage();
				}
			});
        	
        	addView(button);
        	// The first image shows at once, as with the timer; each click shows the next.
        	nextImage();
        	
        } else {
            final Handler h = new Handler();
            
			// The TimerTask runs on the Timer's own thread, so it posts to h and nextImage touches
			// the views on the thread that created the view.
			mTimerTask = new TimerTask(){
				@Override
				public void run() {
					h.post(new Runnable() {
						
						public void run() {
							nextImage();
						}
					});
				}
				
			};
			
			Timer t = new Timer();
			mTimer = t;
			// A zero delay shows the first image at once, then one every timeMillis.
			t.schedule(mTimerTask, 0, timeMillis);
        }
        
	
	}
	
	private void nextImage() {
		try {
			
			LazyLoadingImageLayout imageView;
			// The hidden child is brought forward first and the image is loaded into it after it
			// becomes visible.
			if (mImageSwitcher.getDisplayedChild()==0) {
				mImageSwitcher.showNext();
				imageView = next;
			}else {
				mImageSwitcher.showPrevious();
				imageView = first;
			}
			
				
			if (imageView != null) {
				// Post-increment gives indices 0, 1, 2, 0 for three images. An empty list makes %
				// throw ArithmeticException, which the catch below logs.
				int counter = imageCounter++ % imagesList.size();
				Object item = imagesList.get(counter);
				if(item instanceof String){
					String imageUrl = (String) item;
					
					// Local paths are loaded only if the file exists; other entries are loaded
					// as URLs.
					if (ResourceUtils.isLocalPath(imageUrl)){
						File bmFile = new File(imageUrl);
						if(bmFile.exists( )){
							// The tag passes the index to SlideBitmapTask, which reads it back as
							// an Integer.
							imageView.setTag(counter);
							
							SlideBitmapTask mTask = new SlideBitmapTask();
							mTask.execute(new LazyLoadingImageLayout[]{imageView});
						}
					} else {
						imageView.setTag(counter);
						new SlideBitmapTask().execute(new LazyLoadingImageLayout[]{imageView});
					}
				} else if( item instanceof Integer){
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public synchronized void onAnnotationDisappear() {
		super.onAnnotationDisappear();
		// Only the task is cancelled here; the Timer thread itself is stopped in
		// onDetachedFromWindow.
		if(mTimerTask != null){
			mTimerTask.cancel();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mTimerTask != null){
			mTimerTask.cancel();
		}
		if(mTimer != null){
			mTimer.cancel();
		}
		// Both children are looked up again and cleared, so neither keeps its bitmap after
		// detaching.
		LazyLoadingImageLayout first = (LazyLoadingImageLayout)mImageSwitcher.findViewById(R.id.imagePrevious);
		if(first != null){
			first.setImageBitmap(null);
		}
		LazyLoadingImageLayout next = (LazyLoadingImageLayout)mImageSwitcher.findViewById(R.id.imageNext);
		if(next != null){
			next.setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(getModelOriginal().isModal()){
		}
		// After the normal layout, the button is placed at buttonRect in this view's coordinates.
		if(button != null && buttonRect != null){
			button.layout(Math.round(buttonRect.left), Math.round(buttonRect.top),
					Math.round(buttonRect.right), Math.round(buttonRect.bottom));
		}
	}

	/**
	 * Does no decoding itself: doInBackground only looks up the entry for the tagged index.
	 * onPostExecute, on the main thread, loads it as a file path if the file exists, or as a URL
	 * otherwise.
	 */
	private class SlideBitmapTask extends AsyncTask<LazyLoadingImageLayout, Void, String>{
		private LazyLoadingImageLayout view;
		private int imageIndex;
		
		@Override
		protected String doInBackground(LazyLoadingImageLayout... params) {
			
			view = params[0];
			imageIndex = (Integer)view.getTag();
			String filePath = (String)imagesList.get(imageIndex);
			
			return filePath;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(new File(result).exists())
				view.setImagePath(result, getModelOriginal().getId());
			else
				view.setImageUrl(result, getModelOriginal().getId());
			
		}
		
	}
}
