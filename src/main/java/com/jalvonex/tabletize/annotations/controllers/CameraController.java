package com.jalvonex.tabletize.annotations.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.CameraAnnotationView;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.BitmapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * The controller holding the camera logic of CameraAnnotationView: preview, take picture (the
 * picture stays frozen over the preview until released), switch camera, release and the
 * gallery picker.
 */
public class CameraController extends ATabAnnotationController {

	private static final String TAG = "CameraController";

	/** The request code TabletizeActivity answers with the controlCameraNotification broadcast **/
	public static final int REQUEST_GALLERY = 44;

	/** Constants for payload **/
	private static final String KEY_PAYLOAD_ACTION = "action";
	private static final String KEY_ACTION_SURFACECREATED = "surfacecreated";
	private static final String KEY_ACTION_SURFACEDESTROYED = "surfacedestroyed";
	private static final String KEY_ACTION_CHANGECAMERA = "chagecamera";
	private static final String KEY_ACTION_TAKEPICTURE = "takepicture";
	private static final String KEY_ACTION_RESETCAMERA = "resetcamera";
	private static final String KEY_ACTION_RELEASEFREEZE = "releasefreeze";
	private static final String KEY_ACTION_SHOWGALLERY = "showgallery";
	private static final String KEY_ACTION_DETACHED = "viewdetached";
	private static final String KEY_ACTION_RESETANGLE = "resetAngle";
	private static final String KEY_ACTION_SHOWIMAGEGALLERY = "showImageGallery";
	private static final String KEY_PAYLOAD_IMAGEPATH = "ImagePath";

	private int mCameraId = -1;
	private boolean mFrozen = false;
	private int mSurfaceWidth, mSurfaceHeight;

	public CameraController(AnnotationView annotationNativeView) {
		super(annotationNativeView);
	}

	@Override
	protected void updateView() {

	}

	@Override
	public void loadData(Object data, String type) {
		// nothing to do here
	}

