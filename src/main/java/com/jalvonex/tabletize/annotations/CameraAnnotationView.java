/*
 * Hosts a live camera preview surface and a frozen-image view inside an annotation, and turns
 * surface, sensor, lifecycle and button events into UserInteractionMessage objects for
 * CameraController, which reads and writes this view through its getters, setters and the two
 * dimension setters. Each message names its action under the action key, so the camera work itself
 * lives in the controller. Setup runs in order: the constructor inflates the layout and attaches
 * the controller, layout completion registers the surface callback and the accelerometer listener,
 * and appearance reads the parameters and may build the control bar. Pause and detach remove the
 * callback and listener, and the resume notice adds them back.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotations.controllers.CameraController;
import com.jalvonex.tabletize.annotations.controllers.UserInteractionMessage;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.Serializable;

/**
 * The view which shows the camera preview, the freeze image and the camera controls.
 * 
 * @see CameraController Controller for this instance
 * @see AnnotationView Common behavior of all annotation view
 */
public class CameraAnnotationView extends AnnotationView implements SurfaceHolder.Callback {
	
	/**
	 * Keys for the message payload and the annotation parameters. The KEY_ACTION values are sent
	 * to the controller under KEY_ACTIONTYPE, except KEY_ACTION_RESETANGLE, which is itself used
	 * as a payload key with the value "1"; the KEY_PARAM values are looked up in getParams().
	 */
	private static class Costanti{
		private static final String KEY_ACTIONTYPE="action";
		//action
		private static final String KEY_ACTION_SURFACECREATED="surfacecreated";
		private static final String KEY_ACTION_SURFACEDESTROYED="surfacedestroyed";
		private static final String KEY_ACTION_CHANGECAMERA="chagecamera";
		private static final String KEY_ACTION_TAKEPICTURE="takepicture";	
		private static final String KEY_ACTION_RESETCAMERA="resetcamera";		
		private static final String KEY_ACTION_RELEASEFREEZE="releasefreeze";
		private static final String KEY_ACTION_SHOWGALLERY="showgallery";
		private static final String KEY_ACTION_DETACHED="viewdetached";
		private static final String KEY_ACTION_RESETANGLE="resetAngle";
		//param chiave
		private static final String KEY_PARAM_TAKE="takePhotoCameraButtonDown";
		private static final String KEY_PARAM_TAKEUP="takePhotoCameraButtonUp";
		private static final String KEY_PARAM_SWITCH="switchCameraButtonDown";
		private static final String KEY_PARAM_SWITCHUP="switchCameraButtonUp";
		private static final String KEY_PARAM_DELETE="deleteCameraButtonDown";
		private static final String KEY_PARAM_DELETEUP="deleteCameraButtonUp";
		private static final String KEY_PARAM_LIBRARY="libraryCameraButtonDown";
		private static final String KEY_PARAM_LIBRARYUP="libraryCameraButtonUp";
		private static final String KEY_PARAM_CONTROL="showCameraControl";
		private static final String KEY_PARAM_DEFAULTFRONT="defaultFrontCamera";
	}
	
	/**
	 * Camera handle stored and read by the controller through the getter and setter; nothing in
	 * this class opens or releases it.
	 */
	private Camera camera=null;
	/**
	 * Taken from the preview surface once layout completes and null before then, which is why the
	 * pause, detach and resume paths test it before touching callbacks.
	 */
	private SurfaceHolder holder=null;
	private SurfaceView preview;
	private ImageView freezeImage;
	/**
	 * Control bar inflated in onAnnotationAppear only when controlVisible is true; otherwise it
	 * stays null.
	 */
	private View cameraViewControl=null;
	/**
	 * True only when the showCameraControl parameter equals "1"; a missing parameter leaves the
	 * current value, which starts as false.
	 */
	private boolean controlVisible;
	/**
	 * Whether the front camera is the default, taken from the defaultFrontCamera parameter and
	 * read back through isDefaultCamera.
	 */
	private boolean defaultCamera;
	/**
	 * Kept in a field so the same listener instance can be unregistered on pause and detach and
	 * registered again on resume.
	 */
	private SensorEventListener mSensorListener;
	private int actualAngle=-1;


