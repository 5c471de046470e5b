/*
 * Displays one document page as a bitmap in a child image view, with a progress spinner while it
 * loads and a sharper rendered patch over the visible region when the page is zoomed. setPage
 * picks the page's local file (or its master page's file) and sets the scale and crop mode.
 * drawPageFile then derives a file name, and startRenderPageTask turns it into a background task
 * that takes the bitmap from the shared cache, else decodes a cached PNG, else renders the PDF's
 * first page into a new PNG cache file. Subclasses learn through onPageReady that the full page is
 * loaded. addHq renders the on-screen part of the zoomed image through the PDF core, and onLayout
 * repositions or drops that patch as the zoom changes.
 */
package com.jalvonex.tabletize.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.commons.SafeAsyncTask;
import com.jalvonex.tabletize.commons.TabletizeBitmapCache;
import com.jalvonex.tabletize.commons.TabletizePDFCore;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * This class renders a single page, and a high quality patch over it when the page is zoomed.
 */
public abstract class PageView extends ViewGroup {
    protected static final String TAG = "PageView";
    /**
     * Region of the zoomed image covered by the current patch, in pixels relative to the zoomed
     * image's top-left corner; null when no patch is shown.
     */
    private Rect mPatchArea;
    /**
     * Zoomed image size the current patch was rendered for; onLayout compares it with the live
     * size to decide whether the patch is still valid.
     */
    private Point mPatchViewSize;
    protected TabletizeImageView mEntire;
    protected TabletizeImageView mPatch;
    /**
     * Set when the entire-page task finishes, possibly to null; addHq and onLayout read its pixel
     * size to compute where the zoomed image lies on screen.
     */
    protected Bitmap mEntireBm;
    /**
     * Name built by drawPageFile with the page type as extension; the patch task resolves it to
     * the source file it renders from.
     */
    private String mFilename;

    /**
     * Largest scale that fits the original size into the current view while keeping the aspect
     * ratio, e.g. a view of 800x600 and an original of 1600x1000 give min(0.5, 0.6) = 0.5. Needs
     * mOriginalSize, which initDrawPage sets.
     */
    public float getOriginalScale() {
        float xscale = (float) getWidth() / (float) mOriginalSize.x;
        float yscale = (float) getHeight() / (float) mOriginalSize.y;
        return Math.min(xscale, yscale);
    }

    public Point getSize() {
        return mSize;
    }

    public void setSize(Point size) {
        mSize = size;
    }

    public void setParentSize(Point size) {
        mParentSize = size;
    }

    /**
     * Falls back to 1 until initDrawPage has created the image view.
     */
    public float getSourceScale() {
        if (mEntire != null)
            return mEntire.getSourceScale();
        return 1.0f;
    }

    public float getCurrentScale() {
        if (mEntire != null)
            return mEntire.getCurrentScale();
        return 1.0f;
    }

    public TabletizeImageView getEntire() {
        return mEntire;
    }