	/**
	 * Shows the image picked from the gallery, sent back by TabletizeActivity, as the frozen image.
	 */
	@Override
	public boolean useObjectReceived(String action, Serializable object) {
		if (!(object instanceof HashMap))
			return false;
		HashMap<String, String> payload = (HashMap<String, String>) object;
		if (!KEY_ACTION_SHOWIMAGEGALLERY.equals(payload.get(KEY_PAYLOAD_ACTION)))
			return false;
		String path = payload.get(KEY_PAYLOAD_IMAGEPATH);
		if (path != null) {
			CameraAnnotationView view = (CameraAnnotationView) getAnnotationView();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options, view.getWidth(), view.getHeight());
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null) {
				if (view.getCamera() != null)
					view.getCamera().stopPreview();
				showFrozen(view, bitmap, view.getWidth(), view.getHeight());
			}
		}
		return true;
	}

	@Override
	public boolean sendUserInteraction(UserInteractionMessage interactionMessage) {
		final CameraAnnotationView view = (CameraAnnotationView) getAnnotationView();
		String action = interactionMessage.payload.get(KEY_PAYLOAD_ACTION);
		if (view == null || action == null)
			return false;

		if (action.equals(KEY_ACTION_SURFACECREATED)) {
			openCamera(view);
		} else if (action.equals(KEY_ACTION_SURFACEDESTROYED) || action.equals(KEY_ACTION_DETACHED)) {
			releaseCamera(view);
		} else if (action.equals(KEY_ACTION_RESETCAMERA)) {
			resetCamera(view, "1".equals(interactionMessage.payload.get(KEY_ACTION_RESETANGLE)));
		} else if (action.equals(KEY_ACTION_CHANGECAMERA)) {
			// Only with more than one camera: the next camera id replaces the current one.
			if (Camera.getNumberOfCameras() > 1) {
				releaseCamera(view);
				mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
				openCamera(view);
			}
		} else if (action.equals(KEY_ACTION_TAKEPICTURE)) {
			takePicture(view);
		} else if (action.equals(KEY_ACTION_RELEASEFREEZE)) {
			mFrozen = false;
			view.getFreezeImage().setImageDrawable(null);
			view.getFreezeImage().setVisibility(View.INVISIBLE);
			if (view.getCamera() != null)
				view.getCamera().startPreview();
		} else if (action.equals(KEY_ACTION_SHOWGALLERY)) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity) view.getContext()).startActivityForResult(intent, REQUEST_GALLERY);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Opens the current camera, or at first the front or back one as the view asks, and starts
	 * the preview on the view's surface unless an image is frozen.
	 */
	private void openCamera(CameraAnnotationView view) {
		if (view.getCamera() != null)
			return;
		if (mCameraId < 0) {
			mCameraId = 0;
			int facing = view.isDefaultCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					mCameraId = i;
					break;
				}
			}
		}
		try {
			Camera camera = Camera.open(mCameraId);
			view.setCamera(camera);
			camera.setPreviewDisplay(view.getHolder());
			resetCamera(view, true);
		} catch (Exception e) {
			TabletizeLog.LogError(TAG, "Cannot open camera " + mCameraId + ": " + e);
			releaseCamera(view);
		}
	}

	private void releaseCamera(CameraAnnotationView view) {
		Camera camera = view.getCamera();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			view.setCamera(null);
		}
	}

	/**
	 * Turns the preview to the display rotation and, with resize, sizes the surface so that the
	 * preview covers the view with its own proportions.
	 */
	private void resetCamera(CameraAnnotationView view, boolean resize) {
		Camera camera = view.getCamera();
		if (camera == null)
			return;
		camera.stopPreview();
		int degrees = getDisplayOrientation(view);
		camera.setDisplayOrientation(degrees);
		if (resize && view.getWidth() > 0 && view.getHeight() > 0) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = getBestPreviewSize(parameters.getSupportedPreviewSizes(), view.getWidth(), view.getHeight(), degrees);
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);
				camera.setParameters(parameters);
				int pw = (degrees % 180 == 0) ? size.width : size.height;
				int ph = (degrees % 180 == 0) ? size.height : size.width;
				float scale = Math.max((float) view.getWidth() / pw, (float) view.getHeight() / ph);
				mSurfaceWidth = (int) (pw * scale);
				mSurfaceHeight = (int) (ph * scale);
				view.setSurfaceViewDimension(mSurfaceWidth, mSurfaceHeight);
			}
		}
		if (!mFrozen)
			camera.startPreview();
	}

	private int getDisplayOrientation(CameraAnnotationView view) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int degrees = ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * The supported size whose proportions are nearest to the view's, turned by the preview
	 * orientation; the larger one wins a tie.
	 */
	private Camera.Size getBestPreviewSize(List<Camera.Size> sizes, int width, int height, int degrees) {
		if (sizes == null)
			return null;
		float target = (degrees % 180 == 0) ? (float) width / height : (float) height / width;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			float diff = Math.abs((float) size.width / size.height - target);
			if (best == null || diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	/**
	 * The JPEG is decoded at about the view's size, turned like the preview (and mirrored for the
	 * front camera) and frozen over the stopped preview.
	 */
	private void takePicture(final CameraAnnotationView view) {
		Camera camera = view.getCamera();
		if (camera == null || mFrozen) {
			showControls(view);
			return;
		}
		try {
			// Frozen before the call: a camera may hand the picture over before takePicture returns.
			mFrozen = true;
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					options.inSampleSize = BitmapUtils.calculateInSampleSize(options, view.getWidth(), view.getHeight());
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					if (bitmap == null) {
						mFrozen = false;
						camera.startPreview();
						showControls(view);
						return;
					}
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(mCameraId, info);
					int degrees = getDisplayOrientation(view);
					// as the preview shows it: a front camera's image is mirrored, then turned
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						bitmap = BitmapUtils.getMirrorImage(bitmap);
					if (degrees != 0)
						bitmap = BitmapUtils.getRotateImage(bitmap, degrees);
					showFrozen(view, bitmap, mSurfaceWidth, mSurfaceHeight);
				}
			});
		} catch (Exception e) {
			mFrozen = false;
			TabletizeLog.LogError(TAG, "Cannot take picture: " + e);
			showControls(view);
		}
	}

	private void showFrozen(CameraAnnotationView view, Bitmap bitmap, int width, int height) {
		mFrozen = true;
		view.getFreezeImage().setImageBitmap(bitmap);
		if (width > 0 && height > 0)
			view.setFreezeViewDimension(width, height);
		view.getFreezeImage().setVisibility(View.VISIBLE);
		view.getFreezeImage().bringToFront();
		showControls(view);
	}

	/**
	 * The view hides its controls while a picture is taken; they come back above the frozen image.
	 */
	private void showControls(CameraAnnotationView view) {
		if (view.getControlVisible() && view.getCameraViewControl() != null) {
			view.getCameraViewControl().setVisibility(View.VISIBLE);
			view.getCameraViewControl().bringToFront();
		}
	}

}
