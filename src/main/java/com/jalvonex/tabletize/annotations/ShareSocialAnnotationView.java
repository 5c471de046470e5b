/*
 * Turns a tap on a button-style annotation into an Android share chooser. When the annotation
 * appears, onAnnotationAppear reads the image, URL and text from the annotation's parameters and
 * turns the image name into a file URI. click then packs whichever of these are set into an
 * ACTION_SEND intent. onAnnotationAppear must run before click; until then all three fields are
 * null.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

/**
 * Share annotation.
 */
public class ShareSocialAnnotationView extends ButtonAnnotation
{
    private String mImageToShare;
    private String mUrlToShare;
    private String mTextToShare;

    public ShareSocialAnnotationView(Context context, AttributeSet attr, Annotation modelOriginal,
                                     TabletizePageView pageView)
    {
        super(context, attr, modelOriginal, pageView);
    }

    /**
     * Read the content to share on appear.
     */
    @Override
    public synchronized void onAnnotationAppear()
    {
        super.onAnnotationAppear();
        mImageToShare = getParams().get(Constants.KEY_SHARE_IMAGE);
        mUrlToShare = getParams().get(Constants.KEY_SHARE_URL);
        mTextToShare = getParams().get(Constants.KEY_SHARE_TEXT);

        if (mImageToShare != null)
        {
            mImageToShare = "file://" + ResourceUtils.getResourcePath(mImageToShare);
        }
    }

    /**
     * Open the share chooser: ButtonAnnotation routes taps here (a click listener of its own would
     * also run the base's click, which goes to a page).
     */
    @Override
    protected void click()
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        String shareText = mTextToShare == null ? mUrlToShare
                : mUrlToShare == null ? mTextToShare : mTextToShare + " " + mUrlToShare;
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.putExtra(Intent.EXTRA_TITLE, shareText);

        if (mImageToShare != null)
        {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mImageToShare));
        }

        // The cast only works when the view was built with an Activity context.
        Activity hostActivity = (Activity) getContext();
        hostActivity.startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.title_share)));
    }

    /**
     * Constants.
     */
    private class Constants extends BaseConstants
    {
        private static final String KEY_SHARE_IMAGE = "imageToShare";
        private static final String KEY_SHARE_URL = "urlToShare";
        private static final String KEY_SHARE_TEXT = "stringToShare";
    }
}
