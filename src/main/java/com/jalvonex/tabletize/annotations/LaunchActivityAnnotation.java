/*
 * Shows an image annotation that starts an Activity named by the model when clicked. The
 * constructor defaults that name to "AnnotationActivity" and registers the click listener.
 * onGlobalLayout sets the "immaginePulsante" image as the background, or adds a lazily loading
 * child image when the value can't be decoded from a file. onClick looks the class up in the
 * annotationactivities package and passes the serialized model and params as extras.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.SerializationUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.TabletizePageView;

/**
 * Annotation showing an image, and launching an Activity when clicked 
 */
public class LaunchActivityAnnotation extends AnnotationView implements View.OnClickListener {

    private static class Costanti extends BaseConstants
    {
        /**
         * The key for extracting the button image from parameter's value
         */
        private static final String KEY_PARAM_BUTTON_IMAGE = "immaginePulsante";
    }

    public LaunchActivityAnnotation(Context context, AttributeSet attrs, Annotation modelOriginal, TabletizePageView parentPage) {
        super(context, attrs, modelOriginal, parentPage);

        // With no activity name set, clicks open the annotationactivities AnnotationActivity
        // class.
        if(getModelOriginal().getActivity() == null)
            getModelOriginal().setActivity("AnnotationActivity");

        setOnClickListener(this);
    }

    /** Runs after the base's border step, whose setBackgroundColor(0) would wipe the image. */
    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();

        Drawable buttonImageDrawable = null;
        String buttonImage = null;
        if (getParams().containsKey(Costanti.KEY_PARAM_BUTTON_IMAGE)) {
            buttonImage = getParams().get(Costanti.KEY_PARAM_BUTTON_IMAGE);
            // Decoded at the view's current size, which is why this waits for layout; a null
            // bitmap with a value present falls back to loading it by URL, keyed by the model id.
            Bitmap buttonImageBit = BitmapUtils.getBitmapFromFile(buttonImage, getWidth(), getHeight());
            if (buttonImageBit != null)
                buttonImageDrawable = new BitmapDrawable(getResources(), buttonImageBit);
        }
        if (buttonImageDrawable != null) {
        	setBackgroundDrawable(buttonImageDrawable);
        }	
        else if (buttonImage != null) {
            LazyLoadingImageLayout image = new LazyLoadingImageLayout(getContext(), null);
            image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            image.setImageUrl(buttonImage, getModelOriginal().getId());
            addView(image);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @SuppressWarnings("rawtypes")
	@Override
    public void onClick(View v) {
    	Class clazz = null;
		try {
			// The model's activity name is a simple class name, resolved inside the
			// annotationactivities package.
			clazz = Class.forName("com.jalvonex.tabletize.annotationactivities."
					+getModelOriginal().getActivity());
			final Intent intent = new Intent(getContext(), clazz);
			final Annotation activityModel = getModelOriginal();
			// Page and application are cleared before serializing, so the bytes carry neither.
			activityModel.setPage(null);
			activityModel.setApplication(null);
			byte[] serializedModel = SerializationUtils.serialize(activityModel);
			intent.putExtra( "model", serializedModel );
			// The same params string is sent under both the datas and params extras.
			intent.putExtra( "datas", getParams().toString() );
			intent.putExtra( "params", getParams().toString() );
			getContext().startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
}
