/*
 * Shows a button annotation: an image with a text label over it, set up from the annotation's
 * parameter map. onAnnotationAppear reads the enabled flag, payload, padding, text style and image
 * paths into fields. onAnnotationLayoutComplete then uses them to apply scaled padding and font
 * size and to load the image, so it relies on onAnnotationAppear having run first. Touches on the
 * label swap in a pressed look: an alternate image, a darkened overlay bitmap, a darker background
 * filter or the selected state. A click sends a single-tap interaction message through the
 * controller.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotations.controllers.ButtonControllerController;
import com.jalvonex.tabletize.annotations.controllers.UserInteractionMessage;
import com.jalvonex.tabletize.commons.TextStyleTabletize;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.JustifyTextUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ButtonControllerAnnotationView extends AnnotationView implements
        View.OnTouchListener, View.OnClickListener {

    private LazyLoadingImageLayout mButton;
    private TextView textView;
    private TextStyleTabletize textStyle;

    private String imageUrl;
    private String imagePath;
    private String imageUrlUp;
    private String imagePathUp;
    private ImageView.ScaleType scaleType;
    private String mnotificationTypeToSend;
    private HashMap<String, String> mpayload;
    /**
     * Null until onAnnotationAppear runs. click() stops only on an explicit FALSE, so null counts
     * as enabled there.
     */
    protected Boolean Enabled;
    private HashMap<String, String> mPaddingString;
    /**
     * Holds the records passed to onGetDbDataLoaded, replacing any earlier list.
     */
    private ArrayList<CompleteObject> dbRecords;

    /**
     * preOverlay is the button image as a bitmap before pressing; postOverlay is the darkened copy
     * shown while pressed. Both are built lazily by calculateOverlays.
     */
    private Bitmap preOverlay;
    private Bitmap postOverlay;
    /**
     * Bounds of the touched view at ACTION_DOWN, in its parent's coordinates; ACTION_MOVE tests
     * the finger position against it.
     */
    private Rect rect;
    private boolean touched = false;
    /**
     * Model scale read in onAnnotationLayoutComplete; it multiplies both padding values and the
     * text size.
     */
    private float scale;

    public LazyLoadingImageLayout getButton() {
        return mButton;
    }

    public void setButton(LazyLoadingImageLayout mButton) {
        this.mButton = mButton;
    }

    public ButtonControllerAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
        super(context, attrs, model, parent);

        // The controller is installed first, because click() and processNotificationObject reach
        // it through getController().
        setController(new ButtonControllerController(this));
        LayoutInflater.from(context).inflate(R.layout.singleimage_text_annotation_layout, this);
        mButton = (LazyLoadingImageLayout) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text1);
        // Alpha 255 is fully opaque; 100 is the dimmed look used for a disabled button.
        mButton.setAlpha(255);
        if (Enabled != null && Enabled == false) {
            mButton.setOnClickListener(null);
            mButton.setAlpha(100);
        }

        // A click anywhere on the annotation goes to onClick, while touches on the label drive the
        // pressed visuals in onTouch.
        setOnClickListener(this);
        textView.setOnTouchListener(this);
    }

    /**
     * Key names looked up in getParams().
     */
    private static class Costanti {

        private static final String KEY_PARAMS_CONTENTMODE = "contentMode";
        private static final String KEY_PARAM_NOTIFICATIONTOSEND = "notificationTypeToSend";
        private static final String KEY_PARAM_PAYLOAD = "payload";
        private static final String KEY_PARAM_BUTTONENABLED = "isButtonEnabled";
        private static final String KEY_ALIGN_LEFT = "left";
        private static final String KEY_ALIGN_RIGHT = "right";
        private static final String KEY_ALIGN_CENTER = "center";
        private static final String KEY_ALIGN_JUSTIFY = "justify";
        private static final String KEY_PARAM_BUTTONIMAGE = "immaginePulsante";
        private static final String KEY_PARAM_BUTTONIMAGEUP = "immaginePulsanteuP";
        /**
         * KEY PARAM GENERICI PER IL FORMATO DEL TESTO E DEL COLORE DI SFONDO
         */
        protected static final String KEY_PARAM_TEXT_VERTICAL_ALIGN = "textVerticalAlign";
        protected static final String KEY_PARAM_FONTPLACEHOLDER = "placeHolder";
        protected static final String KEY_PARAM_FONTCOLOR = "fontColor";
        protected static final String KEY_PARAM_BCOLOR = "backgroundColor";
        protected static final String KEY_PARAM_FONTSIZE = "fontSize";
        protected static final String KEY_PARAM_FONTFILE = "fontFile";
        protected static final String KEY_PARAM_TEXT_ALIGN = "textAlign";
        protected static final String KEY_PARAM_TEXT_PADDING = "textPadding";
    }

    public HashMap<String, String> getPayload() {
        return mpayload;
    }

    public void setPayload(HashMap<String, String> payload) {
        this.mpayload = payload;
    }

    @Override
    protected void onGetDbDataLoaded(ArrayList<CompleteObject> results) {
        dbRecords = results;
    }

    private static final float PROPORTION_JUSTIFY = 0.75f;

    @Override
    public synchronized void onAnnotationAppear() {
        super.onAnnotationAppear();
        getDbData();

        mnotificationTypeToSend = getParams().get(Costanti.KEY_PARAM_NOTIFICATIONTOSEND);
        if (getParams().get(Costanti.KEY_PARAM_BUTTONENABLED) != null) {
            // Any nonzero integer enables the button, for example "0" disables and "1" or "2"
            // enables. Parsing is not wrapped in a try, so a non-numeric value throws out of this
            // method.
            Enabled = Integer.parseInt(getParams().get(Costanti.KEY_PARAM_BUTTONENABLED)) != 0;

        } else {
            Enabled = true;
        }
        mButton.setAlpha(Enabled ? 255 : 100);

        try {
            // If parsing fails, the stack trace is printed and mpayload keeps its previous value.
            mpayload = JSONUtils.jsonObjectStringToMap(getParams().get(Costanti.KEY_PARAM_PAYLOAD));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getParams().containsKey(Costanti.KEY_PARAM_TEXT_PADDING)) {
            try {
                // Expected to hold the keys n, e, w and s, which onAnnotationLayoutComplete reads
                // as top, right, left and bottom.
                mPaddingString = JSONUtils.jsonObjectStringToMap(getParams().get(Costanti.KEY_PARAM_TEXT_PADDING));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (getParams().containsKey(Costanti.KEY_PARAM_FONTPLACEHOLDER)) {
            final String textString = getParams().get(Costanti.KEY_PARAM_FONTPLACEHOLDER);
            final String fontColor = getParams().get(Costanti.KEY_PARAM_FONTCOLOR);
            String fontFile = getParams().get(Costanti.KEY_PARAM_FONTFILE);
            textStyle = new TextStyleTabletize();

            float fontSize = 0;
            final String temp = getParams().get(Costanti.KEY_PARAM_FONTSIZE);
            if (temp != null) {
                fontSize = Float.parseFloat(temp);
            }


            // An empty or missing placeholder becomes a single space, so the label always has some
            // text.
            textView.setText(textString != null ? textString.length() == 0 ? " " : textString : " ");

            // The size is applied only when positive and is multiplied by the model scale in
            // setFontSize.
            if (fontSize > 0) {
                setFontSize(fontSize);
            }

            if (fontColor != null) {
                setFontColor(fontColor);
            }

            if (fontFile != null) {
                // The font name is resolved to a local path, and the typeface is applied only when
                // that file exists.
                fontFile = ResourceUtils.getResourcePath(fontFile);
                File tmp = new File(fontFile);
                if (tmp.exists()) {
                    Typeface typeface = Typeface.createFromFile(tmp);
                    if (typeface != null) {
                        textView.setTypeface(typeface);
                    }
                }
            }
            // The style is rebuilt here. A "fontStyle" entry takes priority over the separate
            // color, font, size and alignment keys. "justify" is mapped to left gravity because
            // justification is applied separately below through JustifyTextUtils.
            textStyle = new TextStyleTabletize();
            final String fontStyle = getParams().get("fontStyle");
            if (fontStyle != null) {
                textStyle.init(fontStyle, TextStyleTabletize.TypeAnnotation.ButtonAnnotation);
            } else {
                textStyle.setColorFontFromTabletizeString(getParams().get(Costanti.KEY_PARAM_FONTCOLOR));
                textStyle.setTypefaceFromTabletizeString(getParams().get(Costanti.KEY_PARAM_FONTFILE));
                textStyle.setSizeFontFromTabletizeString(getParams().get(Costanti.KEY_PARAM_FONTSIZE));
                textStyle.setGravityVerticalFromTabletizeString(getParams().get(Costanti.KEY_PARAM_TEXT_VERTICAL_ALIGN));
                if (getParams().containsKey(Costanti.KEY_PARAM_TEXT_ALIGN)) {
                    if (getParams().get(Costanti.KEY_PARAM_TEXT_ALIGN).equals(Costanti.KEY_ALIGN_JUSTIFY)) {
                        textStyle.setGravityHorizontalFromTabletizeString(Costanti.KEY_ALIGN_LEFT);
                    } else {
                        textStyle.setGravityHorizontalFromTabletizeString(getParams().get(Costanti.KEY_PARAM_TEXT_ALIGN));
                    }
                }
            }
            // These calls replace the color and typeface set earlier with the values resolved by
            // textStyle.
            textView.setTextColor(textStyle.getColorFont());
            textView.setTypeface(textStyle.getTypefaceFont());
            textView.setText(textString != null ? (textString.length() == 0 ? " " : textString) : " ");

            // -1 means the style gives no gravity. Once applied to the label, the style's gravity
            // is reset to NO_GRAVITY.
            int grav = textStyle.getGravity();
            if (grav != -1) {
                textView.setGravity(grav);
                textStyle.setGravity(Gravity.NO_GRAVITY);
            }
            if (getParams().containsKey(Costanti.KEY_PARAM_TEXT_ALIGN)) {
                if (getParams().get(Costanti.KEY_PARAM_TEXT_ALIGN).equals(Costanti.KEY_ALIGN_JUSTIFY)) {
                    // The width of this annotation view and the display density are passed to the
                    // justification routine.
                    final float width = getWidth();
                    float densityDpi = this.getContext().getResources().getDisplayMetrics().density;
                    JustifyTextUtils.justifyText(textView, width, densityDpi);
                }
            }
        } else {
            // Without a placeholder, the label gets two spaces rather than staying empty.
            textView.setText("  ");
        }

        if (getParams().containsKey(Costanti.KEY_PARAM_BUTTONIMAGE)) {
            imageUrl = getParams().get(Costanti.KEY_PARAM_BUTTONIMAGE);
            // Only the path is resolved here; the image loads later, when
            // onAnnotationLayoutComplete calls setImageButton.
            imagePath = ResourceUtils.getResourcePath(imageUrl);
        }
        if (getParams().containsKey("immaginePulsanteUp")) {
            imageUrlUp = getParams().get("immaginePulsanteUp");
            // This second image replaces the normal one while the label is pressed (see onTouch).
            imagePathUp = ResourceUtils.getResourcePath(imageUrlUp);
        }
        String contentString = getParams().get(Costanti.KEY_PARAMS_CONTENTMODE);
        TabletizeUtils.ImageContentMode contentMode = TabletizeUtils.ImageContentMode.notDefined;
        if (contentString != null) {
            try {
                // valueOf throws on a name that isn't a constant, and the catch then falls back to
                // notDefined, as it does when the key is absent.
                contentMode = TabletizeUtils.ImageContentMode.valueOf(contentString);
            } catch (Exception e) {
                contentMode = TabletizeUtils.ImageContentMode.notDefined;
            }
        }
        scaleType = TabletizeUtils.getScaleTypeFromTabletizeValue(contentMode);
        mButton.setScaleType(scaleType);
    }

    /**
     * The click listener is removed before the view detaches. postOverlay is recycled because
     * calculateOverlays creates it; preOverlay is handled as its existing comment says.
     */
    @Override
    protected void onDetachedFromWindow() {
        setOnClickListener(null);
        super.onDetachedFromWindow();
        if (preOverlay != null && !preOverlay.isRecycled()) {
            // preOverlay may be the bitmap shown by the image view, so only the reference is dropped.
            preOverlay = null;
        }
        if (postOverlay != null && !postOverlay.isRecycled()) {
            postOverlay.recycle();
            postOverlay = null;
        }
    }

    @Override
    protected void onAnnotationLayoutComplete() {
        super.onAnnotationLayoutComplete();

        try {
            scale = getModelOriginal().getScale();

            // Each side is a number string times the scale, truncated to int. For example, "7"
            // with scale 1.5 gives 10.5, which becomes 10. A missing map, missing key or bad
            // number throws, and the empty catch then skips padding entirely.
            int top = (int) (Float.parseFloat(mPaddingString.get("n")) * scale);
            int right = (int) (Float.parseFloat(mPaddingString.get("e")) * scale);
            int left = (int) (Float.parseFloat(mPaddingString.get("w")) * scale);
            int bottom = (int) (Float.parseFloat(mPaddingString.get("s")) * scale);

            if (top == 0) top = 0;
            if (right == 0) right = 0;
            if (left == 0) left = 0;
            if (bottom == 0) bottom = 0;

            textView.setPadding(left, top, right, bottom);
        } catch (Exception e) {
        }

        // The size from textStyle is computed with the same scale, in pixels, and replaces any
        // size set by setFontSize during onAnnotationAppear.
        if (textStyle != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getSizeFont(scale));
        }
        setImageButton(imagePath);

    }

    /**
     * Reads the corner radius, border width and border color from the params on every call,
     * including each press and release. A null or nonexistent path only hides the progress
     * indicator. A positive radius or border width selects the rounded-corner loader; otherwise
     * the plain loader is used.
     */
    private void setImageButton(final String path) {
        if (scaleType != null) {
            mButton.setScaleType(scaleType);
        }

        if (getParams().containsKey("cornerRadius")) {
            cornerRadius = Float.parseFloat(getParams().get("cornerRadius"));
        }

        if (getParams().containsKey("borderWidth")) {
            borderWidth = Integer.parseInt(getParams().get("borderWidth"));
        }

        if (getParams().containsKey("borderColor")) {
            borderColor = getParams().get("borderColor").toString();
        }

        if ((path == null) || !(new File(path)).exists()) {
            mButton.hideProgressIndicator();
        } else if ((cornerRadius > 0) || (borderWidth > 0)) {
            mButton.setImagePath(path, getModelOriginal().getId(), cornerRadius, TabletizeUtils.getColorFromJSON(borderColor), borderWidth, false);
        } else {
            mButton.setImagePath(path, getModelOriginal().getId());
        }
    }

    /**
     * For example, a fontSize of 12 with model scale 2 sets a 24 px text size.
     */
    private void setFontSize(float fontSize) {
        float realfontsize;

        float scale = getModelOriginal().getScale();
        realfontsize = fontSize * scale;

        if (realfontsize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realfontsize);
        }
    }

    private void setFontColor(String hexColor) {
        textView.setTextColor(TabletizeUtils.getColorFromJSON(hexColor));
    }

    private void setFontColorInt(int color) {
        textView.setTextColor(color);
    }

    /**
     * The notification is forwarded to the controller after the superclass has processed it.
     */
    @Override
    protected void processNotificationObject(String channel, Serializable object) {
        super.processNotificationObject(channel, object);
        getController().useObjectReceived(channel, object);
    }

    @Override
    public void onClick(View v) {
        click();
    }

    /**
     * Sends nothing when the button is explicitly disabled, when no notification type is set, or
     * when the type is "addToChart" or "setFavorites". Otherwise it sends a SINGLETAP message
     * whose payload carries the type under the "notificationTypeToSend" key.
     */
    public void click() {

        if (Boolean.FALSE.equals(Enabled)) {
            return;
        }
        if (mnotificationTypeToSend == null ||
                mnotificationTypeToSend.equals("addToChart") ||
                mnotificationTypeToSend.equals("setFavorites")) {
            return;
        }

        synchronized (this) {
            UserInteractionMessage interMessage = new UserInteractionMessage();
            interMessage.setType(UserInteractionMessage.InteractionType.SINGLETAP);
            interMessage.payload.put(Costanti.KEY_PARAM_NOTIFICATIONTOSEND, mnotificationTypeToSend);
            this.getController().sendUserInteraction(interMessage);
        }
    }

    /**
     * Parses the background color as "[r,g,b,a]", with alpha from 0 to 1, so it needs four
     * components. The HSV value is scaled by 0.55, keeping hue and saturation. For
     * [216,215,213,1], alpha is 255 and each channel drops to about 55 percent, roughly 119, 118
     * and 117.
     */
    private int getDarkerColor() {
        //[216,215,213,1]
        String bg = getParams().get(Costanti.KEY_PARAM_BCOLOR).replaceAll("\\[", "").replaceAll("\\]", "");
        String[] items = bg.split(",");
        float[] results = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            results[i] = Float.parseFloat(items[i]);
        }

        int toDarken = Color.argb((int) (results[3] * 255), (int) results[0], (int) results[1], (int) results[2]);
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(toDarken, hsv);

        hsv[2] *= 0.55f; // value component

        int color = android.graphics.Color.HSVToColor((int) (results[3] * 255), hsv);

        return color;
    }


    /**
     * Returns the alpha component of the same "[r,g,b,a]" string, scaled to 0–255 and truncated.
     * For example, a = 0.5 gives 127.
     */
    private int getColorAlpha() {
        String bg = getParams().get(Costanti.KEY_PARAM_BCOLOR).replaceAll("\\[", "").replaceAll("\\]", "");
        String[] items = bg.split(",");
        float[] results = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            results[i] = Float.parseFloat(items[i]);
        }
        int resultAlpha = (int) (255 * results[3]);
        return resultAlpha;

    }

    /**
     * Both bitmaps have the size of preOverlay. The overlay color is black with alpha 75.
     */
    private void calculateOverlays() {
        // preOverlay is built once and reused until onDetachedFromWindow clears both
        // overlays.
        if (preOverlay == null) {
            preOverlay = drawableToBitmap(mButton.getDrawable());
        }
        if (postOverlay == null) {
            Paint paint = new Paint();
            int overlayColor = Color.argb(75, 0, 0, 0);
            Bitmap styledBitmap = Bitmap.createBitmap(preOverlay.getWidth(), preOverlay.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas styledBitCanvas = new Canvas(styledBitmap);
            PorterDuffColorFilter pdcf;

            // The overlay is built in three passes: a MULTIPLY-tinted copy, then a SRC_ATOP-tinted
            // copy drawn onto the result, then the multiplied copy drawn over the result (the
            // AvoidXfermode that limited it to pixels matching overlayColor was removed from the
            // SDK in API 24).
            pdcf = new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
            paint.setColorFilter(pdcf);
            styledBitCanvas.drawBitmap(preOverlay, 0, 0, paint);

            Bitmap resultBitmap = Bitmap.createBitmap(preOverlay.getWidth(), preOverlay.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(resultBitmap);

            pdcf = new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
            paint.setColorFilter(pdcf);
            resultCanvas.drawBitmap(preOverlay, 0, 0, paint);

            paint.setColorFilter(null);
            resultCanvas.drawBitmap(styledBitmap, 0, 0, paint);

            // The same rounding that setImageButton applies is repeated here, so the pressed image
            // matches the normal image's corners and border.
            if ((cornerRadius > 0) || (borderWidth > 0)) {
                postOverlay = BitmapUtils.getRoundedCornerBitmap(resultBitmap, cornerRadius, TabletizeUtils.getColorFromJSON(borderColor), borderWidth, false);
            } else {
                postOverlay = resultBitmap;
            }
        }
    }


    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap sized to the label's current width and height.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * The pressed look is applied only when DeviceUtils.isHoneyComb() is true. With a background
     * color parameter and an image, the alternate image is shown if set, otherwise the darkened
     * overlay. With a background color and no image, the background gets a darker color filter.
     * Without a background color, the button is marked selected. Returns true for down, up, cancel
     * and move, so the label consumes those events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (DeviceUtils.isHoneyComb()) {
                    if (getParams().containsKey(Costanti.KEY_PARAM_BCOLOR)) {
                        if (mButton.getDrawable() != null) {
                            if (imagePathUp != null) {
                                setImageButton(imagePathUp);
                            } else {
                                calculateOverlays();
                                mButton.setImageBitmap(postOverlay);
                            }
                        } else {
                            // An opaque background is tinted with SRC_IN; a translucent one uses
                            // SRC_ATOP.
                            if (getColorAlpha() == 255) {
                                getBackground().setColorFilter(getDarkerColor(), PorterDuff.Mode.SRC_IN);
                            } else {
                                getBackground().setColorFilter(getDarkerColor(), PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    } else {
                        mButton.setSelected(true);
                    }
                }
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                touched = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (DeviceUtils.isHoneyComb()) {
                    // Release restores the normal image: it reloads the normal path when an
                    // alternate image was used, otherwise it puts back preOverlay.
                    if (mButton.getDrawable() != null) {

                        if (imagePathUp != null) {
                            setImageButton(imagePath);
                        } else if (preOverlay != null) {
                            mButton.setImageBitmap(preOverlay);
                        }

                    }
                    mButton.setSelected(false);

                    getBackground().clearColorFilter();
                    getBackground().invalidateSelf();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The event position is local to the view, so the view's left and top are added.
                // For example, with rect (100,50,300,90), x = 250 gives 350, which is outside, so
                // the button is deselected.
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    if (mButton != null) {
                        mButton.setSelected(false);
                    }
                    touched = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event passes through this view's own onTouchEvent. Returning false lets children
        // such as the label still receive it.
        onTouchEvent(ev);
        return false;
    }
}
