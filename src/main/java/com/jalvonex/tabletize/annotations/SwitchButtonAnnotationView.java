/*
 * Shows a button that cycles through configured states and sends each state's command to the
 * hosting activity. The constructor inflates the layout, listens for clicks and parses the
 * "states" JSON into one map per state. After layout, a LevelListDrawable is built so that level i
 * shows state i's image. Each click moves to the next state, wrapping to 0. It then passes that
 * state's notification type and parsed payload to TabletizeActivity.commandFromAnnotation.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchButtonAnnotationView extends AnnotationView implements View.OnClickListener {

	/**
	 * Index of the current state, used both for listState and as the drawable level.
	 */
	private int SelectState=0; 
	private List<HashMap<String,String>> listState;
	private LevelListDrawable level;
	
	protected ImageView mButton;
	
	private static class Costanti {
		private static final String KEY_DATAS_NOTIFICATIONTOSEND = "notificationTypeToSend"; 
		private static final String KEY_DATAS_STATES = "states";
		private static final String KEY_DATAS_PAYLOAD = "payload"; 
		private static final String KEY_DATAS_BUTTONIMAGE = "immaginePulsante";
		
	}
	

	public SwitchButtonAnnotationView(Context c, AttributeSet attrs, Annotation al, TabletizePageView _mainview) {
		super(c, attrs, al, _mainview);
		
		LayoutInflater inflater = LayoutInflater.from(c);
		inflater.inflate(R.layout.switchbutton_layout, this);
		mButton = (ImageView)findViewById(R.id.controlbutton_image);
    	mButton.setOnClickListener(this);
    	
    	String statejson = getParams().get(Costanti.KEY_DATAS_STATES);
    	// Without a states parameter, listState stays null and clicks do nothing.
    	if(statejson != null){
    		listState = getStateFromJson(statejson);
    	}

	}
	
	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();
		// The images are sized from getWidth() and getHeight(), so the list is built here rather
		// than in the constructor.
		if(listState != null){
	    	createLevelList(listState);
        	mButton.setImageDrawable(level);
        	mButton.setImageLevel(SelectState);
		}
	}

	private void createLevelList( List<HashMap<String,String>> list)
	{              
		level = new LevelListDrawable();
		for (int i=0;i<list.size();i++)
		{
			HashMap<String,String> state = list.get(i);
			
			if(state.get(Costanti.KEY_DATAS_BUTTONIMAGE) != null){
	    		String url = state.get(Costanti.KEY_DATAS_BUTTONIMAGE);     		
	    		String urlpath = ResourceUtils.getResourcePath(url);		
	    		
	    		File f = new File(urlpath);
	    		// A state whose image file is missing gets no level, so switching to it leaves the
	    		// button without an image.
	    		if(f.exists()){
					
					int w = getWidth();
 					int h = getHeight();
					
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// The first decode reads only the bounds so that the sample size can be
					// computed against the view's size. The second decode then loads the reduced
					// bitmap.
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(urlpath, opt);
						
					int sampleSize = BitmapUtils.calculateInSampleSize(opt, w, h);
					
					opt.inSampleSize = sampleSize;
					opt.inJustDecodeBounds = false;
					Bitmap result = BitmapFactory.decodeFile(urlpath, opt);
					
					Drawable draw = new BitmapDrawable(getResources(),result);
					// The level range i to i makes the drawable level equal the state's index in
					// the list.
					level.addLevel(i, i, draw);
	    		}
			}
		}       
	    
	 
	}  
	
	private List<HashMap<String,String>> getStateFromJson(String json){
		List<HashMap<String,String>> states = new ArrayList<HashMap<String,String>>();
		try {
			JSONArray ja = new JSONArray(json);
			for(int i=0;i<ja.length();i++){
				JSONObject jo = ja.getJSONObject(i);
				HashMap<String,String> state = new HashMap<String,String>();
				// Keys absent from a state object are left out of its map. Any JSON error makes
				// the whole result null, which leaves the button inert.
				if(jo.has("immaginePulsante")){
					state.put("immaginePulsante",jo.getString("immaginePulsante"));
				}
				if(jo.has("notificationTypeToSend")){
					state.put("notificationTypeToSend",jo.getString("notificationTypeToSend"));
				}
				if(jo.has("payload")){
					state.put("payload",jo.getString("payload"));
				}
				states.add(state);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			states = null;
		}
		
		return states;
	}
	
	public void onClick(View v)
    {
		// nessuno stato configurato: niente da cambiare
		if (listState == null || listState.isEmpty())
			return;
		setStateSwitchButton();
		sendBroadcast();
	
	
    }

    protected void setStateSwitchButton(){
    	// With three states the index goes 0, 1, 2, 0, and the first click moves away from state
    	// 0.
    	SelectState++;
    	if (SelectState >= listState.size())
    		SelectState = 0;

    	mButton.setImageLevel(SelectState);
    }
    
    private void sendBroadcast(){
    	HashMap<String,String> state = listState.get(SelectState);
		String action = state.get(Costanti.KEY_DATAS_NOTIFICATIONTOSEND);
		String payload = state.get(Costanti.KEY_DATAS_PAYLOAD);
		HashMap<String,String> res = null;
		try {
			// A missing or malformed payload is logged and the command is sent with a null map.
			res = JSONUtils.jsonObjectStringToMap(payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The context must be a TabletizeActivity; any other context throws ClassCastException
		// here.
		TabletizeActivity activity = (TabletizeActivity)getContext();
		activity.commandFromAnnotation(action, res);
    	
    }
	
	
	
}
