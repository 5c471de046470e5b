/*
 * A page-overlay FrameLayout base class built from an Annotation model. The constructor copies the
 * model's params into mParams, creates an EventCapture when the model has events, and prepares two
 * animator listeners. On attach it registers a broadcast receiver for the model's notification
 * actions plus fixed ones, and a one-shot global layout listener. After the first layout pass it
 * runs the in/out animations and draws the rounded border. The receiver routes broadcasts to
 * protected hooks that subclasses override. On detach it unregisters the receiver, strips child
 * views and clears mParams, which onAnnotationAppear later refills.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotations.controllers.ATabAnnotationController;
import com.jalvonex.tabletize.commons.AnnotationAnimation;
import com.jalvonex.tabletize.commons.CustomBorderDrawable;
import com.jalvonex.tabletize.commons.EventCapture;
import com.jalvonex.tabletize.commons.IdentityValueFeedback;
import com.jalvonex.tabletize.commons.SingleRecordFeedbackListener;
import com.jalvonex.tabletize.commons.TabletizeAudioManager;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.TabletizePageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Listens for a global layout so that the border and slide offsets can use the view's real size
 * and position, which are not known at construction.
 */
public class AnnotationView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Key under which checkSourceType keeps a record's original dataSource when its sourceType is
	 * XML.
	 */
	public static String DATASOURCE_XML="dataSourceXML";

	/**
	 * Param whose value is a JSON object string; the receiver, getDbData and findIdDatabase each
	 * parse it into a map.
	 */
	public final static String KEY_PARAM_DATABASE = "database";

	public final static String KEY_PARAM_DATABASE_DATASOURCE = "dataSource";

	/**
	 * Broadcast action that toggles visibility; naming it in notificationType sets
	 * isHideShowRegistered, which turns off the automatic animation after layout.
	 */
	private static final String KEY_ACTION_HIDE = "hideAnnotation";

	private static final String KEY_PARAM_DATABASE_SOURCETYPE ="sourceType";

	private static final String PARAM_BORDER_RATIUS = "cornerRadius";

	private static final String PARAM_BORDER_WIDTH = "borderWidth";

	private static final String PARAM_BORDER_COLOR = "borderColor";

	private static final String PARAM_BCOLOR = "backgroundColor";

	/**
	 * Border values are filled by setCornerBorder from params and keep these defaults when parsing
	 * fails.
	 */
	protected float cornerRadius=0.0f;

	protected String borderColor=null;

	/**
	 * Working copy of the model's params and data; setParams(null) on disappear swaps in an empty
	 * map and onAnnotationAppear refills it.
	 */
	private HashMap<String, String> mParams;

	/**
	 * Stays 0 unless the model sets backgroundColor; setCornerBorder passes it to the border
	 * drawable, which then replaces the plain color set in the constructor.
	 */
	private int backgroundColor;

	protected int borderWidth=0;

	private AnnotationAnimation inAnimationModel;

	private AnnotationAnimation outAnimationModel;

	private ATabAnnotationController mController;

	protected boolean forcedVisibility=false;

	/**
	 * Set in onAttachedToWindow, which runs before the first layout callback, so
	 * onAnnotationLayoutComplete already sees it.
	 */
	private boolean isHideShowRegistered=false;

	/**
	 * Tells animListenerShowHide whether the running animator shows the view (show on start) or
	 * hides it (hide on end).
	 */
	private boolean performInAnimation=false;

	/**
	 * Visibility as tracked by this class; the hide toggle reads this flag, not getVisibility().
	 */
	private boolean isVisible=false;

	private boolean isLayoutCompleted=false;

	/**
	 * Last animator started by performAnimation(boolean); resetAnimationState plays it backwards
	 * to undo its offset or alpha.
	 */
	ObjectAnimator showHideAnimation=null;

	/**
	 * Non-null only when the model lists events; onTouchEvent then sends every touch to it.
	 */
	protected EventCapture eventCapture=null;

	protected BroadcastReceiver mReceiver;

	protected TabletizePageView mParent;

	/**
	 * Sound path taken in onAnnotationAppear from the firstSound param or from the application
	 * default; plaFirstClick plays it.
	 */
	protected String audioFirstClick;

	protected ATabAnnotationController getController() {
		return mController;
	}

	protected void setController(ATabAnnotationController mController) {
		this.mController = mController;
	}

	/**
	 * The source model; its own params (not mParams) decide receiver actions, animations and the
	 * database lookup.
	 */
	private Annotation mModeOriginal;

	/**
	 * Guards onAnnotationAppear so its setup runs once per appear/disappear cycle.
	 */
	private boolean mIsAppeared ;

	public Annotation getModelOriginal() {
		return mModeOriginal;
	}

	public void setModelOriginal(Annotation mModel) {
		this.mModeOriginal = mModel;
	}

	/*
	 * SI recomanda di non utilizzare questo valore all'interno della annotation:
	 * piu convenietente utilizzare 'onAnnotationAppear' per la modalita di inizializzazione
	 * e 'onAnnotationDisappear' per la distruzione
	 */
	public boolean isAppeared() {
		return mIsAppeared;
	}

	/**
	 * Clears any view animation, including the fill-after alpha from showAnnotation, and hands
	 * focus to the parent page, so mParent must be set. Always returns true.
	 */
	public boolean hideAnnotation() {
		setVisibility(View.INVISIBLE);
		clearAnimation();
		clearFocus();
		mParent.requestFocus();
		isVisible=false;
		return true;
	}

	/**
	 * A zero-duration alpha 0→1 with fillAfter replaces any alpha left by an earlier view
	 * animation with full opacity at once.
	 */
	protected boolean showAnnotation(){
		setVisibility(View.VISIBLE);
		AlphaAnimation alpha=new AlphaAnimation(0,1);
		alpha.setDuration(0);

		alpha.setFillAfter(true);
		startAnimation(alpha);
		isVisible=true;
		return true;
	}

	/**
	 * Hides the view, then plays the last animator backwards at zero duration with a single
	 * listener that shows the view at the end. For example, after ToLeft moved translationX from 0
	 * to -500, the reverse puts it back to 0 at once before the view is shown.
	 */
	private void resetAnimationState(){
		hideAnnotation();
		if(showHideAnimation!=null){
			showHideAnimation.removeAllListeners();
			showHideAnimation.setDuration(0);
			showHideAnimation.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					showAnnotation();
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}

			});
			showHideAnimation.reverse();
		}
	}

	/**
	 * Hook for the activity-pause broadcast; the payload is whatever Serializable the sender
	 * attached, possibly null.
	 */
	protected void onActivityPause(Serializable payload) {

	}

	/**
	 * The model must not be null and its params map must not be null, since the background-color
	 * check reads it without a guard.
	 */
	public AnnotationView(Context context, AttributeSet attrs, Annotation model,TabletizePageView parent) {

		super(context, attrs);
		setSoundEffectsEnabled(true);
		mParent=parent;
		setMeasureAllChildren(true);
		mModeOriginal=model;
		mParams=new HashMap<String, String>();
		// The model's params and data stand here from the start: subclasses read them when made.
		if (model.getParams()!=null) mParams.putAll(model.getParams());
		if (model.getData()!=null) mParams.putAll(model.getData());
		// Routes each broadcast action to a hook; which actions arrive depends on the filter built
		// in onAttachedToWindow.
		mReceiver=new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				// Refreshes only when the broadcast's dataSource equals the one in this
				// annotation's database param; if that param fails to parse, dbMap stays null and
				// nothing happens.
				if(intent.getAction().equals("couchUpdate")){
					HashMap<String, String> dbMap = null;
					try {
						dbMap = JSONUtils.jsonObjectStringToMap(getParams().get(KEY_PARAM_DATABASE));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if(dbMap!=null){
						String myDataSource=dbMap.get(KEY_PARAM_DATABASE_DATASOURCE);
						String dataSource=intent.getStringExtra(KEY_PARAM_DATABASE_DATASOURCE);
						if(dataSource!=null && dataSource.equals(myDataSource)){
							onRefreshCouchData();
						}
					}
				} else if(intent.getAction().equals("pagechange")) {
					// Subclasses opt in to hiding on page change through invalidateOnPageChange;
					// the notification hook is called in every case.
					if (invalidateOnPageChange()) hideAnnotation();
					processNotificationObject("pagechange",null);	
				} else if(intent.getAction().equals("resumeAdMob")){
					processNotificationObject("resumeAdMob",null);	
				} else if(intent.getAction().equals("pauseAdMob")){
					processNotificationObject("pauseAdMob",null);	
				} else if(intent.getAction().equals("destroyAdMob")){
					processNotificationObject("destroyAdMob",null);	
				} else if(intent.getAction().equals(TabletizeActivity.ACTIONONPAUSE)){
					Serializable payload=intent.getSerializableExtra("payload");
					onActivityPause(payload);
				} else if (intent.getAction().equals("requestFormData")) {
					Serializable payload=intent.getSerializableExtra("payload");
					processNotificationObject("requestFormData",payload);	
				} else if (intent.getAction().equals("sendFormData")) {
					Serializable payload=intent.getSerializableExtra("payload");
					processNotificationObject("sendFormData",payload);	
				} else {
					// Remaining actions come from notificationType, askListener or the
					// type-specific actions, and they are ignored when the intent carries no
					// payload.
					Serializable payload=intent.getSerializableExtra("payload");
					if(payload!=null){
						String action=intent.getAction();
						if(action.equals("askListener")) {
							sendAskRispListener();
						} 
						else if(intent.getAction().equals(KEY_ACTION_HIDE)){
							if(isVisible){
								isVisible=false;
								if(mModeOriginal.getAnimationOut() != null){
									performInAnimation=false;
									performAnimation(performInAnimation);
								}
								else{
									hideAnnotation();
								}
							}
							else{
								// Resetting first undoes the offset or alpha left by a previous
								// out animation, so the view does not come back off-screen or
								// transparent.
								resetAnimationState();
								isVisible=true;
								if(mModeOriginal.getAnimationIn()!=null){
									performInAnimation=true;
									performAnimation(performInAnimation);
								}
								else{
									if(showHideAnimation!=null) resetAnimationState();
									else showAnnotation();
								}
							}
						}	
						else {
							HashMap<String, String> finalpay;
							HashMap<String,String> payloadDatas=null;
							HashMap<String,String> payloadParams=null;
							// The payload is expected to be a map whose "datas" and "params"
							// entries are JSON strings. Each is parsed, its keys are renamed by
							// mapHashMap, and it is re-serialized. Example: with model map {title:
							// name} and datas {"name":"A"}, the hook receives datas {"title":"A"}.
							try{
								HashMap<String,String> payloadH= (HashMap<String,String>) payload;
								if(payloadH.containsKey("datas")){
									String paystring=payloadH.get("datas");
									payloadDatas=mapHashMap(JSONUtils.jsonObjectStringToMap(paystring));
								}
								if(payloadH.containsKey("params")){
									String paystring=payloadH.get("params");
									payloadParams=mapHashMap(JSONUtils.jsonObjectStringToMap(paystring));
								}
								finalpay= new HashMap<String, String>();
								finalpay.put("datas", JSONUtils.mapToJSONString(payloadDatas));
								finalpay.put("params", JSONUtils.mapToJSONString(payloadParams));
								processNotificationObject(action, finalpay);
							}
							catch (Exception e) {
								// If the cast or a parse throws, the hook gets the raw payload
								// instead.
								processNotificationObject(action, payload);
							}
						}
					}
				}

			}
		};


		List<HashMap<String, String>> eventString=getModelOriginal().getEvents();
		if(eventString!=null && eventString.size()>0){
			eventCapture =new EventCapture(getContext(),eventString);
		}

		// Unguarded read of the model's params; the constructor precondition above covers it.
		if (getModelOriginal().getParams().containsKey(AnnotationView.PARAM_BCOLOR)){
			backgroundColor=TabletizeUtils.getColorFromJSON( 	getModelOriginal().getParams().get(AnnotationView.PARAM_BCOLOR));
			setBackgroundColor(backgroundColor);
		}

		inAnimationModel=mModeOriginal.getAnimationIn();
		outAnimationModel=mModeOriginal.getAnimationOut();

		// Used by performAnimation(boolean). On start it shows the view only for an in animation;
		// on end it hides the view only for an out animation. The start and end sounds come from
		// inAnimationModel in both directions.
		animListenerShowHide=new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if(performInAnimation)
					showAnnotation();
				if(inAnimationModel!=null && inAnimationModel.getSoundStartResource()!=null){
					TabletizeAudioManager.getInstance().playAudio(inAnimationModel.getSoundStartResource(),false, getContext());
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

				if(inAnimationModel!=null && inAnimationModel.getSoundEndResource()!=null)
					TabletizeAudioManager.getInstance().playAudio(inAnimationModel.getSoundEndResource(),false, getContext());
				if(!performInAnimation)
					hideAnnotation();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}


		};

		// Used by the sequential set after layout; each animator in the set shows the view when it
		// starts.
		animListenerInOut=new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				showAnnotation();
				if(inAnimationModel!=null && inAnimationModel.getSoundStartResource()!=null){
					TabletizeAudioManager.getInstance().playAudio(inAnimationModel.getSoundStartResource(),false, getContext());
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if(inAnimationModel!=null && inAnimationModel.getSoundEndResource()!=null)
					TabletizeAudioManager.getInstance().playAudio(inAnimationModel.getSoundEndResource(),false, getContext());
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}


		};
	}

	/**
	 * A null argument becomes an empty map, so mParams is never null after this call.
	 */
	public void setParams(HashMap<String, String> mParams) {
		if(mParams!=null) {
			this.mParams = mParams;
		} else {
			this.mParams=new HashMap<String, String>();
		}
	}

	public HashMap<String, String> getParams() {
		if(mParams==null) {
			mParams = new HashMap<String, String>();
		}
		return mParams;
	}

	// Renames payload keys according to the annotation's map (target key <- source key)
	private HashMap<String, String> mapHashMap(Serializable payload) {
		HashMap<String, String> payHash = (HashMap<String, String>) payload;
		if (mModeOriginal.getMap() != null) {
			for (String mapKey : mModeOriginal.getMap().keySet()) {
				String mapValue = mModeOriginal.getMap().get(mapKey);
				if (mapValue != null && payHash.containsKey(mapValue)) {
					payHash.put(mapKey, payHash.get(mapValue));
					payHash.remove(mapValue);
				}
			}
		}
		return payHash;
	}

	/**
	 * Hook called when a couchUpdate broadcast names this annotation's dataSource.
	 */
	protected void onRefreshCouchData() {
	}

	/**
	 * Called on the worker thread started by getDbData, not the UI thread; it gets an empty list
	 * when the query fails or is not ok.
	 */
	protected void onGetDbDataLoaded(ArrayList<CompleteObject> result) {
	}

	/**
	 * Runs the query on a new thread. The database JSON must hold dbType, dataSource and dbName; a
	 * missing one throws on toString, the exception is printed and the hook is not called.
	 * filterValue and filterField come from the database object first, otherwise from mParams.
	 */
	protected void getDbData(){
		final Thread t=new Thread(new Runnable(){
			@Override
			public void run() {
				if(getParams().containsKey(KEY_PARAM_DATABASE)){
					try {
						HashMap<String,Object> database=JSONUtils.jsonObjectStringToMapObj(getParams().get(KEY_PARAM_DATABASE));
						if(database!=null){
							String dbType=database.get("dbType").toString();
							String dataSource=database.get(KEY_PARAM_DATABASE_DATASOURCE).toString();
							String dbName=database.get("dbName").toString();
							String filterValue=null;
							String filterField=null;
							if(database.containsKey("filterValue"))
								filterValue	=database.get("filterValue").toString();
							else if(getParams().containsKey("filterValue"))
								filterValue	=getParams().get("filterValue").toString();
							if(database.containsKey("filterField"))
								filterField=database.get("filterField").toString();
							else if(getParams().containsKey("filterField"))
								filterField=getParams().get("filterField").toString();
							if(dbType!=null && dataSource!=null && dbName!=null){
								ResultQueryCouchBase resultQuery=CouchBaseManager.getIstance(getContext().getFilesDir(),getContext()).getObjectByValue(filterValue, filterField, dataSource, dbType, dbName,null);
								ArrayList<CompleteObject> result=new ArrayList<CompleteObject>();
								if(resultQuery!=null && resultQuery.getState()==ResultQueryCouchBase.State.ok){
									result=TabletizeDatabaseManager.getInstance().getCompleteObject(resultQuery.getQueryData());
								}
								onGetDbDataLoaded(result);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					} 


				}
			}
		});
		t.start();
	}	

	/**
	 * One-shot: the listener removes itself after the first callback. Animations run before the
	 * border is drawn, and by then getWidth/getHeight are set for the drawable.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		onAnnotationLayoutComplete();
		setCornerBorder();
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	/**
	 * Default false; subclasses return true to be hidden on every pagechange broadcast.
	 */
	protected boolean invalidateOnPageChange() {
		return false;
	}

	/**
	 * Sets isVisible from the model's hidden flag. The automatic animation is skipped when the
	 * hide action is registered, because that broadcast then drives animations.
	 */
	protected void onAnnotationLayoutComplete() {
		setLayoutCompleted(true);
		if(getModelOriginal().isHidden())isVisible=false;
		else isVisible=true;
		if(!isHideShowRegistered) performAnimation();
		}

	/**
	 * Does nothing when the model has neither animation. With an in animation the view is hidden
	 * first, so it stays invisible until the in animator's start listener shows it. The in and out
	 * animators play one after the other.
	 */
	private void performAnimation() {
		synchronized (this) {
			if (mModeOriginal.getAnimationIn() == null
					&& mModeOriginal.getAnimationOut() == null)
				return;
			this.clearAnimation();
			if (mModeOriginal.getAnimationIn() != null){
				hideAnnotation();
			}
			AnimatorSet set = new AnimatorSet();
			List<Animator> animList = new ArrayList<Animator>();
			if (inAnimationModel != null) {
				ObjectAnimator inAnimation = modelToAnimation(inAnimationModel);
				inAnimation.addListener(animListenerInOut);
				animList.add(inAnimation);
			}
			if (outAnimationModel != null) {
				ObjectAnimator outAnimation = modelToAnimation(outAnimationModel);
				outAnimation.addListener(animListenerInOut);
				animList.add(outAnimation);
			}
			if (!animList.isEmpty()) {
				set.playSequentially(animList);
				set.start();
			}
		}
	}

	private Animator.AnimatorListener animListenerShowHide;

	private Animator.AnimatorListener animListenerInOut;

	/**
	 * Starts one animator for the requested direction and keeps it in showHideAnimation for later
	 * reversal; the in branch runs only when the cached inAnimationModel is non-null.
	 */
	public void performAnimation(boolean inAnimation) {

		synchronized (this) {
			if (mModeOriginal.getAnimationIn() == null
					&& mModeOriginal.getAnimationOut() == null)
				return;
			if(inAnimation){
				AnnotationAnimation  intAnimationModel = mModeOriginal.getAnimationIn();
				if(inAnimationModel!=null) {
					showHideAnimation=modelToAnimation(intAnimationModel);
					showHideAnimation.addListener(animListenerShowHide);
					showHideAnimation.start();
				}
			} else {
				AnnotationAnimation  outAnimationModel = mModeOriginal.getAnimationOut();
				if (outAnimationModel != null) {
					showHideAnimation=modelToAnimation(outAnimationModel);
					showHideAnimation.addListener(animListenerShowHide);
					showHideAnimation.start();
				}             
			}
		} 
	}

	@SuppressWarnings("deprecation")
	private ObjectAnimator modelToAnimation(AnnotationAnimation animModel) {
		ObjectAnimator result=null;
		View parent = (View) getParent();
		int parentW=0;
		int parentH=0;
		float topStart = 0;
		float rightStart=0;
		float leftStart=0;
		float bottomStart=0;

		if(parent!=null) {
			parentW=parent.getWidth();
			parentH=parent.getHeight();
			topStart = -getTop()-this.getHeight();
			bottomStart=parentH-getTop();
			leftStart=-getLeft()-getWidth();
			rightStart=parentW-getLeft();
		} else {
			// With no parent the display size stands in for the parent bounds, and the context
			// must be an Activity for the cast.
			Display display=((Activity)getContext()).getWindowManager().getDefaultDisplay();
			parentW=display.getWidth();
			parentH=display.getHeight();
			topStart = -getTop()-this.getHeight();
			bottomStart=parentH-getTop();
			leftStart=-getLeft()-getWidth();
			rightStart=parentW-getLeft();
		}

		switch (animModel.getType()) {
		case FadeIn:
			result = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
			break;
		case FadeOut:
			result =   ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
			break;
		case FromLeft:
			result =  ObjectAnimator.ofFloat(this, "translationX",
					leftStart, 0f);
			break;
		case ToLeft:
			result =  ObjectAnimator.ofFloat(this, "translationX", 0f,
					leftStart);
			break;
		case FromRight:
			result =   ObjectAnimator.ofFloat(this, "translationX",
					rightStart, 0f);
			break;
		case ToRight:
			result =  ObjectAnimator.ofFloat(this, "translationX", 0f,
					rightStart);
			break;
		case FromBottom:
			result = ObjectAnimator.ofFloat(this, "translationY",
					bottomStart, 0f);
			break;
		case ToBottom:
			result =  ObjectAnimator.ofFloat(this, "translationY", 0f,
					bottomStart);
			break;
		case FromTop:
			result = ObjectAnimator.ofFloat(this, "translationY",
					topStart, 0f);
			break;
		case ToTop:
			result =  ObjectAnimator.ofFloat(this, "translationY", 0f,
					topStart);
			break;
		// Types not listed leave result null, and null is returned.
		default:
			break;
		}
		// Delay and duration are set only when the model has a page; the start delay is the model
		// delay plus the page transition delay, for example 200 + 300 = 500 ms.
		if(result!=null && mModeOriginal.getPage()!=null) {
			result.setStartDelay(animModel.getDelay()+mModeOriginal.getPage().getTransitionAnimationDelay());
			result.setDuration(animModel.getDuration());
		}
		return result;
	}

	/**
	 * Hook that gets action names from the receiver; object is null, the raw payload, or the
	 * re-serialized datas/params map.
	 */
	protected void processNotificationObject(String action, Serializable object) {


	}	

	/**
	 * Answers askListener with this annotation's id and the result of onAskListener. A null result
	 * sends nothing. The context must be a TabletizeActivity.
	 */
	private void sendAskRispListener() {
		SingleRecordFeedbackListener feedback=new SingleRecordFeedbackListener();
		IdentityValueFeedback result=new IdentityValueFeedback();
		feedback.setId(getModelOriginal().getId());
		feedback.setReceived(true);
		result=onAskListener(result);
		if(result!=null){
			feedback.setIdentityAndValue(result);
			((TabletizeActivity)getContext()).commandFromAnnotation("askRispListener", feedback);
		}
	}

	protected IdentityValueFeedback onAskListener(IdentityValueFeedback result){
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With an EventCapture, that capture decides whether every touch is consumed; otherwise
		// the default View handling applies.
		return eventCapture!=null ? isEventEnabled(event) : super.onTouchEvent(event);
	}

	/**
	 * Any evaluated touch marks a show-once model as shown, even outside the view. The hit rect is
	 * in parent coordinates, so the event coordinates must be too. Inside the rect, a complex
	 * gesture returns true; otherwise isUserInteractionEnabled decides. Outside, the result is
	 * false.
	 */
	public boolean evaluateTouchEvent(MotionEvent event){
		if(this.mModeOriginal.isShowOnce()) this.mModeOriginal.setIsShowed(true);
		Rect hitRect = new Rect();
		boolean result=false;
		getHitRect(hitRect);
		if(hitRect.contains((int)event.getX(), (int)event.getY())){
			if (eventCapture!=null){
				result=eventCapture.isGestureComplex();
				if(result) return result;
			}
			result=isUserInteractionEnabled();
		}
		return result;
	}

	private boolean isEventEnabled(MotionEvent event){
		return eventCapture!=null ? eventCapture.onTouchEvent(event) : false;
	}

	/**
	 * Default false, so base annotations never claim touches in evaluateTouchEvent.
	 */
	protected boolean isUserInteractionEnabled(){
		return false;
	}

	protected void annotationReady(){
		mParent.annotationReady(this);
	}

	/**
	 * Also called from onDetachedFromWindow; it swaps in an empty params map, so the next
	 * onAnnotationAppear must refill it.
	 */
	public synchronized void onAnnotationDisappear() {
		mIsAppeared=false;
		setParams(null);
	};

	/**
	 * Order: set visibility from the hidden flag; refill mParams from the model (data overwrites
	 * params on duplicate keys); when canReceiveParams is present, copy page JSON params over them
	 * if its value is a non-zero integer; apply the key map, copying values and keeping source
	 * keys; pick the first-click sound; set accessibility; resolve the database record.
	 */
	public synchronized  void onAnnotationAppear() {
		if(!mIsAppeared){
			mIsAppeared=true;
			if( getModelOriginal().isHidden() ){
				boolean hidden=hideAnnotation();
				if(hidden) isVisible=false;
			}
			else
			{
				showAnnotation();
			}
			if (mModeOriginal.getParams()!=null) mParams.putAll(mModeOriginal.getParams());
			if (mModeOriginal.getData()!=null) mParams.putAll(mModeOriginal.getData());
			if (mModeOriginal.getParams().containsKey("canReceiveParams") ) {
				try {
					// A non-numeric value throws, is printed and skips only the page params; the
					// key map below still runs even when the value is 0.
					if (Integer.parseInt(mModeOriginal.getParams().get("canReceiveParams")) != 0) {
						if ((mModeOriginal.getPage() != null) && (mModeOriginal.getPage().getPageJsonParams()!=null)) {
							updatePageJsonParams();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
				if (mModeOriginal.getMap()!=null) {
					for(String mapKey : mModeOriginal.getMap().keySet()) {
						String mapValue = mModeOriginal.getMap().get(mapKey);
						if (mapValue!=null && mParams.containsKey(mapValue)) {
							mParams.put(mapKey, mParams.get(mapValue));
						}
					}
				}

			} 
			if(mParams!=null) {
				String field=mParams.get("firstSound");
				if(field==null)	{
					Context context =getContext();
					if(context instanceof TabletizeActivity){
						TabletizeActivity activity=(TabletizeActivity)context;
						field=activity.getCurrentApplication().getFirstSound();
					}
				}
				if(field!=null) audioFirstClick=field;
			}
			setAccessibility();
			findIdDatabase();
		}
	}

	/**
	 * An accessibility param makes the view focusable and uses the text as its content description
	 * for screen readers.
	 */
	private void setAccessibility() {
		String field=mParams.get("accessibility");
		if(field!=null){
			setFocusable(true);
			setContentDescription(field);
		}	
	}

	/**
	 * Finds the app database record whose id matches the id in the model's database param and
	 * stores that record as JSON in mParams. Records without an id are skipped, and when several
	 * match, the last one wins. If serialization fails, null is stored.
	 */
	private void findIdDatabase() {
		if(getModelOriginal().getParams().containsKey(KEY_PARAM_DATABASE)){
			HashMap<String, String> db=null;
			try {
				db = JSONUtils.jsonObjectStringToMap(getModelOriginal().getParams().get(KEY_PARAM_DATABASE));
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
			if(db!=null) {
				TabletizeActivity activity=(TabletizeActivity)getContext();
				ArrayList<HashMap<String, String>> dbArray=activity.getCurrentApplication().getDbArray();
				String id=db.get("id");
				if(id!=null && dbArray!=null){
					for(HashMap<String, String> dbrecord : dbArray) {
						if(dbrecord.containsKey("id")){
							String idRecord=dbrecord.get("id");
							if(idRecord.equals(id)) {
								String hasmapString=null;
								HashMap<String,String> resulthash=checkSourceType(dbrecord,id);
								try {
									hasmapString= JSONUtils.mapToJSONString(resulthash);
								} catch (Exception e) {
									e.printStackTrace();
								}
								mParams.put(KEY_PARAM_DATABASE,hasmapString);

							}
						}
					}
				}
			}
		}	
	}

	/**
	 * Works on a copy, so the app's record is unchanged. For XML sources, id "7" with dataSource
	 * "feed.xml" yields dataSource "db_7" and dataSourceXML "feed.xml".
	 */
	private HashMap<String, String> checkSourceType(
			HashMap<String, String> dbrecord,String id) {
		HashMap<String,String> result=new HashMap<String, String>();
		result.putAll(dbrecord);
		if(result.containsKey(KEY_PARAM_DATABASE_SOURCETYPE) && result.get(KEY_PARAM_DATABASE_SOURCETYPE).equals("XML")) {
			String localName="db_"+id;
			String datasourceOriginal=result.get(AnnotationView.KEY_PARAM_DATABASE_DATASOURCE);
			result.put(DATASOURCE_XML, datasourceOriginal);	
			result.put(AnnotationView.KEY_PARAM_DATABASE_DATASOURCE, localName);
		}
		return result;
	}

	/**
	 * Plays the first-click sound chosen in onAnnotationAppear, if there is one.
	 */
	protected void plaFirstClick() {
		if(audioFirstClick!=null){
			TabletizeAudioManager.getInstance().playAudio(audioFirstClick,false, getContext());
		}
	}

	@SuppressWarnings("deprecation")
	private void setCornerBorder() {

		if(!mParams.containsKey("immaginePulsante")){
			try {
				cornerRadius=Float.parseFloat(mParams.get(PARAM_BORDER_RATIUS));
				borderWidth=Integer.parseInt(mParams.get(PARAM_BORDER_WIDTH));
				borderColor=mParams.get(PARAM_BORDER_COLOR);
			} catch (Exception e) {
			}	
			RoundRectShape rect=new RoundRectShape(new float[]{cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius},null, null);
			CustomBorderDrawable bg=new CustomBorderDrawable(getHeight(), getWidth(), rect,(int)(this.mModeOriginal.getScale()*borderWidth), TabletizeUtils.getColorFromJSON(borderColor), backgroundColor,(int)(cornerRadius*mModeOriginal.getScale()));
			bg.getPaint().setDither(true);
			bg.setDither(true);
			bg.getPaint().setAntiAlias(true);
			if(DeviceUtils.isJelly())
				setBackground(bg);
			else
				setBackgroundDrawable(bg);
		} else{
			setBackgroundColor(0);
		}
	}

	/**
	 * Page values overwrite mParams entries that have the same key.
	 */
	private void updatePageJsonParams() {
		HashMap<String, String> localParams = mParams;
		HashMap<String, String> pageParams = mModeOriginal.getPage().getPageJsonParams();
		Iterator<String> keys = pageParams.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			localParams.put(key, pageParams.get(key));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		IntentFilter intentFilter = new IntentFilter();
		if ((getModelOriginal().getParams() != null && getModelOriginal().getParams()
				.get("notificationType") != null) || getModelOriginal().getType().equals("AugmentedRealityAnnotationView")) {
			if(getModelOriginal().getType().equals("AugmentedRealityAnnotationView")){
				intentFilter.addAction("disablear");
				intentFilter.addAction("enablear");
			} else {
				String[] parts = getModelOriginal().getParams()
						.get("notificationType").split(",");
				for (int i = 0; i < parts.length; i++){
					if(parts[i].equals(KEY_ACTION_HIDE))
						isHideShowRegistered=true;
					intentFilter.addAction(parts[i]);

				}
			}
		}
		intentFilter.addAction("requestFormData");
		intentFilter.addAction("sendFormData");

		intentFilter.addAction("pauseAdMob");
		intentFilter.addAction("resumeAdMob");
		intentFilter.addAction("destroyAdMob");
		intentFilter.addAction("pagechange"); 
		intentFilter.addAction(TabletizeActivity.ACTIONONPAUSE); 
		if(getModelOriginal().getParams().containsKey(KEY_PARAM_DATABASE)){
			intentFilter.addAction("couchUpdate");	
		}
		if (getModelOriginal().getType().equals("ListenerAnnotationView")) {
			intentFilter.addAction("askRispListener"); 
		} else {
			intentFilter.addAction("askListener");
		}
		if (getModelOriginal().getType().equals("AudioPlayAnnotationView")) {
			intentFilter.addAction("broadcastAudioService");
		}
		TabletizeActivity.getBroadcastManager().registerReceiver(
				mReceiver, intentFilter);
		// Added on every attach; it is removed after the first layout or on detach.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			TabletizeActivity.getBroadcastManager().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unbindViewGroupReferences(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		onAnnotationDisappear();
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	/**
	 * Dialog button hooks with an id chosen by the caller; empty here.
	 */
	public void annotationDialogPositiveClick(int id) {
	}

	public void annotationDialogNegativeClick(int id) {
	}

	/**
	 * Depth first, it clears listeners and drawable callbacks on every descendant, then removes
	 * the children; the group itself is not passed to unbindViewReferences.
	 */
	private static void unbindViewGroupReferences (ViewGroup viewGroup) {
		int nrOfChildren = viewGroup.getChildCount();
		for (int i = 0; i < nrOfChildren; i++) {
			View view = viewGroup.getChildAt(i);
			unbindViewReferences(view);
			if (view instanceof ViewGroup)
				unbindViewGroupReferences((ViewGroup) view);
		}
		try {			
			viewGroup.removeAllViews();
		} catch (Throwable mayHappen) {}
	}

	/**
	 * Each setter has its own try, so one failure does not stop the others. Drawable callbacks are
	 * cleared and WebViews are destroyed.
	 */
	private static void unbindViewReferences (View view) 
	{
		try {
			view.setOnClickListener(null);	
		} catch (Throwable mayHappen) {}
		try {
			view.setOnCreateContextMenuListener(null);	
		} catch (Throwable mayHappen) {}
		try {
			view.setOnFocusChangeListener(null);	
		} catch (Throwable mayHappen) {}
		try {
			view.setOnKeyListener(null);	
		} catch (Throwable mayHappen) {}
		try {
			view.setOnLongClickListener(null);	
		} catch (Throwable mayHappen) {}		
		try {
			view.setOnClickListener(null);	
		} catch (Throwable mayHappen) {}
		Drawable d = view.getBackground();
		if (d != null)
			d.setCallback(null); 
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			d = imageView.getDrawable();
			if (d != null)
				d.setCallback(null);
			imageView.setImageDrawable(null); 
		}
		if (view instanceof WebView) {
			((WebView) view).destroyDrawingCache();
			((WebView) view).destroy();

		}
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	/**
	 * Becomes true after the first global layout and is not reset on detach.
	 */
	public boolean isLayoutCompleted() {
		return isLayoutCompleted;
	}

	public void setLayoutCompleted(boolean isLayoutCompleted) {
		this.isLayoutCompleted = isLayoutCompleted;
	}
	
	/**
	 * Needs a context that can host a dialog; shows a single OK button that calls the given
	 * listener.
	 */
	public void showGenericAlert(String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
		bld.setTitle(title);
		bld.setMessage(message);
		bld.setNeutralButton(getContext().getString(R.string.ok), listener);
		bld.create().show();
	}
	
	/**
	 * Same single-button dialog, with the app's connection-error text as the message.
	 */
	public void showOffLineAlert(DialogInterface.OnClickListener listener) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
		bld.setMessage(getContext().getString(R.string.error_connection2));
		bld.setNeutralButton(getContext().getString(R.string.ok), listener);
		bld.create().show();
	}
	
}