    public PageView(Context context) {
        super(context);
        setBackgroundColor(0x00000000);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x00000000);
        // The parent size here comes from the activity's static size rather than from a caller.
        mParentSize = TabletizeActivity.getSize();
    }

    public PageView(Context context, Point parentSize) {
        super(context);
        setBackgroundColor(0x00000000);
        mParentSize = parentSize;
        // A new view counts as not ready until a full render or an empty page calls onPageReady.
        isPageReady = false;
    }

    /**
     * Does what blank does, then also drops the bitmap reference and removes the spinner; the
     * repeated cancels are harmless because each task field is nulled after cancelling.
     */
    public void releaseResources() {
        blank();
        if (mDrawEntire != null) {
            mDrawEntire.cancel(true);
            mDrawEntire = null;
        }
        if (mDrawPatch != null) {
            mDrawPatch.cancel(true);
            mDrawPatch = null;
        }
        // mSize falls back to the parent size so onMeasure has a size even if setPage never ran.
        if (mSize == null) {
            mSize = mParentSize;
        }
        if (mEntire != null)
            mEntire.setImageBitmap(null);
        if (mPatch != null)
            mPatch.setImageBitmap(null);
        mEntireBm = null;

        if (mBusyIndicator != null) {
            removeView(mBusyIndicator);
            mBusyIndicator = null;
        }
    }

    /**
     * Cancels both renders and clears both image views, but keeps mEntireBm and the spinner.
     */
    public void blank() {
        if (mDrawEntire != null) {
            mDrawEntire.cancel(true);
            mDrawEntire = null;
        }

        if (mDrawPatch != null) {
            mDrawPatch.cancel(true);
            mDrawPatch = null;
        }
        if (mSize == null) {
            mSize = mParentSize;
        }
        if (mEntire != null) {
            mEntire.setImageBitmap(null);
        }
        if (mPatch != null) {
            mPatch.setImageBitmap(null);
        }
    }

    /**
     * For PDF pages the cache file is the page cache path with its last extension replaced by
     * .png; for other types the resource file itself serves as the cache file and is decoded
     * directly.
     */
    private void startRenderPageTask(String mediaURL, final TabletizeUtils.TabletizePageType type, final boolean isPreview) {
        String cacheFilePathTmp;
        if (type == TabletizeUtils.TabletizePageType.PDF) {
            String tmpcacheFilePath = ResourceUtils.getPageCachePath(mediaURL);
            int dot = tmpcacheFilePath.lastIndexOf(".");
            cacheFilePathTmp = tmpcacheFilePath.substring(0, dot) + ".png";
        } else {
            cacheFilePathTmp = ResourceUtils.getResourcePath(mediaURL);
        }
        final String filePath = ResourceUtils.getResourcePath(mediaURL);
        final String cacheFilePath = cacheFilePathTmp;
        final File cacheFile = new File(cacheFilePath);
        // The bitmap is the task result: a cancelled render (a preview replaced by the page) then
        // cannot overwrite the page's bitmap.
        mDrawEntire = new SafeAsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... v) {
                //First of all we check if we have the cached images
                Bitmap cachedBitmap;
                Bitmap bm = null;
                // The shared cache is keyed by the cache file path and asked for a bitmap at the
                // target size mSize.
                cachedBitmap = TabletizeBitmapCache.getSharedCache(getContext()).getBitmapFromAllCache(cacheFilePath, true, mSize);
                if (cachedBitmap != null) {
                    bm = cachedBitmap;
                } else {
                    //If we don't have the cached images then we try to load the cache file if exists into the memory
                    if (cacheFile.exists()) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Two-pass decode: the first pass reads only the bounds to choose a
                            // sample size for mSize, and a preview doubles that sample size to
                            // load at half the resolution again.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(cacheFile.getPath(), options);
                            options.inSampleSize = BitmapUtils.calculateInSampleSize(
                                    options, mSize.x, mSize.y);
                            if (isPreview)
                                options.inSampleSize *= 2;
                            options.inJustDecodeBounds = false;
                            bm = BitmapFactory.decodeFile(cacheFile.getPath(), options);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (new File(filePath).exists()) {
                        //If we don't have the cache file then we have to create one, from a source file that is there
                        final TabletizeUtils.TabletizePageType type = TabletizeUtils.getFileType(filePath);
                        switch (type) {
                            case PDF:
                                TabletizePDFCore pdfCore = TabletizePDFCore.getInstance();
                                PointF ps = pdfCore.getPageSize(0, filePath);
                                //Calculate a Bitmap at the resolution of the original pdf file because this one is the one we are going to
                                //caching
                                bm = Bitmap.createBitmap((int) ps.x, (int) ps.y, Bitmap.Config.ARGB_8888);
                                pdfCore.drawPdfPage(filePath, bm, (int) ps.x, (int) ps.y, 0, 0, (int) ps.x, (int) ps.y);
                                FileOutputStream fo = null;
                                try {
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality argument has no effect; if
                                    // writing fails the stream is closed and the partial file
                                    // deleted, so a later call does not decode a truncated cache
                                    // file.
                                    bm.compress(Bitmap.CompressFormat.PNG, 0, bytes);
                                    cacheFile.createNewFile();
                                    //write the bytes in file
                                    fo = new FileOutputStream(cacheFile);
                                    BufferedOutputStream bouts = new BufferedOutputStream(fo);
                                    bouts.write(bytes.toByteArray());
                                    bouts.close();
                                    fo.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ResourceUtils.closeQuietly(fo);
                                    cacheFile.delete();
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    //If we are not in preview mode then we are in the real page so we must save it to cache
                    if (!isPreview && bm != null) {
                        if (!TabletizeBitmapCache.getSharedCache(getContext()).diskCacheContainsKey(cacheFilePath))
                            TabletizeBitmapCache.getSharedCache(getContext()).addBitmapToAllCache(cacheFilePath, bm);
                    }
                }
                return bm;
            }

            @Override
            protected void onPreExecute() {
                // A preview shows the spinner, creating and adding it first if blank or an earlier
                // result removed it.
                if (isPreview) {
                    if (mBusyIndicator == null) {
                        mBusyIndicator = new ProgressBar(getContext());
                        mBusyIndicator.setIndeterminate(true);
                        addView(mBusyIndicator);
                        mBusyIndicator.setVisibility(View.VISIBLE);
                    } else
                        mBusyIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Bitmap b) {
                // Runs on the UI thread; a null result clears the image view.
                mEntireBm = b;
                if (mBusyIndicator != null) {
                    mBusyIndicator.setVisibility(View.GONE);
                    removeView(mBusyIndicator);
                    mBusyIndicator = null;
                }
                // Only a full render marks the page ready and notifies the subclass; a preview
                // leaves isPageReady as it was.
                if (!isPreview) {
                    isPageReady = true;
                    onPageReady();
                }
                mEntire.setImageBitmap(mEntireBm);
                invalidate();
            }
        };

        mDrawEntire.safeExecute();
    }

    protected void setPageBackgroundColor(Page pageObject) {

        // The colour is applied only when the page's document has an application and the image
        // view already exists.
        if (pageObject.getColumn().getDocument().getApplication() != null) {
            if (mEntire != null) {
                int colorInt = pageObject.getBackgroundColor();
                mEntire.setBackgroundColor(colorInt);
            }
        }
    }

    protected abstract void onPageReady();

    public void setPage(final Page pageObject, Point size, Point origSize, boolean isPreview) {

        // Pages with no object or a zero width or height are ignored; otherwise mEntire must
        // exist, and initDrawPage creates it only on the preview path, so a full render relies on
        // an earlier preview call.
        if ((pageObject == null) || (size.x == 0) || (size.y == 0))
            return;

        if (isPreview) {
            initDrawPage(0, size);
            setPageBackgroundColor(pageObject);
        }
        // Source and current scale are set equal, which onLayout treats as the unzoomed state.
        mEntire.setSourceScale(TabletizeUtils.getPageAnnotationsScale(pageObject, getWidth(), getHeight()));
        mEntire.setCurrentScale(mEntire.getSourceScale());
        // Both crop types use CENTER_CROP in portrait and in landscape; no crop type, or any other
        // orientation, falls through to FIT_CENTER.
        if (pageObject.getColumn().getDocument().getApplication().getCropType() == TabletizeUtils.TabletizeCropType.TOPBOTTOMCROP && this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (pageObject.getColumn().getDocument().getApplication().getCropType() == TabletizeUtils.TabletizeCropType.TOPBOTTOMCROP && this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (pageObject.getColumn().getDocument().getApplication().getCropType() == TabletizeUtils.TabletizeCropType.LEFTRIGHTCROP && this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (pageObject.getColumn().getDocument().getApplication().getCropType() == TabletizeUtils.TabletizeCropType.LEFTRIGHTCROP && this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            mEntire.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // origSize becomes the decode target and the unzoomed size that addHq compares against.
        mSize = origSize;
        TabletizeUtils.TabletizePageType type = pageObject.getType();
        String backgroundFile = pageObject.getLocalPath();
        Page mastro = null;
        String mastroFile = null;
        // The master page is looked up through the application by its identifier; its file and
        // type replace this page's only when the page has no local file of its own.
        if (pageObject.getMastro() != null) {
            mastro = pageObject.getColumn().getDocument().getApplication().getPage(0, pageObject.getMastro());
            if (mastro != null)
                mastroFile = mastro.getLocalPath();
        }
        // With no file at all the page counts as ready at once so the subclass can continue.
        if (backgroundFile == null && mastroFile == null) {
            // There is no Local File
            if (mBusyIndicator != null)
                mBusyIndicator.setVisibility(GONE);
            isPageReady = true;
            onPageReady();
            invalidate();
        } else {
            if ((backgroundFile == null) && (mastroFile != null)) {
                backgroundFile = mastroFile;
                type = mastro.getType();
            }
            drawPageFile(backgroundFile, type, isPreview);
        }

    }

    /**
     * Cancels any pending entire-page render, creates the two image views on first use (the patch
     * is added second so it draws above the page) and shows the spinner.
     */
    protected void initDrawPage(int page, Point size) {
        mOriginalSize = size;

        if (mDrawEntire != null) {
            mDrawEntire.cancel(true);
            mDrawEntire = null;
        }
        if (mEntire == null) {
            mEntire = new TabletizeImageView(getContext());
            addView(mEntire);
        }
        if (mPatch == null) {
            mPatch = new TabletizeImageView(getContext());
            addView(mPatch);
        }

        if (mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(getContext());
            mBusyIndicator.setIndeterminate(true);
            mBusyIndicator.setVisibility(View.VISIBLE);
            addView(mBusyIndicator);
        } else
            mBusyIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the last path segment and swaps its extension for the type's string form, e.g.
     * "page1.jpg" becomes "page1." followed by that string; a name without a dot keeps its whole
     * text before the new extension.
     */
    protected void drawPageFile(String mediaURL, TabletizeUtils.TabletizePageType type, final boolean isPreview) {
        if (mediaURL != null) {
            Uri fileUri = Uri.parse(mediaURL);
            String filename = fileUri.getLastPathSegment();
            int dot = filename.lastIndexOf(".");
            filename = (dot < 0 ? filename : filename.substring(0, dot)) + "." + type;
            mFilename = filename;
            startRenderPageTask(filename, type, isPreview);
        }
    }

    /**
     * Entire-page task in flight; every cancel also sets it to null, so a later cancel is skipped.
     */
    protected SafeAsyncTask<Void, Void, Bitmap> mDrawEntire;

    /**
     * Patch task in flight, cancelled and nulled whenever a new patch starts or the patch is
     * removed.
     */
    protected SafeAsyncTask<PatchInfo, Void, PatchInfo> mDrawPatch;

    protected Point mOriginalSize;
    protected Point mSize;
    protected Point mParentSize;
    protected boolean isPageReady;
    /**
     * Created by initDrawPage or a preview render and removed once a render finishes.
     */
    private ProgressBar mBusyIndicator;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED mode takes the page size from mSize; any other mode takes the size from
        // the spec. The patch view is not measured here; addHq and onLayout place it directly.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w, h;
        switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
            case View.MeasureSpec.UNSPECIFIED:
                w = mSize.x;
                break;
            default:
                w = View.MeasureSpec.getSize(widthMeasureSpec);
        }
        switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
            case View.MeasureSpec.UNSPECIFIED:
                h = mSize.y;
                break;
            default:
                h = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(w, h);
        if (mBusyIndicator != null) {
            // The spinner may use at most half the parent's smaller side, e.g. a parent of
            // 1200x800 gives 400. OR-ing the mode constant with the size builds the measure spec.
            int limit = Math.min(mParentSize.x, mParentSize.y) / 2;
            mBusyIndicator.measure(View.MeasureSpec.AT_MOST | limit,
                    View.MeasureSpec.AT_MOST | limit);
        }
        if (mEntire != null) {
            mEntire.measure(View.MeasureSpec.EXACTLY | w,
                    View.MeasureSpec.EXACTLY | h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The spinner is centred in the view; mEntire fills the view only while unzoomed, so a
        // zoomed layout is not reset here.
        int w = r - l;
        int h = b - t;
        if (mBusyIndicator != null) {
            int bw = mBusyIndicator.getMeasuredWidth();
            int bh = mBusyIndicator.getMeasuredHeight();
            mBusyIndicator.layout((w - bw) / 2, (h - bh) / 2,
                    (w + bw) / 2, (h + bh) / 2);
        }
        if (mEntire != null) {
            if (mEntire.getCurrentScale() == mEntire.getSourceScale())
                mEntire.layout(0, 0, w, h);
        }
        if (mPatchViewSize != null) {
            if (mEntireBm == null)
                return;
            Matrix currentImageMatrix = mEntire.getImageMatrix();
            float[] values = new float[9];
            currentImageMatrix.getValues(values);
            int imageZoomedOriginX = (int) values[Matrix.MTRANS_X];
            int imageZoomedOriginY = (int) values[Matrix.MTRANS_Y];
            // Zoomed bounds are the matrix translation plus bitmap size times scale, e.g. a
            // 1000x1400 bitmap at scale 2 with translation (-300,-500) spans (-300,-500) to
            // (1700,2300), so 2000x2800.
            int imageZoomedRight = (int) (imageZoomedOriginX + (mEntireBm.getWidth() * values[Matrix.MSCALE_X]));
            int imageZoomedBottom = (int) (imageZoomedOriginY + (mEntireBm.getHeight() * values[Matrix.MSCALE_X]));
            Rect viewArea = new Rect(imageZoomedOriginX, imageZoomedOriginY, imageZoomedRight, imageZoomedBottom);
            w = viewArea.width();
            h = viewArea.height();
            // The patch is kept only at the zoomed size it was rendered for, and then shifted by
            // the current translation so it follows panning.
            if (mPatchViewSize.x != w || mPatchViewSize.y != h) {
                // Zoom has changed so drop the patch
                mPatchViewSize = null;
                mPatchArea = null;
                if (mPatch != null)
                    mPatch.setImageBitmap(null);
            } else {
                mPatch.layout((int) (mPatchArea.left + values[Matrix.MTRANS_X]),
                        (int) (mPatchArea.top + values[Matrix.MTRANS_Y]),
                        (int) (mPatchArea.right + values[Matrix.MTRANS_X]),
                        (int) (mPatchArea.bottom + values[Matrix.MTRANS_Y]));
            }
        }
    }

    /*----------------------------------------------------------
    --------------------HIGH QUALITY SECTION-------------------
    ------------------------------------------------------------*/

    public void addHq() {
        // Work out what the subarea of the page is
        if (this.mEntireBm == null) {
            // Without a loaded bitmap no zoomed bounds can be computed, so any patch is cleared
            // instead.
            this.removeHq();
        } else {
            //Calc of the entire view image position
            Rect viewArea = new Rect(0, 0, 0, 0);
            // The image's current on-screen bounds come from its matrix, computed as in onLayout.
            Matrix currentImageMatrix = mEntire.getImageMatrix();
            float[] values = new float[9];
            currentImageMatrix.getValues(values);
            int imageZoomedOriginX = (int) values[Matrix.MTRANS_X];
            int imageZoomedOriginY = (int) values[Matrix.MTRANS_Y];
            int imageZoomedRight = (int) (imageZoomedOriginX + (this.mEntireBm.getWidth() * values[Matrix.MSCALE_X]));
            int imageZoomedBottom = (int) (imageZoomedOriginY + (this.mEntireBm.getHeight() * values[Matrix.MSCALE_X]));
            viewArea.set(imageZoomedOriginX, imageZoomedOriginY, imageZoomedRight, imageZoomedBottom);

            // When the zoomed bounds equal the unzoomed size mSize, the page is not zoomed and no
            // patch is started.
            if (viewArea.width() == mSize.x && viewArea.height() == mSize.y) {
                // If the viewArea's size matches the unzoomed size, there is no need for an hq patch
            } else {
                final Point patchViewSize = new Point(viewArea.width(), viewArea.height());
                // The patch is clipped to the parent-sized area at the origin, e.g. a parent of
                // 1200x800 and bounds (-300,-500)-(1700,2300) intersect at (0,0)-(1200,800), which
                // the offset below turns into (300,500)-(1500,1300).
                final Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);

                // Intersect and test that there is an intersection
                if (!patchArea.intersect(viewArea)) {
                    // The zoomed image lies wholly off screen, so there is nothing to render.
                    return;
                }

                // Offset patch area to be relative to the view top left
                patchArea.offset(-viewArea.left, -viewArea.top);

                // See if area has changed since we last rendered
                if (!patchArea.equals(mPatchArea) || !patchViewSize.equals(mPatchViewSize)) {
                    // Stop the drawing of previous patch if still going
                    if (mDrawPatch != null) {
                        // Only a change of area or zoom starts a new render; repeated calls with
                        // the same state do nothing.
                        mDrawPatch.cancel(true);
                        mDrawPatch = null;
                    }

                    // Render the patch in background thread
                    // Allocate the offscreen buffer
                    final Bitmap bm = Bitmap.createBitmap(patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888);

                    mDrawPatch = new SafeAsyncTask<PatchInfo, Void, PatchInfo>() {
                        @Override
                        protected PatchInfo doInBackground(PatchInfo... v) {
                            String filePath = ResourceUtils.getResourcePath(mFilename);
                            TabletizePDFCore pdfCore = TabletizePDFCore.getInstance();
                            // The page is drawn as if at the full zoomed size, but only the patch
                            // area's window is written into the buffer.
                            pdfCore.drawPdfPage(filePath, v[0].bm, v[0].patchViewSize.x, v[0].patchViewSize.y, v[0].patchArea.left, v[0].patchArea.top, v[0].patchArea.width(), v[0].patchArea.height());
                            return v[0];
                        }

                        @Override
                        protected void onPostExecute(PatchInfo v) {
                            // Runs on the UI thread and positions the patch using the matrix
                            // translation read when addHq ran; requestLayout lets onLayout recheck
                            // it against the current zoom.
                            mPatchViewSize = v.patchViewSize;
                            mPatchArea = v.patchArea;
                            mPatch.setImageBitmap(v.bm);
                            mPatch.layout((int) (mPatchArea.left + values[Matrix.MTRANS_X]),
                                    (int) (mPatchArea.top + values[Matrix.MTRANS_Y]),
                                    (int) (mPatchArea.right + values[Matrix.MTRANS_X]),
                                    (int) (mPatchArea.bottom + values[Matrix.MTRANS_Y]));
                            invalidate();
                            requestLayout();
                        }
                    };

                    mDrawPatch.safeExecute(new PatchInfo(bm, patchViewSize, patchArea));
                }
            }
        }
    }

    public void removeHq() {
        // Stop the drawing of the patch if still going
        if (mDrawPatch != null) {
            // Cancelling and clearing both fields makes onLayout skip patch handling until addHq
            // renders again.
            mDrawPatch.cancel(true);
            mDrawPatch = null;
        }

        // And get rid of it
        mPatchViewSize = null;
        mPatchArea = null;
        if (mPatch != null)
            mPatch.setImageBitmap(null);
    }

    /**
     * Reports the view as not opaque, so the framework draws what lies behind it.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
