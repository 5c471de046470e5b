/*
 * Runs a slide show by cross-fading two stacked ImageViews, fed from a three-slot ring of decoded
 * bitmaps. onAnnotationAppear reads the image list, the interval and the autoplay flag, and
 * loadBitmapTask then fills every slot in the background and shows the first one. Each animate
 * step puts the next slot into the hidden view, fades the front view out and swaps the two. It
 * then reloads the slot that was just replaced with the next image from the list. With autoplay,
 * steps chain on mHandler; without it, each click advances one step.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Slide show annotation.
 */
public class SlideShowAnnotationView extends AnnotationView
{

    private TimerTask mTimerTask;
    /**
     * Every delayed animate call is posted here, so removeCallbacksAndMessages(null) on disappear
     * or detach cancels all pending steps.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set when the annotation disappears or is detached, and cleared again in onAnnotationAppear.
     * animate returns at once while it is set, which ends both autoplay chains and retry loops.
     */
    private boolean mStopped;
    private ImageButton button;
    private ArrayList<Object> imagesList;
    private boolean autoplay;
    /**
     * The two views swap roles on each step. imageVisible is the index of the one in front, and
     * nextVisible is the one that receives the next bitmap.
     */
    ImageView imageList[] = new ImageView[2];
    private int imageVisible = 0;
    private int nextVisible;
    /**
     * Index into imagesList of the next image to decode. It wraps to 0 at the end of the list and
     * is advanced from background tasks.
     */
    private int imageCounter = 0;
    /**
     * Slot of imageStack to show on the next animate step; it cycles 0, 1, 2.
     */
    private int bufferCounter = 0;
    private int BUFFERSIZE = 3;
    private Bitmap imageStack[] = new Bitmap[BUFFERSIZE];
    Animation fadeIn;
    Animation fadeOut;
    ImageView next;

    private RectF buttonRect;
    int timeMillis;

    public SlideShowAnnotationView(Context context, AttributeSet attr, Annotation modelOriginal,
                                   TabletizePageView pageView)
    {
        super(context, attr, modelOriginal, pageView);
        LayoutInflater.from(getContext()).inflate(R.layout.slideshowannotation_layout, this);

        imageList[0] = (ImageView) findViewById(R.id.imagePrevious);
        imageList[0].bringToFront();
        // imageList[0] is raised first so that the front view matches the initial imageVisible of
        // 0.
        imageList[1] = (ImageView) findViewById(R.id.imageNext);
    }

    @SuppressWarnings({"unchecked", "unused"})
    @Override
    public synchronized void onAnnotationAppear()
    {
        super.onAnnotationAppear();
        mStopped = false;

        String photoData = getParams().get(Costanti.KEY_DATA_PHOTODATA);

        try
        {
            // Any exception ends parsing. imagesList stays null if the exception is thrown before
            // it is created, or keeps the entries added so far; later null and size checks cover
            // both cases.
            ArrayList<String> tmpList = (ArrayList<String>) JSONUtils.jsonArrayStringToList(photoData);
            imagesList = new ArrayList<Object>();
            for (String image : tmpList)
            {
                String path = ResourceUtils.getResourcePath(image);
                File f = new File(path);

                // An entry is kept as its resolved local path when that file exists, or as is when
                // it is a valid URL. Otherwise it is dropped.
                if (f.exists())
                {
                    imagesList.add(path);
                }
                else if (URLUtil.isValidUrl(image))
                {
                    imagesList.add(image);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The interval is given in seconds and may be fractional: "1.5" gives 1500 ms, and the
        // default of 2 gives 2000 ms. A non-numeric value makes Float.parseFloat throw out of this
        // method.
        timeMillis = (Costanti.DEFAULT_TIME * 1000);
        if (this.getParams().containsKey(Costanti.KEY_PARAM_TIME_TIME))
        {
            String field = this.getParams().get(Costanti.KEY_PARAM_TIME_TIME);
            float time = Float.parseFloat(field);
            timeMillis = (int) (time * 1000);
        }

        // Get params autoplay
        autoplay = false;
        if (this.getParams().containsKey(Costanti.KEY_PARAM_AUTOPLAY))
        {
            String field = this.getParams().get(Costanti.KEY_PARAM_AUTOPLAY);
            // "0" turns autoplay off, and any other integer turns it on.
            autoplay = Integer.parseInt(field) == 0 ? false : true;
        }

        // Without autoplay, bitmaps load as soon as the annotation appears and each click runs one
        // animate step.
        if (!autoplay)
        {
            if (imagesList != null && imagesList.size() > 0)
            {
                loadBitmapTask();
            }

            setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (imagesList != null && imagesList.size() > 0)
                    {
                        animate(imageList, imageStack);
                    }
                }
            });
        }
    }

