package com.jalvonex.tabletize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.TAndroidResourceWrapper;
import com.jalvonex.tabletize.commons.TabletizeApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The Class BitmapUtils.
 */
public class BitmapUtils {

	/**
	 * Calculate in sample size.
	 *
	 * @param options the options
	 * @param reqWidth the req width
	 * @param reqHeight the req height
	 * @return the int
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		int inSampleSize = 1;

		if (reqWidth == 0 || reqHeight == 0) {
			return inSampleSize;
		}

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = (int) Math.floor((float) height / (float) reqHeight);
			} else {
				inSampleSize = (int) Math.floor((float) width / (float) reqWidth);
			}
		}

		return inSampleSize;
	}


	/**
	 * Gets the rounded corner bitmap.
	 *
	 * @param bitmap the source bitmap to round edges
	 * @param roundPx the round px
	 * @param strokeColor the stroke color
	 * @param strokeThickness the stroke thickness
	 * @param isTableView true if the bitmap is to be cropped to a square and rounded as a circle.
	 * @return the rounded corner bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx, int strokeColor, int strokeThickness,
			boolean isTableView) {

		if (bitmap == null) {
			return null;
		}

		Bitmap output = null;
		if (isTableView) {
			Bitmap _bmp = null;
			int heightImg = bitmap.getHeight();
			int widthImg = bitmap.getWidth();

			/* Crop the centre square of a non-square bitmap */
			if (bitmap.getWidth() == bitmap.getHeight()) {
				output = Bitmap.createBitmap(widthImg, heightImg, Bitmap.Config.ARGB_8888);
			} else if (bitmap.getWidth() >= bitmap.getHeight()) {
				int xpos = widthImg / 2 - heightImg / 2;
				_bmp = Bitmap.createBitmap(bitmap, xpos, 0, heightImg, heightImg);
				output = Bitmap.createBitmap(heightImg, heightImg, Bitmap.Config.ARGB_8888);
			} else {
				int ypos = heightImg / 2 - widthImg / 2;
				_bmp = Bitmap.createBitmap(bitmap, 0, ypos, widthImg, widthImg);
				output = Bitmap.createBitmap(widthImg, widthImg, Bitmap.Config.ARGB_8888);
			}

			int h = output.getHeight();
			int w = output.getWidth();

			final Rect rect = new Rect(0, 0, w, h);
			final RectF rectF = new RectF(rect);

			final Canvas canvas = new Canvas(output);
			canvas.drawARGB(0, 0, 0, 0);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(Color.WHITE);

