package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.commons.ATabletizeOperation;
import com.jalvonex.tabletize.commons.SingleRecordFeedbackListener;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 
 * This class implements button that if pressed fires an event with data about document context. The data is rappresented by a JSon object.
 * The operation run on the collected data is a java class loaded by name.
 * 
 */
public class ListenerAnnotationView extends AnnotationView implements
		android.view.View.OnClickListener{

	/** Costanti **/
	private static class Costanti {

		/** Parametro in ingresso, paraedro in cui sono contenuti i dati del profilo **/
		protected static final String KEY_DATAS_PROFILE = "operationJson";

		private static final String KEY_PARAM_OPERATION="operation";
		// Chiave in ingresso che contiene il nome del file corrispond to the annotation image
		private static final String KEY_PARAM_BUTTONIMAGE = "immaginePulsante";
		// Chiave in ingresso che contiene il nome del file corrispond to the action "up" key
		private static final String KEY_PARAM_BUTTONIMAGEUP = "immaginePulsanteuP";
		// Chiave in ingresso che indica se il pulsante e' abilitato
		private static final String KEY_PARAM_BUTTONENABLED = "isButtonEnabled";
	}

	// Annotation name
	public static final String NAME_ANNOTATION = "ListenerAnnotationView";

	// Standard Fields
	public static final String DEFAULT_RISPASK = "askRispListener";
	public static final String DEFAULT_ASK = "askListener";
	public static final String DEFAULT_ID = "id";

	// Data Store
	private Boolean Enabled;
	private List<SingleRecordFeedbackListener> feedbackList = null;

	// Data Fields
	private String jsonOperation;

	private ATabletizeOperation mOperation = null;
		
	// Graphic ELements
	private LazyLoadingImageLayout imageView;
	
	public ListenerAnnotationView(Context context, AttributeSet attrs,Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
		// Init the view and grab the image view
		LayoutInflater.from(getContext()).inflate(
				R.layout.buttoncontrol_layout, this, true);

		imageView = (LazyLoadingImageLayout) findViewById(R.id.controlbutton_image);
		imageView.setOnClickListener(this);
				
		// Control Settings
		jsonOperation = getParams().get(Costanti.KEY_DATAS_PROFILE);
		
		if (getParams().get(Costanti.KEY_PARAM_BUTTONENABLED) != null) {
			// The flag must be an integer string: "0" disables, any other number enables, and
			// non-numeric text makes the constructor throw.
			Enabled = Integer.parseInt(getParams().get(
					Costanti.KEY_PARAM_BUTTONENABLED)) != 0;
		} else {
			Enabled = true;
		}

		// Check for the enable options
		imageView.setAlpha(255);
		if ((Enabled != null) && (!Enabled)) {
			imageView.setOnClickListener(null);
			imageView.setAlpha(100);
		}

		List<Annotation> listannotation = model.getPage().getAnnotationObjects();
		feedbackList = new ArrayList<SingleRecordFeedbackListener>();
		// One feedback slot is made per other annotation on the page. This annotation's own id is
		// skipped, so it never waits for itself.
		for (int i = 0; i < listannotation.size(); i++) {
			long id1= this.getModelOriginal().getId();
			long id2=listannotation.get(i).getId();
		if (id1!= id2){
			SingleRecordFeedbackListener feedback = new SingleRecordFeedbackListener();
			feedback.setId(listannotation.get(i).getId());
			this.feedbackList.add(feedback);
		}
		}
		String operationName = getParams().get(Costanti.KEY_PARAM_OPERATION);
		// Load the operation class by name
		Class<?> mClass = null;
		try {
			// The parameter is a simple class name resolved inside the operation package, e.g.
			// "Foo" becomes com.jalvonex.tabletize.annotations.operation.Foo.
			mClass = Class.forName("com.jalvonex.tabletize.annotations.operation." + operationName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Find the operation constructor from java introspection
		Constructor<?> constructor = null;
		try {
			// The operation needs a public (String, Context) constructor. If the class was not
			// found, mClass is null and the exception here is printed, so constructor and
			// mOperation stay null.
			constructor = mClass.getConstructor(String.class, Context.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Generate the new operation
		if (constructor != null) {
			try {
				// jsonOperation is null when the profile key is absent, and is passed on as is.
				mOperation = (ATabletizeOperation) constructor.newInstance((Object) jsonOperation,getContext());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();

		// Retrieve the image name
		String imgFile;
		try {
			imgFile = getParams().get(Costanti.KEY_PARAM_BUTTONIMAGE);

			// Set the correct Image if found
			String filePath = ResourceUtils.getResourcePath(imgFile);
			// A local resource file wins over treating the name as a URL. With no name at all,
			// only the progress indicator is hidden.
			if (filePath != null && new File(filePath).exists()) {
				this.imageView.setImagePath(filePath, this.getModelOriginal().getId());
			} else if (imgFile != null) {
				this.imageView.setImageUrl(imgFile, this.getModelOriginal()
						.getId());
			} else {
				this.imageView.hideProgressIndicator();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		HashMap<String, String> mpayload = new HashMap<String, String>();
		mpayload.put("default", "null");
		((TabletizeActivity) this.getContext()).commandFromAnnotation(
				DEFAULT_ASK, mpayload);
	}

	@Override
	protected void processNotificationObject(String action,
			Serializable object) {
		if (action.equals(DEFAULT_RISPASK)) {
			// Response Event

			SingleRecordFeedbackListener feedback = null;
			// For this action the payload is cast to a feedback record; any other type throws
			// here.
			feedback = (SingleRecordFeedbackListener) object;

			testFeedbackCompleted(feedback);
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String, String> mpayload = (HashMap<String, String>) object;
			// Only "true" or "false" changes the button; alpha 255 means active and 100 means
			// dimmed, as in the constructor.
			// pagechange and the AdMob notices come without a payload.
			if (mpayload != null && mpayload.containsKey("state")) {
				String act = mpayload.get("state");
				if (!(act == null)) {
					if (act.equals("true")) {
						this.imageView.setOnClickListener(this);
						this.imageView.setAlpha(255);
					}
					if (act.equals("false")) {
						this.imageView.setOnClickListener(null);
						this.imageView.setAlpha(100);
					}
				}
			}
		}
	}

	private void testFeedbackCompleted(SingleRecordFeedbackListener feedback) {
		// Inserisco il dato ricevuto
		Boolean isCompleted = true;
		for (int i = 0; i < this.feedbackList.size(); i++) {
			if (this.feedbackList.get(i).getId() == feedback.getId()) {
				// A repeated reply for the same id replaces the earlier one. A reply whose id
				// matches no slot is dropped, but completion is still rechecked.
				this.feedbackList.set(i, feedback);
			}
			if (this.feedbackList.get(i).isReceived() == false) {
				isCompleted = false;
			}
		}
		// The operation runs only when every slot has been received. A page with no other
		// annotations leaves the list empty, so nothing ever runs. Nothing runs either when the
		// operation class could not be built.
		if ((isCompleted) && (this.feedbackList.size() > 0) && (this.mOperation != null)) {
				this.mOperation.execute(feedbackList);
				// Start a new round with empty slots for the same ids
				List<SingleRecordFeedbackListener> freshList = new ArrayList<SingleRecordFeedbackListener>();
				for (SingleRecordFeedbackListener old : this.feedbackList) {
					SingleRecordFeedbackListener slot = new SingleRecordFeedbackListener();
					slot.setId(old.getId());
					freshList.add(slot);
				}
				this.feedbackList = freshList;
		}
	}
}