    @Override
    protected void onAnnotationLayoutComplete()
    {
        super.onAnnotationLayoutComplete();

        // With autoplay, loading waits for layout to finish, because the background task sizes its
        // decodes from getWidth and getHeight.
        if (autoplay)
        {
            if (imagesList != null && imagesList.size() > 0)
            {
                loadBitmapTask();
            }
        }
    }

    private void loadBitmapTask()
    {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {

            @Override
            protected Void doInBackground(Void... params)
            {
                int bufferImageW = getWidth();
                int bufferImageH = getHeight();

                for (int i = 0; i < BUFFERSIZE; i++)
                {
                    // Fills the slots in order starting at imageCounter and wrapping around the
                    // list, so with two images A and B the slots get A, B, A. A missing file is
                    // downloaded synchronously to its resource path first.
                    String path = (String) imagesList.get(imageCounter);
                    String downPath = ResourceUtils.getResourcePath(path);
                    File f = new File(downPath);
                    if (!f.exists())
                    {
                        try
                        {
                            RemoteUtils.downloadFileSyncNew(path, downPath);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            // A failed download abandons the remaining slots, leaving them null;
                            // animate later retries those slots.
                            return null;
                        }
                    }

                    imageStack[i] = BitmapUtils.getBitmapFromFileNoScale(downPath, bufferImageW, bufferImageH);

                    incImageCounter();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // Shows slot 0 in the front view and moves bufferCounter to 1, so the first
                // animate step cross-fades to slot 1.
                imageVisible = 0;
                imageList[imageVisible].setImageBitmap(imageStack[bufferCounter]);
                incBufferCounter();

                if (autoplay)
                {
                    animate(imageList, imageStack);
                }
            }
        };
        task.execute();

    }

    private void animate(final ImageView[] imageL, final Bitmap[] images)
    {
        if (mStopped)
        {
            return;
        }
        // A null slot is still loading or its load failed. The slot is reloaded and the check is
        // retried every 3 seconds until the slot is filled.
        if (images[bufferCounter] == null)
        {
            // refreshBuffer subtracts one from its argument, so passing bufferCounter + 1 reloads
            // slot bufferCounter itself.
            refreshBuffer(bufferCounter + 1);
            final Handler h = mHandler;
            h.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    animate(imageL, images);
                }
            }, 3000);
        }
        else
        {
            int mSpeedOut = 600;

            if (imageVisible == 0)
            {
                nextVisible = 1;
            }
            else
            {
                nextVisible = 0;
            }
            // The hidden view sits behind the front one, so fading the front view out reveals this
            // bitmap.
            imageL[nextVisible].setImageBitmap(images[bufferCounter]);

            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(mSpeedOut);
            fadeOut.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    imageL[nextVisible].bringToFront();
                    // Reloads slot bufferCounter - 1, the one shown in the previous step. With
                    // images A to E, after A, B and C fill the slots and A is shown first, the
                    // step to B refills slot 0 with D, and the step to C refills slot 1 with E.
                    refreshBuffer(bufferCounter);

                    // images.length is 3 here, so bufferCounter goes 0, 1, 2, 0.
                    if (images.length - 1 > bufferCounter)
                    {
                        bufferCounter++;
                    }
                    else
                    {
                        bufferCounter = 0;
                    }
                    // Without autoplay, no further step is scheduled, and the next one waits for a
                    // click.
                    if (autoplay)
                    {
                        final Handler h = mHandler;
                        h.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                animate(imageL, images);
                            }
                        }, timeMillis);
                    }
                }
            });
            imageL[imageVisible].startAnimation(fadeOut);
            // The switch happens when the fade starts, not when it ends, so a click during the 600
            // ms fade already treats the new view as the front one.
            imageVisible = nextVisible;
        }
    }

    private void incImageCounter()
    {
        imageCounter = imageCounter + 1;
        if (imageCounter >= imagesList.size())
        {
            imageCounter = 0;
        }
    }

    private void incBufferCounter()
    {
        bufferCounter = bufferCounter + 1;
        if (bufferCounter >= BUFFERSIZE)
        {
            bufferCounter = 0;
        }
    }

    private void refreshBuffer(int bufferOldCounter)
    {
        // Slot 0 maps to slot 2, the last slot of the three-slot ring.
        int bufferIndex = bufferOldCounter - 1;
        if (bufferIndex < 0)
        {
            bufferIndex = 2;
        }

        AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>()
        {

            @Override
            protected Void doInBackground(Integer... i)
            {
                int bufferImageW = getWidth();
                int bufferImageH = getHeight();

                // Takes the next image from the shared imageCounter rather than from the slot
                // index. If a download fails, the image is skipped and the slot keeps the bitmap
                // it already held.
                String path = (String) imagesList.get(imageCounter);
                String downPath = ResourceUtils.getResourcePath(path);
                File f = new File(downPath);
                if (!f.exists())
                {
                    try
                    {
                        RemoteUtils.downloadFileSyncNew(path, downPath);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        incImageCounter();
                        return null;
                    }
                }

                // The slot index arrives as the task's single parameter from
                // task.execute(bufferIndex).
                imageStack[i[0]] = BitmapUtils.getBitmapFromFileNoScale(downPath, bufferImageW, bufferImageH);

                incImageCounter();

                return null;
            }
        };
        task.execute(bufferIndex);
    }

    /**
     * Internal class used for async image loading.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
    {
        private final WeakReference<Bitmap> imageViewReference;
        private String data = null;

        public BitmapWorkerTask(Bitmap imageView)
        {
            // Use a WeakReference to ensure the bitmap can be garbage collected
            imageViewReference = new WeakReference<Bitmap>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params)
        {
            data = params[0];
            // Decodes to the slide show view's current width and height, as the other loaders do.
            int bufferImageW = getWidth();
            int bufferImageH = getHeight();
            return BitmapUtils.getBitmapFromFileNoScale(data, bufferImageW, bufferImageH);
        }

        // Once complete, see if the referenced bitmap is still around.
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (imageViewReference != null && bitmap != null)
            {
                final Bitmap imageView = imageViewReference.get();
            }
        }
    }

    @Override
    public synchronized void onAnnotationDisappear()
    {
        super.onAnnotationDisappear();
        // Background tasks that are already running are not cancelled. If loadBitmapTask finishes
        // later with autoplay on, its animate call still returns early because mStopped is set.
        mStopped = true;
        mHandler.removeCallbacksAndMessages(null);
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mStopped = true;
        mHandler.removeCallbacksAndMessages(null);
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        if (getModelOriginal().isModal())
        {
        }
    }

    /**
     * Constants container.
     */
    private static class Costanti extends BaseConstants
    {
        private static String TAG = SlideShowAnnotationView.class.getSimpleName();

        /**
         * Interval in seconds, used when no timerTime parameter is given.
         */
        private static final int DEFAULT_TIME = 2;

        /** Slide show PhotoData field. */
        private static final String KEY_DATA_PHOTODATA = "photoData";

        /** Slide show param button field. */
        private static final String KEY_PARAM_BUTTON_POSITION = "buttonPosition";

        /** Slide show param button field. */
        private static final String KEY_PARAM_BUTTON_IMAGESLIDE = "buttonImage";

        /** Slide show param button field. */
        private static final String KEY_PARAM_BUTTON_IMAGESLIDEUP = "buttonImageUp";

        /** Slide show autoplay field. */
        private static final String KEY_PARAM_AUTOPLAY = "autoplay";

        /** SlideShow timer time field */
        private static final String KEY_PARAM_TIME_TIME = "timerTime";
    }

}