			canvas.drawRoundRect(rectF, w / 2, w / 2, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			if (bitmap.getWidth() == bitmap.getHeight()) {
				canvas.drawBitmap(bitmap, rect, rect, paint);
			} else {
				canvas.drawBitmap(_bmp, rect, rect, paint);
			}
			/* Border color */
			if (strokeThickness > 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(strokeColor);
				paint.setStrokeWidth(strokeThickness);
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawRoundRect(rectF, w / 2, w / 2, paint);
			}
		} else {

			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(output);
			canvas.drawARGB(0, 0, 0, 0);
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			/* Border color */
			if (strokeThickness > 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(strokeColor);
				paint.setStrokeWidth(strokeThickness);
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
			}
		}
		return output;
	}

	public static BitmapDrawable getBitmapDrawableFromResourceString(String imagePath, int width, int height) {

		if (imagePath == null) {
			return null;
		}

		BitmapDrawable image = null;
		Context context = TabletizeApplication.getContext();

		String buttonImageName = imagePath;
		TAndroidResourceWrapper buttonImageWrapper = ResourceUtils.resolveResourcePath(buttonImageName,
				R.drawable.class);

		Bitmap tmpImage = null;

		BitmapFactory.Options bmOpts = new BitmapFactory.Options();
		if (!buttonImageWrapper.isPackageResource()) {
			String buttonImagePath = buttonImageWrapper.getResourcePath();
			File f = new File(buttonImagePath);
			if (f.exists()) {

				/* First decode with inJustDecodeBounds=true to check dimensions */
				bmOpts.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(buttonImagePath, bmOpts);

				/* Calculate inSampleSize */
				bmOpts.inSampleSize = calculateInSampleSize(bmOpts, width, height);

				/* Decode bitmap with inSampleSize set */
				bmOpts.inJustDecodeBounds = false;

				try {
					tmpImage = BitmapFactory.decodeFile(buttonImagePath, bmOpts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {

			/* First decode with inJustDecodeBounds=true to check dimensions */
			bmOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), buttonImageWrapper.getResourceId(), bmOpts);

			/* Calculate inSampleSize */
			bmOpts.inSampleSize = calculateInSampleSize(bmOpts, width, height);

			/* Decode bitmap with inSampleSize set */
			bmOpts.inJustDecodeBounds = false;

			try {
				tmpImage = BitmapFactory.decodeResource(context.getResources(), buttonImageWrapper.getResourceId(),
						bmOpts);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (tmpImage != null) {
			Bitmap resizedImage = null;

			if (!(width == 0 || height == 0)) {
				resizedImage = Bitmap.createScaledBitmap(tmpImage, width, height, true);
				if (resizedImage != tmpImage) {
					tmpImage.recycle();
				}
			} else {
				resizedImage = tmpImage;
			}
			image = new BitmapDrawable(resizedImage);
		}

		return image;
	}

	public static Bitmap getBitmapFromFile(final String filePath, int width, int height) {

		if (filePath == null) {
			return null;
		}

		Bitmap image = null;

		Bitmap tmpImage = null;

		final String imagePath = ResourceUtils.getResourcePath(filePath);

		BitmapFactory.Options bmOpts = new BitmapFactory.Options();

		File f = new File(imagePath);
		if (f.exists()) {

			/* First decode with inJustDecodeBounds=true to check dimensions */
			bmOpts.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(imagePath, bmOpts);

			/* Calculate inSampleSize */
			bmOpts.inSampleSize = calculateInSampleSize(bmOpts, width, height);

			/* Decode bitmap with inSampleSize set */
			bmOpts.inJustDecodeBounds = false;

			try {
				tmpImage = BitmapFactory.decodeFile(imagePath, bmOpts);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/* Scale the decoded image to the requested size */
		if (tmpImage != null) {

			if (!(width == 0 || height == 0)) {
				image = Bitmap.createScaledBitmap(tmpImage, width, height, true);
				if (image != tmpImage) {
					tmpImage.recycle();
				}
			} else {
				image = tmpImage;
			}
		}
		return image;
	}


	public static Bitmap getBitmapFromFileNoScale(String filePath, int width, int height) {

		if (filePath == null) {
			return null;
		}

		Bitmap image = null;

		Bitmap tmpImage = null;

		String imagePath = ResourceUtils.getResourcePath(filePath);

		BitmapFactory.Options bmOpts = new BitmapFactory.Options();

		File f = new File(imagePath);
		if (f.exists()) {

			/* First decode with inJustDecodeBounds=true to check dimensions */
			bmOpts.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(imagePath, bmOpts);

			/* Calculate inSampleSize */
			bmOpts.inSampleSize = calculateInSampleSize(bmOpts, width, height);

			/* Decode bitmap with inSampleSize set */
			bmOpts.inJustDecodeBounds = false;


			try {
				tmpImage = BitmapFactory.decodeFile(imagePath, bmOpts);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		image = tmpImage;

		return image;
	}

	/**
	 * Gets the bitmap from a resource string; the value is resolved either to a package drawable
	 * or to a file in the file system.
	 *
	 * @param imagePath the image path value
	 * @param width the output width
	 * @param height the output height
	 * @return the bitmap result
	 */
	public static Bitmap getBitmapFromResourceString(String imagePath, int width, int height) {

		if (imagePath == null) {
			return null;
		}

		Bitmap image = null;
		Context context = TabletizeApplication.getContext();

		String buttonImageName = imagePath;
		TAndroidResourceWrapper buttonImageWrapper = ResourceUtils.resolveResourcePath(buttonImageName,
				R.drawable.class);

		Bitmap tmpImage = null;

		BitmapFactory.Options bmOpts = new BitmapFactory.Options();
		if (!buttonImageWrapper.isPackageResource()) {
			String buttonImagePath = buttonImageWrapper.getResourcePath();
			File f = new File(buttonImagePath);
			if (f.exists()) {

				/* First decode with inJustDecodeBounds=true to check dimensions */
				bmOpts.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(buttonImagePath, bmOpts);

				/* Calculate inSampleSize */
				bmOpts.inSampleSize = calculateInSampleSize(bmOpts, width, height);

				/* Decode bitmap with inSampleSize set */
				bmOpts.inJustDecodeBounds = false;

				try {
					tmpImage = BitmapFactory.decodeFile(buttonImagePath, bmOpts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {

			/* First decode with inJustDecodeBounds=true to check dimensions */
			bmOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), buttonImageWrapper.getResourceId(), bmOpts);

			/* Calculate inSampleSize */
			bmOpts.inSampleSize = calculateInSampleSize(bmOpts, width, height);

			/* Decode bitmap with inSampleSize set */
			bmOpts.inJustDecodeBounds = false;

			try {
				tmpImage = BitmapFactory.decodeResource(context.getResources(), buttonImageWrapper.getResourceId(),
						bmOpts);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (tmpImage != null) {

			if (!(width == 0 || height == 0)) {
				image = Bitmap.createScaledBitmap(tmpImage, width, height, true);
				if (image != tmpImage) {
					tmpImage.recycle();
				}
			} else {
				image = tmpImage;
			}
		}
		return image;
	}

	/**
	 * Gets the mirror image.
	 *
	 * @param source the bitmap source
	 * @return the Bitmap result
	 */
	public static Bitmap getMirrorImage(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		Matrix matrix = new Matrix();

		matrix.preScale(-1.0f, 1.0f);

		Bitmap modified_bmp = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
		source.recycle();
		return modified_bmp;
	}

	/**
	 * Gets the rotate image with angle.
	 *
	 * @param source the bitmap source
	 * @param angle the rotate angle
	 * @return the bitmap result
	 */
	public static Bitmap getRotateImage(Bitmap source, int angle) {
		int width = source.getWidth();
		int height = source.getHeight();
		Matrix matrix = new Matrix();

		matrix.setRotate(angle, source.getWidth() / 2, source.getHeight() / 2);
		Bitmap modified_bmp = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
		if (modified_bmp != source) {
			source.recycle();
		}
		return modified_bmp;
	}

	public static void saveBitmap(String fileName, Bitmap bitmap) {
		OutputStream fOut = null;
		File file = new File(fileName);
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fOut == null) {
			return;
		}

		/* Compress image */
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut);

		try {
			/* Write image to file */
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static boolean checkBitmapFitsInMemory(long bmpwidth, long bmpheight, int bmpdensity) {
		long reqsize = bmpwidth * bmpheight * bmpdensity;
		long allocNativeHeap = Debug.getNativeHeapAllocatedSize();
		// size difference between allocated in heap and max heap size
		long heapPad = (long) Math.max(4 * 1024 * 1024, Runtime.getRuntime().maxMemory() * 0.1);

		if ((reqsize + allocNativeHeap + heapPad) >= Runtime.getRuntime().maxMemory()) {
			return false;
		} else {
			return true;
		}
	}

	public static Point getAnnotationScaledSize(int sw, int sh, int imgw, int imgh, int rw, int rh) {
		int imgwh = Math.max(imgw, imgh);
		int screen_wh = Math.max(sw, sh);
		float s = ((float) screen_wh) / ((float) imgwh);
		int width = (int) (rw * s);
		int height = (int) (rh * s);
		Point result = new Point(width, height);
		return result;
	}
}
