/*
 * Works as a scratch card: a cover image is drawn into an off-screen bitmap over the view's
 * background image, and touches cut circular holes in that cover. The paint uses DST_IN with alpha
 * 0, so whatever it draws turns the cover transparent. onAnnotationLayoutComplete must run first,
 * since it builds the off-screen canvas, the tile grid and the radius r. onTouchEvent records the
 * point, removes a touched tile and invalidates. onDraw then cuts the circle and blits the bitmap.
 * Once the share of removed tiles reaches percToSee, the whole cover is cleared.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.TAndroidResourceWrapper;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;

public class ScratchAndSeeAnnotationView extends AnnotationView {

	private Bitmap mBitmap = null;
    private boolean mDrawFromTouch;

	private Paint mPaint;

    private int mTotalTiles;

    private float scale;

    Canvas pcanvas;
	Bitmap bitmap;
	private Drawable background;

	public ScratchAndSeeAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);

        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);

        mPaint = new Paint();
        
        // DST_IN keeps the destination scaled by the source alpha; with alpha 0 every pixel this
        // paint covers becomes transparent. Anti-aliasing is off, so hole edges are hard.
        mPaint.setAlpha(0);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mPaint.setAntiAlias(false);

	}

	@Override
	protected boolean isUserInteractionEnabled() {
		return true;
	}

	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();

		// A percentage as text: "30" gives 0.3, and a missing or empty value gives 1.0, so every
		// tile must be scratched. Zero or less falls back to 0.5, and a non-numeric value throws.
		// Anything above 100 is never reached, since the scratched share is at most 1.
		String stringDouble=getParams().get(Costanti.KEY_PARAM_PERCTOSEE);
		double dou = 100;

		if (stringDouble != null && stringDouble.length() > 0) {
			dou=Double.parseDouble(stringDouble);
		}

		dou=dou/100;

		if(dou<=0) {
			dou=Costanti.PERCENT;
		}

        percToSee = dou;
		
		// Runs first and also sets mBitmap; when imageOver is missing or fails to decode, that
		// background image is what gets drawn as the cover.
		loadBackgroudImage();

        Bitmap tmpBitmap=null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		String imageName;
		if (getParams() != null) {
			if ((imageName = getParams().get(Costanti.KEY_PARAM_IMAGEOVER)) != null ) {

				TAndroidResourceWrapper imageWrapper = ResourceUtils.resolveResourcePath(imageName, R.drawable.class);

				//Ricavo solo le dimensioni dell immagine. Risparmio memoria nell'utilizzo di questa funzione.
				options.inJustDecodeBounds = true;
				if (imageWrapper.isPackageResource()) {
					BitmapFactory.decodeResource(getResources(), imageWrapper.getResourceId(), options);
				}else{
					BitmapFactory.decodeFile(imageWrapper.getResourcePath(),options);
				}

				// The first decode read only the bounds; the sample size derived from them and the
				// view size drives the real decode, and the result is then scaled to exactly the
				// view's size.
				options.inSampleSize = BitmapUtils.calculateInSampleSize(options, getWidth(), getHeight());

				options.inJustDecodeBounds = false;
				if (imageWrapper.isPackageResource()) {
					tmpBitmap = BitmapFactory.decodeResource(getResources(), imageWrapper.getResourceId(), options);
				}else{
					tmpBitmap=BitmapFactory.decodeFile(imageWrapper.getResourcePath(),options);
				}

				if (tmpBitmap != null){
					mBitmap = Bitmap.createScaledBitmap(tmpBitmap, getWidth(), getHeight(), true);
				}

			}
		}

		// Off-screen copy of the cover, the size of the view; scratches cut holes in it and onDraw
		// blits it.
		bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        pcanvas = new Canvas();
		pcanvas.setBitmap(bitmap);
        
        // The log shows the field before it is set, so the first layout logs 0.0; with scale 1 the
        // divisions in onDraw leave coordinates unchanged.
        TabletizeLog.LogDebug("SCALE", scale + "");
        scale = 1;
        
        pcanvas.scale(scale, scale);
        
        if (mBitmap!=null) pcanvas.drawBitmap(mBitmap, 0, 0, null);

        DisplayMetrics dm = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

		int MAX_TILE = 25;

		// One value is both the tile side and the scratch radius: a 500×300 view gives r 20 and a
		// 25×15 grid of 375 tiles. A view narrower than 25 px gives r 0, and initTiles then
		// divides by zero.
		r=getWidth()/MAX_TILE;

        initTiles(   getWidth(),  getHeight(),  r);
		// (0,0) is the no-touch value that checkTile ignores.
		x = 0;
		y = 0;
	}

	/** The base class's border drawable replaces the background image: it is set again. */
	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();
		if (background != null) setBackgroundDrawable(background);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if(mBitmap!=null){
			mBitmap=null;
		}

		if(bitmap!=null){
			bitmap=null;
		}
	}



	@Override
    protected void onDraw(Canvas canvas) {

        // mDrawFromTouch stays false until the first touch, so no hole is cut at (0,0) before it;
        // after that each redraw cuts the circle at the last touch point again.
        if (mDrawFromTouch && pcanvas != null) {
			pcanvas.drawCircle(x/scale, y/scale, r/scale, mPaint);
        }
        if(canvas!=null && bitmap!=null){
        	canvas.drawBitmap(bitmap, 0, 0, null);
        }

        // super.onDraw runs last, so whatever the base class draws sits on top of the cover.
        super.onDraw(canvas);
    }

	/**
	 * Circle/rectangle overlap test measured from the tile's center.
	 */
	private boolean intersects(Circle circle, Rect rect)
	{
		// Example: tile (0,0)-(20,20) has center (10,10); a circle at (35,10) with radius 20 gives
		// dx 25 within 10+20 and dy 0 within 10, so they overlap. Half sizes use integer division.
		boolean bresult=true;
	    Point circleDistance = new Point();
	    circleDistance.x = Math.abs(circle.x - rect.centerX());
	    circleDistance.y = Math.abs(circle.y - rect.centerY());

	    if (circleDistance.x > (rect.width()/2 + circle.rad)) { bresult=false; }
	    else if (circleDistance.y > (rect.height()/2 + circle.rad)) { bresult=false; }
	    else if (circleDistance.x <= (rect.width()/2)) { bresult=true; }
	    else if (circleDistance.y <= (rect.height()/2)) { bresult=true; }
	    else {
		    // squared distance from the tile corner
		    int cornerX = circleDistance.x - rect.width()/2;
		    int cornerY = circleDistance.y - rect.height()/2;
		    float cornerDistance_sq = cornerX * cornerX + cornerY * cornerY;
		    bresult = (cornerDistance_sq <= (circle.rad * circle.rad));
	    }

		return bresult;

	}

	/**
	 * Tiles not yet scratched; their count against mTotalTiles gives the scratched share.
	 */
	private final ArrayList<Rect> tiles = new ArrayList<Rect>();

	private class Circle {
		int x=0;
		int y=0;
		int rad=0;
	};

	/**
	 * Only whole tiles are made, so strips narrower than rad at the right and bottom edges belong
	 * to no tile and never count.
	 */
	private void initTiles(int totalX, int totalY, int rad) {
		for (int i=0; i<(totalX/rad); i++) {
		    for (int j=0; j<(totalY/rad); j++) {
		    	Rect r = new Rect(i*rad, j*rad, (i*rad)+rad, (j*rad)+rad);
		        tiles.add(r);
		    }
		}
		mTotalTiles = tiles.size();
    }

	/**
	 * Removes at most one tile per event, the first intersecting one in list order; the break also
	 * matters because removing during a for-each would make the next step throw
	 * ConcurrentModificationException.
	 */
	private void checkTile(int x, int y) {
		
		if (x!=0 || y!=0) {
			Circle c = new Circle();
			for ( Rect rect : tiles ) {
				c.x = x;
				c.y = y;
				c.rad = r;
				if (intersects(c, rect)) {
					tiles.remove(rect);
					break;
				}
			}
		}
	}

	int x=0, y=0, r=0;

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        
		x = (int) event.getX();
        y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
        	
        	// The strokes are the card's: the page scroller must not take them for a swipe.
        	getParent().requestDisallowInterceptTouchEvent(true);
        	checkTile(x, y);
        	
        	// Example: 375 tiles with 225 left gives 1 − 225/375 = 0.4; with percToSee 0.3 the
        	// whole cover is cleared.
        	double perc = 1 - ((double) tiles.size() / (double) mTotalTiles);

        	if (perc >= percToSee){
        		Rect r = new Rect();
        		r.left=0;
        		r.top=0;
        		r.right=getWidth();
        		r.bottom=getHeight();
        		// Drawing the whole view with the erase paint makes the entire cover transparent.
        		pcanvas.drawRect(r, mPaint);
        	}

        }

		// Set for every action, including ACTION_UP, so onDraw cuts the circle at the last point.
		mDrawFromTouch = true;
		invalidate();
				
		return true;
    }
	
	/**
	 * The scratched share of tiles, from 0 to 1, at which the cover is removed.
	 */
	double percToSee;
	
	private static class Costanti{

		private static final String KEY_PARAM_IMAGEOVER = "imageOver";

		private static final String KEY_PARAM_IMAGEBACK = "backgroundImage";

		private static final String KEY_PARAM_PERCTOSEE = "percentageToSee";

		private static final double PERCENT = 0.5;
	}

	/**
	 * Uses the same two-pass decode as the cover, but the result goes into mBitmap and becomes the
	 * view's background drawable, which onGlobalLayout applies again.
	 */
	private void loadBackgroudImage(){
		BitmapFactory.Options options = new BitmapFactory.Options();

		String imageName;
		if (getParams() != null) {
			if ((imageName = getParams().get(Costanti.KEY_PARAM_IMAGEBACK)) != null ) {

				TAndroidResourceWrapper imageWrapper = ResourceUtils.resolveResourcePath(imageName, R.drawable.class);

				//Ricavo solo le dimensioni dell immagine. Risparmio memoria nell'utilizzo di questa funzione.
				options.inJustDecodeBounds = true;
				if (imageWrapper.isPackageResource()) {
					BitmapFactory.decodeResource(getResources(), imageWrapper.getResourceId(), options);
				}else{
					BitmapFactory.decodeFile(imageWrapper.getResourcePath(),options);
				}

				options.inSampleSize = BitmapUtils.calculateInSampleSize(options, getWidth(), getHeight());

				options.inJustDecodeBounds = false;
				Bitmap tmpBitmap;
				if (imageWrapper.isPackageResource()) {
					tmpBitmap = BitmapFactory.decodeResource(getResources(), imageWrapper.getResourceId(), options);
				}else{
					tmpBitmap=BitmapFactory.decodeFile(imageWrapper.getResourcePath(),options);
				}

				if (tmpBitmap != null){
					mBitmap = Bitmap.createScaledBitmap(tmpBitmap, getWidth(), getHeight(), true);
				}

				background = new BitmapDrawable(getResources(), mBitmap);
				setBackgroundDrawable(background);
			}
		}

	}

}
