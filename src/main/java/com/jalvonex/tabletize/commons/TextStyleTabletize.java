/*
 * Builds a text style (typeface, size, color and Android Gravity flags) from a JSON object string
 * or from single string values. init parses the JSON into a map through JSONUtils and fills each
 * property, using defaults for absent keys, and the set...FromTabletizeString methods change
 * single properties afterward. Gravity combines horizontal and vertical flags by OR into one int,
 * so repeated calls add bits. getSizeFont scales the stored size by a factor the caller supplies.
 */
package com.jalvonex.tabletize.commons;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.io.File;
import java.util.HashMap;

public class TextStyleTabletize {
    protected static final String KEY_PARAM_FONTCOLOR = "fontColor";
    protected static final String KEY_PARAM_FONTFILE = "fontFile";
    protected static final String KEY_PARAM_FONTSIZE = "fontSize";
    protected static final String KEY_PARAM_FONTSTYLE = "fontStyle";
    protected static final String KEY_PARAM_TEXTALIGN = "textAlign";
    protected static final String KEY_PARAM_VERTICALTEXTALIGN = "textVerticalAlign";
    private static final String KEY_ALIGN_LEFT = "left";
    private static final String KEY_ALIGN_CENTER = "center";
    private static final String KEY_ALIGN_RIGHT = "right";
    private static final String KEY_ALIGN_JUSTIFY = "justify";
    private static final String KEY_ALIGN_TOP = "top";
    private static final String KEY_ALIGN_BOTTOM = "bottom";
    private Typeface typeface;
    private float sizeFont;
    private int colorFont;
    private int gravity = 0;

    /**
     * Maps each key to its raw string value from the last JSON passed to init.
     */
    private HashMap<String, String> jsonMap;
    String jsonString;
    private TypeAnnotation mtype;

    /**
     * Returns false only when the JSON cannot be parsed into a map, leaving color, font, size and
     * gravity as they were; otherwise it returns true. A non-numeric fontSize makes
     * Float.parseFloat throw out of this method.
     */
    public boolean init(String jsonString, TypeAnnotation type) {
        boolean success = true;

        this.jsonString = jsonString;
        mtype = type;

        try {
            jsonMap = JSONUtils.jsonObjectStringToMap(jsonString);
        }
        catch (Exception e) {
            return false;
        }

        // Color
        if (jsonMap.containsKey(KEY_PARAM_FONTCOLOR)) {
            String fontColor = jsonMap.get(KEY_PARAM_FONTCOLOR);
            colorFont = TabletizeUtils.getColorFromJSON(fontColor);
        } else {
            setColorFont(Color.BLACK);
        }

        // FontFamily
        if (jsonMap.containsKey(KEY_PARAM_FONTFILE)) {
            String fontFilePath = jsonMap.get(KEY_PARAM_FONTFILE);
            // When the key is present but the file does not exist, the typeface keeps its previous
            // value, which is null on a new object rather than Typeface.DEFAULT.
            if (fontFilePath != null) {
                fontFilePath = ResourceUtils.getResourcePath(fontFilePath);
                File fontFile = new File(fontFilePath);
                if (fontFile.exists()) {
                    setTypefaceFont(Typeface.createFromFile(fontFile));
                }
            }
        } else {
            setTypefaceFont(Typeface.DEFAULT);
        }

        // FontSize
        if (jsonMap.containsKey(KEY_PARAM_FONTSIZE)) {
            String fontSizeString = jsonMap.get(KEY_PARAM_FONTSIZE);
            if (fontSizeString != null) {
                float size = Float.parseFloat(fontSizeString);
                setSizeFont(size);
            }
        } else {
            // Used when fontSize is absent; a key that is present with a null value leaves the
            // size unchanged.
            setSizeFont(20);
        }

        // Align
        if (jsonMap.containsKey(KEY_PARAM_TEXTALIGN)) {
            String fontAlign = jsonMap.get(KEY_PARAM_TEXTALIGN);
            // Assigns rather than ORs, so any earlier gravity is reset; "justify" maps to LEFT,
            // and an unrecognized value leaves gravity unchanged (0 on a new object).
            if (fontAlign.equals(KEY_ALIGN_LEFT)) {
                gravity = Gravity.LEFT;
            } else if (fontAlign.equals(KEY_ALIGN_CENTER)) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if (fontAlign.equals(KEY_ALIGN_RIGHT)) {
                gravity = Gravity.RIGHT;
            } else if (fontAlign.equals(KEY_ALIGN_JUSTIFY)) {
                gravity = Gravity.LEFT;
            }
        } else {
            gravity = Gravity.LEFT;
        }

        // Vertical Align
        if (jsonMap.containsKey(KEY_PARAM_VERTICALTEXTALIGN)) {
            String fontVerticalalign = jsonMap.get(KEY_PARAM_VERTICALTEXTALIGN);
            if (fontVerticalalign.equals(KEY_ALIGN_TOP)) {
                // ORed onto the horizontal value, so "center" and "bottom" give CENTER_HORIZONTAL
                // | BOTTOM.
                gravity |= Gravity.TOP;
            } else if (fontVerticalalign.equals(KEY_ALIGN_CENTER)) {
                gravity |= Gravity.CENTER_VERTICAL;
            } else if (fontVerticalalign.equals(KEY_ALIGN_BOTTOM)) {
                gravity |= Gravity.BOTTOM;
            }
        } else {
            // With no vertical key, text annotations default to TOP and buttons to
            // CENTER_VERTICAL; a null type adds no vertical flag.
            if (type == TypeAnnotation.TextAnnotation) {
                gravity |= Gravity.TOP;
            } else if (type == TypeAnnotation.ButtonAnnotation) {
                gravity |= Gravity.CENTER_VERTICAL;
            }
        }
        return success;
    }

