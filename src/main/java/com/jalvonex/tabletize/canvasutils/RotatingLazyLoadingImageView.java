/*
 * Draws its image rotated about a pivot and loads images from a local path or a URL through
 * BitmapDownloader once the view has been laid out. Each incoming bitmap is copied, centred, into
 * a larger one before it is shown. The angle and pivot are set with setMyRotation or setNewCenter,
 * and onDraw reads them on every pass.
 */
package com.jalvonex.tabletize.canvasutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.jalvonex.tabletize.commons.BitmapDownloader;
import com.jalvonex.tabletize.views.LazyLoadingImageView;

public class RotatingLazyLoadingImageView extends LazyLoadingImageView {
    public RotatingLazyLoadingImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Rotation in degrees, passed to Canvas.rotate on every draw; the default of zero leaves the
     * image unrotated.
     */
    private int angle;
    /**
     * Pivot in view pixels; it stays at (0,0) until setMyRotation or setNewCenter sets it.
     */
    private int centerX;
    private int centerY;

    public void setMyRotation(int angle) {
        // The pivot comes from the current size, so before layout both are 0 and the image turns
        // about its top-left corner; calling this after setNewCenter discards that custom centre.
        centerX = getWidth()/2;
        centerY = getHeight()/2;
        this.angle = angle;
    }

    /**
     * Only moves the pivot; the angle set earlier is kept.
     */
    public void setNewCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    public void setImagePath(final String path, final long annotationId, final boolean cache) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While a layout is pending, loading waits for the next global layout pass; the
                // listener unregisters itself so the load runs once.
                if(isLayoutRequested()) {
                    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            BitmapDownloader bmDownloader = new BitmapDownloader();
                            bmDownloader.loadNoSampling(path, annotationId, RotatingLazyLoadingImageView.this);

                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                } else {
                    BitmapDownloader bmDownloader = new BitmapDownloader();
                    bmDownloader.loadNoSampling(path, annotationId, RotatingLazyLoadingImageView.this);
                }
            }
        });
    }

    public void setImageUrl(final String url, final long annotationId) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same deferral as setImagePath, but it fetches through download instead of
                // loadNoSampling.
                if(isLayoutRequested()) {
                    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            BitmapDownloader bmDownloader = new BitmapDownloader();
                            bmDownloader.download(url, annotationId, RotatingLazyLoadingImageView.this);

                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                } else {
                    BitmapDownloader bmDownloader = new BitmapDownloader();
                    bmDownloader.download(url, annotationId, RotatingLazyLoadingImageView.this);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore bracket the rotation so it does not carry over to anything drawn on
        // this canvas afterwards.
        canvas.save();
        canvas.rotate(angle, centerX, centerY);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Extends width and height of each bitmap by a constant factor and centers the original
     * image in it, so that rotated drawing is less likely to get clipped on the bitmap's
     * original bounds. The passed bitmap is recycled.
     * @param bm bitmap to be extended
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            int oldW = bm.getWidth();
            int oldH = bm.getHeight();

            //Extend bitmap's bounds
            int nW = (int)(oldW * 1.5); //new w
            // Example: a 200x100 bitmap gives 300x150, and a width of 101 truncates 151.5 to 151.
            int nH = (int)(oldH * 1.5); //new h

            Bitmap wideBmp = Bitmap.createBitmap(nW, nH,  bm.getConfig());
            Canvas wideBmpCanvas = new Canvas(wideBmp);

            //Draw bitmap to new surface
            Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            Rect dest = new Rect(src);

            // Centres the copy: for 200x100 inside 300x150 the offset is (50, 25), which leaves
            // equal margins on opposite sides.
            dest.offset( (nW-oldW)/2, (nH-oldH)/2);   //offset to center
            wideBmpCanvas.drawBitmap(bm, src, dest, null);

            super.setImageBitmap(wideBmp);

            // The bitmap is recycled only after the copy is drawn and handed on, so callers must
            // not use bm after this call; a null bitmap is ignored, so the view keeps its previous
            // image.
            bm.recycle();
        }
    }
}
