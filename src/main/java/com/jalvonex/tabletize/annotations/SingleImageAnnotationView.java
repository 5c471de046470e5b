package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Annotation view for a single image.
 */
public class SingleImageAnnotationView extends AnnotationView implements View.OnTouchListener
{
    /**
     * Internal view hosting the image.
     */
    protected LazyLoadingImageLayout imageView;

    /**
     * Url of the image to load.
     */
    private String imageUrl;
    /**
     * Type of scale used for the image.
     */
    private ImageView.ScaleType scaleType;
    /**
     * Only the "isZoomable" param sets this to true, and nothing resets it, so it stays true for
     * later appears of this view.
     */
    private boolean isZoomable = false;

    /**
     * Constructor.
     *
     * @param context application context
     * @param attr object attributes (style is here too)
     * @param modelOriginal model backing this view
     * @param pageView main view of the page
     */
    public SingleImageAnnotationView(Context context, AttributeSet attr, Annotation modelOriginal,
                                     TabletizePageView pageView)
    {
        super(context, attr, modelOriginal, pageView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Touches reach this view's own handling but are never intercepted, so children still
        // receive them.
        onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The event is forwarded to the image layout, and false is returned so it is not consumed
        // here.
        imageView.onTouchEvent(event);
        return false;
    }

    /**
     * @see com.jalvonex.tabletize.annotations.AnnotationView#onAnnotationAppear()
     */
    @Override
    public synchronized void onAnnotationAppear()
    {
        super.onAnnotationAppear();
        getModelOriginal();

        // Only the exact string "1" enables zooming. Any other value leaves the flag as it was.
        if (getParams().containsKey("isZoomable") && getParams().get("isZoomable").equals("1"))
        {
            isZoomable = true;
        }

        imageView = new LazyLoadingImageLayout(getContext(), isZoomable);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        addView(imageView);

        imageUrl = getParams().get(Constants.KEY_DATA_SOURCE);
        String stringMode = getParams().get(Constants.KEY_PARAMS_CONTENTMODE);
        TabletizeUtils.ImageContentMode contentMode = TabletizeUtils.ImageContentMode.notDefined;

        if (stringMode != null)
        {
            // valueOf throws IllegalArgumentException on an unknown name, so a misspelled mode
            // falls back to notDefined instead of failing the appear.
            try
            {
                contentMode = TabletizeUtils.ImageContentMode.valueOf(stringMode);
            }
            catch (Exception e)
            {
                contentMode = TabletizeUtils.ImageContentMode.notDefined;
            }
        }

        scaleType = TabletizeUtils.getScaleTypeFromTabletizeValue(contentMode);
        setImagePath(imageUrl);
    }

    @Override
    protected void onAnnotationLayoutComplete()
    {
        super.onAnnotationLayoutComplete();
    }

    /**
     * The order of preference is an existing local file, then a valid URL passed on unchanged.
     * Otherwise the progress indicator is hidden so no spinner stays on screen.
     */
    private void setImagePath(String path)
    {
        String imagePath = ResourceUtils.getResourcePath(path);

        // The configured scale type is applied only to non-zoomable layouts.
        if (!isZoomable)
        {
            imageView.setScaleType(scaleType);
        }

        // is the image in cache?
        if (imagePath != null && new File(imagePath).exists())
        {
            // start using image async
            imageView.setImagePath(imagePath, getModelOriginal().getId());
        }
        else if (path != null && URLUtil.isValidUrl(path))
        {
            // The raw path is used here, not the resolved resource path.
            imageView.setImageUrl(path, getModelOriginal().getId());
        }
        else
        {
            imageView.hideProgressIndicator();
        }
    }

    @Override
    protected void processNotificationObject(String key, Serializable object)
    {
        super.processNotificationObject(key, object);

        // Null payloads are ignored. A non-null payload must be a HashMap<String, String>, or the
        // cast throws.
        if (object != null)
        {
            @SuppressWarnings("unchecked")
            HashMap<String, String> notificationParams = (HashMap<String, String>) object;

            // if a new image is being passed through, then set the path and reload
            if (notificationParams.containsKey(Constants.KEY_PAYLOAD_IMAGE))
            {
                setImagePath(notificationParams.get(Constants.KEY_PAYLOAD_IMAGE));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (imageView != null)
        {
            // The layout's bitmap reference is dropped when this view leaves the window.
            imageView.setImageBitmap(null);
        }
    }

    /**
     * Constants holding container.
     */
    private static class Constants extends BaseConstants
    {
        /** JSON property key for the image source. */
        private static final String KEY_DATA_SOURCE = "sources";

        /** JSON property key for the image content mode. */
        private static final String KEY_PARAMS_CONTENTMODE = "contentMode";

        /**
         * Notification channel to use to update the image being displayed. <br>
         * Format: {"image": "uri to image path"
         */
        private static final String KEY_PAYLOAD_IMAGE = "image";
    }

    @Override
    public void setSelected(boolean currentState)
    {
        super.setSelected(currentState);
        // imageView is created in onAnnotationAppear, so calling this before the first appear
        // throws NullPointerException.
        imageView.setSelected(currentState);
    }
}
