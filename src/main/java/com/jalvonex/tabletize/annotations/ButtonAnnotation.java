/*
 * Shows a tappable page annotation made of an image with text over it, and turns a completed tap
 * into a jump to an internal page, a special destination or an external URL. onAnnotationAppear
 * reads the annotation's string parameter map into fields: button type, targets, normal and up
 * images, text style and password. checkButtonState then picks which image to show, and runs again
 * after layout and on each "pagechange" notification. Touches reach onTouch through the text view:
 * a press shows a pressed look, dragging out of the pressed bounds cancels, and release calls
 * click, as does onClick. click dispatches on mType, optionally behind a password dialog, and
 * hands a GotoObject to the context, which must implement ITabletizeInterface.
 */
package com.jalvonex.tabletize.annotations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.GotoObject;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.commons.PageTransitionAnimationModel;
import com.jalvonex.tabletize.commons.TextStyleTabletize;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.BaseConstants;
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
import java.util.HashMap;

/**
 * Acts as the touch listener of its text view and as a click listener; both paths end in click().
 */
public class ButtonAnnotation extends AnnotationView implements View.OnTouchListener, View.OnClickListener {
    private static final String TAG = ButtonAnnotation.class.getSimpleName();
    protected String mExternalUrl;
    /**
     * imagePath and imagePathUp are local paths resolved from imageUrl and imageUrlUp. The up
     * image is shown while pressed and when the button is selected on its target page. password is
     * stored lowercased and trimmed so it can be compared with the dialog input.
     */
    private String imagePath, imagePathUp, imageUrl, imageUrlUp, password, alertTitle, alertMessage;
    /**
     * Bounds of the touched view, captured on ACTION_DOWN in its parent's coordinates; ACTION_MOVE
     * tests the finger against them.
     */
    private Rect rect;
    /**
     * Row (mPage) and column (mCol) of the target, used only when the page id does not resolve to
     * a page.
     */
    private int mPage, mCol;
    private String mPageId;
    private ImageView.ScaleType scaleType;
    private boolean mIsModalPage;
    /**
     * Set on ACTION_DOWN and cleared when the finger leaves rect; ACTION_UP clicks only while it
     * is true.
     */
    private boolean touched = false;
    protected LazyLoadingImageLayout imageView;
    protected TextView textView;
	/**
	 * Padding values under the keys "n", "e", "w" and "s", unscaled; they are applied in
	 * onAnnotationLayoutComplete.
	 */
	private HashMap<String, String> mPaddingString;
	/**
	 * preOverlay is the unpressed image bitmap and postOverlay its darkened copy.
	 * calculateOverlays builds both on the first press without an up image, and later presses
	 * reuse them.
	 */
	private Bitmap preOverlay;
	private Bitmap postOverlay;
	private TextStyleTabletize textStyle;
	/**
	 * True only when the parameter is exactly 1; it puts internal navigation behind alertEdit.
	 */
	private boolean checkPassword;
	/**
	 * When true, getGotoObject also passes this button's raw pageParams string to the target page.
	 */
	private boolean forwardParameters;

    private ButtonType mType;

    public ButtonType getType() {
        return mType;
    }

    /**
     * valueOf matches these names exactly, case included, so a missing or unknown buttonType
     * becomes GoToInternalPageView in onAnnotationAppear.
     */
    public enum ButtonType {
        GoToInternalPageView,WishList,External
    }
    /**
     * Keys into the getParams() map that this annotation reads.
     */
    protected static class Constants extends BaseConstants {
        protected static final String KEY_PARAM_BUTTONTYPE = "buttonType";
        protected static final String KEY_PARAM_BUTTONIMAGEUP = "immaginePulsanteUp";
        protected static final String KEY_PARAM_BUTTONIMAGE = "immaginePulsante";
        protected static final String KEY_PARAM_VERTICALTEXTALIGN = "textVerticalAlign";
        protected static final String KEY_PARAM_TEXTALIGN = "textAlign";
        private static final String KEY_PARAMS_CONTENTMODE = "contentMode";
        protected static final String KEY_PARAM_FONTFILE = "fontFile";
        protected static final String KEY_PARAM_FONTSIZE = "fontSize";
        protected static final String KEY_PARAM_FONTCOLOR = "fontColor";
        protected static final String KEY_PARAM_FONTSTYLE = "fontStyle";
        protected static final String KEY_PARAM_FONTPLACEHOLDER = "placeHolder";

