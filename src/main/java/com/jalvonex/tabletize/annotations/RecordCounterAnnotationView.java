/*
 * Shows, in a label, how many records a database query returns, or how many of them are marked
 * favourite. Both onAnnotationLayoutComplete and onRefreshCouchData start a background task that
 * parses the "database" param as JSON, merges filter overrides from the params, queries through
 * CouchBaseManager and converts the rows with TabletizeDatabaseManager. On the UI thread,
 * onPostExecute writes the count into medittext and hides the label while the count is zero or
 * less. A null result schedules another task four seconds later, and hideForced, which
 * showAnnotation reads, keeps the label down until a positive count arrives.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordCounterAnnotationView extends LabelAnnotationView {

	private String filterField=null;
	private int RecorderCounter = -1;
	private final int MAX_ATTEMPT =6;
	/**
	 * Counts null results; only the constructor sets it back to zero, so refreshes share one
	 * budget of MAX_ATTEMPT retries.
	 */
	private int counterAttempt =0;
	private boolean filterFavorite = false;
	/**
	 * Set when this class hides the label itself; while it is true showAnnotation returns false
	 * without asking the base class.
	 */
	private boolean hideForced = false;

	public RecordCounterAnnotationView(Context context, AttributeSet attrs,
			Annotation model, TabletizePageView parent) {

		super(context, attrs, model, parent);

		counterAttempt = 0;
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();
		if (getParams().containsKey(Constants.KEY_PARAMS_FILTERFIELD)) {
			filterField = getParams().get(Constants.KEY_PARAMS_FILTERFIELD);
		}
		// Only the exact filterField value "favorites" switches to counting favourites. Any other
		// value filters the records by that field.
		if(filterField!=null && filterField.equals(Constants.KEY_FAVORITES)){
			filterFavorite = true;
		}


	}

	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();
		// A visible label is hidden until a query result comes back; onPostExecute shows it again
		// only for a positive count.
		if(getVisibility()==View.VISIBLE){
			hideForced=true;
			hideAnnotation();
		}
		TabletizeRecordCounterSetupTask tak = new TabletizeRecordCounterSetupTask();
		tak.execute();
	}

	@Override
	protected boolean showAnnotation() {
		return !hideForced?super.showAnnotation():false;
	}

	@Override
	protected void onRefreshCouchData() {
		super.onRefreshCouchData();
		TabletizeRecordCounterSetupTask tak = new TabletizeRecordCounterSetupTask();
		tak.execute();
	}

	private class TabletizeRecordCounterSetupTask extends AsyncTask<Void,Void,ArrayList<CompleteObject>>{

        @Override
        protected ArrayList<CompleteObject> doInBackground(Void... params) {
        	ArrayList<CompleteObject> completeObjectArrayList=null;
        	// Without a "database" param the task returns null, which onPostExecute treats as a
        	// failed attempt and retries.
        	if(getParams().containsKey("database")){

            	HashMap<String,String> map=null;
            	try {
    				map=JSONUtils.jsonObjectStringToMap(getParams().get("database"));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            	if(map!=null){
            		// Unless counting favourites, a filterField or filterValue the params hold replaces the
            		// database's; one they lack keeps the database's.
            		if(!filterFavorite){
            			if(getParams().containsKey("filterField"))
            				map.put("filterField", RecordCounterAnnotationView.this.filterField);
            			if(getParams().containsKey("filterValue"))
            				map.put("filterValue", getParams().get("filterValue"));
            		}
            		String dbType= map.get("dbType");
            		String dataSource= map.get("dataSource");
            		String dbName=map.get("dbName");
            		String filterValue=map.get("filterValue");
            		// This local filterField is the query's filter and hides the member of the
            		// same name.
            		String filterField=map.get("filterField");

            		ResultQueryCouchBase resultQueryCouchBase=null;
        			try {
        				// Any exception from the query is swallowed and leaves the result null, so
        				// it counts as a failed attempt.
        				resultQueryCouchBase=CouchBaseManager.getIstance(getContext().getFilesDir(),getContext()).
        						getObjectByValue(filterValue,filterField,
        								dataSource,dbType,dbName,null);
        			} catch (Exception e) {
        				
        			}

        			if(resultQueryCouchBase==null){
                		return null;
                	}
                	// A state other than ok also ends with a null list, so it is retried as well.
                	if(resultQueryCouchBase.getState()== ResultQueryCouchBase.State.ok){
                		completeObjectArrayList=TabletizeDatabaseManager.getInstance().getCompleteObject(resultQueryCouchBase.getQueryData());
                	}
            	}

        	}

        	return completeObjectArrayList;
        }

		@Override
		protected void onPostExecute(ArrayList<CompleteObject> result) {

			// An empty list is not null: it gives a count of 0, hides the label and is not
			// retried.
			if( result != null ){
				if(!filterFavorite){
					RecorderCounter = result.size();
				}
				else{//devo contare tutti quelli che stanno nei preferiti
					RecorderCounter = countFavorites(result);
				}

				medittext.setText("" + RecorderCounter);

				if(RecorderCounter <=0){
					//Nessun record. Non mostro la label

					if(getVisibility()==View.VISIBLE){
						hideForced=true;
						hideAnnotation();
					}

				}else if(getVisibility()== View.INVISIBLE && hideForced){
					hideForced=false;
					showAnnotation();
				}

			}else{
				// With MAX_ATTEMPT 6, null results one to six each schedule a retry; the seventh
				// makes counterAttempt 7, stops retrying and hides the label.
				counterAttempt++;

				//se non torna niente riprovo dopo 4 secondi
				if (counterAttempt <= MAX_ATTEMPT){
					// onPostExecute runs on the UI thread, so this Handler posts the retry there
					// and the new task is started from the main thread.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							TabletizeRecordCounterSetupTask tak = new TabletizeRecordCounterSetupTask();
							tak.execute();
						}
					}, 4000);
				}else{
					if(getVisibility()==View.VISIBLE){
						hideForced=true;
						hideAnnotation();
					}
				}
			}
		}
	}

	/**
	 * Counts objects whose "favorite" value is the string "1"; a missing key, null or any other
	 * string is skipped, so "1", "0" and a missing key give 1.
	 */
	private int countFavorites(ArrayList<CompleteObject> result) {
		int count=0;
		for (CompleteObject tmp :result ){
			if(tmp.containsKey("favorite")){
				String favorite=(String) tmp.getValueForKey("favorite");
				if (favorite!=null && favorite.equals("1")){
					count++;
				}
			}
		}
		return count;
	}



	private static class Constants extends BaseConstants{
        private static final String KEY_FAVORITES = "favorites";
        private static final String KEY_PARAMS_FILTERFIELD = "filterField";        
    }

}
