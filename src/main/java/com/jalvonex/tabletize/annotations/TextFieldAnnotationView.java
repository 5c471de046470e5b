/*
 * A form text field annotation that builds its editor from the annotation params, shows a starting
 * text, and reports what the user typed. onAnnotationAppear inflates a single-line or multiline
 * layout and reads the flags, text style, padding and starting text into fields;
 * onAnnotationLayoutComplete then applies them to medittext, so it relies on onAnnotationAppear
 * having run first (the textStyle null check skips the styling otherwise). onAskListener checks
 * the required rule and returns the identity and value. processNotificationObject changes font
 * size or color on request, and answers a "requestFormData" broadcast for its own group with a
 * "sendFormData" broadcast.
 */
package com.jalvonex.tabletize.annotations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.IdentityValueFeedback;
import com.jalvonex.tabletize.commons.TextStyleTabletize;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.JustifyTextUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.Serializable;
import java.util.HashMap;

public class TextFieldAnnotationView extends AnnotationView{

	/**
	 * Keys looked up in the annotation params and in notification payloads; "params"
	 * (KEY_PARAM_VALUE) holds a hex color in incoming notifications but carries the typed value in
	 * sendFormData payloads.
	 */
	protected static class Constants {
		protected static final String KEY_PARAM_IDENTITY = "identity";
		protected static final String KEY_PARAM_ERROR = "errorField";
		protected static final String KEY_PARAM_FONTSTYLE = "fontStyle";
		protected static final String KEY_PARAM_FONTSIZE = "fontSize";
		protected static final String KEY_PARAM_FONTFILE = "fontFile";
		protected static final String KEY_PARAM_FONTCOLOR = "fontColor";
		protected static final String KEY_PARAM_FONTPLACEHOLDER = "placeHolder";
		protected static final String KEY_PARAM_TEXTALIGN = "textAlign";
		protected static final String KEY_PARAM_TEXT_PADDING = "textPadding";
		protected static final String KEY_PARAM_VERTICAL_ALIGN = "textVerticalAlign";
		protected static final String KEY_PARAM_REQUIRED = "required";
		protected static final String KEY_PARAM_NOTEDITABLE = "notEditable";
		protected static final String KEY_PARAM_ISINVISIBLE = "isInvisible";
		protected static final String KEY_PARAM_MULTILINE = "multiline";
		private static final String KEY_PARAM_VALUE = "params";
		private static final String KEY_PARAM_GROUP_UID = "groupUid";

		protected static final String KEY_PARAM_ORDER = "formOrder";
		protected static final String PAYLOADTOSEND = "getName";
	}

	protected EditText medittext;
	/**
	 * Map with keys n, e, w and s parsed from the textPadding JSON; it stays null when the key is
	 * absent or parsing fails, and then no padding is applied.
	 */
	private HashMap<String, String> mPaddingString;
	/**
	 * Identity param; it is also used as a key into the params to find a starting value for the
	 * field.
	 */
	private String idTextField;
	private String error;
	/**
	 * Despite its name, this is applied with setText, so it becomes real editable content and is
	 * what onAskListener reports if the user changes nothing.
	 */
	private String placeHolder;
	private TextStyleTabletize textStyle;
	private String textAlign;
	private boolean required = false;
	private boolean multiline = false;
	private LinearLayout wrapper;
	protected boolean notEditable = false;
	private boolean notVisible = false;
	
