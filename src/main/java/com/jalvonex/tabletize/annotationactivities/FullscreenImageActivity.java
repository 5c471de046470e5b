package com.jalvonex.tabletize.annotationactivities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;

/**
 * Shows one gallery image full screen and zoomable. The extras are the image ("path"), the image
 * of the close button ("pathCloseButton", optional) and the id of the gallery annotation
 * ("idAnnotation") the image is cached for.
 */
public class FullscreenImageActivity extends Activity {

	/** The request code a gallery starts this activity with **/
	public static final int RESULTACTIVITY = 1670;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		setContentView(container);

		LazyLoadingImageLayout image = new LazyLoadingImageLayout(this, true);
		container.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		image.setImageUrl(getIntent().getStringExtra("path"), getIntent().getLongExtra("idAnnotation", -1));

		// Without a close button image, only the back key closes.
		Bitmap closeBitmap = BitmapUtils.getBitmapFromFileNoScale(getIntent().getStringExtra("pathCloseButton"), 0, 0);
		if (closeBitmap != null) {
			ImageView close = new ImageView(this);
			close.setImageBitmap(closeBitmap);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});
			container.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
	}

}