	public SurfaceHolder getHolder() {
		return holder;
	}

	public void setHolder(SurfaceHolder holder) {
		this.holder = holder;
	}

	public ImageView getFreezeImage() {
		return freezeImage;
	}

	public void setFreezeImage(ImageView freezeImage) {
		this.freezeImage = freezeImage;
	}

	public boolean getControlVisible() {
		return controlVisible;
	}

	public void setControlVisible(Boolean controlVisible) {
		this.controlVisible = controlVisible;
	}
	
	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public View getCameraViewControl() {
		return cameraViewControl;
	}

	public void setCameraViewControl(View cameraViewControl) {
		this.cameraViewControl = cameraViewControl;
	}

	/**
	 * Constructor. Inflates the layout and looks up the freeze image and the preview surface.
	 * 
	 * @param model 
	 * @param parent 
	 */	
	public CameraAnnotationView(Context context, AttributeSet attrs, Annotation model,
			TabletizePageView parent) {
		// The controller is attached last, after the freeze image and the preview are looked up,
		// so both views already exist when it is created.
		super(context, attrs, model, parent);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.camera_overlapimage_layout, this);
		
		this.freezeImage=(ImageView) findViewById(R.id.imageFreeze);
		this.preview=(SurfaceView) findViewById(R.id.cpPreview);
		this.setController(new CameraController(this));
	}
	
	/**
	 * Initialization of controller views, after layout complete
	 */
	@Override
	protected void onAnnotationLayoutComplete() {
		// The controller, set in the constructor, exists before the surface callback and the sensor
		// listener are registered. Both of those call getController() when they fire.
		this.holder = preview.getHolder();
	    if (this.holder != null) {
	        holder.addCallback(this);
	   }
	    // Push buffers is the surface type a camera preview writes into on older platform
	    // versions; newer versions set it on their own.
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  	
	    
	    // Watches the accelerometer's y axis and sends one camera reset each time the device tilts
	    // into the band where y lies strictly between -6.5 and 6.5, not one per sample.
	    mSensorListener = new SensorEventListener() {
	    	private static final float Y_CHANGE_THRESHOLD = 6.5f;
	        /**
	         * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	         */
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {
	        }

	        // 1 while the last sample was inside the band, 0 when it was outside, and -1 before
	        // any sample, so the very first in-band sample also triggers a reset.
	        private int mCurrentOrientation=-1;

	        /**
	         * When the y acceleration enters the threshold band, ask the controller to reset the camera.
	         * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	         */
	        public void onSensorChanged(SensorEvent event) {
	        	// Example: held upright, y is about 9.8, which is outside the band, so the state
	        	// becomes 0; tilting to y = 3 enters the band from state 0, so one reset goes out
	        	// and the state becomes 1; a following y = 2 sends nothing. Both bounds are
	        	// strict, so exactly 6.5 counts as outside.
	        	if(event.values[1]<Y_CHANGE_THRESHOLD && event.values[1]>-Y_CHANGE_THRESHOLD){
	        		if (mCurrentOrientation != 1) {
	        			//Refresh the current Angle
                        UserInteractionMessage interMessage = new UserInteractionMessage();
                        interMessage.setType(UserInteractionMessage.InteractionType.VIEWCHANGED);
                        // This reset carries no reset-angle flag, unlike the ones sent on a
                        // configuration change or a surface change.
                        interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_RESETCAMERA);
                        getController().sendUserInteraction(interMessage);	        			
	        		}
	        		mCurrentOrientation=1;
	        	}
	        	else
	        		mCurrentOrientation=0;       

	        }
	    };
	    SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
	    // SENSOR_DELAY_GAME delivers samples often enough for a tilt to be noticed quickly; the
	    // listener stays registered until pause or detach.
	    sensorManager.registerListener( mSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) , SensorManager.SENSOR_DELAY_GAME );   
	    
	
		
	}
	
	/**
	 * When the annotation appears, the animation has completed.
	 * Define the parameters settings and it is possible to activate other subelements.
	 * 
	 */
	synchronized public void onAnnotationAppear() {
		// Parameters are read here rather than in the constructor; for both flags any value other
		// than "1" counts as false.
		super.onAnnotationAppear();
		boolean df=false;
		String ct=getParams().get(Costanti.KEY_PARAM_DEFAULTFRONT);
		if(ct!=null){
			if( ct.equals("1"))
				df=true;
			else
				df=false;

		}		
		this.setDefaultCamera(df);
		String cn=getParams().get(Costanti.KEY_PARAM_CONTROL);
		if(cn!=null){
			if( cn.equals("1"))
				this.controlVisible=true;
			else
				this.controlVisible=false;
		}		
		// Every button lookup below needs the inflated control bar, so they all stay inside this
		// branch; the bar is added after the preview and freeze image and is drawn over them.
		if(controlVisible){
			LayoutInflater li = LayoutInflater.from(getContext());
			this.cameraViewControl = li.inflate(R.layout.camera_control_layout, null);
		    this.addView(cameraViewControl);
		    
		    
		    //load images for the: capture button, switch button, delete button, gallery button
    		ImageView btncapt=(ImageView) findViewById(R.id.btnCapture);
    		ImageView btnswitch=(ImageView) findViewById(R.id.btnSelCamera);
    		ImageView btnLibrary=(ImageView) findViewById(R.id.btnGallery);
    		ImageView btnrelease=(ImageView) findViewById(R.id.btnRelease);
    		Drawable btn=null;
    		//Capture button
			if(getParams().containsKey(Costanti.KEY_PARAM_TAKE)){
	    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_TAKE);
	    			int w=getWidth()/4;
	    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
	        		btn=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
	    	}
			Drawable btnup=null;
			if(getParams().containsKey(Costanti.KEY_PARAM_TAKEUP)){
    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_TAKEUP);
    			int w=getWidth()/4;
    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
        		btnup=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
			}
		    // The image whose key ends in Down is shown in the normal, not-pressed state and the
		    // Up image while pressed, and the Down image is reused when no Up image is given.
		    // StateListDrawable uses the first entry that matches, so the not-pressed entry is
		    // added first.
		    StateListDrawable states = new StateListDrawable();
	        if(btn!=null)
	        	states.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed},btn);
	        if(btnup!=null)
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btnup);
	        else
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btn);	        
	        // setBackground only exists from API 16; older versions need the deprecated
	        // setBackgroundDrawable.
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		 	   btncapt.setBackgroundDrawable(states);
		 	} else {
		 	   btncapt.setBackground(states);
		 	}			
			// The control bar is hidden before the take-picture request is sent, so the buttons
			// are out of view while the photo is taken.
			btncapt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// INVISIBLE keeps the controls in the layout but does not draw them.
					if(controlVisible)
					cameraViewControl.setVisibility(View.INVISIBLE);
                    UserInteractionMessage interMessage = new UserInteractionMessage();
                    interMessage.setType(UserInteractionMessage.InteractionType.SINGLETAP);
                    interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_TAKEPICTURE);
                    getController().sendUserInteraction(interMessage);
				}
			});	

	        //Switch button
	        btn=null;
			// Builds the switch button with the same image and state pattern as capture; its click
			// asks the controller to change camera.
			if(getParams().containsKey(Costanti.KEY_PARAM_SWITCH)){
	    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_SWITCH);
	    			int w=getWidth()/4;
	    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
	        		btn=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
	    	}
			btnup=null;
			if(getParams().containsKey(Costanti.KEY_PARAM_SWITCHUP)){
    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_SWITCHUP);
    			int w=getWidth()/4;
    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
        		btnup=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
			}
		    states = new StateListDrawable();
	        if(btn!=null)
	        	states.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed},btn);
	        if(btnup!=null)
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btnup);
	        else
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btn);	        
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
	        	btnswitch.setBackgroundDrawable(states);
		 	} else {
		 	   btnswitch.setBackground(states);
		 	}	 	
			btnswitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    UserInteractionMessage interMessage = new UserInteractionMessage();
                    interMessage.setType(UserInteractionMessage.InteractionType.SINGLETAP);
                    interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_CHANGECAMERA);
                    getController().sendUserInteraction(interMessage);
				}
			});		 	 	

	        //Delete button
	        btn=null;
			// Builds the delete button with the same pattern; its click asks the controller to
			// release the frozen image.
			if(getParams().containsKey(Costanti.KEY_PARAM_DELETE)){
	    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_DELETE);
	    			int w=getWidth()/4;
	    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
	        		btn=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
	    	}
			btnup=null;
			if(getParams().containsKey(Costanti.KEY_PARAM_DELETEUP)){
    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_DELETEUP);
    			int w=getWidth()/4;
    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
        		btnup=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
			}
		    states = new StateListDrawable();
	        if(btn!=null)
	        	states.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed},btn);
	        if(btnup!=null)
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btnup);
	        else
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btn);	        
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		 	   btnrelease.setBackgroundDrawable(states);
		 	} else {
		 	   btnrelease.setBackground(states);
		 	}			
			btnrelease.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    UserInteractionMessage interMessage = new UserInteractionMessage();
                    interMessage.setType(UserInteractionMessage.InteractionType.SINGLETAP);
                    interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_RELEASEFREEZE);
                    getController().sendUserInteraction(interMessage);
				}
			});			

	        //Gallery button
	        btn=null;
			// Builds the gallery button with the same pattern; its click asks the controller to
			// show the gallery.
			if(getParams().containsKey(Costanti.KEY_PARAM_LIBRARY)){
	    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_LIBRARY);
	    			int w=getWidth()/4;
	    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
	        		btn=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
	    	}
			btnup=null;
			if(getParams().containsKey(Costanti.KEY_PARAM_LIBRARYUP)){
    			String nomeimmage=getParams().get(Costanti.KEY_PARAM_LIBRARYUP);
    			int w=getWidth()/4;
    			int h=getResources().getDimensionPixelOffset(R.dimen.CamControlHeight);
        		btnup=BitmapUtils.getBitmapDrawableFromResourceString(nomeimmage.toLowerCase(),w,h);
			}
		    states = new StateListDrawable();
	        if(btn!=null)
	        	states.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed},btn);
	        if(btnup!=null)
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btnup);
	        else
	            states.addState(new int[] {android.R.attr.state_enabled,  android.R.attr.state_pressed}, btn);	        
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		 	   btnLibrary.setBackgroundDrawable(states);
		 	} else {
		 	   btnLibrary.setBackground(states);
		 	}
			btnLibrary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    UserInteractionMessage interMessage = new UserInteractionMessage();
                    interMessage.setType(UserInteractionMessage.InteractionType.SINGLETAP);
                    interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_SHOWGALLERY);
                    getController().sendUserInteraction(interMessage);
				}
			});				
		}

	}
	
	
	/**
	 * The controller hears the surface is gone before the callback is removed, because once it is
	 * removed a later surfaceDestroyed no longer reaches this view. The sensor listener is stopped
	 * too, so no reset messages go out while paused.
	 */
	@Override
	protected void onActivityPause(Serializable payload) {
		super.onActivityPause(payload);

        UserInteractionMessage interMessage = new UserInteractionMessage();
        interMessage.setType(UserInteractionMessage.InteractionType.VIEWCHANGED);
        interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_SURFACEDESTROYED);
        getController().sendUserInteraction(interMessage);		
	    if (holder != null) {
	        holder.removeCallback(this);
	    }	
	    
	    SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
	    sensorManager.unregisterListener( mSensorListener);	    
	}	


	
	
	/**
	 * A configuration change such as rotation asks for a camera reset with the reset-angle flag
	 * set to "1".
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UserInteractionMessage interMessage = new UserInteractionMessage();
        interMessage.setType(UserInteractionMessage.InteractionType.VIEWCHANGED);
        interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_RESETCAMERA);
        interMessage.payload.put(Costanti.KEY_ACTION_RESETANGLE, "1");
        getController().sendUserInteraction(interMessage);     

	}
	/**
	 * Any size or format change of the preview surface sends the same flagged reset as a
	 * configuration change; the new width and height are not passed on.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
        UserInteractionMessage interMessage = new UserInteractionMessage();
        interMessage.setType(UserInteractionMessage.InteractionType.VIEWCHANGED);
        interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_RESETCAMERA);
        interMessage.payload.put(Costanti.KEY_ACTION_RESETANGLE, "1");
        getController().sendUserInteraction(interMessage);
        
	}
	/**
	 * Sizes the preview to w by h and centres it over this view with equal negative margins, so it
	 * overflows evenly on each side. Example: a 1200x900 preview on an 800x600 view gives difw 200
	 * and difh 150, so margins of -200 and -150; integer division drops the half pixel on odd
	 * differences.
	 */
	public void setSurfaceViewDimension(int w, int h){
		//tolgo il margine
		int w2=this.getWidth();
		int h2=this.getHeight();
		int difw=(w-w2)/2;
		int difh=(h-h2)/2;
		RelativeLayout.LayoutParams myp = new RelativeLayout.LayoutParams(w, h);  
        myp.setMargins(-difw, -difh, -difw, -difh);   
        this.preview.setLayoutParams(myp);
    }
	
	/**
	 * Uses the same margin arithmetic as setSurfaceViewDimension, but keeps the freeze image at
	 * MATCH_PARENT, and CENTER_CROP scales the picture to fill its bounds while keeping its aspect
	 * ratio.
	 */
	public void setFreezeViewDimension(int w, int h){
		//tolgo il margine
		int w2=this.getWidth();
		int h2=this.getHeight();
		int difw=(w-w2)/2;
		int difh=(h-h2)/2;
		RelativeLayout.LayoutParams myp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
		myp.setMargins(-difw, -difh, -difw, -difh);
		this.freezeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.freezeImage.setLayoutParams(myp);
	}	
	
	
	/**
	 * Only the action goes to the controller; the holder argument is not forwarded.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
        UserInteractionMessage interMessage = new UserInteractionMessage();
        interMessage.setType(UserInteractionMessage.InteractionType.VIEWCHANGED);
        interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_SURFACECREATED);
        getController().sendUserInteraction(interMessage);		
        
	}
	
	/**
	 * Looks the freeze image up by id on each call instead of returning the freezeImage field, so
	 * it ignores a view set through setFreezeImage.
	 */
	public ImageView getImageFreeze(){
		ImageView fr=(ImageView) findViewById(R.id.imageFreeze);
		return fr;
	}

	/**
	 * Sends the same action as onActivityPause, so the controller treats a pause and a real
	 * surface destruction alike.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
        UserInteractionMessage interMessage = new UserInteractionMessage();
        interMessage.setType(UserInteractionMessage.InteractionType.VIEWCHANGED);
        interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_SURFACEDESTROYED);
        getController().sendUserInteraction(interMessage);		
        
	}

	/**
	 * Notify the controller that an object was received that was shared
	 * 
	 * @see AnnotationController#useObjectReceived(String, Serializable)
	 */
	@Override
	protected void processNotificationObject(String adress, Serializable object) {
		// The base class handles the notice first, then a resume re-registers the callback and
		// listener, which only happens once layout has set the holder; the controller receives the
		// object last in every case.
		super.processNotificationObject(adress, object);
		// The reader's resume notice: what onActivityPause removed is added back.
		if (adress.equals("resumeAdMob") && holder != null) {
			holder.addCallback(this);
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(mSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
		getController().useObjectReceived(adress, object);
	}
	
	/**
	 * Detach sends its own action, then drops the surface callback and sensor listener as a pause
	 * does; the resume notice in processNotificationObject would register them again.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
        UserInteractionMessage interMessage = new UserInteractionMessage();
        interMessage.setType(UserInteractionMessage.InteractionType.VIEWCHANGED);
        interMessage.payload.put(Costanti.KEY_ACTIONTYPE, Costanti.KEY_ACTION_DETACHED);
        getController().sendUserInteraction(interMessage);	
        
        if (holder != null) {
            holder.removeCallback(this);
        }	
        
        //view is being detached from its parent, stop listening to the sensor
		SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
	    sensorManager.unregisterListener( mSensorListener);	    	
	}

	public boolean isDefaultCamera() {
		return defaultCamera;
	}

	public void setDefaultCamera(boolean defaultCamera) {
		this.defaultCamera = defaultCamera;
	}

}
