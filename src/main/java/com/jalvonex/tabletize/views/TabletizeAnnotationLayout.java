/*
 * Sizes and places annotation views on top of a page, using each view's model for size, position,
 * scale, magnets and padding. Measuring turns the model's width and height times its scale into
 * exact child sizes. Layout adds the page offset from TabletizeUtils and, for PDF pages, the
 * matrix translation, then applies magnet pinning and padding. onSizeChanged recomputes every
 * annotation's scale from the new size before measuring and placing it again. Children are tagged
 * with a "pageId:annId" string, and the add, find and remove methods match on the part before the
 * colon.
 */
package com.jalvonex.tabletize.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * TabletizeAnnotationLayout
 * a ViewGroup displayed on Top of page.
 * this layout measures and positions the Annotations (AnnotationView) of the page.
 * @see AnnotationView
 * @see TabletizePageView
 */
public class TabletizeAnnotationLayout extends ViewGroup {

	public TabletizeAnnotationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TabletizeAnnotationLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * The scale is rebuilt from the new width and height and written to each model first, because
	 * measureAnnotationView and layoutAnnotationView both read it back from the model. Children
	 * that are not AnnotationViews are left untouched.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof AnnotationView) {
				Page pageModel=((AnnotationView)child).getModelOriginal().getPage();						
	    		float newScale=TabletizeUtils.getPageAnnotationsScale(pageModel,w,h);
	    		((AnnotationView)child).getModelOriginal().setScale(newScale);
				measureAnnotationView((AnnotationView)child);
				layoutAnnotationView((AnnotationView)child);
			}
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    // The l, t, r and b bounds are ignored; each annotation computes its own rectangle from
	    // its model and this layout's current getWidth() and getHeight().
	    final int count = getChildCount();
	   for (int i=0; i< count; i++) {	    	
	        View child = getChildAt(i);
	        if (child instanceof AnnotationView) 
	        	layoutAnnotationView((AnnotationView)child);
	    } 
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sets this layout's own size from the specs; children are then given
		// exact sizes rather than being asked for their preference.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof AnnotationView) {
				measureAnnotationView((AnnotationView)child);
			}
		}
	}
	

	
	/**
	 * Children whose model has no page are skipped and keep any earlier measurement. Size is
	 * floor(model size times scale), e.g. width 200 at scale 1.5 gives 300. Magnets are applied at
	 * origin 0,0 only for their effect on size, so N+S or W+E can stretch the child to this
	 * layout's full height or width.
	 */
	private void measureAnnotationView(AnnotationView annotation) {
		Page pageModel=annotation.getModelOriginal().getPage();						
		if (pageModel != null) {
			float scale = annotation.getModelOriginal().getScale();  
			int wi=(int)Math.floor(annotation.getModelOriginal().getWidth()*scale);
			int he=(int)Math.floor(annotation.getModelOriginal().getHeight()*scale);						
			int[] newLayout=new int[4];
			HashMap<String,String> magnets=annotation.getModelOriginal().getMagnets();		
			HashMap<String,String> padding=annotation.getModelOriginal().getPadding();		
			// An empty magnet map would give mask 0 and the unchanged size anyway, so this size
			// check only saves the call.
			if ((magnets != null) && (magnets.size()>0)){
				newLayout=getMagnetLayout(magnets,0,0,wi,he);				
			}else {
				newLayout[0]=0;
				newLayout[1]=0;
				newLayout[2]=wi;				
				newLayout[3]=he;						
			}
			if (padding != null) {
				newLayout=getPaddingLayout(padding,magnets,newLayout[0],newLayout[1],newLayout[2],newLayout[3],scale);
			}						
			// EXACTLY forces the computed size, including any shrink caused by padding on opposite
			// magnetted sides.
			annotation.measure(MeasureSpec.makeMeasureSpec(newLayout[2], MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(newLayout[3], MeasureSpec.EXACTLY));
		}
	}
	
	private void layoutAnnotationView(AnnotationView annotation) {
		Page pageModel=annotation.getModelOriginal().getPage();						
		if (pageModel != null) {
			// The offset depends on this layout's current size, so it is only correct once this
			// view has been sized.
			Point offset=TabletizeUtils.getPageAnnotationsOffset(pageModel,getWidth(),getHeight());						
			float scale  = annotation.getModelOriginal().getScale();
			int wi=(int)Math.floor(annotation.getModelOriginal().getWidth()*scale);
			int he=(int)Math.floor(annotation.getModelOriginal().getHeight()*scale);						
			// For example, model y 40 at scale 1.5 with offset.y 10 gives top 70.
			int to=(int)Math.floor(annotation.getModelOriginal().getY()*scale)+offset.y;
			int le=(int)Math.floor(annotation.getModelOriginal().getX()*scale)+offset.x;
			// for PDF pages shift by the translation of the PDF scale matrix
			if (pageModel.getType()== TabletizeUtils.TabletizePageType.PDF && annotation.getModelOriginal().getPdfScaleMatrix() != null) {	
				// Android's Matrix stores translate-x at index 2 and translate-y at index 5. The
				// compound += truncates the float translation back to int.
				float[] values = new float[9];
				annotation.getModelOriginal().getPdfScaleMatrix().getValues(values);
				to+=values[5];
				le+=values[2];										
			}
			int[] newLayout=new int[4];
			HashMap<String,String> magnets=annotation.getModelOriginal().getMagnets();		
			HashMap<String,String> padding=annotation.getModelOriginal().getPadding();		
			if (magnets != null) {
				newLayout=getMagnetLayout(magnets,le,to,wi,he);				
			}else {
				newLayout[0]=le;
				newLayout[1]=to;
				newLayout[2]=wi;				
				newLayout[3]=he;				
			}
			if (padding != null) {
				newLayout=getPaddingLayout(padding,magnets,newLayout[0],newLayout[1],newLayout[2],newLayout[3],scale);
			}						
			annotation.getModelOriginal().setScale(scale);	
			// layout() takes right and bottom edges, so width and height are added to the computed
			// left and top.
			annotation.layout(newLayout[0],newLayout[1],newLayout[0]+newLayout[2],newLayout[1]+newLayout[3]);
		}
	}
	
		
	/**
	 * Returns {left, top, width, height}. Each side whose value parses above zero adds a bit: n=1,
	 * s=2, w=4, e=8. For example, active=1, w=1, s=1 gives mask 6, so the view is placed at the
	 * lower left. Non-numeric values make Integer.parseInt throw NumberFormatException.
	 */
	private int[] getMagnetLayout(HashMap<String,String> magnets,int left,int top,int wi,int he){
		int active=0;
		int magnetMask=0;
		int[] newLayoutPrams=new int[4];
		if (magnets.containsKey("active")) {
			active= Integer.parseInt(magnets.get("active"));	
		}
		if (magnets.containsKey("n")) {
			if (Integer.parseInt(magnets.get("n")) > 0) magnetMask++;		
		}
		if (magnets.containsKey("s")) {
			if (Integer.parseInt(magnets.get("s")) > 0) magnetMask+=2;	
		}
		if (magnets.containsKey("w")) {
			if (Integer.parseInt(magnets.get("w")) > 0) magnetMask+=4;
		}
		if (magnets.containsKey("e")) {
			if (Integer.parseInt(magnets.get("e")) > 0) magnetMask+=8;	
		}	
		// A missing or non-positive "active" entry disables every magnet, and the incoming
		// rectangle is returned unchanged.
		if (active <= 0) magnetMask=0;
		switch (magnetMask) {
        	case 0: // nothing uses default
        		newLayoutPrams[0]=left;
	    		newLayoutPrams[1]=top;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;				
    		case 1: // N
    			// top
	    		newLayoutPrams[0]=left;
	    		newLayoutPrams[1]=0;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 2: // S
    			// bottom
	    		newLayoutPrams[0]=left;
	    		// Bottom pinning uses this layout's height, e.g. 800 - 300 puts the top at 500.
	    		newLayoutPrams[1]=getHeight()-he;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 3: // N S
    			// keep left 
	    		newLayoutPrams[0]=left;
	    		newLayoutPrams[1]=0;
				newLayoutPrams[2]=wi;	
				// North and south together stretch the view to this layout's full height while
				// keeping its incoming left.
				newLayoutPrams[3]=getHeight();
				break;
    		case 4: // W
    			// left
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=top;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 5: // N W
    			// top left
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=0;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 6: // W S
    			// lower left
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=getHeight()-he;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 7: // W N S
    			// keep left
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=0;
				newLayoutPrams[2]=wi;
				newLayoutPrams[3]=getHeight();
				break;
    		case 8: // E
    			// right
	    		newLayoutPrams[0]=getWidth()-wi;
	    		newLayoutPrams[1]=top;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 9: // E N
    			// top right
	    		newLayoutPrams[0]=getWidth()-wi;
	    		newLayoutPrams[1]=0;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 10: // E S
    			// lower right
	    		newLayoutPrams[0]=getWidth()-wi;
	    		newLayoutPrams[1]=getHeight()-he;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
    		case 11: // E N S
    			// keep right
	    		newLayoutPrams[0]=getWidth()-wi;
	    		newLayoutPrams[1]=0;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=getHeight();
				break;
    		case 12: // W E
    			// keep width
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=top;
				// West and east together stretch the view to this layout's full width and keep its
				// incoming top.
				newLayoutPrams[2]=getWidth();
				newLayoutPrams[3]=he;
				break;
    		case 13: // W N E
    			// keep width
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=0;
		 		newLayoutPrams[2]=getWidth();
				newLayoutPrams[3]=he;
				break;
    		case 14: // W S E
    			// keep width
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=getHeight()-he;
				newLayoutPrams[2]=getWidth();
				newLayoutPrams[3]=he;
				break;
    		case 15: // W S E N
    			// keep both
	    		newLayoutPrams[0]=0;
	    		newLayoutPrams[1]=0;
				newLayoutPrams[2]=getWidth();
				newLayoutPrams[3]=getHeight();
				break;
			// The mask can only be 0 to 15, so this branch repeats case 0.
			default:
				newLayoutPrams[0]=left;
				newLayoutPrams[1]=top;
				newLayoutPrams[2]=wi;	
				newLayoutPrams[3]=he;
				break;
		}
		return newLayoutPrams;
	}

	
	/**
	 * Padding values are multiplied by the scale and truncated, e.g. "10" at scale 1.5 gives 15.
	 * Unlike getMagnetLayout, the magnet flags here ignore the "active" entry. Input and output
	 * use the same {left, top, width, height} layout.
	 */
	private int[] getPaddingLayout(HashMap<String,String> padding,HashMap<String,String> magnets,int left,int top,int wi,int he,float scale) {
		
		int valN=0;
		int valS=0;
		int valW=0;
		int valE=0;
		int[] newLayout=new int[4];
		// check what sides support stick
		boolean mN=false;
		boolean mS=false;
		boolean mW=false;
		boolean mE=false;		
		// A null magnet map is treated as empty, so every side flag stays false.
		if (magnets == null) magnets = new HashMap<String,String>();
		if (magnets.containsKey("n")) {
			int n=Integer.parseInt(magnets.get("n"));
			if (n > 0) mN=true;
		}
		if (magnets.containsKey("s")) {
			int n=Integer.parseInt(magnets.get("s"));
			if (n > 0) mS=true;
		}
		if (magnets.containsKey("w")) {
			int n=Integer.parseInt(magnets.get("w"));
			if (n > 0) mW=true;;
		}
		if (magnets.containsKey("e")) {
			int n=Integer.parseInt(magnets.get("e"));
			if (n > 0) mE=true;;
		}
		// retrieve Padding values
		if (padding.containsKey("n")) {
			valN=(int)(Integer.parseInt(padding.get("n"))*scale);
		}
		if (padding.containsKey("s")) {
			valS=(int)(Integer.parseInt(padding.get("s"))*scale);		
		}
		if (padding.containsKey("e")) {
			valE=(int)(Integer.parseInt(padding.get("e"))*scale);			
		}
		if (padding.containsKey("w")) {
			valW=(int)(Integer.parseInt(padding.get("w"))*scale);					
		}
		
		// All four paddings and all four magnets inset every side, e.g. width 300 with w=10 and
		// e=20 becomes 270 starting 10 in.
		if (padding.containsKey("n") && padding.containsKey("s")  && padding.containsKey("w") && padding.containsKey("e") && mN && mS && mE && mW) {
			// all sided
			top+=valN;
			left+=valW;
			newLayout[0]=left;
			newLayout[1]=top;
			newLayout[2]=wi-valW-valE;
			newLayout[3]=he-valN-valS;			
		} else {
			// With the view spanning top to bottom, north pushes it down and both paddings shrink
			// its height. East moves it left and west moves it right without changing its width.
			if (mN && mS) {
				// padded from top+bottom		
				top+=valN;
				he=he-valN-valS;
				if (mE) {
					left-=valE;
				}
				if (mW) {
					left+=valW;
				}
				newLayout[0]=left;
				newLayout[1]=top;
				newLayout[2]=wi;
				newLayout[3]=he;						
			} else {
			    // This mirrors the vertical case: the view spans the width, so west and east
			    // shrink it, and south or north only shift it.
			    if (mE && mW) {
					left+=valW;
					wi=wi-valW-valE;
					if (mS) {
						top-=valS;
					}
					if (mN) {
						top+=valN;	
					}								
					newLayout[0]=left;
					newLayout[1]=top;
					newLayout[2]=wi;
					newLayout[3]=he;																							
			    } else {
					// With no opposite pair, north and west padding apply whenever positive, but
					// south and east only apply on magnetted sides. This moves an edge-pinned view
					// back inward off that edge.
					if (valN > 0) {
						top+=valN;								
					}
					if (valW > 0) {
							left+=valW;								
					}			
					if (valS > 0 && mS) {
						top-=valS;								
					}
					if (valE > 0 && mE) {
						left-=valE;
					}			
					newLayout[0]=left;
					newLayout[1]=top;
					newLayout[2]=wi;
					newLayout[3]=he;							
				}	
			}
		}
		return newLayout;
	}
	
	/**
	 * add a Annotation (AnnotationView) to the layout. add to top 
	 * @param sticky
	 * @param pageView
	 * @return true if added sucessfull
	 * @see #removeStickyAnnotationWithDifferentPageId(String)
	 * @see #removeAllSticky()
	 */
	public boolean addStickyAnnotation(AnnotationView sticky,TabletizePageView pageView) {
		// The tag must be a String holding a colon; split(":")[1] throws
		// ArrayIndexOutOfBoundsException when it has none. Duplicates are detected by annId among
		// views already tagged with the same pageId.
		boolean added = true;
		if (sticky.getTag() != null && sticky.getTag() instanceof String) {
			String tagString = (String) sticky.getTag();
			String pageId = tagString.split(":")[0];
			String annId = tagString.split(":")[1];
			List<View> taggedViews = findViewForPageId(this, pageId);
			boolean found = false; 
			for (View view : taggedViews) { // check if sticky already there
				// findViewForPageId only returns views with String tags, so this cast holds.
				String vTag = (String) view.getTag();
				String vannId = vTag.split(":")[1];
				if (vannId.equals(annId)) {
					found = true;
					break;
				}
			}
			if (!found) {
	    		float scale;
				// For PNG use the SourceScale (original scale)
	    		if (sticky.getModelOriginal().getPage().getType() == TabletizeUtils.TabletizePageType.PNG) {
	    			scale = pageView.getEntire().getSourceScale();
	    		} else { // For rest use the CurrentScale
	    			scale = pageView.getEntire().getCurrentScale(); // set Scale of Page 					
	    		}
				// for PDF set the PDF matrix for correct position on PDF Page
				if (sticky.getModelOriginal().getPage().getType() == TabletizeUtils.TabletizePageType.PDF && pageView.getEntire() != null) {
					// This matrix is what layoutAnnotationView later reads for its PDF
					// translation.
					sticky.getModelOriginal().setPdfScaleMatrix(pageView.getEntire().getImageMatrix());
				}			
				// The scale is set before addView so the measure and layout passes triggered by
				// adding already use it.
				sticky.getModelOriginal().setScale(scale);
				addView(sticky);
			} else {
				added = false; // sticky is already in layout
			}
		} else {
			added = false; // no pageID tag found
		}
		return added;
	}
	
	/**
	 * remove All Annotations (AnnotationView) from the layout. 
	 * @see #addStickyAnnotation(AnnotationView, TabletizePageView)
	 * @see #removeStickyAnnotationWithDifferentPageId(String)
	 */	
	public void removeAllSticky() {
		// Removes every child, including any views that are not AnnotationViews.
		removeAllViews();	
	}
	

	/**
	 * Removes AnnotationViews whose tag's page part differs from pageId; views without a String
	 * tag stay. Removal happens after the scan so child indices do not shift during iteration.
	 */
	private void removeViewsWithPageId(ViewGroup root, String pageId) {
		ArrayList<View> toRemove = new ArrayList<View>();
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = root.getChildAt(i);
			if (childView instanceof AnnotationView) {
				Object tagView = childView.getTag();
				if (tagView instanceof String) {
					String tagPage = ((String) tagView).split(":")[0];
					if (!tagPage.equals(pageId)) {
						toRemove.add(childView);
					}
				}
			} 
		}
		for (View view : toRemove) {
			root.removeView(view);
		}
	}
	
	/**
	 * find All Annotations (AnnotationView) in the layout for pageId
	 * @param pageId
	 * @return List of all Annotations found
	 * @see #findViewForPageId(ViewGroup, String)
	 */			
	public List<AnnotationView> findAnnotationForPageId(String pageId) {
		// Matches only on the part before the first colon, and results keep child order.
		List<AnnotationView> foundViews = new ArrayList<AnnotationView>();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			if (childView instanceof AnnotationView) {
				Object tagView = childView.getTag();
				if (tagView instanceof String) {
					String tagPage = ((String) tagView).split(":")[0];
					if (tagPage != null && tagPage.equals(pageId)) { 
						foundViews.add((AnnotationView)childView);
					}
				} 
			}  
		}		
		return foundViews;
	}	

	private List<View> findViewForPageId(ViewGroup root, String pageId) {
		List<View> foundViews = new ArrayList<View>();
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = root.getChildAt(i);
			if (childView instanceof AnnotationView) {
				Object tagView = childView.getTag();
				if (tagView instanceof String) {
					String tagPage = ((String) tagView).split(":")[0];
					if (tagPage != null && tagPage.equals(pageId)) { 
						foundViews.add(childView);
					}
				} 
			}  
		}		
		return foundViews;
	}

	/**
	 * keeps the Annotations (AnnotationView) for pageId visible. remove all others
	 * from the layout. 
	 * @param newPageId
	 * @see #addStickyAnnotation(AnnotationView, TabletizePageView)
	 * @see #removeAllSticky()
	 */	
	public void removeStickyAnnotationWithDifferentPageId(String newPageId) {
		// A null id removes nothing. Any AnnotationView not tagged with newPageId is removed,
		// including ones with no String tag. Children that are not AnnotationViews are kept.
		if (newPageId != null) {
			List<View> taggedViews = findViewForPageId(this, newPageId); 
			ArrayList<View> toRemove = new ArrayList<View>();
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View childView = getChildAt(i);
				if (childView instanceof AnnotationView) {
					if (!taggedViews.contains(childView)) {
						toRemove.add(childView);
					}
				} 
			}
			// Views are removed only after the index scan so that removals cannot skip children.
			for (View view : toRemove) {
				removeView(view);
			}
		}
	}	
	
	
}
