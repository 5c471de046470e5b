/*
 * Turns an annotation into a toggle-style button tied to one in-app product found in a
 * Couchbase-backed store. When it appears it parses the "states" and "database" params. After
 * layout it builds a LevelListDrawable from each state's image, shows the not-purchased level, and
 * runs a background query whose first result becomes inAppObj and the single product. A touch that
 * ends inside the button either replays the purchased state's notifications or starts billing:
 * setup, store query, then a purchase. Billing callbacks update the stored isPurchased value and
 * the shown level, and onReplicatorFinished reruns the query when an earlier one hit replication.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.billing.util.ICallBackActionPurchase;
import com.jalvonex.tabletize.billing.util.ProductsInApp;
import com.jalvonex.tabletize.billing.util.PurchaseController;
import com.jalvonex.tabletize.billing.util.PurchaseState;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.CouchBaseServerData;
import com.jalvonex.tabletize.couchbase.ICouchBaseCallBack;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.SelectedImageView;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppSinglePurchaseCouchAnnotationView extends AnnotationView implements ICallBackActionPurchase, View.OnTouchListener, ICouchBaseCallBack{
	
	/**
	 * Single-element list built from inAppObj's server data; onQueryProductFinished replaces it
	 * with the store's list, and onSetupFinished passes it to queryBillingStore.
	 */
	private ArrayList<ProductsInApp> products;	
	/**
	 * One map per entry of the "states" JSON array; the list index is also the drawable level, and
	 * stateButton "1" marks the purchased state.
	 */
	private List<HashMap<String, String>> listState;
	private LevelListDrawable level;
	/**
	 * Bounds of the touched view captured on ACTION_DOWN, used on ACTION_MOVE to drop the touch
	 * once the finger leaves them.
	 */
	private Rect rect;
    protected SelectedImageView mButton;
	/**
	 * Parsed "database" param; supplies filters, dataSource, dbType and dbName to the query.
	 */
	private HashMap<String, String> configDb;
	/**
	 * First object returned by the query; while it is null, a click reruns the query instead of
	 * touching billing.
	 */
	CompleteObject inAppObj;
	PurchaseController purchase;
	private ProgressDialog loadingDialog;
	/**
	 * Set once the billing store has answered with OK; from then on a click calls buy directly
	 * instead of setting billing up again.
	 */
	private boolean isStateInit = false;
	/**
	 * True from onPreExecute to onPostExecute of the query task, so click does not start a second
	 * query meanwhile.
	 */
	private boolean searchCouch = false;
	/**
	 * Cleared when a move leaves rect, so the ACTION_UP that follows does not count as a click.
	 */
	private boolean touched = false;
	/**
	 * Set on the background thread when the query reports replication; onReplicatorFinished
	 * consumes it and queries again.
	 */
	private boolean requestQuery = false;
	private String licenceKey;
	private static class Costanti{
			private static final String KEY_PARAMS_STATES = "states";
			private static final String KEY_PARAMS_BUTTONIMAGE = "immaginePulsante";
			private static final String KEY_PARAMS_NOTIFICATIONTOSEND = "notificationTypeToSend";
			private static final String KEY_PARAMS_PAYLOAD = "payload";
			private static final String KEY_PARAMS_PAGEID = "pageId";
			private static final String KEY_PARAMS_STATEBUTTON = "stateButton";
			private static final String KEY_PARAMS_DATABASE = "database";
			private static final String KEY_DB_ISPURCHASED = "isPurchased";
			private static final String KEY_DB_FILTER = "filters";
			private static final String KEY_DB_FIELD = "field";
			private static final String KEY_DB_VALUE = "values";
			
			private static final String KEY_DB_DATASOURCE = "dataSource";
			private static final String KEY_DB_NAME = "dbName";
			private static final String KEY_DB_TYPE = "dbType";
			
	}
	/**
	 * Inflates the switch-button layout into this view, reads the license key later given to
	 * PurchaseController, and sends the image's touches to onTouch.
	 */
	public InAppSinglePurchaseCouchAnnotationView(Context context,
			AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
		LayoutInflater.from(context).inflate(R.layout.switchbutton_layout, this);
		licenceKey = getContext().getString(R.string.LicenseKey);
		mButton = (SelectedImageView) findViewById(R.id.controlbutton_image);
		mButton.setOnTouchListener(this);
	}

	/**
	 * Parses params on each appearance; a malformed states array makes getStateFromJson return
	 * null, which turns setState and playAction into no-ops, and an unparsable database string
	 * only prints the exception.
	 */
	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();
		
		//LOAD STATES ASSOCIATE
		String statejson = getParams().get(Costanti.KEY_PARAMS_STATES);
		if(statejson!=null){
			listState = getStateFromJson(statejson);
		}
		
		//LOAD DATABASE
		if(getParams().containsKey(Costanti.KEY_PARAMS_DATABASE))
		{
			String configString = getParams().get(Costanti.KEY_PARAMS_DATABASE);
			try {
				configDb = JSONUtils.jsonObjectStringToMap(configString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs after layout because createLevelList scales the images to getWidth and getHeight;
	 * setState(false) shows the not-purchased image until the query answers.
	 */
	@Override
	protected void onAnnotationLayoutComplete() {
		 if(listState!=null){
			 createLevelList(listState);
			 mButton.setImageDrawable(level);
			 setState(false);
		 }
		 getCouchInAppProduct();
		 
	}
	/**
	 * Runs the lookup on an AsyncTask; onPostExecute disables and dims the view for a null result,
	 * enables it and builds the product for a non-empty list, and changes nothing for an empty
	 * list.
	 */
	private void getCouchInAppProduct(){
		AsyncTask<Void, Void, ArrayList<CompleteObject>> task = new AsyncTask<Void, Void, ArrayList<CompleteObject>>() {

			@Override
			protected void onPreExecute() {
				searchCouch = true;
			}
			
			@Override
			protected ArrayList<CompleteObject> doInBackground(Void... params) {
					// A filters entry in configDb takes precedence over the same key in the
					// annotation params.
					String filter = configDb!=null ? configDb.get(Costanti.KEY_DB_FILTER) : null; 
					if(filter==null)filter =getParams().get(Costanti.KEY_DB_FILTER);
					List<HashMap<String, String>> list;
					ArrayList<CompleteObject> result = null;
					try {
						list = JSONUtils.jsonArrayStringToMap(filter);
					} catch (Exception e) {
						return result;
					}
					try {
						// Only the first filter and its first value are used; with filters
						// [{"field":"sku","values":["a","b"]}] the query looks for field sku equal
						// to "a".
						HashMap<String, String> single = list.get(0);
						String arrayValue = single.get(Costanti.KEY_DB_VALUE);
						String field = single.get(Costanti.KEY_DB_FIELD);
						
						String[] value = JSONUtils.jsonArrayStringToArray(arrayValue);
						ResultQueryCouchBase resultCouch = null;
						if(value[0]!=null && value[0].length()>0
							&&field!=null && field.length() >0){
								// This view is passed as the ICouchBaseCallBack, so the manager
								// can later call onReplicatorFinished on it.
								resultCouch = CouchBaseManager.getIstance(getContext().getFilesDir(), getContext()).getObjectByValue(value[0], 
										field, configDb.get(Costanti.KEY_DB_DATASOURCE), configDb.get(Costanti.KEY_DB_TYPE), 
										configDb.get(Costanti.KEY_DB_NAME), InAppSinglePurchaseCouchAnnotationView.this);
						   }
						result = null;
						// In the replication state the result stays null, so the button is
						// disabled until the replicator finishes and requestQuery triggers another
						// query.
						if(resultCouch.getState()==ResultQueryCouchBase.State.ok )
						{	
							 result = TabletizeDatabaseManager.getInstance().getCompleteObject(resultCouch.getQueryData());
						}else if(resultCouch.getState()==ResultQueryCouchBase.State.replication){
							requestQuery = true;
						}
					} catch (Exception e) {}
				
				// Any exception above leaves result null, and onPostExecute treats that the same
				// as no match.
				return result;
			}
			@Override
			protected void onPostExecute(ArrayList<CompleteObject> result) {
				searchCouch = false;
				if(result==null){
					setEnabled(false);
					// 20/255 is about 8% opacity, leaving the disabled button faintly visible.
					setAlpha(20.0f / 255);
				}else if(result.size()>0){
					TabletizeActivity activity = ((TabletizeActivity) getContext());
					// Registering with the activity is what lets it forward purchase results to
					// setResultFromTabletizeActivity.
					activity.setInAppAnnotation(InAppSinglePurchaseCouchAnnotationView.this);
					setEnabled(true);
					setAlpha(1.0f);
					inAppObj = result.get(0);
					setSwitchButton(checkIfPurchased(inAppObj));
					products = new ArrayList<ProductsInApp>();
					ProductsInApp newProd = new ProductsInApp(inAppObj.getServerData());
					products.add(newProd);
				}
			}
		};
		task.execute();
	}
	/**
	 * Decodes each image twice: first with inJustDecodeBounds to read its size, then with the
	 * sample size BitmapUtils derives from the view's size, so large files are not loaded at full
	 * resolution. A state with no image or a missing file leaves its level empty, but later levels
	 * keep their list index.
	 */
	private void createLevelList(List<HashMap<String, String>> list){
		level = new LevelListDrawable();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> state = list.get(i);
			if(state.get(Costanti.KEY_PARAMS_BUTTONIMAGE)!=null){
				String url = state.get(Costanti.KEY_PARAMS_BUTTONIMAGE); 
				 String urlpath = ResourceUtils.getResourcePath(url);
				 File f = new File(urlpath);
				 if(f.exists()){
					 int w = getWidth();
					 int h = getHeight();
					  BitmapFactory.Options bounds = new BitmapFactory.Options();
					  bounds.inJustDecodeBounds = true;
					  BitmapFactory.decodeFile(urlpath, bounds);
					  int sampleSize = BitmapUtils.calculateInSampleSize(bounds, w, h);
					  bounds.inSampleSize = sampleSize;
					  bounds.inJustDecodeBounds = false;
					  Bitmap result = BitmapFactory.decodeFile(urlpath,bounds);
					  Drawable draw = new BitmapDrawable(getResources(),result);
					  level.addLevel(i, i, draw);
				 }
			}
		}
	}
	/**
	 * Copies only the five known keys of each object, as strings, and drops any others; any JSON
	 * error returns null rather than a partial list.
	 */
	private List<HashMap<String, String>> getStateFromJson(String json){
		List<HashMap<String, String>> states = new ArrayList<HashMap<String,String>>();
		try {
			final JSONArray ja = new JSONArray(json);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				HashMap<String, String> state = new HashMap<String, String>();
				if(jo.has(Costanti.KEY_PARAMS_BUTTONIMAGE))state.put(Costanti.KEY_PARAMS_BUTTONIMAGE, jo.getString(Costanti.KEY_PARAMS_BUTTONIMAGE));
				if(jo.has(Costanti.KEY_PARAMS_NOTIFICATIONTOSEND))state.put(Costanti.KEY_PARAMS_NOTIFICATIONTOSEND, jo.getString(Costanti.KEY_PARAMS_NOTIFICATIONTOSEND));
				if(jo.has(Costanti.KEY_PARAMS_PAYLOAD))state.put(Costanti.KEY_PARAMS_PAYLOAD, jo.getString(Costanti.KEY_PARAMS_PAYLOAD));
				if(jo.has(Costanti.KEY_PARAMS_PAGEID))state.put(Costanti.KEY_PARAMS_PAGEID, jo.getString(Costanti.KEY_PARAMS_PAGEID));
				if(jo.has(Costanti.KEY_PARAMS_STATEBUTTON))state.put(Costanti.KEY_PARAMS_STATEBUTTON, jo.getString(Costanti.KEY_PARAMS_STATEBUTTON));
				
				states.add(state);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			states = null;
		}
		
		return states;
	}
	protected void setSwitchButton(boolean value){
		 setState(value);
		
	}
	/**
	 * The stored value is a numeric string: "1" means purchased, any other number or an absent key
	 * means not purchased.
	 */
	private boolean checkIfPurchased(CompleteObject obj){
		if(obj!=null && obj.getValueForKey(Costanti.KEY_DB_ISPURCHASED)!=null){
			return (Integer.parseInt((String) obj.getValueForKey(Costanti.KEY_DB_ISPURCHASED))==1?true:false);
		}
		return false;
	}
	/**
	 * Applies the level of each state whose stateButton matches, so the last match wins; with
	 * states whose stateButton values are ["0","1"], setState(true) shows level 1.
	 */
	private void setState(boolean isPurchased){
	 if(listState==null)return;
	 for (int i = 0; i < listState.size(); i++) {
		 String value = listState.get(i).get(Costanti.KEY_PARAMS_STATEBUTTON);
		 if((Integer.parseInt(value)==1)==isPurchased){
			 mButton.setImageLevel(i);
		 }
	}
	}
	/**
	 * Sends every purchased state's notification to the activity; its payload is parsed into a
	 * map, and a payload that fails to parse is sent as null.
	 */
	private void playAction(){
		if(listState==null)return;
		for (int i = 0; i < listState.size(); i++) {
			HashMap<String, String> state = listState.get(i);
			String value = state.get(Costanti.KEY_PARAMS_STATEBUTTON);
			boolean isPurch = ((Integer.parseInt(value)==1));
			 if(isPurch){
				 String notificationType  = state.get(Costanti.KEY_PARAMS_NOTIFICATIONTOSEND);
				 String payload = state.get(Costanti.KEY_PARAMS_PAYLOAD);
				 if(notificationType!=null){
					 HashMap<String, String> pay = null;
					 try {
						pay = JSONUtils.jsonObjectStringToMap(payload);
					} catch (Exception e) {
						e.printStackTrace();
					}
					 TabletizeActivity activity = ((TabletizeActivity) getContext());
					 activity.commandFromAnnotation(notificationType,pay);
				 }
			 }
		}
	}
	
	/******************************************************************************
	 * IN APP ACQUISTI DAL PRODOTTO COUCH BASE
	 */
	
	@Override
	protected void onRefreshCouchData() {
		getCouchInAppProduct();
	}
	@Override
	public void onQueryProductFinished(PurchaseState statePurchase,
			List<ProductsInApp> products) {
		// Dismisses the loading dialog that onSetupFinished opened, then takes only the first
		// product's status from the store.
		if(loadingDialog.isShowing()){loadingDialog.cancel();}
		if(statePurchase==PurchaseState.OK){
			this.products = (ArrayList<ProductsInApp>) products;
			ProductsInApp product = products.get(0);
			boolean ispurchased = product.isPurchased();
			boolean myIsPurchased = false;
			
			if(inAppObj.getValueForKey(Costanti.KEY_DB_ISPURCHASED)!=null){
				if(inAppObj.getValueForKey(Costanti.KEY_DB_ISPURCHASED).equals("1")){
					myIsPurchased = true;
				}else{
					myIsPurchased = false;
				}
			}
			// The local isPurchased value is rewritten only when it disagrees with the store.
			if(ispurchased!=myIsPurchased){
				inAppObj.setValueForKey(Costanti.KEY_DB_ISPURCHASED, ispurchased?"1":"0");
			}
			//AGGIORNA
			setState(ispurchased);
			isStateInit = true;
			
			// A product not yet owned goes straight to buy, posted 200 ms later on the thread that
			// delivered this callback.
			if(!ispurchased){
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						buy();
					}
				}, 200);
			}
		}else{
			AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
	        bld.setMessage("Impossibile effettuare il download dei prodotti");     
	        bld.create().show();
		}
	}
	/**
	 * Reads productID from the server data map; if it is absent or purchase.buy returns false, the
	 * alert_wait message is shown instead.
	 */
	private void buy(){
		CouchBaseServerData serverdata = inAppObj.getServerData();
		boolean test = false;
		if(serverdata.getDataMap().containsKey("productID")){
			test = purchase.buy((String)serverdata.getDataMap().get("productID"),(Activity) getContext());
		}
		if(!test){
			alert(getContext().getString(R.string.alert_wait));
		}
	}

	@Override
	public void onSetupFinished(PurchaseState statePurchase,String result) {
		if(statePurchase == PurchaseState.OK){
			loadingDialog = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
			loadingDialog.setCancelable(false);
	        if(!loadingDialog.isShowing()){loadingDialog.show();}
			if(!isStateInit){
				purchase.queryBillingStore(products);
			}
		}else{
			alert(getContext().getString(R.string.error_account_google));
		}
	}
	@Override
	public void onPurchaseFinished(PurchaseState statePurchase,ProductsInApp product) {
		// Records the purchase result and updates the image, but does not run playAction; that
		// happens on the next click.
		if(statePurchase==PurchaseState.OK&&product!=null){
			boolean ispurchased = product.isPurchased();
			inAppObj.setValueForKey(Costanti.KEY_DB_ISPURCHASED, ispurchased?"1":"0");
			setState(ispurchased);
		}
	}
	/**
	 * The controller must receive this view as its callback before init, and startSetupBilling
	 * runs only if initInAppBilling succeeded; the flow continues in onSetupFinished.
	 */
	private void setupInApp(){
		purchase = new PurchaseController(licenceKey, getContext());
		purchase.setCallBackInterface(this);
		boolean test = purchase.initInAppBilling();
		if(test){
			purchase.startSetupBilling();
		}
	}
	/**
	 * The activity forwards its activity results here; this returns false while billing has not
	 * been set up.
	 */
	public boolean setResultFromTabletizeActivity(int requestCode, int resultCode, Intent data){
		if(purchase!=null){
			return purchase.setResultFromActivity(requestCode, resultCode, data);
		}
		return false;
	}
	private void alert(String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);      
        bld.create().show();  
	}

	/**
	 * Returns true only for DOWN and UP, so the view consumes those; an UP counts as a click only
	 * if no earlier MOVE left rect.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rect  = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				plaFirstClick();
				mButton.setSelected(true);
				touched = true;
		    }else if (event.getAction() == MotionEvent.ACTION_UP) { 
		    	if(touched)click();
		   }else if (event.getAction() == MotionEvent.ACTION_MOVE) { 
		    	// Event coordinates are relative to v, so adding v's left and top puts them in the
		    	// same parent space as rect.
		    	if(!rect.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY())){
		    		mButton.setSelected(false);
		    		touched = false;
		    	}
		    	return false;
		   }else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
		    	mButton.setSelected(false);
		    	return false;
		   }else {
		        return false;
		   }
			
		return true;
	}
	/**
	 * Decision order: a purchased object replays its actions, a known but unpurchased one sets up
	 * billing or buys, and a missing object reruns the query unless one is already running.
	 */
	private void click(){
			mButton.setSelected(false);
			if(inAppObj!=null){
				if(checkIfPurchased(inAppObj)){
					setSwitchButton(true);
					playAction();
				}else{
					if(!isStateInit){
						setupInApp();
					}else{
						buy();
					}
				}
			}else{
				if(!searchCouch){	
					getCouchInAppProduct();
				}
			}
	}
	@Override
	public void onReplicatorFinished() {
			// Requeries only when a query saw replication, and clears the flag first so each
			// replication wait triggers one requery.
			if(requestQuery){
				requestQuery = false;
				getCouchInAppProduct();
			}
	}
	
	
	
}
