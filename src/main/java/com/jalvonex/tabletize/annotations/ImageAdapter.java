package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;

import java.io.File;

/**
 * Adapter of the gallery flows: one cell of the given size per image, loaded lazily from the
 * local resource when present, else from its URL. With titles each cell shows its title at the
 * bottom.
 */
public class ImageAdapter extends BaseAdapter {

	private final Context mContext;
	private final String[] mImages;
	private final String[] mTitles;
	private final int mWidth;
	private final int mHeight;
	private final long mAnnotationId;
	private final ImageView.ScaleType mScaleType;

	/**
	 * @param titles one per image, or null for no titles
	 * @param width cell width; 0 or less fills the flow
	 * @param height cell height; 0 or less fills the flow
	 * @param annotationId id the image loads are cached under
	 */
	public ImageAdapter(Context context, String[] images, String[] titles, int width, int height,
			long annotationId, ImageView.ScaleType scaleType) {
		this.mContext = context;
		this.mImages = images;
		this.mTitles = titles;
		this.mWidth = width;
		this.mHeight = height;
		this.mAnnotationId = annotationId;
		this.mScaleType = scaleType;
	}

	@Override
	public int getCount() {
		return mImages == null ? 0 : mImages.length;
	}

	@Override
	public Object getItem(int position) {
		return mImages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout cell = new FrameLayout(mContext);
		cell.setLayoutParams(new ViewGroup.LayoutParams(
				mWidth > 0 ? mWidth : ViewGroup.LayoutParams.MATCH_PARENT,
				mHeight > 0 ? mHeight : ViewGroup.LayoutParams.MATCH_PARENT));

		LazyLoadingImageLayout image = new LazyLoadingImageLayout(mContext, false);
		if (mScaleType != null) {
			image.setScaleType(mScaleType);
		}
		cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		String path = mImages[position];
		String imagePath = ResourceUtils.getResourcePath(path);
		if (imagePath != null && new File(imagePath).exists()) {
			image.setImagePath(imagePath, mAnnotationId);
		} else if (path != null && URLUtil.isValidUrl(path)) {
			image.setImageUrl(path, mAnnotationId);
		} else {
			image.hideProgressIndicator();
		}

		if (mTitles != null && position < mTitles.length && mTitles[position] != null) {
			TextView title = new TextView(mContext);
			title.setText(mTitles[position]);
			title.setTextColor(Color.WHITE);
			title.setBackgroundColor(0x80000000);
			title.setGravity(Gravity.CENTER);
			cell.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		return cell;
	}
}
