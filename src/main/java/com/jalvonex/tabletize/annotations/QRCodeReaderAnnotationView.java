package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.integration.android.IntentIntegrator;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.views.TabletizePageView;

/**
 * A button that scans a QR code with the barcode scanner app. TabletizeActivity receives the scan
 * result and broadcasts it, under "QRCodeReaderResult", with this annotation's
 * notificationTypeToSend as action.
 */
public class QRCodeReaderAnnotationView extends ButtonAnnotation {

	private static final String KEY_PARAM_NOTIFICATIONTOSEND = "notificationTypeToSend";

	public QRCodeReaderAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
	}

	@Override
	protected void click() {
		// The view's context must be a TabletizeActivity.
		TabletizeActivity activity = (TabletizeActivity) getContext();
		activity.setTypeBroadcastToSend(QRCodeReaderAnnotationView.class.getName(),
				getParams().get(KEY_PARAM_NOTIFICATIONTOSEND));
		new IntentIntegrator(activity).initiateScan();
	}

}
