package com.jalvonex.tabletize.annotationactivities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Shows a modal annotation full screen. The extra "model" is the serialized Annotation, "params"
 * and "datas" its launcher's parameter maps as text ("{key=value, ...}").
 */
public class AnnotationActivity extends Activity {

	private static final String TAG = AnnotationActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		setContentView(container);
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(getIntent().getByteArrayExtra("model")));
			Annotation model = (Annotation) in.readObject();
			in.close();
			// Built as its own type here: as a modal one it would become its launcher again.
			model.setIsModal(false);
			AnnotationView annotationView = model.buildView(this, null);
			// The launcher's maps come first; the model's params and data are merged over them
			// when the annotation appears.
			HashMap<String, String> params = textToMap(getIntent().getStringExtra("params"));
			params.putAll(textToMap(getIntent().getStringExtra("datas")));
			annotationView.setParams(params);
			container.addView(annotationView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			annotationView.onAnnotationAppear();
		} catch (Exception e) {
			TabletizeLog.LogError(TAG, "Cannot show the annotation: " + e);
			finish();
		}
	}

	/**
	 * Reads back a map written by HashMap.toString(): "{a=1, b=2}" gives {a=1, b=2}. An entry
	 * starts at ", " followed by a key and "=".
	 */
	private static HashMap<String, String> textToMap(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (text != null && text.length() > 2) {
			for (String entry : text.substring(1, text.length() - 1).split(", (?=[^,=\\s]+=)")) {
				int index = entry.indexOf('=');
				if (index > 0)
					map.put(entry.substring(0, index), entry.substring(index + 1));
			}
		}
		return map;
	}

}
