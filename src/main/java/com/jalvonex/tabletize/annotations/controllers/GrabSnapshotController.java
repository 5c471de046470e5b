package com.jalvonex.tabletize.annotations.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.GrabSnapshotAnnotationView;
import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The controller to hold screenshot logic
 *
 */

public class GrabSnapshotController extends ATabAnnotationController {

	public GrabSnapshotController(AnnotationView annotationNativeView) {
		super(annotationNativeView);

	}

	@Override
	protected void updateView() {

	}

	@Override
	public void loadData(Object model, String tag){
		// nothing to do here
	}


	@Override
	public boolean useObjectReceived(String tag, Serializable model ) {

		HashMap<String, String> mpayload = (HashMap<String, String>) model;
		// The method returns true only for the saveSnapshot action. A null payload or any other
		// action is not consumed.
		if(mpayload!= null && mpayload.containsKey(KEY_PAYLOAD_ACTION)){
			String act = mpayload.get(KEY_PAYLOAD_ACTION);
			if(act!=null && act.equals(KEY_PAYLOAD_SAVE)){
				saveScreenShoot();
				return true;
			}
		}

		return false;
	}



	/**
	 * Controller send to this object the user interaction
	 * @param interactionMessage
	 * @return true if this object has consumed the click, false otherwise
	 */
	@Override
	public boolean sendUserInteraction(UserInteractionMessage interactionMessage) {

		return false;
	}

	private void saveScreenShoot(){

		// Views are drawn on the UI thread, where the notification arrives; the file write runs on a
		// worker thread and its toast is posted back to the UI thread.
		final GrabSnapshotAnnotationView viewcast = (GrabSnapshotAnnotationView) getAnnotationView();

		final Activity activity = (Activity)viewcast.getContext();

		View screen = activity.findViewById(android.R.id.content);

		int fw = screen.getWidth();
		int fh = screen.getHeight();
		final Bitmap returnedBitmap = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);

		// This fill gives the JPEG an opaque base where the content view has no background
		// of its own.
		Drawable bgDrawable =screen.getBackground();
		if (bgDrawable!=null)
			bgDrawable.draw(canvas);
		else canvas.drawColor(Color.WHITE);
		screen.draw(canvas);

		int w = viewcast.getWidth();
		int h = viewcast.getHeight();
		// The area in the captured view's coordinates, not in the page's.
		int[] at = new int[2], origin = new int[2];
		viewcast.getLocationInWindow(at);
		screen.getLocationInWindow(origin);
		int x = at[0] - origin[0];
		int y = at[1] - origin[1];
		// An annotation of a page beside the shown one (the pager keeps it attached) is off the
		// screen: there is nothing of it to capture.
		if (x >= fw || y >= fh || x + w <= 0 || y + h <= 0)
			return;
		// The annotation view's rectangle is clipped to the captured bitmap so the crop
		// stays within its bounds. For example, left -50, width 400 and fw 1000 give x 0
		// and w 350.
		if(x<0){
			if(w+x<fw){
				w = w+x;
			} else {
				w = fw;
			}
			x = 0;
		}
		if(y<0){
			if(h+y<fh){
				h = h+y;
			} else {
				h = fh;
			}
			y = 0;
		}
		if(y+h>returnedBitmap.getHeight()){
			h = returnedBitmap.getHeight() - y;
		}
		if(x+w>returnedBitmap.getWidth()){
			w = returnedBitmap.getWidth() - x;
		}

		//CAPTURE THE SECTION OF THE VIEW

		final Bitmap snapshot = Bitmap.createBitmap(returnedBitmap, x,y, w,h);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				//Getting cameraDir
				File cameraDir;

				// The existing DCIM folders are tried in order: Camera, 100ANDRO, then 100MEDIA.
				// Otherwise DCIM/Camera is created.
				if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists()){
					File counter1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/");
					if(counter1.exists()){
						cameraDir = counter1;
					} else {
						File counter2= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "100ANDRO/");
						if(counter2.exists()){
							cameraDir = counter2;
						} else {
							File counter3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "100MEDIA/");
							if(counter3.exists()){
								cameraDir = counter3;
							} else {
								File counter4 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/");
								counter4.mkdirs();
								cameraDir = counter4;
							}
						}
					}
				} else {
					File counter5= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/");
					counter5.mkdirs();
					cameraDir = counter5;
				}


				// The file name is the current time in milliseconds.
				File file = new File(cameraDir, Long.toString(System.currentTimeMillis()) + ".jpg");


				boolean saved = false;
				try {
					FileOutputStream out = new FileOutputStream(file);
					//compress the image
					snapshot.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
					out.close();
					// Both bitmaps are recycled only after the file has been written without an
					// exception.
					returnedBitmap.recycle();
					snapshot.recycle();
					saved = true;
				} catch (FileNotFoundException e) {
					TabletizeLog.LogDebug("In Saving File", e + "");
				} catch (IOException e) {
					TabletizeLog.LogDebug("In Saving File", e + "");
				}
				final int message = saved ? R.string.image_saved : R.string.alert_error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(viewcast.getContext(), viewcast.getContext().getResources().getString(message), Toast.LENGTH_LONG);
						toast.show();
					}
				});

			}
		});

		//start the background thread
		t.start();

	}

	/** Constants for payload **/
	private final static String KEY_PAYLOAD_ACTION = "action";
	private static final String KEY_PAYLOAD_SAVE = "saveSnapshot";

}