    public void setTypefaceFromTabletizeString(String typeString) {
        if (typeString != null) {
            String fontFilePath = ResourceUtils.getResourcePath(typeString);
            File fontFile = new File(fontFilePath);
            if (fontFile.exists()) {
                // A missing file leaves the current typeface untouched.
                typeface = Typeface.createFromFile(fontFile);
            }
        }
    }

    public void setColorFontFromTabletizeString(String colorString) {
        colorFont = TabletizeUtils.getColorFromJSON(colorString);
    }

    public void setSizeFontFromTabletizeString(String sizeString) {
        if(sizeString != null)
            sizeFont = Float.parseFloat(sizeString);
    }


    public int getColorFont() {
        return colorFont;
    }

    public void setColorFont(int colorFont) {
        this.colorFont = colorFont;
    }

    public Typeface getTypefaceFont() {
        return typeface;
    }

    public void setTypefaceFont(Typeface typeface) {
        this.typeface = typeface;
    }

    public float getSizeFont(float scale) {
        // For example, a stored size of 20 at scale 1.5 gives 30.
        float fontSize = sizeFont * scale;
        return fontSize;
    }

    public void setSizeFont(float sizeFont) {
        this.sizeFont = sizeFont;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }


    public void setGravityVerticalFromTabletizeString(String fontVerticalalign) {
        // A gravity of -1 stays as it is and takes no vertical flag.
        if(gravity == -1) return;

        // Null adds CENTER_VERTICAL and an unrecognized string adds TOP; flags are ORed onto the
        // current value, so only setGravity clears earlier vertical bits.
        if (fontVerticalalign != null) {
            if (fontVerticalalign.equals(KEY_ALIGN_TOP)) {
                gravity |= Gravity.TOP;
            } else if (fontVerticalalign.equals(KEY_ALIGN_CENTER)) {
                gravity |= Gravity.CENTER_VERTICAL;
            } else if (fontVerticalalign.equals(KEY_ALIGN_BOTTOM)) {
                gravity |= Gravity.BOTTOM;
            } else {
                gravity |= Gravity.TOP;
            }
        }
        else
        {
            gravity |= Gravity.CENTER_VERTICAL;
        }
    }


    public void setGravityHorizontalFromTabletizeString(String fontAlign) {
        // Null, "justify" and unrecognized strings all add LEFT; like the vertical setter, this
        // ORs onto existing bits instead of replacing them.
        if (fontAlign != null) {
            if (fontAlign.equals(KEY_ALIGN_LEFT)) {
                gravity |= Gravity.LEFT;
            } else if (fontAlign.equals(KEY_ALIGN_CENTER)) {
                gravity |= Gravity.CENTER_HORIZONTAL;
            } else if (fontAlign.equals(KEY_ALIGN_RIGHT)) {
                gravity |= Gravity.RIGHT;
            } else if (fontAlign.equals(KEY_ALIGN_JUSTIFY)) {
                gravity |= Gravity.LEFT;
            } else {
                gravity |= Gravity.LEFT;
            }
        }
        else
        {
            gravity |= Gravity.LEFT;
        }
    }

    /**
     * Chooses init's default vertical alignment when the JSON gives none.
     */
    public enum TypeAnnotation{
        ButtonAnnotation,
        TextAnnotation
    }
}