	public TextFieldAnnotationView(Context context, AttributeSet attrs,
			Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();
		// Multiline is the default when the param is absent; when present, only exactly "1" gives
		// multiline, so "0" or "true" both give a single line.
		String multilineParam = getParams().get(Constants.KEY_PARAM_MULTILINE);
		if (multilineParam != null) {
			multiline = multilineParam.equals("1");
		} else {
			multiline = true;
		}
		if(multiline){
			LayoutInflater.from(getContext()).inflate(R.layout.textfield_multiline_layout,
					this);
		}else{
			LayoutInflater.from(getContext()).inflate(R.layout.textfield_layout,
					this);
		}
		
		medittext = (EditText) findViewById(R.id.now);
		wrapper = (LinearLayout) findViewById(R.id.wrapper);
		idTextField = this.getParams().get(Constants.KEY_PARAM_IDENTITY);
		error = this.getParams().get(Constants.KEY_PARAM_ERROR);
		placeHolder = this.getParams().get(Constants.KEY_PARAM_FONTPLACEHOLDER);
		textAlign = this.getParams().get(Constants.KEY_PARAM_TEXTALIGN);
		
		// For these flags only exactly "1" turns the option on; an absent param leaves the field's
		// default of false.
		String requiredParam = this.getParams().get(Constants.KEY_PARAM_REQUIRED);	
		if (requiredParam != null) {
			required = requiredParam.equals("1");
		}
		
		String notEditableParam = this.getParams().get(Constants.KEY_PARAM_NOTEDITABLE);
		if (notEditableParam != null) {
			notEditable = notEditableParam.equals("1");
		}
		
		String isInvisibleParam = this.getParams().get(Constants.KEY_PARAM_ISINVISIBLE);
		if (isInvisibleParam != null) {
			notVisible = isInvisibleParam.equals("1");
		}
		
		textStyle = new TextStyleTabletize();
		String fontStyle = getParams().get(Constants.KEY_PARAM_FONTSTYLE);
		
		// A fontStyle param takes precedence; the separate fontColor, fontFile and fontSize params
		// are consulted only when fontStyle is absent.
		if (fontStyle != null) {
			textStyle.init(fontStyle,TextStyleTabletize.TypeAnnotation.TextAnnotation);
		}else{
			String fontColor = getParams().get(Constants.KEY_PARAM_FONTCOLOR);
			textStyle.setColorFontFromTabletizeString(fontColor);

			String fontFilePath = getParams().get(Constants.KEY_PARAM_FONTFILE);
			textStyle.setTypefaceFromTabletizeString(fontFilePath);

			String sizeFont = getParams().get(Constants.KEY_PARAM_FONTSIZE);
			textStyle.setSizeFontFromTabletizeString(sizeFont);
		}
		
		if(getParams().containsKey(Constants.KEY_PARAM_TEXT_PADDING)){
			try {
				this.mPaddingString = JSONUtils.jsonObjectStringToMap(this.getParams().get(Constants.KEY_PARAM_TEXT_PADDING));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String textVerticalAlign = this.getParams().get(Constants.KEY_PARAM_VERTICAL_ALIGN);
		// Vertical alignment goes to the wrapper layout, while horizontal alignment is applied to
		// the edit text after layout.
		textStyle.setGravityVerticalFromTabletizeString(textVerticalAlign);
		wrapper.setGravity(textStyle.getGravity());
		
		//if there is a value under the identity key, it replaces the place holder
		if(idTextField != null && getParams().containsKey(idTextField)){
			this.placeHolder = getParams().get(idTextField);
		}
	}
	
	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();
		//Font Size, Type and Color
		if (textStyle != null) {
			// Model sizes are multiplied by this scale to get pixels; for padding, n = "10" at
			// scale 1.5 gives 15 px, and the int cast truncates 10.5 to 10.
			float scale = getModelOriginal().getScale();
			medittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getSizeFont(scale));
			medittext.setTypeface(textStyle.getTypefaceFont());
			medittext.setTextColor(textStyle.getColorFont());
			medittext.setText(placeHolder);
			//text align
			TextStyleTabletize horizontal = new TextStyleTabletize();
			String textAlign = this.getParams().get(Constants.KEY_PARAM_TEXTALIGN);
			horizontal.setGravityHorizontalFromTabletizeString(textAlign);
			if(textStyle.getGravity() != -1){
				this.medittext.setGravity(horizontal.getGravity());
			}
			//text-padding
			if (mPaddingString != null) {
				try {
					// If any of the four keys is missing, Float.parseFloat(null) throws, the catch
					// below logs it, and no padding is set at all.
					int n = (int)(Float.parseFloat(mPaddingString.get("n"))*scale);
					int e = (int)(Float.parseFloat(mPaddingString.get("e"))*scale);
					int w = (int)(Float.parseFloat(mPaddingString.get("w"))*scale);
					int s = (int)(Float.parseFloat(mPaddingString.get("s"))*scale);
					
					if(n == 0)
						n = 0;
					if(e == 0)
						e = 0;
					if(w == 0)
						w = 0;
					if(s == 0)
						s = 0;
					// setPadding takes left, top, right, bottom, so the compass keys map to w, n,
					// e, s.
					medittext.setPadding(w,n,e,s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Reads the textAlign field set in onAnnotationAppear rather than the local variable
		// above; both come from the same param.
		if("justify".equals(this.textAlign)){
			JustifyTextUtils.justify(medittext);
		}
		// A null key listener blocks keyboard input, but the text from setText is still shown and
		// reported.
		if(notEditable){
			medittext.setCursorVisible(false);
			medittext.setKeyListener(null);
		}
		// A hidden field still takes part in layout, and its text is still returned by
		// onAskListener and in form replies.
		if(notVisible){
			medittext.setFocusable(false);
			medittext.setFocusableInTouchMode(false);
			medittext.setClickable(false);
			medittext.setEnabled(false);
			
			// When DeviceUtils.isJelly() is true the view stays visible with alpha 0; otherwise it
			// is marked INVISIBLE.
			if (DeviceUtils.isJelly()) {
				medittext.setAlpha(0f);
			} else {
				medittext.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Scales a payload size by the model scale; a result of zero or less, for example from "0",
	 * leaves the current size unchanged.
	 */
	private void setFontSize(float size) {
		float scale = getModelOriginal().getScale();
		float fontSize = size * scale;
		if (fontSize > 0) {
			medittext.setTextSize(TypedValue.COMPLEX_UNIT_PX , fontSize);
		}		
	}

	private void setFontColor(String color) {
		this.medittext.setTextColor(TabletizeUtils.getColorFromJSON(color));
	}
	
	private void setFontColorInt(int color) {
		this.medittext.setTextColor(color);
	}
	
	@Override
	protected IdentityValueFeedback onAskListener(IdentityValueFeedback result) {
		String message = medittext.getText().toString();
		if ((message == null || message.length() <= 0) && required) {
			this.alert(error);
			return null;
		} else {
			result.setIdentity(this.idTextField);
			result.setValue(message);
		}
		return result;
	}
	
	/**
	 * @param message
	 * Create an alert
	 */
	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this.getContext());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
	
	@Override
	protected void processNotificationObject(String action, Serializable object) {
		super.processNotificationObject(action, object);
		// The payload must be a HashMap<String, String> or null; any other type fails this cast
		// with ClassCastException.
		@SuppressWarnings("unchecked")
		HashMap<String, String> payload = (HashMap<String, String>) object;
		if (payload != null) {
			//we have payload to work with
			//is there a font size command in payload?
			if (payload.containsKey(Constants.KEY_PARAM_FONTSIZE)) {
				// A non-numeric fontSize throws NumberFormatException, which is not caught here.
				float size = Float.parseFloat(payload.get(Constants.KEY_PARAM_FONTSIZE));
				setFontSize(size);				
			}
			//is there a font color command in payload?
			if (payload.containsKey(Constants.KEY_PARAM_FONTCOLOR)) {
				String color = payload.get(Constants.KEY_PARAM_FONTCOLOR);
				setFontColor(color);				
			}
			//is there a hex font color in the params entry? (in a form reply it is the typed value)
			if (!action.equals("sendFormData") && payload.containsKey(Constants.KEY_PARAM_VALUE)) {
				String color = payload.get(Constants.KEY_PARAM_VALUE);
				if (color.length() < 6) {
					color = "000000";
				}
				String colorslash = "#" + color;
				try {
					setFontColorInt(Color.parseColor(colorslash));				
				} catch (Exception e) {
					
				}
			}

			//form data request
			if (action.equals("requestFormData") && payload.containsKey(Constants.KEY_PARAM_GROUP_UID)) {
				if (payload.get(Constants.KEY_PARAM_GROUP_UID) != null) {
					String currentUid = this.getModelOriginal().getGroupUid();
					if (currentUid == null) {
						currentUid = "";
					}
					if (payload.get(Constants.KEY_PARAM_GROUP_UID).equals(currentUid)) {
						String identity = "";
						if (getParams().containsKey(Constants.KEY_PARAM_IDENTITY)) {
							identity = getParams().get(Constants.KEY_PARAM_IDENTITY);
						}
						String value = medittext.getText().toString();
						if (value == null) {
							value = "";
						}
						// Form order defaults to "1" when formOrder is absent.
						String order = "1";
						if (getParams().containsKey(Constants.KEY_PARAM_ORDER)) {
							order = getParams().get(Constants.KEY_PARAM_ORDER);
						} 
						//create broadcast object to be sent to parent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("sendFormData");
						HashMap<String, String> payload2 = new HashMap<String, String>();
						payload2.put(Constants.KEY_PARAM_IDENTITY, identity);
						payload2.put(Constants.KEY_PARAM_VALUE, value);
						payload2.put(Constants.KEY_PARAM_ORDER, order);
						payload2.put(Constants.KEY_PARAM_GROUP_UID, currentUid);
						broadcastIntent.putExtra("payload", payload2);
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
					}
				}
			}
		}
	}
}
