/*
 * Toggles a sound or sound-and-video recording from a switch button, writing each take to a file
 * named by the current time in the public Music or Movies folder. The constructor reads
 * "usecamera"; when it is non-zero a 1×1 SurfaceView is added whose surface, kept by
 * surfaceCreated, becomes the recorder's preview display. onClick flips the button, then either
 * stops and resets the single MediaRecorder or resets, configures and starts it, flipping the
 * button back when the start fails. onDetachedFromWindow and surfaceDestroyed both stop and
 * release the recorder and camera; only surfaceDestroyed creates a new recorder.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RecorderAnnotationView extends SwitchButtonAnnotationView implements SurfaceHolder.Callback{

	private File movieDir, audioDir;
	private MediaRecorder mRecorder;
	private boolean mRecording;
	private SurfaceView mRecorderSurfaceView = null;
	private Camera mCamera = null;
	private boolean mHasCamera;
	private int videoFps = 20;
	/**
	 * Null until surfaceCreated and again after surfaceDestroyed; a video setup attaches a preview
	 * only while it is set.
	 */
	private Surface mysurface = null;
	

	public RecorderAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {

		super(context, attrs, model, parent);

		mRecording = false;

        mButton.setOnClickListener(this);

        movieDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        audioDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        mRecorder = new MediaRecorder();

        // Any non-zero integer turns video on and a missing key means sound only; a non-numeric
        // value makes parseInt throw out of the constructor.
        String appCamera=getParams().get(Constants.KEY_USE_CAMERA);
        if(appCamera!=null)
        	mHasCamera=Integer.parseInt(appCamera)!=0;
        else
        	mHasCamera=false;

        if (mHasCamera) {
        	RelativeLayout container=(RelativeLayout) findViewById(R.id.container);
			mRecorderSurfaceView = new SurfaceView(context);
			// One pixel square: the surface exists for the recorder's preview without taking
			// visible space.
			mRecorderSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
			container.addView(mRecorderSurfaceView);

	        SurfaceHolder holder = mRecorderSurfaceView.getHolder();
	        holder.addCallback(this);

        }
	}


	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();


	}

	@Override
	public void onClick(View v) {
		// The button is flipped before the outcome is known; the call further down flips it back
		// when no recording started.
		setStateSwitchButton();

        if (mRecording) {

			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded; it
				// is caught so reset and the toast still happen.
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// reset returns the recorder to its idle state so the next click can configure it
			// again.
			mRecorder.reset();

			Toast.makeText( getContext(), getContext().getString(R.string.alert_filesd), Toast.LENGTH_SHORT).show();
			mRecording = false;

        } else {

        	// A start that failed left the recorder configured, so setup begins from a reset.
        	mRecorder.reset();
        	boolean prepared;

        	if (!mHasCamera) {
        		prepared=setupAudioRecorder();
        	} else {
        		prepared=setupAudioVideoRecorder();
        	}
			if (prepared) {
				try {
					mRecorder.start();
					// Set only after start returns, so a thrown start leaves mRecording false and
					// the button is flipped back.
					mRecording = true;
				} catch (Exception e) {
					TabletizeLog.LogError("RecorderSnnotation",e.toString());
				}
			}
			if (!mRecording) {
				setStateSwitchButton();
			}
        }

	}

	/**
	 * Configures sound only with the default source, format and encoder, in the order
	 * MediaRecorder requires: source, then format, then encoder, then output file. Returns true
	 * only when prepare succeeds; the file is the current time in milliseconds plus ".mp3" in
	 * audioDir.
	 */
	public boolean setupAudioRecorder() {

		boolean bResult = false;

		// Create an filename
        long timestamp = System.currentTimeMillis();
        File outFile = new File(audioDir, timestamp + ".mp3");

        mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mRecorder.setOutputFile(outFile.getPath());

        try {
			mRecorder.prepare();
			bResult = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
    }

	/**
	 * Releases any earlier camera, opens the one chosen by "cameraposition", sets its largest
	 * preview size, unlocks it for the recorder and prepares a QUALITY_HIGH recording to a
	 * millisecond-named ".3gp" file in movieDir. Returns false when no camera opens or prepare
	 * fails.
	 */
	public boolean setupAudioVideoRecorder() {
		boolean prepareRecord=false;

        Camera.CameraInfo ci = null;

       	if (mCamera != null) {
        	mCamera.release();
        	mCamera = null;
        }

        boolean front =false;
        try {
			// A missing or non-numeric value is caught and leaves the back camera chosen.
			front = Integer.parseInt(getParams().get(Constants.KEY_CAMERA_POSITION))!=0;
        } catch (Exception e) {
        	e.printStackTrace();
        }

       	ci = new Camera.CameraInfo();
       	int i=-1;
        int cam=Camera.getNumberOfCameras();

		// Takes the first camera whose facing matches; i stays -1 when none does.
		for (int ii=0;ii<cam;ii++){
			Camera.getCameraInfo(ii, ci);

			if(front){
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){

					i=ii;
					break;
				}
			}else{
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK){

					i=ii;
					break;
				}
			}
		}

		if (i!=-1){
			mCamera = Camera.open(i);
		}else{
			// Falls back to Camera.open(), which opens the first back-facing camera and returns
			// null on a device without one.
			mCamera = Camera.open();
		}

		if (mCamera == null) {
			return false;
		}

		Camera.Parameters parameters = mCamera.getParameters();

		//Choose best preview size
		Camera.Size bestsize= getBestPreviewSize(parameters);

		parameters.setPreviewSize(bestsize.width,
				bestsize.height);

        mCamera.setParameters(parameters);//Send all the desired parameters to our Camera object

        // The camera must be unlocked before MediaRecorder.setCamera can use it.
        mCamera.unlock();

		mRecorder.setCamera(mCamera);

        mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		CamcorderProfile profile;
		if (i != -1){
			profile = CamcorderProfile.get(i, CamcorderProfile.QUALITY_HIGH);
		} else {
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		}
		// setProfile must come after both sources are set; it supplies output format, encoders,
		// size and rates in one call, using camera i's profile when one was matched.
		mRecorder.setProfile(profile);


		// Create an filename
        long timestamp = System.currentTimeMillis();
        File outFile = new File(movieDir, timestamp + ".3gp");
        
        mRecorder.setOutputFile(outFile.getPath());

        if (mysurface != null) {
        	mRecorder.setPreviewDisplay(mysurface);
        }

        try {
			mRecorder.prepare();
			prepareRecord = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prepareRecord;
    }

	private Camera.Size getBestPreviewSize(Camera.Parameters parameters){
		//per scegliere la migliore preview cerco per la preview che abbia la superficie
		//piu' grande
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        // Keeps the largest area, and on a tie the earlier size stays: 640×480 (307200) loses to
        // 1280×720 (921600). The list must not be empty.
        Camera.Size bestSize = sizeList.get(0);
        for(int i = 1; i < sizeList.size(); i++){
            if(( sizeList.get(i).width * sizeList.get(i).height) >
                (bestSize.width * bestSize.height)){
                bestSize = sizeList.get(i);
            }
        }
        return bestSize;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mRecorder != null) {
			// stop and release sit in separate try blocks so release still runs when stop throws,
			// as it does when nothing is recording.
			try {
				mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mRecorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRecorder = null;
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			try {
				// reconnect takes the lock back from the recorder before the camera is released.
				mCamera.reconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCamera.release();
			mCamera = null;
		}
    }
 // Implements SurfaceHolder.Callback methods
 	@Override
 	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
 	}

 	@Override
	public void surfaceCreated(SurfaceHolder holder) {
 		mysurface = holder.getSurface();
 	}

 	/**
 	 * Same teardown as detach, then a new recorder for the next recording. A recording that was
 	 * running has stopped, and the button shows it.
 	 */
 	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mRecorder.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A released MediaRecorder can't be used again, so a fresh one is ready for the next
		// click.
		mRecorder = new MediaRecorder();
		if (mRecording) {
			setStateSwitchButton();
			mRecording = false;
		}

		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			try {
				mCamera.reconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCamera.release();
			mCamera = null;
		}

		mysurface = null;
 	}

 	private class Constants extends BaseConstants{

 		private static final String KEY_CAMERA_POSITION = "cameraposition";

		private static final String KEY_USE_CAMERA = "usecamera";

		private static final String KEY_PARAM_DEFAULTFRONT = "defaultFrontCamera";
 	}


}