        protected static final String KEY_PARAM_SELECTONTARGETPAGE = "selectedOnTargetPage";
        protected static final String KEY_PARAM_FORWARDPARAM = "forwardParameters";
        protected static final String KEY_PARAM_TEXT_PADDING = "textPadding";
        protected static final String KEY_DATA_PAGE = "page";
        protected static final String KEY_DATA_ROW = "row";
        protected static final String KEY_DATA_COL = "column";
        protected static final String KEY_FIRSTSOUND = "firstSound";
        protected static final String KEY_DATA_PAGEPARAMS = "pageParams";
        protected static final String KEY_ACCESSIBILITY = "accessibility";

        private static final String KEY_PARAM_TRANSITIONTYPE = "transition";
        private static final String KEY_PARAM_TRANSITIONTIME = "transitionTime";
        private static final String KEY_PARAM_ALERTITLE = "alertTitle";
        private static final String KEY_PARAM_ALERTMESSAGE = "alertMessage";
        private static final String KEY_PARAM_CHECKPASS = "checkPassword";
        private static final String KEY_PARAM_PASSWORD = "password";
        protected static final String PARAM_BCOLOR = "backgroundColor";
    }

    public ButtonAnnotation(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
        super(context, attrs, model, parent);
        // The inflated layout must provide a LazyLoadingImageLayout with id image and a TextView
        // with id text1, or the casts and calls below fail.
        LayoutInflater.from(getContext()).inflate(R.layout.singleimage_text_annotation_layout, this);
        imageView = (LazyLoadingImageLayout) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text1);
        // Only the text view gets this touch listener; onInterceptTouchEvent also passes every
        // event to this view's own onTouchEvent.
        textView.setOnTouchListener(this);
    }

    public boolean isModalPage() {
        return mIsModalPage;
    }

    public String getPageId() {
        return mPageId;
    }

    public int getPage() {
        return mPage;
    }

    public int getCol() {
        return mCol;
    }

    public String getExternalUrl() {
        return mExternalUrl;
    }

    public void setExternalUrl(String mExternalUrl) {
        this.mExternalUrl = mExternalUrl;
    }

    /*!
	@method			onAnnotationAppear
	@abstract 		
	@discussion		Assign the Annotation Type
	*/
    @Override
    public synchronized void onAnnotationAppear() {
        super.onAnnotationAppear();

        try {

            if (getParams() != null) {
                try {
                    // valueOf throws on null or on an unknown name, and the catch falls back to
                    // internal navigation. For example, "External" gives External, but "external"
                    // gives GoToInternalPageView.
                    mType = ButtonType.valueOf(getParams().get(Constants.KEY_PARAM_BUTTONTYPE));
                } catch (Exception ex) {
                    mType = ButtonType.GoToInternalPageView;
                }
            }

            // The mere presence of firstSound turns off the system click sound.
            if (getParams().get(Constants.KEY_FIRSTSOUND) != null)
                setSoundEffectsEnabled(false);

            if (getParams() != null) {
                switch (mType) {
                    case GoToInternalPageView:

                        if (getParams().containsKey("toPageId")) {
                            mPageId = getParams().get("toPageId");
                        }

                        if (getParams().containsKey("isModalPage")) {
                            // "0" gives false and any other integer gives true. A non-integer
                            // throws, and the outer catch then skips everything left in this try,
                            // the image paths included.
                            mIsModalPage = Integer.parseInt(getParams().get("isModalPage")) != 0;
                        }

                        if (getParams().containsKey(Constants.KEY_DATA_ROW)) {
                            mPage = Integer.parseInt(getParams().get(Constants.KEY_DATA_ROW));
                        }
                        if (getParams().containsKey(Constants.KEY_DATA_COL)) {
                            mCol = Integer.parseInt(getParams().get(Constants.KEY_DATA_COL));
                        }
                        break;
                    case External:
                        // For External buttons the URL is stored under the "page" key.
                        mExternalUrl = getParams().get(Constants.KEY_DATA_PAGE);
                        break;
                    default:
                        break;
                }
            }
            if (getParams().containsKey(Constants.KEY_PARAM_BUTTONIMAGE)) {
                imageUrl = getParams().get(Constants.KEY_PARAM_BUTTONIMAGE);
                // Only the path is resolved here; setImageButton shows it only if the file exists.
                imagePath = ResourceUtils.getResourcePath(imageUrl);
            }
            if (getParams().containsKey(Constants.KEY_PARAM_BUTTONIMAGEUP)) {
                imageUrlUp = getParams().get(Constants.KEY_PARAM_BUTTONIMAGEUP);
                imagePathUp = ResourceUtils.getResourcePath(imageUrlUp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getParams().containsKey(Constants.KEY_PARAM_TEXT_PADDING)) {
            try {
                mPaddingString = JSONUtils.jsonObjectStringToMap(getParams().get(Constants.KEY_PARAM_TEXT_PADDING));
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
        if(getParams().containsKey(Constants.KEY_PARAM_FORWARDPARAM)) {
            // Any integer other than 0 enables forwarding. This part is outside the try above, so
            // a non-numeric value throws out of onAnnotationAppear.
            forwardParameters = Integer.parseInt(getParams().get(Constants.KEY_PARAM_FORWARDPARAM)) != 0;
        }

        // The whole text setup depends on the placeHolder key; without it the text view shows a
        // single space.
        if (getParams().containsKey(Constants.KEY_PARAM_FONTPLACEHOLDER)) {
            String placeString = getParams().get(Constants.KEY_PARAM_FONTPLACEHOLDER);
            String fontColor = getParams().get(Constants.KEY_PARAM_FONTCOLOR);
            String fontFilePath = getParams().get(Constants.KEY_PARAM_FONTFILE);

            textStyle= new TextStyleTabletize();
            String temp = getParams().get(Constants.KEY_PARAM_FONTSIZE);
            // A size of 0 means no fontSize was given, and setFontSize is skipped.
            float size = 0;
            if(temp != null) {
                size = Float.parseFloat(temp);
            }
            // A null or empty placeholder is replaced by a single space.
            if (placeString != null) {
                if (placeString.length() == 0) {
                    placeString = " ";
                }
            } else {
                placeString = " ";
            }

            textView.setText(placeString);

            // For example, fontSize 14 at model scale 1.5 sets 21 px.
            if (size > 0)
                setFontSize(size);

            if (fontColor != null) {
                setFontColor(fontColor);
            }

            // The font path is resolved like the image paths; a missing file leaves the current
            // typeface.
            if (fontFilePath != null) {
                fontFilePath = ResourceUtils.getResourcePath(fontFilePath);
                File fontFile = new File(fontFilePath);
                if (fontFile.exists()) {
                    Typeface typeface = Typeface.createFromFile(fontFile);
                    if (typeface != null) {
                        textView.setTypeface(typeface);
                    }
                }
            }

            // creo textStyle con paramentri di default e poi lo setto con parametri del tabletize.json
            textStyle = new TextStyleTabletize();

            // This second textStyle replaces the one created above. A fontStyle string is parsed
            // whole by init; otherwise each property comes from its own key.
            String fontStyleString = getParams().get(Constants.KEY_PARAM_FONTSTYLE);
            if(fontStyleString != null) {
                textStyle.init(fontStyleString, TextStyleTabletize.TypeAnnotation.ButtonAnnotation);
            }else {
                // title default, da parametri del tabletize.json
                textStyle.setColorFontFromTabletizeString( getParams().get(Constants.KEY_PARAM_FONTCOLOR) );
                textStyle.setTypefaceFromTabletizeString(getParams().get(Constants.KEY_PARAM_FONTFILE));
                textStyle.setSizeFontFromTabletizeString(getParams().get(Constants.KEY_PARAM_FONTSIZE));
                textStyle.setGravityVerticalFromTabletizeString(getParams().get(Constants.KEY_PARAM_VERTICALTEXTALIGN));
                // For "justify", horizontal gravity is set to left and the justifying is left to
                // JustifyTextUtils further down.
                if("justify".equals(getParams().get(Constants.KEY_PARAM_TEXTALIGN))){
                    textStyle.setGravityHorizontalFromTabletizeString( "left" );

                } else{

                    textStyle.setGravityHorizontalFromTabletizeString( getParams().get(Constants.KEY_PARAM_TEXTALIGN) );
                }
            }

            // setto itum textview come da textStyle
            textView.setTextColor(textStyle.getColorFont());
            // The text color and typeface from textStyle are set after setFontColor and the
            // fontFile typeface, so they override those.
            textView.setTypeface( textStyle.getTypefaceFont() );
            textView.setText(placeString);

            // -1 means the style has no gravity; once applied, the style's gravity is set to 0.
            int gravity = textStyle.getGravity();
            if(gravity != -1){
                textView.setGravity(gravity);
                textStyle.setGravity(0);
            }
            // Justify Text
            if("justify".equals(getParams().get(Constants.KEY_PARAM_TEXTALIGN))) {
                // Set dimension of the layout
                float dimension = (float) getWidth();
                // Display density and the current width of this view are passed to
                // JustifyTextUtils.
                float density =  this.getContext().getResources().getDisplayMetrics().density;
                // Justify the text with dimension
                JustifyTextUtils.justifyText(textView, dimension, density);
            }
        } else {
            textView.setText(" ");
        }

        String mode = getParams().get(Constants.KEY_PARAMS_CONTENTMODE);
        // Without a contentMode, or with a name ImageContentMode does not know, the scale type is
        // the one for notDefined.
        TabletizeUtils.ImageContentMode contentMode = TabletizeUtils.ImageContentMode.notDefined;
        if (mode != null) {
            try {
                contentMode = TabletizeUtils.ImageContentMode.valueOf(mode);
            } catch (Exception e) {
                contentMode = TabletizeUtils.ImageContentMode.notDefined;
            }
        }
        scaleType = TabletizeUtils.getScaleTypeFromTabletizeValue(contentMode);
        imageView.setScaleType(scaleType);

        if(getParams().containsKey(Constants.KEY_PARAM_CHECKPASS)) {
            // Only exactly 1 enables the check, unlike forwardParameters, which accepts any
            // nonzero integer.
            checkPassword = Integer.parseInt( getParams().get(Constants.KEY_PARAM_CHECKPASS) ) == 1;
        }
        if(getParams().containsKey(Constants.KEY_PARAM_PASSWORD)) {
            // Normalized the same way as the dialog input in alertEdit, so the match ignores case
            // and outer spaces.
            password = getParams().get(Constants.KEY_PARAM_PASSWORD).toLowerCase().trim();
        }
        if(getParams().containsKey(Constants.KEY_PARAM_PASSWORD)) {
            alertTitle = getParams().get(Constants.KEY_PARAM_ALERTITLE);
        }
        if(getParams().containsKey(Constants.KEY_PARAM_PASSWORD)) {
            alertMessage = getParams().get(Constants.KEY_PARAM_ALERTMESSAGE);
        }

        // Runs last because it needs mType, mPageId and the image paths set above.
        checkButtonState();
    }

    @Override
    protected void processNotificationObject(String subject, Serializable object) {
        super.processNotificationObject(subject, object);
        // Another page became current, so the selected-on-target-page image may have to change.
        if (subject.equals("pagechange")) {
            checkButtonState();
        }


    }

    /**
     * checkButtonState()
     *
     * @brief: switch image based on actual page.
     * two buttons are needed, one with selection of the image one without.
     */
    private void checkButtonState() {
        // Trace: selectedOnTargetPage "1", an internal button and a toPageId equal to the id of
        // the page holding this annotation show the up image. If there is no up image, nothing is
        // set here. Any other value, such as "true", shows the normal image.
        if (getParams().containsKey(Constants.KEY_PARAM_SELECTONTARGETPAGE)) {
            boolean selectedOnTargetPage = getParams().get(Constants.KEY_PARAM_SELECTONTARGETPAGE).equals("1");
            if (selectedOnTargetPage && mType == ButtonType.GoToInternalPageView) {
                String idDest = getPageId();
                String idSource = getModelOriginal().getPage().getPageId();
                if (idDest != null && idDest.equals(idSource)) {
                    if (imagePathUp != null)
                        setImageButton(imagePathUp);
                } else {
                    setImageButton(imagePath);
                }
            } else {
                setImageButton(imagePath);
            }
        } else {
            setImageButton(imagePath);
        }
    }

    private void setFontSize(float size) {
        // The raw size is multiplied by the model scale and set in pixels.
        float actualScale = getModelOriginal().getScale();

        float newSize = size * actualScale;
        if (newSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
    }

    private void setFontColor(String colorString) {
        int color = TabletizeUtils.getColorFromJSON(colorString);
        textView.setTextColor(color);
    }

    @Override
    protected void onAnnotationLayoutComplete() {
        super.onAnnotationLayoutComplete();
        float actualScale = getModelOriginal().getScale();
     	try{
	        // Example: {"n":"10","e":"4","w":"4","s":"10"} at scale 2 gives top 20, right 8, left
	        // 8, bottom 20. A missing key or a null map throws, the empty catch swallows it, and
	        // the padding stays unchanged.
	        int top = (int)(Float.parseFloat(mPaddingString.get("n")) * actualScale);
	        int right = (int)(Float.parseFloat(mPaddingString.get("e")) * actualScale);
	        int left = (int)(Float.parseFloat(mPaddingString.get("w")) * actualScale);
	        int bottom = (int)(Float.parseFloat(mPaddingString.get("s")) * actualScale);

	        if (top == 0) top = 0;
	        if (right == 0) right = 0;
	        if (left == 0) left = 0;
	        if (bottom == 0) bottom = 0;

	        textView.setPadding(left, top, right, bottom);
     	}catch (Exception e) {
     	}
        // The scaled textStyle size replaces any size set by setFontSize. Without a placeholder,
        // textStyle is null and the text size is left as it is.
        if(textStyle != null)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getSizeFont(actualScale));

        // Runs again once layout is done.
        checkButtonState();
    }

    private void setImageButton(String path) {
        imageView.setScaleType(scaleType);
        // cornerRadius, borderWidth and borderColor are fields not declared in this class;
        // calculateOverlays reads them too, so its pressed bitmap gets the same rounding.
        if(getParams().containsKey("cornerRadius")) {
            cornerRadius = Float.parseFloat( getParams().get("cornerRadius") );
        }
        if(getParams().containsKey("borderWidth")) {
            borderWidth = Integer.parseInt( getParams().get("borderWidth") );
        }
        if(getParams().containsKey("borderColor")) {
            borderColor = getParams().get("borderColor").toString();
        }
        // If the path is null or the file is missing, only the progress indicator is hidden, and
        // the previous image stays.
        if (path != null && new File(path).exists()) {
            if (cornerRadius > 0 || borderWidth > 0) {
                int colorInt = TabletizeUtils.getColorFromJSON(borderColor);
                imageView.setImagePath(path, getModelOriginal().getId(), cornerRadius, colorInt, borderWidth, false);
            } else {    // imposto immagine standard
                imageView.setImagePath(path, getModelOriginal().getId());
            }
        } else
            imageView.hideProgressIndicator();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the click listener before the view leaves the window.
        this.setOnClickListener(null);
        super.onDetachedFromWindow();

        // Sticky annotations keep their overlay bitmaps. All others drop them on detach; only the
        // pressed bitmap, which this view owns, is recycled.
        if (getModelOriginal().isSticky())
            return;

        if (preOverlay != null && !preOverlay.isRecycled()) {
            preOverlay = null;
        }

        if (postOverlay != null && !postOverlay.isRecycled()) {
            postOverlay.recycle();
            postOverlay = null;
        }
    }

    /**
     * Set in click() and read in goFunction(), which may run later from the password dialog's
     * callback.
     */
    GotoObject.GoToType typeGoToType;

    @Override
    public void onClick(View v) {
        click();
    }

    protected void click() {
        // Throws ClassCastException if the context does not implement ITabletizeInterface.
        ITabletizeInterface tabletizeActivity = (ITabletizeInterface) getContext();
        // mType is null if onAnnotationAppear never set it; the model type then decides, ignoring
        // case.
        if (mType == null && getModelOriginal().getType().equalsIgnoreCase("goToInternalPageView")) {
            mType = ButtonType.GoToInternalPageView;
        }
        switch (mType) {
            case GoToInternalPageView:
                typeGoToType = GotoObject.GoToType.UNDEFINED;
                try {
                    // A toPageId that names a GoToType constant marks a special destination. A
                    // null id or an ordinary page id makes valueOf throw, and the type stays
                    // UNDEFINED.
                    typeGoToType = GotoObject.GoToType.valueOf(getPageId());
                } catch (Exception e) {
                }
                if (!checkPassword) {
                    goFunction();
                }else {
                    alertEdit();
                }
                break;
            case External:
                tabletizeActivity.openExternalUrl(mExternalUrl);
                break;
            default:
                break;
        }
    }

    /*!
	@method			goFunction
	@abstract	 	launch the rigth intenralPage function
	@discussion		
	*/
    private void goFunction(){
        ITabletizeInterface tabletizeActivity = (ITabletizeInterface) getContext();

        // Special destinations get the id of the page holding this button, not a target id.
        if (typeGoToType != GotoObject.GoToType.UNDEFINED) {
            // Goto special dialogs
            GotoObject obj = getGotoObject();
            obj.setType(typeGoToType);
            obj.setPageId(getModelOriginal().getPage().getPageId());
            tabletizeActivity.goToPageWithNavigationOption(obj);
        } else {
            // Go standard internal page view
            GotoObject obj = getGotoObject();
            obj.setPageId(getPageId());
            // Standard navigation carries the target page id from toPageId.
            goToInternalFunc(obj, tabletizeActivity);
        }
    }

    /*!
	@method			alertEdit
	@abstract 		allert for password
	@discussion		
	*/
    private void alertEdit(){
        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        // Without alertMessage or alertTitle, the insert_password and app_name strings are used.
        String message = alertMessage, title = alertTitle;
        if (message == null)
            message = getContext().getString(R.string.insert_password);
        if (title == null)
            title = getContext().getString(R.string.app_name);
        bld.setTitle(title);
        bld.setMessage(message);

        final EditText input = new EditText(getContext());
        bld.setView(input);
        bld.setNeutralButton(getContext().getString(R.string.ok ), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which){
                // The input is lowercased and trimmed before it is compared, as the stored
                // password is when it is read.
                String inputText = input.getText().toString().toLowerCase().trim();
                checkValue(inputText);
            }

        });
        AlertDialog dlg = bld.create();
        dlg.show();

    }
    /*!
	@method			checkValue
	@abstract 		check the String input
	@discussion
	*/
    private void checkValue(String string)
    {
        // the input arrives lowercased
        if (string.equals(password)){
            // If no password parameter was given, password is null, equals returns false, and
            // every entry leads to the wrong-password alert.
            goFunction();
        }else {
            showGenericAlert(null, getContext().getString(R.string.wrong_password), null);
        }
    }
    /*!
	@method			getGotoObject
	@abstract 		get a GotoObject from a JSON
	@discussion
	*/
    private GotoObject getGotoObject() {
        GotoObject obj = new GotoObject();
        String dataloc = null;
        String paramloc = null;

        try {
            // pageParams is a JSON object string whose "datas" and "params" values are themselves
            // JSON object strings; it is parsed once for each of them.
            if (getParams().containsKey(Constants.KEY_DATA_PAGEPARAMS)) {
                dataloc = JSONUtils.jsonObjectStringToMap(
                        getParams().get(Constants.KEY_DATA_PAGEPARAMS)).get("datas");
                paramloc = JSONUtils.jsonObjectStringToMap(
                        getParams().get(Constants.KEY_DATA_PAGEPARAMS)).get("params");
            }

            HashMap<String, String> hasparams = new HashMap<String, String>();
            if(dataloc != null) {
                HashMap<String, String> result = JSONUtils.jsonObjectStringToMap(dataloc);
                if(result != null) {
                    hasparams.putAll(result);
                }
            }

            // params are merged after datas, so params win on shared keys. For example, datas
            // {"a":"1"} and params {"a":"2","b":"3"} give {"a":"2","b":"3"}.
            if(paramloc != null) {
                HashMap<String, String> result = JSONUtils.jsonObjectStringToMap(paramloc);
                if(result != null) {
                    hasparams.putAll(result);
                }
            }
            // The whole raw pageParams string is stored under the key "pageParams", replacing any
            // such key from the maps above.
            if(forwardParameters) {
                String params = getParams().get(Constants.KEY_DATA_PAGEPARAMS);
                if(hasparams != null) {
                    // add this button parameters also
                    hasparams.put(Constants.KEY_DATA_PAGEPARAMS, params);
                }
            }

            PageTransitionAnimationModel transitionModel = null;
            // A transition needs both keys; a type that yields NO_VALUE leaves the GotoObject with
            // no transition model.
            if( getParams().containsKey(Constants.KEY_PARAM_TRANSITIONTYPE) && getParams().containsKey(Constants.KEY_PARAM_TRANSITIONTIME) ) {
                String typeString = getParams().get(Constants.KEY_PARAM_TRANSITIONTYPE);
                float timeSecs = Float.parseFloat( getParams().get(Constants.KEY_PARAM_TRANSITIONTIME) );

                transitionModel = new PageTransitionAnimationModel(typeString, timeSecs);
                if(transitionModel.getType() == PageTransitionAnimationModel.PageTransitionType.NO_VALUE){
                    transitionModel = null;
                }
            }

            obj.setParams(hasparams);
            obj.setTransitionModel( transitionModel );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /*!
	@method			goToInternalFunc
	@abstract 		interlan function to goto
	@discussion
	*/
    private void goToInternalFunc(GotoObject goToObject,ITabletizeInterface tabletizeActivity){
        // GoTo a internal page view
        Page pageModel = null;
        // The lookup by page id comes first; if it finds no page, the column and row are used
        // instead, passed in that order.
        if (goToObject.getPageId() != null) {
            pageModel = tabletizeActivity.getCurrentApplication().getPage(0, goToObject.getPageId());
        }
        if (pageModel == null) {
            pageModel = tabletizeActivity.getCurrentApplication().getPage(0, mCol, mPage);
        }

        try{
            // Navigation failures are only printed.
            tabletizeActivity.goToPage(pageModel, goToObject.getParams(), goToObject.getTransitionModel(), true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private int getDarkerColor() {
        String color = getParams().get(Constants.PARAM_BCOLOR);
        // Expects "[r,g,b,a]" with r, g and b in 0–255 and a in 0–1. For example, "[200,100,50,1]"
        // gives an opaque color of (200,100,50).
        final String[] items = color.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
        float[] results = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            results[i] = Float.parseFloat(items[i]);
        }

        int colorValue = Color.argb((int)(results[3]*255), (int)results[0], (int)results[1], (int)results[2]);
        float[] hsv = new float[3];
        Color.colorToHSV(colorValue, hsv);
        // Scaling the HSV value by 0.55 keeps hue and saturation and darkens each channel about
        // equally; (200,100,50) becomes roughly (110,55,27).
        hsv[2] *= 0.55f; // value component
        int color2 = Color.HSVToColor((int)(results[3]*255), hsv);
        return color2;
    }

    private int getColorAlpha() {
        String color = getParams().get(Constants.PARAM_BCOLOR);
        final String[] items = color.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
        float[] results = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            results[i] = Float.parseFloat(items[i]);
        }
        // The 0–1 alpha is scaled to 0–255; 1 gives 255 and 0.5 gives 127.
        int alpha = (int)(255 * (results[3]));
        return alpha;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns false, so the event is never intercepted and the children still receive it.
        onTouchEvent(ev);
        return false;
    }

    private void calculateOverlays() {
        // onTouch calls this only when the image view has a drawable.
        if (preOverlay == null) {
            preOverlay = drawableToBitmap(imageView.getDrawable());
        }

        if (postOverlay == null) {
            Paint paint = new Paint();
            // Black at alpha 65 of 255, the darkening tint.
            int overlayColor = Color.argb(65, 0,0,0);

            Bitmap bm1 = Bitmap.createBitmap(preOverlay.getWidth(), preOverlay.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas (bm1);
            // bm1 is the image drawn with a MULTIPLY filter of the tint.
            paint.setColorFilter(new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY));
            c.drawBitmap(preOverlay, 0, 0, paint );

            Bitmap bm2 = Bitmap.createBitmap(preOverlay.getWidth(), preOverlay.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c1 = new Canvas (bm2);
            // bm2 is the image with the tint drawn on its non-transparent pixels (SRC_ATOP).
            paint.setColorFilter(new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP));
            c1.drawBitmap(preOverlay, 0, 0, paint);

            // The filter is cleared so that bm1 is drawn onto bm2 unchanged.
            paint.setColorFilter(null);
            // bm1 is drawn over the whole of bm2 (AvoidXfermode, which limited this to pixels
            // matching overlayColor, was removed from the SDK in API 24).
            c1.drawBitmap(bm1, 0, 0, paint);

            // The pressed bitmap gets the same corners and border as the normal image from
            // setImageButton.
            if (cornerRadius > 0 || borderWidth > 0) {
                int colorInt = TabletizeUtils.getColorFromJSON(borderColor);
                postOverlay = BitmapUtils.getRoundedCornerBitmap(bm2, cornerRadius, colorInt, borderWidth, false);
            } else {
                postOverlay = bm2;
            }

        }
    }

    public Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable gives back its own bitmap, not a copy.
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            // Other drawables are rendered into a new bitmap the size of the text view.
            bitmap = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Defaults to consumed; only MOVE and unlisted actions return false.
        boolean consumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pressed look applies only when isHoneyComb() is true, but rect and touched
                // are set either way.
                if (DeviceUtils.isHoneyComb()) {
                    // With a backgroundColor, the image gets the up image or the darkened overlay,
                    // and a button without an image gets a tinted background. Without one, the
                    // image view is only marked selected.
                    if (getParams().containsKey(Constants.PARAM_BCOLOR)) {
                        if (imageView.getDrawable() != null) {
                            if(imagePathUp != null)
                            {
                                setImageButton(imagePathUp);
                            }else{
                                calculateOverlays();
                                imageView.setImageBitmap(postOverlay);
                            }
                        } else {
                            // An opaque background is replaced by the darker color (SRC_IN); a
                            // translucent one is multiplied with it so its transparency stays.
                            if (this.getColorAlpha() == 255) {
                                getBackground().setColorFilter(getDarkerColor(), PorterDuff.Mode.SRC_IN);
                            } else
                                getBackground().setColorFilter(getDarkerColor(), PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        imageView.setSelected(true);
                    }
                }

                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                plaFirstClick();

                touched = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Restores the normal image or the cached unpressed bitmap and clears any tint or
                // selection.
                if (DeviceUtils.isHoneyComb()) {
                    if (imageView.getDrawable() != null) {
                        if(imagePathUp != null)
                        {
                            setImageButton(imagePath);
                        }else if (preOverlay != null){
                            imageView.setImageBitmap(preOverlay);
                        }
                    }
                    getBackground().clearColorFilter();
                    getBackground().invalidateSelf();
                    imageView.setSelected(false);
                }

                // CANCEL never clicks, and UP clicks only if the finger stayed inside rect.
                if(touched && event.getAction() == MotionEvent.ACTION_UP)
                    click();

                break;

            case MotionEvent.ACTION_MOVE:
                // rect is in parent coordinates and the event in v's own, so v's left and top are
                // added; with left 100 and x 30, 130 is tested. With no break, MOVE continues into
                // default and returns false.
                if(!rect.contains(v.getLeft() + (int)event.getX() , v.getTop() + (int)event.getY())){
                    if (imageView != null)
                        imageView.setSelected(false);

                    touched = false;
                }

            default:
                consumed = false;
                break;
        }

        return consumed;
    }




}
