/*
 * Displays one reader page and lays annotation views over it. Each annotation's rectangle comes
 * from its model coordinates, multiplied by the background image scale and shifted by a page
 * offset, then adjusted by edge "magnets" and padding. setPage stores the model and the sizes.
 * loadPage plays the page audio, reloads the page through the parent class, and builds annotations
 * either at once or later in onPageReady. Annotations come from the page and from its mastro page:
 * non-sticky ones become z-ordered children of this view, and sticky ones go to an activity-level
 * overlay tracked by id. The context must be a TabletizeActivity implementing ITabletizeInterface.
 */
package com.jalvonex.tabletize.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.jalvonex.tabletize.ATabletizeAppConfig;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.commons.PageTransitionAnimationModel;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.commons.TabletizeAudioManager;
import com.jalvonex.tabletize.commons.TabletizeBitmapCache;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.musicservicebackgroud.MusicService;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class TabletizePageView extends PageView {
	/**
	 * Shared by every instance: setPage increments it only when the page passes the distance
	 * check, and releaseResources decrements it.
	 */
	private static int mSetCount = 0;

        private boolean  requestPlay;

	/**
	 * Null until setPage and set back to null by releaseResources; the sizing and annotation paths
	 * check it before use.
	 */
	private Page mPageModel;
	/**
	 * Copy of the size given to setPage, passed again to the parent by loadPage.
	 */
	private Point mOriginalSize;
	/**
	 * Set when loadPage runs before the page is ready, so that onPageReady builds the annotations
	 * instead; blank clears it.
	 */
	private boolean mIsPendingAnnotationLoading = false;
	/**
	 * mIsReady becomes true on the first onPageReady and false again in blank; mIsAppeared is
	 * flipped only by onPageAppear and onPageDisappear.
	 */
	private boolean mIsReady, mIsAppeared;

	/**
	 * Non-sticky annotation views added as children of this view, kept in ascending z-index order
	 * by updateAnnotations.
	 */
	private ArrayList<AnnotationView> mAnnotationList = new ArrayList<AnnotationView>();
	/**
	 * Sticky views from the mastro page whose ids were not yet visible; they are measured and laid
	 * out here, but the activity's sticky overlay holds them.
	 */
	private ArrayList<AnnotationView> mStickyAnnotationList = new ArrayList<AnnotationView>();

	private boolean mScrollLocked;

	public boolean isScrollLocked() {
		return mScrollLocked;
	}

	public void setScrollLocked(boolean mScrollLocked) {
		this.mScrollLocked = mScrollLocked;
	}

	public ArrayList<AnnotationView> getAnnotationList() {
		return mAnnotationList;
	}

	/**
	 * Replaces the list reference itself, so later layout passes and clearAnnotations act on the
	 * caller's list.
	 */
	public void setAnnotationList(ArrayList<AnnotationView> mAnnotationList) {
		this.mAnnotationList = mAnnotationList;
	}

	/**
	 * Only appends to the list; it does not call addView, so the caller must attach the view.
	 */
	public void addAnnotation(AnnotationView ann) {
		mAnnotationList.add(ann);
	}

	public void removeAnnotation(AnnotationView ann) {
		mAnnotationList.remove(ann);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Size changes that arrive before setPage are ignored.
		if (mPageModel != null) {
			mParentSize = new Point(w, h);
			// The new source scale fits the page model into the new size, and zoomTo at the origin
			// resets any zoom to that fit. Setting the current scale to match keeps measure and
			// layout in agreement for PDF pages.
			mEntire.setSourceScale(TabletizeUtils.getPageAnnotationsScale(mPageModel, w, h));
			zoomTo(mEntire.getSourceScale(), 0, 0);
			mEntire.setCurrentScale(mEntire.getSourceScale());
			// zoomTo calls removeHq, so PDF pages need the high-quality patch added back after the
			// reset.
			if (mPageModel.getType()==TabletizeUtils.TabletizePageType.PDF)
			 addHq();
			// Either crop type in portrait or in landscape gives CENTER_CROP; any other crop type,
			// or any other orientation value, gives FIT_CENTER.
			if(mPageModel.getColumn().getDocument().getApplication().getCropType() == TabletizeUtils.TabletizeCropType.TOPBOTTOMCROP && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else if(mPageModel.getColumn().getDocument().getApplication().getCropType() == TabletizeUtils.TabletizeCropType.TOPBOTTOMCROP && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else if(mPageModel.getColumn().getDocument().getApplication().getCropType() == TabletizeUtils.TabletizeCropType.LEFTRIGHTCROP && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else if (mPageModel.getColumn().getDocument().getApplication().getCropType()== TabletizeUtils.TabletizeCropType.LEFTRIGHTCROP && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				mEntire.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else {
				mEntire.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			invalidate();
			requestLayout();
			
			// The scale just changed, so non-sticky annotations are re-measured and re-placed at
			// once; sticky ones are handled in the next onMeasure and onLayout.
			for(AnnotationView av: mAnnotationList)	{
				measureAnnotationView(av);
				layoutAnnotationView(av);			
			}
		}
	}
	
	/**
	 * Static, so every instance shares the manager fetched from whichever context reached it
	 * first.
	 */
	private static LocalBroadcastManager mBroadcastManager;

	/**
	 * Once cached, the context passed to later calls is not used.
	 */
	public static LocalBroadcastManager getBroadcastManager(Context ctx) {
		if (mBroadcastManager == null) {
			mBroadcastManager = LocalBroadcastManager.getInstance(ctx);
		}
		return mBroadcastManager;
	}

	public TabletizePageView(Context ctx) {
		super(ctx);
		// Throws ClassCastException when the context does not implement ITabletizeInterface.
		mTabletizeInterface = (ITabletizeInterface) ctx;

		if (mBroadcastManager == null) {
			mBroadcastManager = LocalBroadcastManager.getInstance(ctx);
		}

		if (DeviceUtils.isHoneyComb()) {
			enableLayoutTransitions();
		}
	}

	public TabletizePageView(Context ctx, AttributeSet att) {
		super(ctx, att);
		mTabletizeInterface = (ITabletizeInterface) ctx;

		if (mBroadcastManager == null) {
			mBroadcastManager = LocalBroadcastManager.getInstance(ctx);
		}

		if (DeviceUtils.isHoneyComb()) {
			enableLayoutTransitions();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void enableLayoutTransitions() {
	}

	/**
	 * For a PDF page the zoom returns to the source scale before the views are removed. A removal
	 * that throws is printed and skipped, so the rest are still removed. Only the non-sticky list
	 * is emptied; mStickyAnnotationList is left as it is.
	 */
	public void clearAnnotations() {
		if (mPageModel != null) {
			if (mPageModel.getType()==TabletizeUtils.TabletizePageType.PDF && mEntire!=null) {
				zoomTo(mEntire.getSourceScale(), 0, 0);
			}
                        
		}

		for (AnnotationView view : mAnnotationList) {
                        try {
                                removeView(view);      
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
			
		}
		mAnnotationList.clear();
	}
	
	/**
	 * Computes the same rectangle as layoutAnnotationView but without the PDF pan, because
	 * translation does not change size; only width and height reach measure. PNG pages use the
	 * fixed source scale, and other types use the current zoom.
	 */
	private void measureAnnotationView(AnnotationView annotation) {
		Page pageModel= annotation.getModelOriginal().getPage();
		
		if(pageModel!=null){
			float scale;
			
			if (pageModel.getType()==TabletizeUtils.TabletizePageType.PNG) {
				scale=mEntire.getSourceScale();
			}else {
				scale=mEntire.getCurrentScale();
			}
			
			Point offset=TabletizeUtils.getPageAnnotationsOffset(pageModel, getWidth(), getHeight());					
			// Values are floored: a model width of 201 at scale 1.5 gives 301.5, which becomes 301
			// px.
			int wi=(int) Math.floor( annotation.getModelOriginal().getWidth()*scale);
			int he=(int)Math.floor(annotation.getModelOriginal().getHeight()*scale);
			
			// For example, model y 100 at scale 1.5 plus offset.y 20 gives a top of 170.
			int top=(int)Math.floor(annotation.getModelOriginal().getY()*scale)+offset.y;
			int left=(int)Math.floor(annotation.getModelOriginal().getX()*scale)+offset.x;
			
			int[] newLayout=new int[4];
			
			HashMap<String, String> magnets =annotation.getModelOriginal().getMagnets();
			HashMap<String, String> padding=annotation.getModelOriginal().getPadding();
			if (null!=magnets) {
				newLayout=getMagnetLayout(magnets, left,  top,  wi,  he );
			}else {
				newLayout[0]=left;
				newLayout[1]=top;
				newLayout[2]=wi;
				newLayout[3]=he;
			}
			
			// Padding is applied after magnets and gets the magnet map, because which edges are
			// anchored decides how padding moves the box.
			if (null!=padding) {
				newLayout=getPaddingLayout( padding,magnets, newLayout[0], newLayout[1], newLayout[2], newLayout[3], scale);
			}
			
			
			// Both specs are EXACTLY, so the annotation takes exactly the computed size; if its
			// model has no page it is not measured.
			annotation.measure(MeasureSpec.makeMeasureSpec(newLayout[2],MeasureSpec.EXACTLY) , MeasureSpec.makeMeasureSpec(newLayout[3],MeasureSpec.EXACTLY));
		}

	}
	
	private void layoutAnnotationView(AnnotationView annotation) {
		
		Page pageModel= annotation.getModelOriginal().getPage();
		if (pageModel!=null) {
			
			Point offset=TabletizeUtils.getPageAnnotationsOffset(pageModel, getWidth(), getHeight());	
			
			float scale;
			if (pageModel.getType()==TabletizeUtils.TabletizePageType.PNG) {
				scale=mEntire.getSourceScale();
			}else {
				scale=mEntire.getCurrentScale();
			}
			
			int wi=(int) Math.floor( annotation.getModelOriginal().getWidth()*scale);
			int he=(int)Math.floor(annotation.getModelOriginal().getHeight()*scale);
			
			int top=(int)Math.floor(annotation.getModelOriginal().getY()*scale)+offset.y;
			int left=(int)Math.floor(annotation.getModelOriginal().getX()*scale)+offset.x;
			
			// A PDF page can be panned, so the image matrix translation is added to keep
			// annotations on the image: MTRANS_Y of -50 moves a top of 170 to 120.
			if (pageModel.getType()==TabletizeUtils.TabletizePageType.PDF && mEntire!=null) {
				float[] values=new float[9];
				
				mEntire.getImageMatrix().getValues(values);
				top=(int)(top+values[Matrix.MTRANS_Y]);
				left=(int)(left+values[Matrix.MTRANS_X]);
				
			}
			
			int newLayout[]=new int[4];
			
			HashMap<String, String> magnets =annotation.getModelOriginal().getMagnets();
			HashMap<String, String> padding=annotation.getModelOriginal().getPadding();
			if (null!=magnets) {
				newLayout=getMagnetLayout(magnets, left,  top,  wi,  he );
			}else {
				newLayout[0]=left;
				newLayout[1]=top;
				newLayout[2]=wi;
				newLayout[3]=he;
			}
			
			if (null!=padding) {
				newLayout=getPaddingLayout( padding,magnets, newLayout[0], newLayout[1], newLayout[2], newLayout[3], scale);
			}
			
			// The scale used for this layout is written to the model before the view is placed.
			annotation.getModelOriginal().setScale(scale);
			// View.layout takes right and bottom edges, so the width and height are added to left
			// and top.
			annotation.layout(newLayout[0], newLayout[1], newLayout[0]+newLayout[2], newLayout[1]+newLayout[3]);
		}
	}
	
	/**
	 * Builds a mask from the n, s, w and e entries whose values are above 0; only presence
	 * matters, and the values are never used as distances. A missing key counts as 0, and a
	 * non-numeric value makes Integer.parseInt throw NumberFormatException. An "active" entry
	 * missing or at most 0 clears the mask, so the box keeps its model position.
	 */
	private int[] getMagnetLayout(HashMap<String, String> magnets,int left,int top,int wi,int he  ) {
		
		int n=0,s=0,e=0,w=0;
		int active=0;
		// bit mask of enabled magnets: n=1, s=2, w=4, e=8
		int magnetMask=0;
		int[] newLayoutPrams=new int[4];
		
		if (magnets.containsKey("active")) {
			active=Integer.parseInt(magnets.get("active"));
		}
		
		if(magnets.containsKey("n")){
			n=Integer.parseInt(magnets.get("n"));
			if (n>0) {
				magnetMask=magnetMask+1;
			}
		}
		
		if(magnets.containsKey("s")){
			s=Integer.parseInt(magnets.get("s"));
			if (s>0) {
				magnetMask=magnetMask+2;
			}
		}
		
		if(magnets.containsKey("w")){
			w=Integer.parseInt(magnets.get("w"));
			if (w>0) {
				magnetMask=magnetMask+4;
			}
		}
		
		if(magnets.containsKey("e")){
			e=Integer.parseInt(magnets.get("e"));
			if (e>0) {
				magnetMask=magnetMask+8;
			}
		}
		
		if (active<=0) {
			magnetMask=0;
		}

		// A single edge snaps to that edge and keeps the other coordinate. n+s gives full height
		// and w+e gives full width. Two adjacent edges give a corner, and three edges stretch
		// along the middle one's axis at the odd edge. Example: n=1, w=1, active=1 gives mask 5,
		// which places the box at (0,0) with its size unchanged.
		switch (magnetMask) {
		
		case 1:
			newLayoutPrams[0] = left;
			newLayoutPrams[1]=0;
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
			break;
			
		case 2:
			newLayoutPrams[0] = left; // x
			// Bottom-aligned: in a 1000 px tall view, a 300 px annotation gets a top of 700.
			newLayoutPrams[1] = getHeight()-he;
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
			break;

			
		case 4:
			newLayoutPrams[0]=0;
			newLayoutPrams[1] = top; // y
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
			break;
			
		case 8:
			newLayoutPrams[0] = getWidth()-wi;
			newLayoutPrams[1] = top; // y
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
			break;
			
		case 3:
			newLayoutPrams[0] = left;
			newLayoutPrams[1]=0; // y
			newLayoutPrams[2]=wi;
			// Top and bottom both anchored: the box spans the full view height and keeps its x.
			newLayoutPrams[3]=getHeight();
		break;
			
		case 5:
			newLayoutPrams[0] = 0; 
			newLayoutPrams[1]=0; 
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
		break;
		
		case 9:
			newLayoutPrams[0] = getWidth()-wi; 
			newLayoutPrams[1]=0; 
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
		break;
		
		case 6:
			newLayoutPrams[0] = 0; 
			newLayoutPrams[1]=getHeight()-he; 
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
		break;
			
		case 10:
			newLayoutPrams[0] = getWidth()-wi; 
			newLayoutPrams[1]=getHeight()-he; 
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
		break;
		
		case 7:
			newLayoutPrams[0] = 0; 
			newLayoutPrams[1]=0; 
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=getHeight();
		break;
		
		case 11:
			newLayoutPrams[0] = getWidth()-wi; 
			newLayoutPrams[1]=0; 
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=getHeight();
		break;
		
		// West and east both anchored: the box spans the full view width at its own y.
		case 12:
			newLayoutPrams[0]=0;
			newLayoutPrams[1]=top;
			newLayoutPrams[2]=getWidth();
			newLayoutPrams[3]=he;
		break;
		
		case 13:
			newLayoutPrams[0]=0;
			newLayoutPrams[1]=0;
			newLayoutPrams[2]=getWidth();
			newLayoutPrams[3]=he;
		break;
		
		case 14:
			newLayoutPrams[0]=0;
			newLayoutPrams[1]=getHeight()-he;
			newLayoutPrams[2]=getWidth();
			newLayoutPrams[3]=he;
		break;
		
		// All four edges anchored: the box fills the whole view.
		case 15: 
			newLayoutPrams[0]=0;
			newLayoutPrams[1]=0;
			newLayoutPrams[2]=getWidth();
			newLayoutPrams[3]=getHeight();
		break;
		
		// Mask 0 (no magnets, or inactive) and any mask not listed keep the scaled model position.
		default:
			newLayoutPrams[0] = left; // x
			newLayoutPrams[1] = top; // y
			newLayoutPrams[2]=wi;
			newLayoutPrams[3]=he;
			break;
		}
		
		
		
		return newLayoutPrams;
	}
	
	/**
	 * Padding values are model units multiplied by the layout scale and truncated: "10" at 1.5
	 * becomes 15 px. Null magnets become an empty map, so only the last, unanchored branch can
	 * apply.
	 */
	private int[] getPaddingLayout( HashMap<String, String> padding,HashMap<String, String> magnets,int left,int top,int wi,int he,float scale) {
		
		int valueN=0, valueS=0, valueW=0,valueE=0;
		if (magnets == null) {
			magnets = new HashMap<String, String>();
		}
		int[] newLayout=new int[4];
		
		boolean mN=false;
		boolean mS=false;
		boolean mW=false;
		boolean mE=false;
		
		if(magnets.containsKey("n")){
			int n=Integer.parseInt(magnets.get("n"));
			if (n>0) {
				mN=true;
			}
		}
		
		if(magnets.containsKey("s")){
			int n=Integer.parseInt(magnets.get("s"));
			if (n>0) {
				mS=true;
			}
		}
		
		if(magnets.containsKey("w")){
			int n=Integer.parseInt(magnets.get("w"));
			if (n>0) {
				mW=true;
			}
		}
		
		if(magnets.containsKey("e")){
			int n=Integer.parseInt(magnets.get("e"));
			if (n>0) {
				mE=true;
			}
		}

		if (padding.containsKey("n")) {
			valueN=(int) (Integer.parseInt(padding.get("n"))*scale);
		}

		if (padding.containsKey("s")) {
			valueS=(int) (Integer.parseInt(padding.get("s"))*scale);
		}

		if (padding.containsKey("e")) {
			valueE=(int) (Integer.parseInt(padding.get("e"))*scale);
		}

		if (padding.containsKey("w")) {
			valueW=(int) (Integer.parseInt(padding.get("w"))*scale);
		}

		// Requires all four padding keys and all four magnets; each side is then inset. Example:
		// left 0, width 300, W 15, E 15 gives x 15 and width 270.
		if (padding.containsKey("n") && padding.containsKey("s") && padding.containsKey("w") && padding.containsKey("e") && mN && mS && mE && mW) {

			newLayout[0] = left + valueW;
			newLayout[1] = top + valueN;
			newLayout[2] = wi - valueW - valueE;
			newLayout[3] = he - valueN - valueS;
			
		} else if (mN && mS) {
			top=top + valueN;
			
			int mH=he - valueN - valueS;
			
			if (mE) {
				left=left-valueE;
			}
			
			if (mW) {
				left=left+valueW;
			}
			
			newLayout[0] = left;
			newLayout[1] = top;
			newLayout[2] = wi;
			newLayout[3] = mH;

		} else if (mE && mW) {
			left=left+valueW;
			
			int width=wi - valueW - valueE;
			
			if (mS) {
				top=top-valueS;
			}
			
			if (mN) {
				top=top+valueN;
			}
			
			
			newLayout[0] = left;
			newLayout[1] = top;
			newLayout[2] = width;
			newLayout[3] = he;

		} else {
			// N and W padding always push the box down or right, even without a magnet. S and E
			// pull it up or left only when that edge is anchored: s magnet with S=15 puts a
			// bottom-aligned box 15 px above the bottom.
			if ((valueN > 0)) {
				top = top + valueN;
			}

			if (valueW > 0) {
				left = left + valueW;
			}

			if (valueS > 0 && mS) {
				top = top - valueS;
			}

			if (valueE > 0 && mE) {
				left = left - valueE;
			}

			newLayout[0] = left; // x
			newLayout[1] = top; // y
			newLayout[2] = wi;
			newLayout[3] = he;

		}
		
		return newLayout;
	}

	/**
	 * Combines this page's annotations with those of its mastro page, fetched with getPage(0,
	 * mastroId). It updates the activity's sticky bookkeeping, filters by language, builds views
	 * for models not yet shown, and attaches them. It does not empty mAnnotationList first; blank
	 * and releaseResources do that through clearAnnotations.
	 */
	private void updateAnnotations(Page pageObject) {
		ArrayList<AnnotationView> mStickyList = new ArrayList<AnnotationView>();
		ArrayList<Annotation> models = new ArrayList<Annotation>();
		Page mastroPage=null;
		
		if (pageObject.getAnnotationObjects() != null) {
			models.addAll((ArrayList<Annotation>) pageObject.getAnnotationObjects());
		}
		
			if (pageObject.getMastro()!=null) {
				
				
				mastroPage=pageObject.getColumn().getDocument().getApplication().getPage(0, pageObject.getMastro());
				
				if (mastroPage!=null) {
					for(Annotation as:mastroPage.getAnnotationObjects()){
						models.add(as);
					}
				}
				
			} 
			
			// Assumes the context is a TabletizeActivity; any other context throws
			// ClassCastException here.
			TabletizeActivity tactivity=(TabletizeActivity)getContext();
			
			if(mastroPage!=null){
				
			// The first mastro seen is recorded. When a different mastro page appears, the
			// visible-sticky id set is cleared so its stickies can be added again. Stickies from
			// other page ids are then removed.
			if (tactivity.getCurrentMastro()==null) {
				tactivity.setCurrentMastro(mastroPage.getPageId().toString());
					
				}else{
					if (!mastroPage.getPageId().toString().equals(tactivity.getCurrentMastro().toString())) {
							tactivity.getStickiesVisibileIds().clear();
					}
					
				}
			tactivity.removeStickyAnnotationWithDifferentPageId(mastroPage.getPageId());
			}else if(mastroPage==null){
				
				// A page without a mastro drops every sticky: the overlay, the visible id set and
				// the local sticky list.
				tactivity.removeAllSticky();
				tactivity.getStickiesVisibileIds().clear();
				mStickyAnnotationList.clear();
			}
			

			/** test language annotation **/
			String language =  TabletizeApplication.getLanguageApplication();
			language = testLanguageSupported(language);

		for (Annotation model : models) {
                    try {
			boolean addAnnotation = true;
			// An annotation with a non-empty language is kept only when that language equals the
			// resolved language in lower case. If the resolved language is empty, every annotation
			// is kept.
			if (model.getLanguage()!= null && model.getLanguage().length() > 0 && language.length() > 0) {
				if (!model.getLanguage().equals(language.toLowerCase())) {
					addAnnotation = false;
				}
			}

			if (!model.isShowed() && addAnnotation) {

				AnnotationView annView = model.buildView(getContext(), this);
                                
				// Mastro annotations are also bound to this page, so the mastro check below and
				// the later measure and layout all use this page.
				annView.getModelOriginal().setPage(pageObject);
				
				// An annotation counts as a managed sticky only when it is marked sticky and the
				// page's mastro id equals the loaded mastro page id; its tag becomes
				// "mastroId:uuid".
				if (null!=mastroPage && annView.getModelOriginal().getPage().getMastro() != null && annView.getModelOriginal().getPage().getMastro().equals(mastroPage.getPageId())
						&& annView.getModelOriginal().isSticky()) {
					String tag=mastroPage.getPageId()+":"+annView.getModelOriginal().getUUID();
					
					annView.setTag(tag);
					
						// An id not yet visible is queued for the overlay. An id that is already
						// visible is removed from the local sticky list, so the existing overlay
						// copy is kept.
						if (!tactivity.getStickiesVisibileIds().contains(String.valueOf(annView.getModelOriginal().getId()))) {
							mStickyList.add(annView);
							mStickyAnnotationList.add(annView);
						} else{
							Iterator<AnnotationView> stickyIterator = mStickyAnnotationList.iterator();
							while (stickyIterator.hasNext()) {
									AnnotationView toRemove = stickyIterator.next();
									if (String.valueOf(toRemove.getModelOriginal().getId()).equals(String.valueOf(annView.getModelOriginal().getId()))) {
										stickyIterator.remove();
									}
							}
						}
					
				}


				// Sticky annotations never enter mAnnotationList, including those that did not
				// pass the mastro check above.
				if (!annView.getModelOriginal().isSticky()) {
					mAnnotationList.add(annView);
				}
			}
                    }catch(Exception e){
                        // One annotation that fails to build is logged and skipped, and the others
                        // still load.
                        Log.e("TabletizePageView/Update", e.toString());
                    }
		}

		// order annotations by z-index
		Collections.sort(mAnnotationList, new Comparator<AnnotationView>() {

					@Override
					public int compare(AnnotationView ann1, AnnotationView ann2) {
						return ann1.getModelOriginal().getZIndex() - ann2.getModelOriginal().getZIndex(); // Ascending
					}
				});
		
		// order sticky annotations by z-index
		Collections.sort(mStickyList, new Comparator<AnnotationView>() {

					@Override
					public int compare(AnnotationView ann1, AnnotationView ann2) {
						return ann1.getModelOriginal().getZIndex() - ann2.getModelOriginal().getZIndex(); // Ascending
					}
				});
                
                

		for (AnnotationView ann : mAnnotationList) {

			if (!ann.getModelOriginal().isShowed()) {
				if (!ann.getModelOriginal().isSticky()) {
					// addView throws IllegalStateException for a child that already has a parent,
					// so the view is detached first.
					if (ann.getParent() != null) { // detach from a previous parent
						((ViewGroup) ann.getParent()).removeView(ann);
					}
					addView(ann);
				}
			}
                       
		}
		
		// Each sticky is added to the activity overlay at most once per id, and its id is recorded
		// so later pages sharing the mastro skip it.
		TabletizeAnnotationLayout stickyLayout =(TabletizeAnnotationLayout) tactivity.findViewById(R.id.sticky_loverlay);
		
		for (AnnotationView ann : mStickyList) {

			if (!(tactivity.getStickiesVisibileIds().contains(String.valueOf(ann.getModelOriginal().getId())))) {
					
					stickyLayout.addStickyAnnotation(ann, this);
					tactivity.getStickiesVisibileIds().add(String.valueOf(ann.getModelOriginal().getId()));
			}
		}
		
		stickyLayout.invalidate();
		invalidate();
		
	}

	/**
	 * Returns the given language when the app's supported list contains it, ignoring case;
	 * otherwise it returns the main language, or the input if there is no main language. For
	 * example, with supported ["en","it"], "IT" is returned as "IT", while "fr" falls back to the
	 * main language. A parse failure goes to the same fallback.
	 */
	private String testLanguageSupported(String language) {
		Application currentApplication = mTabletizeInterface.getCurrentApplication();

		String [] supportedLanguage = {};
		try {
			supportedLanguage = JSONUtils.jsonArrayStringToArray(currentApplication.getSupportedLanguage());

			if (supportedLanguage != null) {
				for (int i = 0; i < supportedLanguage.length; i++) {
					if (supportedLanguage[i].equalsIgnoreCase(language))
						return language;
				}
			}
		} catch (Exception e) {
		}
	
		String mainLanguage = currentApplication.getMainLanguage();
		if (mainLanguage != null)
			language = mainLanguage;
		return language;
	}

	/**
	 * The page number is not read; the current mPageModel is used, and nothing happens without a
	 * current application.
	 */
	protected void updateAnnotations(int page) {
		if (mTabletizeInterface.getCurrentApplication() == null) {
			return;
		}
		Page pageObject = mPageModel;
                
		if (pageObject != null) {
			updateAnnotations(pageObject);
		}
	}

	public Page getPageModel() {
		return mPageModel;
	}

	/**
	 * Refuses pages more than one away from the scroller's destination: with a destination second
	 * of 10, page 11 is accepted and page 12 is ignored. Sizes are always stored, but the parent
	 * loads a model with the flag true only when the model changes.
	 */
	public void setPage(Page page, Point size, Point containerSize) {
		TabletizeActivity activity = ((TabletizeActivity) getContext());		
		if (activity.getPageScroller() != null && activity.getPageScroller().getDestPage() != null) {
			Pair<Integer, Integer> dest = activity.getPageScroller().getDestPage();
			if (Math.abs(page.getNumber() - dest.second) > 1)
			{
				return;
			}
		}
		mSetCount++;
		mOriginalSize = new Point(size.x, size.y);
		mParentSize = containerSize;
		// Cleared here and set again by onPageReady once the parent finishes the page.
		isPageReady = false;
		if (mPageModel != page) {
			mPageModel = page;
			super.setPage(mPageModel, size, containerSize,true);
		}
	}

	/**
	 * The scroller index argument is not read. Pending entire and patch draw tasks are cancelled
	 * and dropped before the parent reloads the page with the flag false.
	 */
	public void loadPage(Pair<Integer, Integer> currentScrollerIndex) {
                playAudioPage();
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}

		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}

		super.setPage(mPageModel, mOriginalSize, mParentSize,false);
		// Annotations are built only once the page has reported ready; otherwise the flag hands
		// the job to onPageReady.
		if (mIsReady) {
			updateAnnotations(mPageModel);
			showAnnotations();
			mIsPendingAnnotationLoading = false;
		} else {
			mIsPendingAnnotationLoading = true;
		}
		((TabletizeActivity) getContext()).sendBroadcast("pagechange");
	}

        /**
         * Holds the backgroundAudio value that means "mute".
         */
        private static class Costants {
                private static final String KEY_MUTE="MUTE";
        }  
        
        
         /**Play audio page**/
          private void playAudioPage() {
                 // The page's own background audio wins, and the application's audio is used when
                 // the page has none. isPlayAudioIfBackground chooses the player:
                 // TabletizeAudioManager when false, the activity's MusicService when true.
                 String backaudio= mPageModel.getBackgroundAudio();
                 if (backaudio==null || backaudio.length()==0) {
                            TabletizeActivity activity = ((TabletizeActivity) mTabletizeInterface);
                            if(activity.getCurrentApplication().getBackgroudAudio()!=null)
                                backaudio= activity.getCurrentApplication().getBackgroudAudio();
                 }
                 
                                if (backaudio!=null && backaudio.length()>0) {
                                
                                        // Mute stops the audio-manager track, or pauses the music
                                        // service only if it is playing.
                                        if (backaudio.equals(Costants.KEY_MUTE)) {
                                                TabletizeActivity activity = ((TabletizeActivity) mTabletizeInterface);
                                                if (!activity.isPlayAudioIfBackground()) {
                                                        TabletizeAudioManager.getInstance().stopBackgroundAudio();
                                                }else {
                                                           MusicService musicService = activity.getMusicService();

                                                        if (musicService!=null && musicService.isPlaying()) {
                                                                musicService.pauseMusic();
                                                        }
                                                }
                                                
                                        }else {
                                                TabletizeActivity activity = ((TabletizeActivity) mTabletizeInterface);
                                                       if (!activity.isPlayAudioIfBackground()) {
                                                                // The audio manager plays only a local resource file
                                                                // that exists, keyed by this page's id; a URL is not
                                                                // used on this path.
                                                                String resPath=ResourceUtils.getResourcePath(backaudio);
                                               
                                                                File f = new File(resPath);
                                                                if (f.exists()) {
                                                                        TabletizeAudioManager.getInstance().playBackgroundAudio(getContext(),resPath, mPageModel.getPageId());
                                                                }
                                                        }else {
                                                                  MusicService musicService = activity.getMusicService();

                                                                // An idle service starts the track directly. A
                                                                // missing service is created first, and the track is
                                                                // requested 2000 ms later.
                                                                if (musicService!=null && !musicService.isPlaying()) {
                                                                        
                                                                        playSongAudioService(backaudio);
                                                                }else if(musicService==null){
                                                                        
                                                                       final String backaudioFinal=backaudio;
                                                                        //set service
                                                                        TabletizeActivity tableActivity=(TabletizeActivity)getContext();
                                                                        tableActivity.setAudioService();
                                                                        
                                                                        //start time delay
                                                                        Handler handler =new Handler()
                                                                        ;
                                                                        // The Handler posts to the calling thread's looper;
                                                                        // if the service is still null when it runs,
                                                                        // playSongAudioService does nothing.
                                                                        handler.postDelayed(new Runnable() {
                                                                                
                                                                                @Override
                                                                                public void run() {
                                                                                         playSongAudioService(backaudioFinal);
                                                                                }
                                                                        }, 2000);
                                                                       
                                                                } else {
                                                                        // A playing service switches tracks only when its
                                                                        // data source differs from this audio's resolved
                                                                        // path or URL.
                                                                        if(!musicService.isPlayingDataSource(getPathOrUrl(backaudio))){
                                                                                musicService.pauseMusic();
                                                                                playSongAudioService(backaudio);
                                                                        }
                                                                        
                                                                }
                                                                
                                                               
                                                        }                                         
                                                }
                                        }
                }
      
          /**
           * Returns the local resource path if that file exists, else the input if it is a valid
           * URL, else null.
           */
          private String getPathOrUrl(String resource){
                String pathFile="";
                pathFile=ResourceUtils.getResourcePath(resource);
                File f = new File(pathFile);
                if (!f.exists()) {
                         if (URLUtil.isValidUrl(resource)) {
                                 pathFile=resource;
                         }else {
                                 pathFile=null;
                         }
                }
                
                return pathFile;
          }
        
          /**
           * Acts only when the service exists and is not playing. An existing local file is
           * preferred over a URL, the title comes from the file name or the URL, and the picture
           * URL is always null. If neither source is found, no song is set.
           */
          public void playSongAudioService(String path){
                
                TabletizeActivity activity = ((TabletizeActivity) mTabletizeInterface);
                
                 MusicService musicService = activity.getMusicService();
               
                 boolean songFound=false;
                 if (musicService!=null && !musicService.isPlaying()) {
                                String pathFile="";
                                String songUrl=null;
                                String songTitle=null;
                                String songPicUrl=null;
                                pathFile=ResourceUtils.getResourcePath(path);
                                File f = new File(pathFile);
                                if (f.exists()) {
                                       songUrl=pathFile;
                                       songTitle=ResourceUtils.getResourceNameFromPath(songUrl);
                                       songFound=true;
                                }else {
                                        if (URLUtil.isValidUrl(path)) {
                                                songUrl=path;
                                                songTitle=ResourceUtils.getNameFromUrl(songUrl);
                                                songFound=true;
                                        }
                                }
                                
                                if(songFound){
                                       musicService.setSong(songUrl, songTitle,songPicUrl);
                                }
                        }
          }

	/**
	 * Requests layout so annotations can be placed against the finished page, then builds the
	 * annotations that loadPage deferred.
	 */
	@Override
	protected void onPageReady() {
		requestLayout();

		isPageReady = true;

		if (mIsReady == false) {
			mIsReady = true;
		}
		if (mIsPendingAnnotationLoading) {
			updateAnnotations(mPageModel);
			showAnnotations();
		}
	}

	/**
	 * Notifies every child and sticky annotation that it appeared. A curl transition then needs a
	 * page snapshot; any other transition removes the screenshot without one.
	 */
	private void showAnnotations() {
		for (AnnotationView annView : mAnnotationList) {
                       
			annView.onAnnotationAppear();
		}

		for (AnnotationView annView : mStickyAnnotationList) {
			annView.onAnnotationAppear();
		}
		
		TabletizeActivity activity=(TabletizeActivity)getContext();
		if (activity.getCurrentTransition() != null && (activity.getCurrentTransition().getType() == PageTransitionAnimationModel.PageTransitionType.CURLBACK || activity.getCurrentTransition().getType() == PageTransitionAnimationModel.PageTransitionType.CURLFORWARD)) {
			playCurlAnimation(activity);
		} else {
			activity.removeScreenShot(null);		
		}

	}     
        
	/**
	 * Runs off the UI thread. It reuses a disk-cached snapshot keyed by "sc" + app id + page
	 * number + column number. Otherwise it waits 1 s, draws the background (white if there is
	 * none) and the view into a bitmap, and caches it. The bitmap is handed to removeScreenShot on
	 * the UI thread.
	 */
	private void playCurlAnimation(final TabletizeActivity activity) {
		Thread loadScreenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap tmpBm;
				String screenCacheKey = "sc" + ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId() + mPageModel.getNumber() + mPageModel.getColumn().getNumber();
				if (TabletizeBitmapCache.getSharedCache(getContext()).diskCacheContainsKey(screenCacheKey)) {
					tmpBm = TabletizeBitmapCache.getSharedCache(getContext()).getBitmapFromAllCache(screenCacheKey, true, mSize);
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					tmpBm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tmpBm);
					Drawable drawable = getBackground();
					if (drawable != null) {
						drawable.draw(canvas);
					} else {
						canvas.drawColor(Color.WHITE);
					}
					draw(canvas);
					TabletizeBitmapCache.getSharedCache(getContext()).addBitmapToAllCache(screenCacheKey, tmpBm);
				}
				final Bitmap pageBm = tmpBm;
				Activity currentActivity = (Activity) getContext();
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.removeScreenShot(pageBm);
					}
				});
			}
		});
		loadScreenThread.setPriority(Thread.MAX_PRIORITY);
		loadScreenThread.start();
	}

	/**
	 * The parent handles the event, but false is returned, so after a down event this view gets no
	 * further events from that gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return false;
	}

	/**
	 * Annotations are placed after the parent lays out, so they follow the current scale and PDF
	 * pan.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for(AnnotationView annView:mAnnotationList){
						layoutAnnotationView(annView);
		}
		
		for(AnnotationView annView:mStickyAnnotationList){
						layoutAnnotationView(annView);
		}
	}

	/**
	 * Annotation sizes are recomputed on every measure pass, because they depend on the current
	 * scale.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                
		for(AnnotationView annView:mAnnotationList){
			measureAnnotationView(annView);
		}
		
		for(AnnotationView annView:mStickyAnnotationList){
			measureAnnotationView(annView);
			
		}
	}

	/**
	 * Resetting mIsReady makes the next loadPage defer annotations until onPageReady.
	 */
	@Override
	public void blank() {
		super.blank();
		mIsReady = false;
		mIsPendingAnnotationLoading = false;
		clearAnnotations();
	}

	/**
	 * mPageModel is nulled before clearAnnotations runs, so the PDF zoom reset there is skipped.
	 */
	@Override
	public void releaseResources() {
		mSetCount--;
		mPageModel = null;
		super.releaseResources();
		clearAnnotations();
	}

	/**
	 * Static and shared by every instance; this class only exposes it through the getter.
	 */
	private static ArrayList<Annotation> mStickyAnnotationModels = new ArrayList<Annotation>();

	public static ArrayList<Annotation> getStickyAnnotationModels() {
		return mStickyAnnotationModels;
	}

	public synchronized void onPageAppear() {
		if (!mIsAppeared) {
			mIsAppeared = true;
		}

	}

	public synchronized void onPageDisappear() {
		if (mIsAppeared) {
			mIsAppeared = false;
		}

	}

	/**
	 * Only an annotation from mAnnotationList is raised; View.equals compares identity, and
	 * bringToFront moves the child to the end of the draw order.
	 */
	public void bringAnnotationToFront(AnnotationView view) {
		for (int i = 0; i < mAnnotationList.size(); i++) {
			View v = ((View) mAnnotationList.get(i));
			if (v.equals(view)) {
				v.bringToFront();
				break;
			}
		}
	}

	/**
	 * Raises every other annotation in list order, so they all end up after the given one. Other
	 * children keep their relative order with it.
	 */
	public void sendAnnotationBack(AnnotationView view) {
		for (int i = 0; i < mAnnotationList.size(); i++) {
			View v = ((View) mAnnotationList.get(i));
			if (!v.equals(view)) {
				v.bringToFront();
			}
		}
	}
        
      public boolean hasBackgroundImage(){
          return (mEntire != null && mEntire.getDrawable() != null);
      }
        
      /**
       * Expects mEntire to exist. The high-quality patch is dropped before zooming, and the layout
       * request lets annotations follow the new scale.
       */
      public void zoomTo(float scale, float centerX, float centerY) {

		removeHq();
		mEntire.zoomTo(scale, centerX, centerY);
		mEntire.invalidate();
		requestLayout();
	}
        
      /**
       * Only PDF pages pan; other types ignore the call.
       */
      public void scrollTo(float dx, float dy) {
		if (mPageModel!=null && mPageModel.getType()==TabletizeUtils.TabletizePageType.PDF && mEntire!=null) {
			mEntire.scrollTo(dx, dy);
			mEntire.invalidate();
			requestLayout();
		}
	
	}
      
      /**
       * Stops at the first non-sticky annotation whose evaluateTouchEvent returns true;
       * annotations after it are not asked, and stickies are never checked.
       */
      public boolean checkTouch(MotionEvent event) {
              
                boolean e=false;
                for(AnnotationView annView:mAnnotationList){
                        if (annView.evaluateTouchEvent(event)) {
                           e=true;
                           break;
                        }
                }
                
                return e;
      }
      /**
       * Set from the context in both constructors; the audio and language code also casts it to
       * TabletizeActivity.
       */
      private ITabletizeInterface mTabletizeInterface;
      
      /**
       * The "ready" tag replaces any earlier tag, such as a sticky's "mastroId:uuid". Every call
       * made after all annotations are ready runs showAnnotations again.
       */
      public void annotationReady(AnnotationView annotation) {
            annotation.setTag("ready");
            
            if (checkAnnotations()) {
                  showAnnotations();
            }
      }

      /**
       * True for an empty list; otherwise true only when every non-sticky annotation carries the
       * "ready" tag.
       */
      private boolean checkAnnotations() {
              boolean check=true; 
                for(AnnotationView ann:mAnnotationList){
                        if (null==ann.getTag() || !ann.getTag().equals("ready")) {
                                check=false;
                                break;
                        }
                }
                
                return check;
      }
      
}
