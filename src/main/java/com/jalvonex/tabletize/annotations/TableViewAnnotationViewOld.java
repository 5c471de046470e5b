/*
 * Shows a list of feed items inside a page annotation and opens a template page for the item the
 * user taps. After layout, the controller is asked to load the feed named by the RSSURL parameter.
 * The items come back through onDataLoaded as maps from field names to values. That method moves
 * to the UI thread, fills the list through RSSNewsAdapter and hides the spinner. Each click packs
 * the chosen item into a new TemplateHTMLView model and starts AnnotationActivity with it.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotationactivities.AnnotationActivity;
import com.jalvonex.tabletize.annotations.controllers.TableViewControllerOld;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.SerializationUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Annotation view showing an RSS feed as a list; loading the feed
 * is delegated to the TableViewControllerOld object.
 *
 */
public class TableViewAnnotationViewOld extends AnnotationView {

	private String mCustomImage;
	private String mRSSUrl;
	private ProgressBar mProgress;

	public TableViewAnnotationViewOld(Context context, AttributeSet attrs,
			Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
		LayoutInflater.from(getContext()).inflate(R.layout.annotation_tableview, this, true);
		setController(new TableViewControllerOld(this));
		// Both values are read from the annotation's params, so a missing key leaves the field
		// null; the URL is then passed unchanged to loadData.
		mCustomImage = getParams().get(Constants.KEY_PARAM_CUSTOMIMAGE);
		mRSSUrl = getParams().get(Constants.KEY_PARAM_RSSURL);

		mProgress = (ProgressBar) findViewById(R.id.loading_progress);

	}

	@Override
	protected void onAnnotationLayoutComplete() {
		// The feed is requested here rather than in the constructor, so the controller is already
		// set and the URL already read when loading begins.
		super.onAnnotationLayoutComplete();
		((TableViewControllerOld)getController()).loadData(mRSSUrl, "RSS");
	}

	/**
	 * This may be called off the UI thread, because all view work is posted through runOnUiThread.
	 * The cast requires the view's context to be an Activity, or it throws ClassCastException.
	 */
	public void onDataLoaded(final ArrayList<HashMap<String, String>> data) {
		Activity activity = (Activity) this.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RSSNewsAdapter adapter = new RSSNewsAdapter(getContext(), data);
				ListView listview = (ListView) findViewById(R.id.content_list);
				listview.setAdapter(adapter);

				mProgress.setVisibility(View.INVISIBLE);

				// Event on click in item list
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The position indexes the same list the adapter shows, so tapping row 3
                        // reads data.get(3).
                        HashMap<String, String> itemData = data.get(position);

						// Page and application stay null because this model is built only to be
						// serialized into the launch intent.
						Annotation templateModel = new Annotation();
						templateModel.setPage(null);
						templateModel.setApplication(null);
						templateModel.setType("TemplateHTMLView");

						HashMap<String, String> params = new HashMap<String, String>();
						// TemplateHTMLView parses the value "1" as scrollable, so its web view
						// accepts touches. The "dati" entry carries the item's "encoded" field,
						// and "page" reuses this annotation's template page.
						params.put("isScrollable", "1");
						HashMap<String, String> templateDataMap = new HashMap<String, String>();
						templateDataMap.put("dati", itemData.get("encoded"));
						templateDataMap.put("page", getParams().get("page"));

						templateModel.setData(templateDataMap);
						templateModel.setParams(params);

                        byte[] serializedModel = SerializationUtils.serialize(templateModel);

						Intent intent = new Intent(getContext(), AnnotationActivity.class);
						intent.putExtra("model", serializedModel);
						// Besides the serialized model, both maps are also sent as their toString
						// text, for example {isScrollable=1}.
						intent.putExtra("datas", templateDataMap.toString());
						intent.putExtra("params", params.toString());
						getContext().startActivity(intent);
					}
				});

			}
		});
	}

	// The list reacts to touches
	@Override
	protected boolean isUserInteractionEnabled() {
		return true;
	}

	private static class Constants extends BaseConstants {
		private static final String KEY_PARAM_CUSTOMIMAGE = "customImage";
		private static final String KEY_PARAM_RSSURL = "RSSURL";
	}

	/**
	 * Adapter showing the title of each RSS item
	 */
	private class RSSNewsAdapter extends ArrayAdapter<HashMap<String, String>> {

		private final Context mContext;
		private final ArrayList<HashMap<String, String>> mDataList;

		public RSSNewsAdapter(Context context,
							  List<HashMap<String, String>> objects) {
			super(context, R.layout.annotation_tablecell, objects);
			// The cast needs an ArrayList, and onDataLoaded passes its ArrayList argument straight
			// through.
			mDataList = (ArrayList<HashMap<String, String>>)objects;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A new row is inflated on each call and filled with the "title" entry of that
		    // position's map.
		    View rowView = inflater.inflate(R.layout.annotation_tablecell, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.text);
		    LazyLoadingImageLayout imageView = (LazyLoadingImageLayout) rowView.findViewById(R.id.list_image);
		    String title = mDataList.get(position).get("title");
		    textView.setText(title);
		    return rowView;
		}
	}

}
