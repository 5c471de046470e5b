/*
 * A ShapeDrawable that draws a filled rounded rectangle with a fixed corner radius and, for a
 * positive stroke width, a rounded outline on top. The rectangle comes from the canvas width and
 * height given to the constructor, not from the drawable's bounds.
 */
package com.jalvonex.tabletize.commons;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CustomBorderDrawable extends ShapeDrawable {

    int fill, stroke, width, canvasHeight,canvasWidth;float cornerRadius;Shape shape;
    // The constructor where you define how it looks 
    public CustomBorderDrawable(int canvasHeightToSet, int canvasWidthToSet,
        Shape shapeToSet, int strokeWisth,
        final int strokeColor, int fillColor,float corner) 
    {
        // The shape goes to the superclass, but onDraw ignores it and draws rounded rectangles
        // itself.
        super(shapeToSet);
        this.fill = fillColor;
        this.stroke = strokeColor;
        this.width = strokeWisth;
        this.cornerRadius=corner;
        this.canvasHeight=canvasHeightToSet;
        this.canvasWidth=canvasWidthToSet;
        this.shape=shapeToSet;
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint fillpaint) 
    {
    	// With a stroke of 3 on a 100x50 canvas, the rectangle is (2,2,95,45). With width 0 it is
    	// (0,0,100,50).
    	RectF rect;
    	if(this.width>0)
    		rect = new RectF(2,2,canvasWidth -this.width-2,canvasHeight -this.width-2);
    	else
    		rect = new RectF(0,0,canvasWidth -this.width,canvasHeight -this.width);
    	
    	
         // Draw the fill
         final Paint paint = this.getPaint();
         // The drawable's own paint is reused for both passes, so each pass sets its own style and
         // color.
         paint.setDither(true);
         paint.setAntiAlias(true);
         paint.setColor(fill);
         paint.setStyle(Paint.Style.FILL);
         paint.setStrokeJoin(Paint.Join.ROUND);
         paint.setStrokeCap(Paint.Cap.ROUND);
         canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
         
         // Draw the stroke 
         if(this.width>0){
        	 // Android centres the stroke on the rectangle edge, so half of the width lies outside
        	 // it.
        	 paint.setStyle(Paint.Style.STROKE); 
	         paint.setColor(stroke);
	         paint.setStrokeWidth(width);
	         paint.setDither(true);
	         paint.setAntiAlias(true);
	         paint.setStrokeJoin(Paint.Join.ROUND);
	         paint.setStrokeCap(Paint.Cap.ROUND);
	         canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
         }
    }
}
