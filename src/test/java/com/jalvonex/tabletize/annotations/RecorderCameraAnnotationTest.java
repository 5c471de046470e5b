/*
 * Tests the recording and camera annotations under Robolectric, with shadows standing in for the
 * devices. PictureCamera, set for the whole class, hands a real JPEG straight to the picture
 * callback. BusyMicrophone, set for one test, makes start() throw. Gallery is a content provider
 * that answers every query with one stored file path. The @Before method registers a back camera 0
 * and a front camera 1, each with a high-quality recording profile. Pages are built and launched
 * with AudioAnnotationTest's helpers, and the view's private recorder is read by reflection to get
 * its shadow.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.annotations.AudioAnnotationTest.annotation;
import static com.jalvonex.tabletize.annotations.AudioAnnotationTest.launch;
import static com.jalvonex.tabletize.annotations.AudioAnnotationTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * RecorderAnnotationView and CameraAnnotationView from the app's start. Robolectric's
 * MediaRecorder and Camera are the devices: a back camera 0 and a front camera 1, whose pictures
 * are small JPEGs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderCameraAnnotationTest.PictureCamera.class)
public class RecorderCameraAnnotationTest {

	/** Robolectric's camera, which hands over a real JPEG when it takes a picture. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Robolectric fills this in with the Camera that owns this shadow, which is passed back to
		 * the callback.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called, and it runs synchronously, so a picture is ready
			// as soon as the capture click returns. The bytes are a 40 by 30 image.
			jpeg.onPictureTaken(image("jpg"), camera);
		}
	}

	/** A microphone another app holds: recording cannot start. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// Preparing works, but starting fails. The recorder is left in the prepared state,
			// which the test checks.
			throw new IllegalStateException("start failed");
		}
	}

	/** The device's gallery: every picked image is the given file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so a test can set it before Robolectric creates the provider.
		 */
		static String picked;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection and selection. It always returns one row, whose DATA column
		 * holds the picked path, which is the column an image chooser reads to find the file.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * The write methods are not used by the tests: insert returns null, and delete and update
		 * report no rows changed.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Encodes a black 40 by 30 RGB image in the given ImageIO format, "jpg" or "png". Failures are
	 * rethrown as AssertionError, so callers such as the shadow's takePicture need no throws
	 * clause.
	 */
	static byte[] image(String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		// Ids 0 and 1 are registered as back and front cameras. Each gets a QUALITY_HIGH profile,
		// so recording can set up whichever camera it uses.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
					ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 1, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
		}
	}

	static ShadowMediaRecorder recorder(RecorderAnnotationView view) throws Exception {
		// mRecorder is private. It is read again on every call, so the returned shadow is always
		// that of the view's current recorder.
		Field field = RecorderAnnotationView.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		return shadowOf((MediaRecorder) field.get(view));
	}

	static JSONObject recorderParams() throws Exception {
		// Two states, each naming its button image under the key "immaginePulsante".
		return new JSONObject().put("states", new JSONArray().put(new JSONObject().put("immaginePulsante", "rec_off.png"))
				.put(new JSONObject().put("immaginePulsante", "rec_on.png")));
	}

	@Test
	public void aTapRecordsAudioOrVideoAndTheNextTapStopsAndSavesIt() throws Exception {
		// The first annotation, at y 10, records audio; the second, at y 80 with usecamera "1",
		// records video.
		TabletizeActivity reader = launch(new JSONArray()
				.put(annotation("RecorderAnnotationView", 10, recorderParams()))
				.put(annotation("RecorderAnnotationView", 80, recorderParams().put("usecamera", "1"))));
		RecorderAnnotationView audio = shown(reader, RecorderAnnotationView.class).get(0);
		RecorderAnnotationView video = shown(reader, RecorderAnnotationView.class).get(1);

		audio.mButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(audio).getState());
		assertEquals(MediaRecorder.AudioSource.DEFAULT, recorder(audio).getAudioSource());
		// The first tap starts recording from the default audio source into an .mp3 in the public
		// Music folder. The second tap puts the recorder back in its initial state and toasts
		// alert_filesd.
		File out = new File(recorder(audio).getOutputPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), out.getParentFile());
		assertTrue(out.getName().endsWith(".mp3"));
		audio.mButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder(audio).getState());
		assertEquals(reader.getString(R.string.alert_filesd), ShadowToast.getTextOfLatestToast());

		video.mButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(video).getState());
		assertNotNull(recorder(video).getCamera());
		assertEquals(MediaRecorder.VideoSource.DEFAULT, recorder(video).getVideoSource());
		// Video goes under the public Movies folder and is recorded with a camera attached.
		assertTrue(recorder(video).getOutputPath().startsWith(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath()));

		// another page and back: Android takes the preview's surface away, then gives it again
		SurfaceView preview = Launcher.find(video, SurfaceView.class).get(0);
		// Every callback on the fake holder sees the surface destroyed and then created again, as
		// happens when leaving the page and coming back.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(preview.getHolder());
			callback.surfaceCreated(preview.getHolder());
		}
		video.mButton.performClick();
		// After the surface comes back, a tap must leave the recorder recording, with the button's
		// drawable at level 1.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(video).getState());
		assertEquals(1, video.mButton.getDrawable().getLevel());
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aRecordingThatCannotStartIsNotStoppedByTheNextTap() throws Exception {
		TabletizeActivity reader = launch(new JSONArray().put(annotation("RecorderAnnotationView", 10, recorderParams())));
		RecorderAnnotationView audio = shown(reader, RecorderAnnotationView.class).get(0);
		audio.mButton.performClick();
		audio.mButton.performClick();
		// Because start threw, the second tap must not run the stop path: no toast is shown, and
		// the recorder stays prepared.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder(audio).getState());
	}

	static CameraAnnotationView camera(TabletizeActivity reader) {
		return shown(reader, CameraAnnotationView.class).get(0);
	}

	/** Android makes the preview's surface once the window shows it. */
	static void surfaceCreated(CameraAnnotationView view) {
		SurfaceView preview = (SurfaceView) view.findViewById(R.id.cpPreview);
		// The camera opens only when its surface exists. Callers must run this after the launch,
		// or getCamera stays null.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
	}

	static TabletizeActivity cameraPage() throws Exception {
		// showCameraControl "1" shows the control buttons the tests click.
		TabletizeActivity reader = launch(new JSONArray().put(annotation("CameraAnnotationView", 10, new JSONObject()
				.put("showCameraControl", "1").put("notificationType", "controlCameraNotification"))));
		surfaceCreated(camera(reader));
		return reader;
	}

	@Test
	public void theCameraPreviewsTakesAFrozenPictureReleasesItAndSwitches() throws Exception {
		TabletizeActivity reader = cameraPage();
		CameraAnnotationView view = camera(reader);
		assertTrue(shadowOf(view.getCamera()).isPreviewing());
		// Camera 0, the back camera from @Before, is the one opened first.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		view.findViewById(R.id.btnCapture).performClick();
		// PictureCamera answers synchronously, so the frozen image and the controls are visible
		// right after the click.
		assertEquals(View.VISIBLE, view.getFreezeImage().getVisibility());
		assertNotNull(view.getFreezeImage().getDrawable());
		assertEquals(View.VISIBLE, view.getCameraViewControl().getVisibility());

		view.findViewById(R.id.btnRelease).performClick();
		assertEquals(View.INVISIBLE, view.getFreezeImage().getVisibility());
		assertTrue(shadowOf(view.getCamera()).isPreviewing());

		Camera back = view.getCamera();
		// The switch releases the back camera, opens camera 1 and starts its preview.
		view.findViewById(R.id.btnSelCamera).performClick();
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(view.getCamera()).isPreviewing());
	}

	@Test
	public void anImagePickedFromTheGalleryComesBackThroughTheReaderAsTheFrozenImage() throws Exception {
		File picked = File.createTempFile("picked", ".png");
		java.nio.file.Files.write(picked.toPath(), image("png"));
		Gallery.picked = picked.getPath();
		// Registering under MediaStore.AUTHORITY makes MediaStore's content URIs resolve to
		// Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		TabletizeActivity reader = cameraPage();
		CameraAnnotationView view = camera(reader);

		view.findViewById(R.id.btnGallery).performClick();
		Intent pick = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The row id "7" does not matter, because Gallery ignores the uri and always returns the
		// picked file.
		shadowOf(reader).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		// Lets 1100 ms of main-looper work run, so the result can reach the view and the image can
		// load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, view.getFreezeImage().getVisibility());
		// 40 is the width of image("png"), so the frozen image is the picked file.
		assertEquals(40, view.getFreezeImage().getDrawable().getIntrinsicWidth());
	}

	@Test
	public void afterAPauseTheCameraOpensAgainWhenItsSurfaceComesBack() throws Exception {
		TabletizeActivity reader = cameraPage();
		CameraAnnotationView view = camera(reader);
		// The shadow's private controller drives the same activity instance through pause and
		// resume.
		Field controller = ShadowActivity.class.getDeclaredField("controller");
		controller.setAccessible(true);
		((ActivityController<?>) controller.get(shadowOf(reader))).pause().resume();
		Launcher.run(300);
		// After the pause the camera stays closed until the surface is created again.
		assertNull(view.getCamera());
		surfaceCreated(view);
		assertNotNull(view.getCamera());
	}
}
