/*
 * Shows a list of records loaded from a Couchbase-backed source, with its look and behaviour set
 * by string params. onAnnotationLayoutComplete inflates either a pull-to-refresh layout or a plain
 * one and looks up the list, progress bar and search bar. onAnnotationAppear parses the params
 * into fields, creates a TableViewAnnotationController and asks it to load data. The controller's
 * result comes back through onDataLoaded, and loadData then builds a CouchDbListAdapter on the UI
 * thread, sorts it with a shared comparator and can wrap it in a SimpleSectionAdapter for grouped
 * headers. The search watcher, the favorite toggle and item clicks all work on the same listview,
 * adapter, sectionAdapter and comp fields, and a saved scroll position is restored after every
 * rebuild.
 */
package com.jalvonex.tabletize.annotations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvonex.pulltorefresh.library.PullToRefreshBase;
import com.jalvonex.pulltorefresh.library.PullToRefreshListView;
import com.jalvonex.tabletize.ATabletizeAppConfig;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotations.controllers.TableViewAnnotationController;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.commons.TextStyleTabletize;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.listviewgroup.Sectionizer;
import com.jalvonex.tabletize.listviewgroup.SimpleSectionAdapter;
import com.jalvonex.tabletize.localnotification.LocalNotificationSetter;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.JustifyTextUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The view returns true from isUserInteractionEnabled, so the list gets touches, and almost all of
 * its behaviour is read from getParams() entries and from per-record fields.
 */
@SuppressLint("ClickableViewAccessibility")
public class TableViewAnnotationView extends AnnotationView {

	/**
	 * Holds keys read from getParams(), from the parsed style maps, from
	 * getModelOriginal().getMap() and from each record. The KEY_MAP_* values are the default
	 * record keys used when the model map does not name another key.
	 */
	private static class Constants {
		
		//keys for parameters
		private static final String KEY_TITLESTYLE = "titleStyle";
		/**
		 * Like the title and sub-description keys, this names a JSON object string that
		 * onAnnotationAppear parses into a style map holding fontFile, fontColor, fontSize,
		 * textPadding and alignment entries.
		 */
		private static final String KEY_DESCRIPTIONSTYLE = "descriptionStyle";
		private static final String KEY_SUBDESCRIPTIONSTYLE = "subDescriptionStyle";
		/**
		 * When this param equals KEY_FAVORITES, only favorited records are shown. Any other value
		 * is copied, together with filterValue, into the database config that is passed to the
		 * controller.
		 */
		private static final String KEY_PARAMS_FILTERFIELD = "filterField";
		private static final String KEY_PARAMS_FILTERVALUE = "filterValue";
		
		/**
		 * Any integer other than 0 turns on index mode, where non-date section titles are cut to
		 * their first character.
		 */
		private static final String KEY_PARAMS_TABLEINDEX = "showTableIndex";
		private static final String KEY_DATABASE = "database";
		/**
		 * Falls back to "order" when the param is missing or empty.
		 */
		private static final String KEY_SORTKEY = "keyToSort";
		/**
		 * Only the exact value of ORDERASC sorts ascending. Any other value, and a missing one,
		 * sorts in reverse order.
		 */
		private static final String KEY_SORTTYPE = "sortingType";
		private static final String KEY_SEARCHBAR = "showSearchBar";
		private static final String KEY_ARROWACTION = "enableActionArrow";
		private static final String KEY_COLORCELL = "cellColor";
		private static final String KEY_COLORCELLSELECTED = "selectedColor";
		/**
		 * Must match a TableCellType constant name exactly, otherwise SingleLineCell is used.
		 */
		private static final String KEY_CELLTYPE = "cellType";
		
		
		private static final String KEY_IMAGEBACKCELL = "backgroundCellImage";
		private static final String KEY_IMAGEBACKCELLSELECTED = "backgroundCellImageSelected";
		/**
		 * Parsed as an integer and converted with pixelsAppleToAndroid to get each row's pixel
		 * height. The raw string is also read as a float to get the radius of round icons.
		 */
		private static final String KEY_ROWHEIGHT = "rowHeight";

		private static final String KEY_GROUPBY = "groupBy";
		private static final String KEY_SEARCHBAR_COLOR = "searchBarColor";
		private static final String KEY_SEPARATOR_COLOR = "separatorColor";
		private static final String KEY_PARAMS_CONTENTMODE = "contentMode";
		
		//keys for Option
		private static final String KEY_FAVORITES = "favorites";
		/**
		 * A record is a favorite only when this field holds the string "1". Any other value, or no
		 * field at all, counts as not favorite.
		 */
		private static final String KEY_FAVORITE = "favorite";
		/**
		 * Compared with equals against sortType, so the match is case-sensitive.
		 */
		private static final String ORDERASC = "ASC";
		
		private static final String KEY_MAP_TITLE = "title";
		private static final String KEY_MAP_DESCRIPTION = "description";
		private static final String KEY_MAP_SUBDESCRIPTION = "subDescription";
		
		private static final String KEY_HORIZONTAL_GRAVITY = "textAlign";
		private static final String KEY_VERTICAL_GRAVITY = "textVerticalAlign";

		/**
		 * A non-empty optCommand turns on the favorite button in every row and creates the
		 * onClickFavorite listener.
		 */
		private static final String KEY_OPTCOMMAND = "optCommand";
		/**
		 * The value "1" makes each favorite toggle reschedule local notifications for the filtered
		 * records.
		 */
		private static final String KEY_NOTIFYfFAV = "notifyFavorites";
		private static final String KEY_OPTIMG = "optImg";
		private static final String KEY_OPTIMGSEL = "optImgSel";
		
		private static final String KEY_FONTCOLOR = "fontColor";
		private static final String KEY_FONTFILE = "fontFile";
		private static final String KEY_FONTSIZE = "fontSize";
		
		private static final String KEY_SECTIONSTYLE = "sectionStyle";
		
		/**
		 * A JSON object string with n, e, w and s entries. Each is multiplied by the model scale
		 * and applied as top, right, left and bottom padding.
		 */
		protected static final String KEY_PARAM_TEXT_PADDING = "textPadding";
		
		private static final String KEY_MAP_ICON = "iconUrl";

		private static final String KEY_MAP_PAYLOAD = "payload";
		
		private static final String KEY_PARAMS_PULLTOREFRESH = "pullToRefresh";
		
		/**
		 * Default record key whose non-empty value marks a row as a command row. The model map may
		 * name another key in its place.
		 */
		private static final String KEY_MAP_NOTIFICATIONTOSEND = "notificationTypeToSend";
	}
	
	/**
	 * Each constant maps to one row layout in getLayoutCellType. The layout decides which holder
	 * views exist, and ids it lacks leave those holder fields null.
	 */
	private enum TableCellType {
		SingleLineCell,
		SingleLineWithImageCell,
		DoubleLineCell,
		DoubleLineWithImageCell,
		TripleLineCell,
		TripleLineWithImageCell
	}
	
	/**
	 * When non-empty, records are sorted by this field first and shown under section headers built
	 * by SimpleSectionAdapter.
	 */
	private String groupBy;
	private String sortKey;
	private String sortType;
	/**
	 * Background color of the selected row when no selected background image is set. It falls back
	 * to Color.BLUE when its param cannot be parsed.
	 */
	private int colorItemSelected;
	private Typeface titleFont;
	private int titleColor;
	private Typeface descFont;
	private int descColor;
	private Typeface subDescFont;
	/**
	 * -1 marks the color as unset, and getView applies it to the third line only when it differs
	 * from -1.
	 */
	private int subDescColor = -1;

	/**
	 * Favorite icons decoded at 40 dp square. The selected bitmap is shown when the record's
	 * favorite field is "1".
	 */
	private Bitmap imageFavorite;
	private Bitmap imageFavoriteSel;

	/**
	 * Settings passed to the controller's loadData and pullToRefreshMethod. Its dataSource,
	 * dbType, dbName and filter entries are also read directly by the broadcast and notification
	 * code.
	 */
	private HashMap<String, String> mDatabaseConfig;
		
	/**
	 * Each map is parsed from its JSON style param and stays null when that param is absent. In
	 * that case the matching text line still gets its text, but no size, font, padding, color or
	 * share of the row height.
	 */
	private HashMap<String,String> mTitleConfig, mDescriptionConfig, mSubdescriptionConfig;
	
	/**
	 * Row height in source units. It stays at its previous value, initially 0, when the param
	 * cannot be parsed.
	 */
	private int mRowHeight;
	
	private boolean mShowSearchBar = false;
	private boolean enableActionArrow = false;
	
	private HashMap<String,String> mSectionConfig;
	
	private Typeface sectionFont;
	
	private String imagePathBackSel;
	private String imagePathBack;
	
	/**
	 * Scratch map that each text line's padding parse overwrites in getView.
	 */
	private HashMap<String,String> mPaddingString;

	private String optCommand;

	private String optImg;

	private boolean notifyFav;

	private String optImgSel;
	
	/**
	 * Re-created on every non-empty loadData. The search watcher and the click listener read this
	 * field each time they fire, so they always use the current adapter.
	 */
	CouchDbListAdapter adapter;
	
	/**
	 * Only assigned when groupBy is non-empty. It wraps adapter and inserts header rows, so its
	 * list positions differ from adapter indexes.
	 */
	SimpleSectionAdapter<CompleteObject> sectionAdapter;
	
	/**
	 * -1 means no cell color was configured, which gives transparent rows.
	 */
	private int colorCell;
	
	/**
	 * Rebuilt on each load as the list's selector. Only the pressed state has a color.
	 */
	private StateListDrawable mStateListDrawable;
	private int selectionColor;
	/**
	 * Layout resource id chosen from mCellType, inflated for every new row view.
	 */
	private int layoutCell;
	private LinearLayout searchBack;
	private String filterField;
	private String filterValue;
	/**
	 * Set when filterField equals KEY_FAVORITES. onDataLoaded then keeps only favorited records.
	 */
	private boolean filterFavorite;
	private ImageView.ScaleType scaleType;
	/**
	 * Model scale that is multiplied into the text padding values.
	 */
	private float scale;
	private float SCALE_APPLE_FACTOR = 1.2F;
	private ArrayList<CompleteObject> listDatas = new ArrayList<CompleteObject>();
	
	/**
	 * Selects the pull-to-refresh layout and makes item clicks subtract one from the position.
	 */
	private boolean pullToRefresh = false;
	
	/**
	 * Null in the plain layout. Null checks on it tell the two layouts apart.
	 */
	private   PullToRefreshListView mPullRefreshListView;
	
	private TableCellType mCellType;

	/**
	 * Off by default. Only a parsable, non-zero showTableIndex param turns it on.
	 */
	private boolean showTableIndex = false;

	/**
	 * Counts delayed reloads after a load returns an empty list. It is reset on each appear, and a
	 * retry is allowed while attempt is at most MAXATTEMPT, so 0 through 10 give up to 11 retries.
	 */
	private int attempt = 0;private static int MAXATTEMPT=10;
	
	
	
	/**
	 * Passes everything to AnnotationView. Configuration is read later, in onAnnotationAppear.
	 */
	public TableViewAnnotationView(Context context, AttributeSet attrs,	Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
	}
	
	/**
	 * Returning true lets taps and scrolls reach the list, the search bar and the favorite
	 * buttons.
	 */
	@Override
	protected boolean isUserInteractionEnabled() 
	{
		return true;
	}
	
	
	private ListView listview;
	private ProgressBar mProgress;
	private EditText mSearchBar;
	/**
	 * Kept so the previous watcher can be removed before a new one is added on reload. Without
	 * this, each load would stack another filter listener on the same field.
	 */
	private TextWatcher mSearchWatcher;

//create Layout
	@Override
	protected void onAnnotationLayoutComplete() {
		// The ids looked up after the branch are read from whichever layout was inflated.
		// pullToRefresh must already hold its final value here, because it is only read at this
		// point to pick the layout.
		super.onAnnotationLayoutComplete();
		
		// The scale is used later to multiply text padding values in getView.
		scale = getModelOriginal().getScale();
				
		if (pullToRefresh) {
			
			LayoutInflater.from(this.getContext()).inflate(R.layout.annotation_tableview_pull, this);
			
			mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.content_list);
			
			// The inner ListView is the one that gets adapters, dividers and selection, not the
			// pull-to-refresh wrapper.
			listview = mPullRefreshListView.getRefreshableView();
			listview.setVerticalFadingEdgeEnabled(false);
			
		} else {
			
			LayoutInflater.from(this.getContext()).inflate(R.layout.annotation_tableview, this);
			
			listview = (ListView)findViewById(R.id.content_list);
			listview.setVerticalFadingEdgeEnabled(false);
			
		}
		
		// Single choice mode lets the list keep one checked row.
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mProgress = (ProgressBar)findViewById(R.id.loading_progress);
		mSearchBar = (EditText) findViewById(R.id.inputSearch);
		searchBack = (LinearLayout) findViewById(R.id.searchBack);
		
		// A pull asks the controller to reload with the current database config. loadData later
		// calls onRefreshComplete to hide the pull indicator.
		if (mPullRefreshListView!=null)
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				TableViewAnnotationController controller = (TableViewAnnotationController)getController();
				controller.pullToRefreshMethod(mDatabaseConfig);
				
			}
		});
			
		
		if (mShowSearchBar) {
			mSearchBar.setVisibility(View.VISIBLE);

			// A bad color string is swallowed and leaves the layout's own background.
			// mShowSearchBar is only true here if onAnnotationAppear has already parsed it.
			String s = getParams().get(Constants.KEY_SEARCHBAR_COLOR);
			if (s!=null) {
	            try
	            {
	    			LinearLayout searchBack = (LinearLayout)findViewById(R.id.searchBack);
	            	searchBack.setBackgroundColor(TabletizeUtils.getColorFromJSON(s));
	            }
	            catch(Exception e){}
			}
		} else {
			// Hides the whole search container, not just the text field.
			searchBack.setVisibility(View.GONE);
		}
		
	}

/**
 * Reads every configuration param into fields, then creates a controller and starts a load. It is
 * synchronized on this view, so two appear calls cannot interleave their field writes. Most
 * optional params are parsed in their own try blocks, so a bad value usually leaves only its own
 * field at the default.
 */
@Override    
public synchronized void onAnnotationAppear()
{
	super.onAnnotationAppear();
	
	String databaseConfigString = getParams().get(Constants.KEY_DATABASE);
	String titleConfigString = getParams().get(Constants.KEY_TITLESTYLE);
	String descriptionConfigString = getParams().get(Constants.KEY_DESCRIPTIONSTYLE);
	String subdescriptionConfigString = getParams().get(Constants.KEY_SUBDESCRIPTIONSTYLE);
	String sectionConfigString = getParams().get(Constants.KEY_SECTIONSTYLE);
	
	// Only the exact string "1" turns pull-to-refresh on. Any other value leaves the flag as it
	// was.
	String val = getParams().get(Constants.KEY_PARAMS_PULLTOREFRESH);
	if (val!=null)
	if (val.length()>0)
	if (val.equals("1")) 
	{
		pullToRefresh = true;
	}
	
	this.filterField = getParams().get(Constants.KEY_PARAMS_FILTERFIELD);
	this.filterValue = getParams().get(Constants.KEY_PARAMS_FILTERVALUE);
	// A null filterField keeps favorites mode off and is still copied into the config below.
	if (filterField!=null)
	if (filterField.equals(Constants.KEY_FAVORITES)) filterFavorite = true;
	
	// A value that is not a number is ignored and keeps the previous flag.
	if (getParams().containsKey(Constants.KEY_PARAMS_TABLEINDEX)) {
		try
		{
		int i = Integer.parseInt(getParams().get(Constants.KEY_PARAMS_TABLEINDEX));
		if (i!=0) showTableIndex = true;
		else showTableIndex = false;
		}
		catch(Exception e){}
	}
	
	//CELL TYPE
	mCellType = TableCellType.SingleLineCell;
	// valueOf throws on a null or unknown name, which leaves the SingleLineCell default set just
	// above.
	try
	{
	this.mCellType = TableCellType.valueOf(getParams().get(Constants.KEY_CELLTYPE));
	}
	catch(Exception e){}
	
	// Must run after mCellType is final, because every row inflated later uses this id.
	layoutCell = getLayoutCellType(mCellType);
	     
	
     try 
     {
    	 // A missing param makes parseInt throw, so mShowSearchBar keeps its earlier value.
    	 int i = Integer.parseInt(getParams().get(Constants.KEY_SEARCHBAR));
    	 mShowSearchBar = i!=0;
     }
     catch(Exception e){}

     try 
     {
    	 int i = Integer.parseInt(getParams().get(Constants.KEY_ARROWACTION));
    	 enableActionArrow = i!=0;
     }
     catch(Exception e){}

     String colorString;
     
     try
     {
     // A null or malformed color falls to the catch, which sets Color.BLUE.
     colorString = getParams().get(Constants.KEY_COLORCELLSELECTED);
     this.colorItemSelected = TabletizeUtils.getColorFromJSON(colorString);
     }
     catch(Exception e){colorItemSelected = Color.BLUE;
     }

     // -1 is the same sentinel that getView compares against to decide between a cell color and a
     // transparent row.
     colorCell = -1;
     // Only a present key overrides the sentinel, and the parsed color is used as it comes.
     if (getParams().containsKey(Constants.KEY_COLORCELL)) {
    	 this.colorCell = TabletizeUtils.getColorFromJSON(getParams().get(Constants.KEY_COLORCELL));
     }

     imagePathBackSel = getParams().get(Constants.KEY_IMAGEBACKCELLSELECTED);
     imagePathBack = getParams().get(Constants.KEY_IMAGEBACKCELL);
     
     // Because of this default, sortKey is never empty after appear, so loadData and the search
     // filter always sort.
     sortKey = getParams().get(Constants.KEY_SORTKEY);
     if (sortKey==null || sortKey.length()==0) sortKey = "order";
     sortType = getParams().get(Constants.KEY_SORTTYPE);
     groupBy = getParams().get(Constants.KEY_GROUPBY);
     
     // All style maps share one try block. A parse error in one style skips every later step,
     // including the row height parse at the end.
     try
     {
			if (databaseConfigString!= null) mDatabaseConfig = JSONUtils.jsonObjectStringToMap(databaseConfigString);
			if (titleConfigString!= null) 
			{
				mTitleConfig = JSONUtils.jsonObjectStringToMap(titleConfigString);
				// A font file path is resolved through ResourceUtils, and the typeface is loaded
				// only if the file exists. Otherwise the row layout's typeface is kept.
				String ff = mTitleConfig.get(Constants.KEY_FONTFILE);
				if (ff!=null) {
					ff = ResourceUtils.getResourcePath(ff);
					File fontFiLe = new File(ff);
					if (fontFiLe.exists()) {
						titleFont =  Typeface.createFromFile(fontFiLe.getPath());
					}
				}
				
				String tcolor = mTitleConfig.get(Constants.KEY_FONTCOLOR);
				if (tcolor!=null) titleColor = TabletizeUtils.getColorFromJSON(tcolor);
			}
			if (descriptionConfigString!= null) 
			{
				mDescriptionConfig = JSONUtils.jsonObjectStringToMap(descriptionConfigString);
				String ff = mDescriptionConfig.get(Constants.KEY_FONTFILE);
				if (ff!=null) {
					ff = ResourceUtils.getResourcePath(ff);
					File fontFiLe = new File(ff);
					if (fontFiLe.exists()) {
						descFont =  Typeface.createFromFile(fontFiLe.getPath());
					}
				}

				
				String tcolor = mDescriptionConfig.get(Constants.KEY_FONTCOLOR);
				if (tcolor!=null) this.descColor = TabletizeUtils.getColorFromJSON(tcolor);
			}
			if (subdescriptionConfigString!= null) 
			{
				mSubdescriptionConfig = JSONUtils.jsonObjectStringToMap(subdescriptionConfigString);

				String fontFiLeName = mSubdescriptionConfig.get(Constants.KEY_FONTFILE);
				if (fontFiLeName!=null) {
					
					fontFiLeName = ResourceUtils.getResourcePath(fontFiLeName);
					
					File fontFiLe = new File(fontFiLeName);
					if (fontFiLe.exists()) {
						subDescFont =  Typeface.createFromFile(fontFiLe.getPath());
					}
				}
				
				String tcolor = mSubdescriptionConfig.get(Constants.KEY_FONTCOLOR);
				if (tcolor!=null) this.subDescColor = TabletizeUtils.getColorFromJSON(tcolor);
			}
			if (sectionConfigString!= null) 
			{
				mSectionConfig = JSONUtils.jsonObjectStringToMap(sectionConfigString);
				
			}
			
			// A missing rowHeight makes parseInt throw. The catch prints the error and mRowHeight
			// keeps its earlier value.
			String rowHeightString = getParams().get(Constants.KEY_ROWHEIGHT);
			mRowHeight = Integer.parseInt(rowHeightString);
     }
     catch(Exception e){
    	 e.printStackTrace();
     }
     
     // The favorite images and click listener are only prepared when optCommand is non-empty.
     // Otherwise getView hides each favorite view.
     optCommand = getParams().get(Constants.KEY_OPTCOMMAND);

     if (optCommand!=null && optCommand.length()>0 ) {
    	 optImg = getParams().get(Constants.KEY_OPTIMG);
    	 
    	 // The 40 dp size is converted to pixels once and used as both width and height for the
    	 // two favorite bitmaps.
    	 int dimFav = (int)(DeviceUtils.dpToPixels(40, getContext()));
    	 imageFavorite = BitmapUtils.getBitmapFromFileNoScale(ResourceUtils.getResourcePath(optImg),dimFav,dimFav);
    	 
    	 optImgSel = getParams().get(Constants.KEY_OPTIMGSEL);
    	 imageFavoriteSel = BitmapUtils.getBitmapFromFileNoScale(ResourceUtils.getResourcePath(optImgSel),dimFav,dimFav);
    	 
    	 String s = getParams().get(Constants.KEY_NOTIFYfFAV);
    	 if (s!=null) notifyFav = s.equals("1");
    	 
    	 // Each favorite view carries its record as its tag, set in getView. A click flips the
    	 // favorite field: "1" becomes "0", and any other value or a missing field becomes "1".
    	 onClickFavorite = new View.OnClickListener() 
 		{
 			@Override
 			public void onClick(View v) 
 			{
 				CompleteObject obj = (CompleteObject)v.getTag();
 				if (obj.containsKey(Constants.KEY_FAVORITE)) {
 					String value = (String)obj.getValueForKey(Constants.KEY_FAVORITE);
 					String newval = "1";
 					if (value!=null) {
 	 					if (value.equals("1")) newval  = "0";
 					}
 					obj.setValueForKey(Constants.KEY_FAVORITE, newval);
 					
 				} else {
 					obj.setValueForKey(Constants.KEY_FAVORITE, "1");
 				}
 				
 				// Without grouping, the list jumps to the record's adapter position. With
 				// grouping, adapter positions do not count header rows, so this step is skipped.
 				if (groupBy==null || groupBy.length()<=0) listview.setSelection(adapter.getPosition(obj));
 				
 				// The scroll position is saved first, so a later loadData can put the list back at
 				// the same row through restoreStateListView.
 				saveStateListView();
 				
 				// Reads dataSource from mDatabaseConfig, so the config must be non-null when a
 				// favorite is toggled.
 				sendBroadcastUpdateCouch();
 				if (notifyFav) updateLocalNotificationFavorite();
 			}
 		};
     }
     
	// Outside favorites mode the filter pair reaches the controller through the database config,
	// which is created here if needed. In favorites mode the config can stay null.
	if (this.filterFavorite==false) {
		if (mDatabaseConfig==null) mDatabaseConfig = new HashMap<String, String>();
     
		mDatabaseConfig.put("filterField", filterField);
		mDatabaseConfig.put("filterValue", filterValue);
	}
     // A new controller is created on every appear and replaces the one used for later loads and
     // refreshes.
     setController(new TableViewAnnotationController(this));
     
     // Resets the empty-result retry counter so each appear gets the full number of retries.
     attempt = 0;
     getController().loadData(mDatabaseConfig,"COUCHDB");
     
}

/**
 * Maps each cell type to its row layout. Both the initial value and the default branch give the
 * single-line layout.
 */
private int getLayoutCellType(TableCellType type) {
	int layout = R.layout.tablecell_singleline;
	
	switch (type) {

	case SingleLineCell:
		layout = R.layout.tablecell_singleline;
		break;
	case SingleLineWithImageCell:
		layout = R.layout.tablecell_singleline_image;
		break;
	case DoubleLineCell:
		layout = R.layout.tablecell_doubleline;
		break;
	case DoubleLineWithImageCell:
		layout = R.layout.tablecell_doubleline_image;
		break;
	case TripleLineCell:
		layout = R.layout.tablecell_tripleline;
		break;
	case TripleLineWithImageCell:
		layout = R.layout.tablecell_tripleline_image;
		break;
	default:
		break;
	
	}
	
	return layout;
	
}
		
	/**
	 * Null when optCommand is empty. In that case getView never attaches it, because the favorite
	 * views are hidden.
	 */
	public View.OnClickListener onClickFavorite;
	
	/**
	 * Sends a local "couchUpdate" intent carrying this config's dataSource entry through
	 * LocalBroadcastManager.
	 */
	private void sendBroadcastUpdateCouch() 
	{
		Intent i = new Intent("couchUpdate");
		i.putExtra("dataSource", mDatabaseConfig.get("dataSource"));
		LocalBroadcastManager.getInstance(TabletizeApplication.getContext()).sendBroadcast(i);		
	}

	/**
	 * Runs in an AsyncTask. It queries Couchbase for the records matching the filter pair in
	 * mDatabaseConfig, turns them into CompleteObjects and hands them to LocalNotificationSetter
	 * with the app id and the launcher icon.
	 */
	protected void updateLocalNotificationFavorite() 
	{
		AsyncTask<  Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params)
			{
				if (mDatabaseConfig!=null) {

					String type = mDatabaseConfig.get("dbType");
					String datasource = mDatabaseConfig.get("dataSource");
					String dbname = mDatabaseConfig.get("dbName");
					// These assignments overwrite the view's own filter fields with the config's
					// values from the background thread. When the config lacks the keys, the
					// fields become null.
					filterField = mDatabaseConfig.get(Constants.KEY_PARAMS_FILTERFIELD);
					filterValue = mDatabaseConfig.get(Constants.KEY_PARAMS_FILTERVALUE);

					CouchBaseManager cb = CouchBaseManager.getIstance(getContext().getFilesDir(),getContext());
					ResultQueryCouchBase result = cb.getObjectByValue(filterValue, filterField, datasource, type, dbname, null);

					// Any state other than ok schedules nothing.
					if (result.getState()==ResultQueryCouchBase.State.ok) {
						
						ArrayList<CompleteObject> data = TabletizeDatabaseManager.getInstance().getCompleteObject(result.getQueryData());
						
						// The context is cast to TabletizeActivity, so this view must be hosted by
						// one.
						TabletizeActivity activity = ((TabletizeActivity)getContext());
						Bitmap iconBm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);

						LocalNotificationSetter.setLocalforFavorites(getContext(), ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId(), iconBm,data);					
					}
				}
				return null;
			}
		};
		task.execute();

	}
	
	/**
	 * Reloads through the controller with the same config, and does nothing when no config exists.
	 * The block holds the listview monitor while the load is requested.
	 */
	@Override
	protected void onRefreshCouchData() 
	{
		super.onRefreshCouchData();
		
		synchronized(listview){

			if (mDatabaseConfig!=null) getController().loadData(mDatabaseConfig,"COUCHDB");
		}
	        	
	}
	/**
	 * Non-null objects are forwarded to the controller's useObjectReceived together with the
	 * action string.
	 */
	@Override
	protected void processNotificationObject(String action, Serializable object) 
	{
		super.processNotificationObject(action, object);
		if (object!=null) getController().useObjectReceived(action, object);
	}
	
	/**
	 * Last non-null data set delivered. A null delivery keeps the previous list, so loadData
	 * rebuilds from older data instead of receiving null.
	 */
	private ArrayList<CompleteObject> dataCouchList;
	@SuppressWarnings("unchecked")
	public void onDataLoaded(ArrayList<CompleteObject> data) 
	{
		// The shallow clone keeps the controller's list apart from the one the adapter sorts. The
		// record objects are still shared, so favorite toggles change the same objects.
		if (data!=null) dataCouchList = (ArrayList<CompleteObject>) data.clone();
		
		if (filterFavorite && dataCouchList!=null) dataCouchList = getOnlyFavorite(dataCouchList);
		loadData(dataCouchList);
		
	}
	/**
	 * Keeps the records whose favorite field is exactly "1", in their original order. An input
	 * with no favorites gives an empty list, which loadData treats as empty.
	 */
	private ArrayList<CompleteObject> getOnlyFavorite(
			ArrayList<CompleteObject> preFilterData) 
	{
		ArrayList<CompleteObject> nuovo = new ArrayList<CompleteObject>();
		for (CompleteObject completeObject : preFilterData) {
			if (completeObject.containsKey(Constants.KEY_FAVORITE)) {
				String value = (String)completeObject.getValueForKey(Constants.KEY_FAVORITE);
				if (value!=null)
				if (value.equals("1")) nuovo.add(completeObject);
			}
		}
		
		return nuovo;
	}
	
//Method Comparator
	private Comparator comp;

	/**
	 * Rebuilds the list on the UI thread. Null data only hides the progress bar. An empty list
	 * builds nothing and, while the annotation is visible, schedules another controller load 4
	 * seconds later, up to the retry limit. A non-empty list gets a divider, a selector, a fresh
	 * adapter sorted with comp, optional sections, a new search watcher and click handling, and
	 * then its saved scroll position.
	 */
	private void loadData(final ArrayList<CompleteObject> data) 
	{
		// The context is cast to Activity to reach runOnUiThread, so callers may deliver data from
		// any thread.
		final Activity activity = (Activity) getContext();
		
		if (data==null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					if (mProgress!=null) mProgress.setVisibility(View.GONE);
				}
			});
		} else {
			 
		activity.runOnUiThread(new Runnable() {
	            public void run() {
	            
		    	// Stops the pull indicator for empty and non-empty results alike, before the size
		    	// check.
		    	if (mPullRefreshListView!=null) mPullRefreshListView.onRefreshComplete();
		    	
            	if (data!=null && data.size() > 0 && listview!=null) {
            			
            			{
            		        
            			    if (getParams().containsKey(Constants.KEY_SEPARATOR_COLOR)) {
            			    }
            			    
            				// A one-pixel divider in separatorColor is applied on every load.
            				String separatorColor = getParams().get(Constants.KEY_SEPARATOR_COLOR);
            		        int separatorColorInt = TabletizeUtils.getColorFromJSON(separatorColor);         		        
            		        ColorDrawable colorDivider = new ColorDrawable(separatorColorInt);
            		        listview.setDivider(colorDivider);
            		        listview.setDividerHeight(1);
            			}
            			
            		    
            	        if (getParams().containsKey(Constants.KEY_COLORCELLSELECTED)) {
            		    }
            	        
            			String strSelectorColor = getParams().get(Constants.KEY_COLORCELLSELECTED);
            			selectionColor = TabletizeUtils.getColorFromJSON(strSelectorColor);
            	        
            			// Only the pressed state shows selectionColor, while focused, selected and
            			// default are transparent, so a tapped row flashes without staying
            			// highlighted. StateListDrawable uses the first matching state, so the
            			// empty state set must stay last as the catch-all.
            			mStateListDrawable=new StateListDrawable();
        				
            	    	ColorDrawable trans=new ColorDrawable(Color.TRANSPARENT);
            	    	
            	    	mStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(selectionColor));
            	    	mStateListDrawable.addState(new int[] {android.R.attr.state_focused}, trans);
            	    	mStateListDrawable.addState(new int[] {android.R.attr.state_selected}, trans);
            	    	mStateListDrawable.addState(new int[] {}, trans);
            	    	
            	    	listview.setSelector(mStateListDrawable);     
            			
            			// Filtering itself is driven by the search watcher below, through
            			// adapter.getFilter().
            			listview.setTextFilterEnabled(true);
            			
            			// The adapter wraps this same list without copying it, so adapter.sort
            			// reorders data itself.
            			adapter = new CouchDbListAdapter(getContext(), data);
            			if (adapter.getCount()==0) mProgress.setVisibility(View.INVISIBLE);
            			
            			// Orders records by section, then by sort key. Example: with groupBy
            			// "city" and sortKey "order", records A (city "Rome", order 2) and B (city
            			// "Rome", order 1) have equal section strings, both values are Integers,
            			// and compareTo(2, 1) gives 1, so A sorts after B in ascending order.
            			comp = new Comparator<CompleteObject>() 
            			{
            				public int compare(CompleteObject one, CompleteObject two)
            				{
            					int result = 0;
            					
            					// sortKey is already defaulted in onAnnotationAppear. This covers
            					// a comparator run before that.
            					String keyToSort = sortKey;
            					if (keyToSort==null) keyToSort = "order";
            					
            					Object valueOne = null;
            					Object valueTwo = null;	
            					
            					Object sectionOne = null;
            					Object sectionTwo = null;
            					
            					// true when the second item holds the compared key (the group key when grouping)
            					boolean testSection;

            					if (one.containsKey(keyToSort)) valueOne = one.getValueForKey(keyToSort);
            					if (two.containsKey(keyToSort)) { valueTwo = two.getValueForKey(keyToSort); testSection = true;}
            					else testSection = false;
            					
        						// When grouping, testSection is recomputed from the group key
        						// alone, so only the second record's group field decides whether
        						// the pair is compared at all.
        						if (groupBy!=null && groupBy.length()>0) {
                					if (one.containsKey(groupBy)) sectionOne = one.getValueForKey(groupBy);
                					if (two.containsKey(groupBy)) { sectionTwo = two.getValueForKey(groupBy); testSection = true;}
                					else testSection = false;
        						} 
            					
            					// With testSection false, result stays 0 and the pair counts as
            					// equal, which keeps their relative order in the stable sort.
            					if (testSection) {

            						if (groupBy!=null && groupBy.length()>0) {
            							//sort for Section
            							
            							if (sectionOne instanceof Integer) {

                							// When the first section value is an Integer, the
                							// second is cast to Integer too. Ties fall back to the
                							// sort key, compared as numbers when both are Integers
                							// and otherwise by String.valueOf text, where a
                							// missing value becomes "null".
                							result = ((Integer)sectionOne).compareTo((Integer) sectionTwo); 
                							
                							
                							if (result==0) { 
                								if (valueOne instanceof Integer && valueTwo instanceof Integer) result =((Integer) valueOne).compareTo((Integer) valueTwo);
                								else result = String.valueOf(valueOne).compareTo(String.valueOf(valueTwo));
                								
                							} else {
                								result =((Integer) sectionOne).compareTo((Integer) sectionTwo);
                							}
            							} else {
                							// Non-Integer sections are compared by their toString
                							// text, for example "Milan" before "Rome".
                							result = sectionOne.toString().compareTo(sectionTwo.toString());
                							
                							if (result==0) { 
                								if (valueOne instanceof Integer && valueTwo instanceof Integer) result =((Integer) valueOne).compareTo((Integer) valueTwo);
                								else result = String.valueOf(valueOne).compareTo(String.valueOf(valueTwo));
                								
                							} else {
                								result = sectionOne.toString().compareTo(sectionTwo.toString());
                							}
            							
            							}
            							
            						} else {
            							//sort for Key
            						
            							if (valueOne instanceof Integer) 
            							{
            								// An Integer compared with a String parses the String,
            								// so 5 against "12" gives -1. Other combinations with
            								// an Integer first leave result at 0.
            								if (valueTwo instanceof String) result = ((Integer) valueOne).compareTo(Integer.parseInt((String)valueTwo));
            								else if (valueTwo instanceof Integer) result = ((Integer) valueOne).compareTo((Integer) valueTwo);
            								
            							} else {
            								// Text comparison puts "12" before "5", because it
            								// compares character by character.
            								result = valueOne.toString().compareTo(valueTwo.toString());
            							}
            						}
            					}
            					return result;
            				}
            			};
            			
            			// Once sortKey is defaulted this condition always holds. The list is
            			// sorted in reverse unless sortType is exactly "ASC".
            			if ( (sortKey!=null && sortKey.length()>0) || (groupBy!=null && groupBy.length()>0)) {
            				// adapter.sort sorts the same list that mDataList points to, so
            				// getItem and getCount see the new order at once.
            				if (Constants.ORDERASC.equals(sortType)) {
            					adapter.sort(comp);
            				} else {
            					adapter.sort(Collections.reverseOrder(comp));
            				}
            			}
            			
        				// Grouping reads mSectionConfig without a null check, so sectionStyle must
        				// be set whenever groupBy is.
        				if(groupBy!=null && groupBy.length()>0) 
        				{
        					// -1 is passed on to SimpleSectionAdapter for each section style entry
        					// that is absent.
        					int sectionFontSize = -1;
        					int sectionFontBackColor = -1;
        					int sectionFontTextColor = -1;
        					String alignHorizontal = null;
        					String alignVertical = null;

        					if (mSectionConfig.containsKey(Constants.KEY_FONTSIZE)) {
        						// Section font sizes get the same pixelsAppleToAndroid conversion
        						// as the row text sizes.
        						int siz = Integer.parseInt(mSectionConfig.get(Constants.KEY_FONTSIZE));
        						sectionFontSize = (int) DeviceUtils.pixelsAppleToAndroid(siz, getContext());
        					}

        					if (mSectionConfig.containsKey("backgroundColor")) {
        						sectionFontBackColor = TabletizeUtils.getColorFromJSON(mSectionConfig.get("backgroundColor"));
        					}

        					if (mSectionConfig.containsKey(Constants.KEY_FONTCOLOR)) {
        						sectionFontTextColor = TabletizeUtils.getColorFromJSON(mSectionConfig.get(Constants.KEY_FONTCOLOR));        						
        					}
        					
        					if (mSectionConfig.containsKey(Constants.KEY_HORIZONTAL_GRAVITY)) {
        						alignHorizontal = mSectionConfig.get(Constants.KEY_HORIZONTAL_GRAVITY);
        					}
        					
        					if (mSectionConfig.containsKey(Constants.KEY_VERTICAL_GRAVITY)) {
        						alignVertical = mSectionConfig.get(Constants.KEY_VERTICAL_GRAVITY);
        					}
        					
        					if (mSectionConfig.containsKey(Constants.KEY_VERTICAL_GRAVITY)) {
        						alignVertical = mSectionConfig.get(Constants.KEY_VERTICAL_GRAVITY);
        					}
        					
        					// Only the exact string "1" turns multiline headers on.
        					boolean multiline = false;
        					
        					if (mSectionConfig.containsKey("multiline")) {
        						multiline = "1".equals(mSectionConfig.get("multiline"));
        					}
        					
        					// sectionFont is a field, so a font loaded on an earlier build is kept
        					// when a later section style lacks fontFile.
        					if (mSectionConfig.containsKey("fontFile")) {
        						String name = mSectionConfig.get("fontFile");
        						if (name!=null) {
        							name = ResourceUtils.getResourcePath(name);
        							
        							File fontFiLe = new File(name);
        							if (fontFiLe.exists()) {
        								sectionFont =  Typeface.createFromFile(fontFiLe.getPath());
        							}
        						}
        					}
        					
        				
        					// The view's current width is captured once for the section adapter,
        					// so a later resize does not reach existing headers.
        					final int screenW = getWidth();
        					
        					// Builds each record's header title from its groupBy value. A value
        					// that parses as a positive int is read as seconds since the epoch and
        					// shown as dd/MM/yyyy, so 86400 gives 02/01/1970 in UTC. Other values
        					// are used as they are, or cut to their first character in index mode.
        					// A value of any other type gives an empty title, and a record without
        					// the field gets the literal "Campo Vuoto".
        					class PoiSectionizer implements Sectionizer<CompleteObject> {

        						@Override
        						public String getSectionTitleForItem(final CompleteObject book)
        						{
        							String key = "";

        							if (book.containsKey(groupBy)) {

        								String value = "";
        								int intValue = 0;
        								
        								if (book.getValueForKey(groupBy) instanceof String) {
        								value = (String)book.getValueForKey(groupBy);
        								} else if (book.getValueForKey(groupBy) instanceof Integer) {
        									value = String.valueOf(book.getValueForKey(groupBy));
        								
        								}
        								
        								try {
        									// A failed parse leaves intValue at 0, so zero,
        									// negative and non-numeric values all take the text
        									// branch.
        									intValue = Integer.parseInt(value);
        								} catch (Exception e) {
        								}
        								
        								if (intValue > 0) {
            								//get String date dd/MM/yyyy
            								Date time = new Date((intValue * 1000L));
            								// The formatter uses the device's default locale and
            								// time zone, so the same timestamp can show a
            								// different day on different devices.
            								SimpleDateFormat dt1 = new SimpleDateFormat(
            										"dd/MM/yyyy",  Locale.getDefault());
            								key = dt1.format(time);

        								} else {
        									
        									if (showTableIndex) {
            	            					// An empty value stays empty instead of throwing on
            	            					// substring.
            	            					key = value.length()>0 ? value.substring(0,1) : value;
        									} else {        										
            									key = value;
        									}
        									
        								}
        							
        							}                
        							else {
        								key = "Campo Vuoto";
        							}				
        							return key;
        						}
        					}
        					// The section adapter takes adapter as its source. Headers are
        					// computed from adapter's order, so sorting must happen before this.
        					sectionAdapter = new SimpleSectionAdapter<CompleteObject>(getContext(), adapter, R.layout.section_header,R.id.title, 
        							new PoiSectionizer(),sectionFontSize,sectionFontTextColor,sectionFontBackColor,alignHorizontal,alignVertical,multiline,sectionFont,screenW);
        					
        					listview.setAdapter(sectionAdapter);
        					
        					// Restores the saved position only after the new adapter is attached,
        					// because setSelectionFromTop needs rows to exist.
        					restoreStateListView();
        					
        				} else {
            			
            				listview.setAdapter(adapter);
            				if (adapter.getCount()==0) mProgress.setVisibility(View.INVISIBLE);
            				
            				restoreStateListView();
            				
        				}
            			
            			// Removing the previous watcher keeps one listener on the search field
            			// across repeated loads.
            			if (mSearchWatcher!=null) mSearchBar.removeTextChangedListener(mSearchWatcher);
            			mSearchWatcher = new TextWatcher(){
            				
            				@Override
            				public void onTextChanged(CharSequence s, int start, int before, int count) {
            					
            					// Reads the adapter field each time, so typing filters whichever
            					// adapter the last load created.
            					adapter.getFilter().filter(s.toString());
            				}
            				
            				@Override
            				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            				}
            				
            				@Override
            				public void afterTextChanged(Editable s) {
            				}
            			};
            			mSearchBar.addTextChangedListener(mSearchWatcher);

            			// Hides the loading indicator once the list has been rebuilt.
            			mProgress.setVisibility(View.INVISIBLE);
            			
            			// The scroll position is saved before the index is shifted. When
            			// pullToRefresh is set, the clicked position is reduced by one. In grouped
            			// mode, the section adapter maps the list position to an index in the adapter.
            			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            			{
            				@SuppressWarnings("unchecked")
            				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
            				{
            					int pos ;
            					pos = position;
            					saveStateListView();
        						if(pullToRefresh) pos = position - 1;

        						
        						CompleteObject sel = null;
        						
        						if (groupBy!=null && groupBy.length()>0) 
        						{
        							int location = sectionAdapter.getIndexForPosition(pos);
        							 // adapter.getItem reads mDataList, so after a search filter
        							 // the index refers to the filtered list.
        							 sel = adapter.getItem(location);
        						} else {
        							sel = adapter.getItem(pos);
        						}
        						
        						// The model map can rename the record field that holds the
        						// notification type. The constant's own text is the default.
        						String chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_NOTIFICATIONTOSEND);
        		        		if (chiave==null) chiave = Constants.KEY_MAP_NOTIFICATIONTOSEND;
        		        		
            					String notificationType = null;
            					HashMap<String, String> payloadMap = null;

            					// A record with a non-empty notification type becomes a command.
            					// Its payload comes from the record's payload field, either a JSON
            					// string that is parsed or a HashMap used directly. Records
            					// without the type field fall back to the notification type and
            					// payload string in the params.
            					if (sel.getServerData().getDataMap().containsKey(chiave)) {
            						notificationType = (String) sel.getServerData().getDataMap().get(chiave);
            						if (notificationType!=null) {
            							if (notificationType.length()>0) {
            								// ok is a command
            								chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_PAYLOAD);
            								if (chiave==null) chiave = Constants.KEY_MAP_PAYLOAD;
    		                		
            		                		if (sel.getValueForKey(chiave)!=null) {
            		                			Object payload = sel.getValueForKey(chiave);
            		                			if (payload instanceof String ) {
            		                				String payloadStr = (String) payload;
            		                				try{
            		                					payloadMap = JSONUtils.jsonObjectStringToMap(payloadStr);
            		                				} catch(Exception e){
            		                					e.printStackTrace();
            		                				}
            		                			} else if (payload instanceof HashMap<?, ?>) {
            		                				payloadMap = (HashMap<String, String>)payload;
            		                			}
            		                		}
            								
            							}
            						}
            					} else {
                            			if (getParams().containsKey(Constants.KEY_MAP_NOTIFICATIONTOSEND)) {
                            				notificationType = getParams().get(Constants.KEY_MAP_NOTIFICATIONTOSEND);
                            				Object payload = getParams().get(Constants.KEY_MAP_PAYLOAD);
                            				if (payload instanceof String ) {
            		                			String payloadStr = (String) payload;
            		                			try{
            		                				payloadMap = JSONUtils.jsonObjectStringToMap(payloadStr);
            		                			} catch(Exception e){
            		                				e.printStackTrace();
            		                		}
                            				}                    		
            					}
            				}
            					
            					// Nothing is sent unless a non-empty type and a payload map were
            					// both found.
            					if (notificationType!=null && notificationType.length()>0 && payloadMap!=null) 
            					{
										// The record's server data map is turned into JSON twice
										// and stored as strings under "params" and "datas", so
										// both keys carry the same text.
										JSONObject paramsJ = new JSONObject(sel.getServerData().getDataMap());
										JSONObject datasJ = new JSONObject(sel.getServerData().getDataMap());
            							
            							payloadMap.put("params", paramsJ.toString());
            							payloadMap.put("datas", datasJ.toString());
            							
            							// The payload goes to JSON and back to a map before
            							// commandFromAnnotation. Any error there is printed and
            							// the click does nothing more.
            							JSONObject payloadJ = new JSONObject(payloadMap);
            							
            							TabletizeActivity a = (TabletizeActivity) getContext();
            		                			try {
													a.commandFromAnnotation(notificationType, JSONUtils.jsonObjectStringToMap(payloadJ.toString()));
												} catch (Exception e) {

													e.printStackTrace();
												}
            						}
            					}
            				
            				});
            	
            	} else if (isAppeared() && attempt<=MAXATTEMPT) {

            		// The empty-list retry only runs while the annotation is appeared and the
            		// counter is within MAXATTEMPT.
            		attempt ++;
            		// A no-argument Handler binds to the current thread's looper, which is the UI
            		// thread inside runOnUiThread, so the delayed reload starts there after 4000
            		// ms.
            		Handler handler = new Handler();
            		handler.postDelayed(new Runnable() {  
            			public void run() {
            				getController().loadData(mDatabaseConfig,"COUCHDB");
            			}
            		}, 4000);

            	}
		    		
            } });
			
		}
	}
	

	/**
	 * -1 means no position has been saved yet, so restoreStateListView does nothing before the
	 * first save.
	 */
	private int selectedViewUpdate = -1;
	private int topShiftUpdate = -1;
	
	/**
	 * setSelectionFromTop puts the saved row at the saved pixel offset. Row 12 with offset -30
	 * shows row 12 with 30 px scrolled above the top.
	 */
	protected void restoreStateListView() {
		if (selectedViewUpdate!=-1) listview.setSelectionFromTop(selectedViewUpdate,topShiftUpdate);	
	}

	/**
	 * Records the first visible row and its top edge in pixels. The offset is 0 when the list has
	 * no child views.
	 */
	private void saveStateListView() {
		selectedViewUpdate = this.listview.getFirstVisiblePosition();
		View v = listview.getChildAt(0);
		topShiftUpdate = (v == null) ? 0 : v.getTop();
	}

///couch DB custom Adapter
	public class CouchDbListAdapter extends ArrayAdapter<CompleteObject> implements Filterable
	{
		/**
		 * The list currently shown. It starts as the very list passed in and is replaced by each
		 * set of filter results.
		 */
		private ArrayList<CompleteObject> mDataList;
		/**
		 * Shallow snapshot taken at construction, in the order received. Every search runs over
		 * it, so filtering never narrows an earlier filter, and the later adapter.sort does not
		 * reorder it.
		 */
		private final ArrayList<CompleteObject> mTotalList;
		private final Context mContext;
		
		@SuppressWarnings("unchecked")
		public CouchDbListAdapter(Context c, List<CompleteObject> objects) 
		{
			// The layout id given to super is not what rows use, because getView inflates
			// layoutCell itself.
			super(c, R.layout.tablecell_tripleline_image, objects);
			this.mDataList = (ArrayList<CompleteObject>) objects;
			this.mTotalList = (ArrayList<CompleteObject>) mDataList.clone();
			
			this.mContext = c;
			
		}

		/**
		 * Caches a row view's child lookups in the view's tag. Fields are null when the chosen
		 * layout lacks the matching id.
		 */
		class CellViewHolder 
		{
			LazyLoadingImageLayout imageViewIco;
			LinearLayout firstWrapper;
			TextView first;
			LinearLayout secondWrapper;
			TextView second;
			LinearLayout thirdWrapper;
			TextView third;
			LazyLoadingImageLayout backImage;
			ImageView arrow;
			ImageView favorite;
		}
		
		/**
		 * -1 means no selected row. getView compares each position with it to choose the selected
		 * background.
		 */
		private int selposition = -1;
		
		public void setSelectedItem(int position) 
		{
			selposition = position;
		}
		
		@Override
		public CompleteObject getItem(int position)
		{
			// Reads mDataList instead of ArrayAdapter's own storage, so filtered results are what
			// the list shows.
			return mDataList.get(position);
		}
		
		/**
		 * Binds one record into a row view. It sizes the row, sets a background image or color,
		 * fills up to three text lines with their styles, loads the icon, shows or hides the arrow
		 * and favorite button, and finally splits the row height among the text lines in
		 * proportion to their font sizes.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
						
			CellViewHolder holder;
			
			if (convertView == null) 
			{
				LayoutInflater inflater= (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);						
				// Inflated without a parent, so the layout root's own size params are dropped. The
				// AbsListView params set below supply the width and height.
				convertView = inflater.inflate(layoutCell, null);

				holder = new CellViewHolder();
				holder.backImage = (LazyLoadingImageLayout)convertView.findViewById(R.id.backgroundcell_image);
				
				holder.imageViewIco = (LazyLoadingImageLayout)convertView.findViewById(R.id.cell_image);
				
				holder.firstWrapper = (LinearLayout)convertView.findViewById(R.id.text_1line_wrapper);
				holder.first = (TextView)convertView.findViewById(R.id.text_1line);
				
				holder.secondWrapper = (LinearLayout)convertView.findViewById(R.id.text_2line_wrapper);
				holder.second = (TextView)convertView.findViewById(R.id.text_2line);
				
				holder.thirdWrapper = (LinearLayout)convertView.findViewById(R.id.text_3line_wrapper);
				holder.third = (TextView)convertView.findViewById(R.id.text_3line);
				
				holder.arrow = (ImageView)convertView.findViewById(R.id.imagearrow);
				holder.favorite = (ImageView)convertView.findViewById(R.id.imagefavorite);
				convertView.setTag(holder);

			} else {
				holder = (CellViewHolder)convertView.getTag();
			}
		
		// Recomputed on every bind from mRowHeight, so every row in the list has the same pixel
		// height.
		int scaledHeight = (int) DeviceUtils.pixelsAppleToAndroid(mRowHeight, getContext());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaledHeight);
		
		// Set on every bind, including recycled views, because the params are replaced on the
		// row's root.
		convertView.setLayoutParams(params);

		// Matches the -1 sentinel that onAnnotationAppear stores when no cell color is configured.
		int defaultbackcolor = -1;
		//BACK
			  if (holder.backImage!=null) {
				  // Background images are stretched to fill the whole row.
				  holder.backImage.setScaleType(ImageView.ScaleType.FIT_XY);
				  
				  // A selected-background path switches the row to image mode: the selected row
				  // gets that image and the others get the normal image, if one is set. A local
				  // file is loaded by path, and otherwise the resolved path is used as a URL only
				  // if isvalidHTTP_URI accepts it.
				  if (imagePathBackSel!=null) {
					  
					   if (position == selposition) 
					   {
						   //backSel
						  String pathres = ResourceUtils.getResourcePath(imagePathBackSel);
						  File file = new File(pathres);
		    		 
						  if (file.exists()) {
							  
							  holder.backImage.setImagePath(pathres,getModelOriginal().getId());
							  
						  } else {
							  if (RemoteUtils.isvalidHTTP_URI(pathres)) holder.backImage.setImageUrl(pathres,getModelOriginal().getId());
						  }

					   } else {	
						   if (imagePathBack!=null) {
			
							  String pathres = ResourceUtils.getResourcePath(imagePathBack);
							  File file = new File(pathres);
							  if (file.exists()) {
								  
								  holder.backImage.setImagePath(pathres,getModelOriginal().getId());
								  
							  } else {
								  if (RemoteUtils.isvalidHTTP_URI(pathres)) holder.backImage.setImageUrl(pathres,getModelOriginal().getId());
							  }

						   } else {
							   holder.backImage.hideProgressIndicator();
						   }
					   }
					   
			    	} else {
			    		// Color mode: the selected row uses colorItemSelected, the others
			    		// colorCell, or transparent when no cell color was configured.
			    		holder.backImage.hideProgressIndicator();
					   if (position == selposition) 
					   {
						   convertView.setBackgroundColor(colorItemSelected);
					   } else {
						   if (colorCell!=defaultbackcolor) {
						   convertView.setBackgroundColor(colorCell);
						   // ListView draws its selector behind rows by default, so an opaque cell
						   // color would hide the pressed color without this.
						   listview.setDrawSelectorOnTop(true);
						   } else {
						   convertView.setBackgroundColor(Color.TRANSPARENT);
						   }
					   }
			    	}
			  
			  }

			float firstFAndroid = 0;
			float secondFAndroid = 0;
			float thirdFAndroid = 0;
	   
	   // sum of the font sizes of the shown lines, used to split the row height
	   float fontPixel = 0;
			
				// Rows read from mDataList, the same list as getItem and getCount, so positions
				// stay consistent after filtering.
				CompleteObject map = mDataList.get(position);				  

//TEXT1
				      if (holder.first!=null) 
				  	{
						// The model map can rename the record field used for the title. The
						// constant's own text is the default.
						String chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_TITLE);
						if (chiave==null) chiave = Constants.KEY_MAP_TITLE;

						if (map.containsKey(chiave)) {

							Object obj = map.getValueForKey(chiave);
							if (obj instanceof CharSequence) holder.first.setText((CharSequence)obj);
							else if (obj instanceof String) holder.first.setText((String)obj);
							else holder.first.setText(obj.toString());
						}
						
						  if (mTitleConfig!=null) {
						  
							  // Padding values are in source units times scale. n "10" with scale
							  // 1.5 gives 15 px of top padding.
							  if (mTitleConfig.containsKey(Constants.KEY_PARAM_TEXT_PADDING)) {
								  try
								  {
									  mPaddingString = JSONUtils.jsonObjectStringToMap(mTitleConfig.get(Constants.KEY_PARAM_TEXT_PADDING));
									  int n = (int) (Float.parseFloat(mPaddingString.get("n")) * scale);
									  int e = (int) (Float.parseFloat(mPaddingString.get("e")) * scale);
									  int w = (int) (Float.parseFloat(mPaddingString.get("w")) * scale);
									  int s = (int) (Float.parseFloat(mPaddingString.get("s")) * scale);
									  if (n==0)n=0;
									  if (e==0)e=0;
									  if (w==0)w=0;
									  if (s==0)s=0;
									  
									  holder.first.setPadding(w, n, e, s);
									  
								  }
								  catch(Exception e)
								  {
									  e.printStackTrace();
								  }
							  }							  
							  
							  // A missing or bad fontSize throws before firstFAndroid is set. This
							  // line then adds nothing to fontPixel and keeps its layout size,
							  // typeface and color.
							  try 
							  {
								  String fontSize = mTitleConfig.get(Constants.KEY_FONTSIZE);
								  int i = Integer.parseInt(fontSize);
								  int fontSizeNew = (int)DeviceUtils.pixelsAppleToAndroid(i,getContext());

								  firstFAndroid =  (float)fontSizeNew;
								  fontPixel += fontSizeNew;
								  
								  holder.first.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeNew);
								  
								  // The typeface is only replaced when it differs from the one
								  // already on the TextView.
								  if (titleFont!=null) 
								  if (holder.first.getTypeface()!=titleFont) holder.first.setTypeface(titleFont);
								  
								  holder.first.setTextColor(titleColor);
							  } catch (Exception e) {}

						  }
				  	}
//TEXT2
				      if (holder.second!=null) 
					  	{
						  
						  // Same steps as the title, using the description key, the description
						  // style map, descFont and descColor.
						  String chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_DESCRIPTION);
							if (chiave==null) chiave = Constants.KEY_MAP_DESCRIPTION;

							if (map.containsKey(chiave)) {

								Object obj = map.getValueForKey(chiave);
								if (obj instanceof CharSequence) holder.second.setText((CharSequence)obj);
								else if (obj instanceof String) holder.second.setText((String)obj);
								else holder.second.setText(obj.toString());
							}
							
							  if (mDescriptionConfig!=null) {
								  if (mDescriptionConfig.containsKey(Constants.KEY_PARAM_TEXT_PADDING)) 
								  {
									  try
									  {
										  mPaddingString = JSONUtils.jsonObjectStringToMap(mDescriptionConfig.get(Constants.KEY_PARAM_TEXT_PADDING));
										  
										  int n = (int) (Float.parseFloat(mPaddingString.get("n")) * scale);
										  int e = (int) (Float.parseFloat(mPaddingString.get("e")) * scale);
										  int w = (int) (Float.parseFloat(mPaddingString.get("w")) * scale);
										  int s = (int) (Float.parseFloat(mPaddingString.get("s")) * scale);
										  
										  if (n==0)n=0;
										  if (e==0)e=0;
										  if (w==0)w=0;
										  if (s==0)s=0;
										  
										  holder.second.setPadding(w, n, e, s);
										  
									  }
									  catch(Exception e)
									  {
										  e.printStackTrace();
									  }
								  }

								  try 
								  {
									  String fontSize = mDescriptionConfig.get(Constants.KEY_FONTSIZE);
									  int i = Integer.parseInt(fontSize);
									  int fontSizeNew = (int)DeviceUtils.pixelsAppleToAndroid(i,getContext());
									  
									  secondFAndroid =  (float)fontSizeNew;								  
									  fontPixel += fontSizeNew;
									  
									  
									  holder.second.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeNew);

									  if (descFont!=null) 
									  if (holder.second.getTypeface()!=descFont) holder.second.setTypeface(descFont);
									  
									  
									  holder.second.setTextColor(descColor);
								  } catch (Exception e) {}

							  }
						  
					  	}
//TEXT3
						  if (holder.third!=null) 
						  	{
							  // Same steps as the title, but the color is applied only when
							  // subDescColor is not the -1 sentinel.
							  String chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_SUBDESCRIPTION);
								if (chiave==null) chiave = Constants.KEY_MAP_SUBDESCRIPTION;

								if (map.containsKey(chiave)) {

									Object obj = map.getValueForKey(chiave);
									if (obj instanceof CharSequence) holder.third.setText((CharSequence)obj);
									else if (obj instanceof String) holder.third.setText((String)obj);
									else holder.third.setText(obj.toString());
								}
							
							  if (mSubdescriptionConfig!=null) {
								  
									  if (mSubdescriptionConfig.containsKey(Constants.KEY_PARAM_TEXT_PADDING)) 
									  {
										  try
										  {
											  mPaddingString = JSONUtils.jsonObjectStringToMap(mSubdescriptionConfig.get(Constants.KEY_PARAM_TEXT_PADDING));
											  				  
											  int n = (int) (Float.parseFloat(mPaddingString.get("n")) * scale);
											  int e = (int) (Float.parseFloat(mPaddingString.get("e")) * scale);
											  int w = (int) (Float.parseFloat(mPaddingString.get("w")) * scale);
											  int s = (int) (Float.parseFloat(mPaddingString.get("s")) * scale);
											  
											  if (n==0)n=0;
											  if (e==0)e=0;
											  if (w==0)w=0;
											  if (s==0)s=0;
											  
											  holder.third.setPadding(w, n, e, s);
										  }
										  catch(Exception e)
										  {
											  e.printStackTrace();
										  }
									  }

								  try 
								  {
									  String fontSize = mSubdescriptionConfig.get(Constants.KEY_FONTSIZE);
									  int i = Integer.parseInt(fontSize);
									  int fontSizeNew = (int)DeviceUtils.pixelsAppleToAndroid(i,getContext());

									  thirdFAndroid =  (float)fontSizeNew;	
									  fontPixel += fontSizeNew;
									  holder.third.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeNew);
									  
									  if (subDescFont!=null) 
									  if (holder.third.getTypeface()!=subDescFont) holder.third.setTypeface(subDescFont);
									  
									  	if (subDescColor!=-1) holder.third.setTextColor(subDescColor);
								  	} catch (Exception e) {
								  		Log.d("TABLETIZE", e.getMessage());
								  		}
							  	}
						  	}
						  
						// An unknown contentMode name falls back to notDefined. The scale type is
						// recomputed for every row.
						String contentMode = getParams().get(Constants.KEY_PARAMS_CONTENTMODE);
						TabletizeUtils.ImageContentMode iconContentMode = TabletizeUtils.ImageContentMode.notDefined;
		        		if (contentMode!=null) 
		        			try {
		    	 				iconContentMode = TabletizeUtils.ImageContentMode.valueOf(contentMode);
		        			}
		    	 			catch(Exception e){
		    	 				iconContentMode = TabletizeUtils.ImageContentMode.notDefined;
		    	 				}
				  		
						   scaleType = TabletizeUtils.getScaleTypeFromTabletizeValue(iconContentMode);
						        		 
//IMAGEICO	  
						  if (holder.imageViewIco!=null) {
			        		
							  // The model map can rename the record field holding the icon URL.
							  // The constant's own text is the default.
							  String chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_ICON);
					        		if (chiave==null) chiave = Constants.KEY_MAP_ICON;
			        		
			        		if (map.containsKey(chiave)) 
			        		{
			        			// The icon value is cast to String, so the field must hold a
			        			// string or null.
			        			String img_url = (String)map.getValueForKey(chiave);
			        			if (img_url!=null) {
			        					
			        							//CHECK ROUND IMAGE
							    		         if (getParams().containsKey("roundImage")) {
							    		        	 
							    		         	String roundImage = getParams().get("roundImage");

							    		         	// Only the exact string "1" makes round icons. Their
							    		         	// radius is half the raw rowHeight param, so "60"
							    		         	// gives 30.
							    		         	if (roundImage.equals("1")) {
							    		         		//set rounded
							    		   			  holder.imageViewIco.setImageUrl(img_url,getModelOriginal().getId(),Float.valueOf((getParams().get("rowHeight")))/2.0f,0,0,true);
							    		         			
							    		         	} else {
									    				holder.imageViewIco.setScaleType(scaleType);
									    				holder.imageViewIco.setImageUrl(img_url,getModelOriginal().getId());
							    		         	}
							    		         } else {
							    		        	// normal set
				    				holder.imageViewIco.setScaleType(scaleType);
				    				holder.imageViewIco.setImageUrl(img_url,getModelOriginal().getId());
							    		         }      
			        				
			        			} else {
				    				// A null URL clears the image and its progress indicator, so a
				    				// recycled row does not show the previous record's icon.
				    				holder.imageViewIco.setScaleType(scaleType);
			        				holder.imageViewIco.setImageDrawable(null);
			        				holder.imageViewIco.hideProgressIndicator();
			        			}
			        		} else {
			        			// Records without the icon field show the view's empty image.
			        			holder.imageViewIco.setEmptyImage();
			        		}
			        		
			        		
			        		// Rows shorter than 80 dp get a square icon as tall as the row with no
			        		// padding. A 120 px row on a density 2.0 screen, where the limit is
			        		// 160 px, gives a 120 by 120 icon.
			        		if (scaledHeight<TableViewAnnotationView.dipToPixels(getContext(), 80)) {
								LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(scaledHeight,scaledHeight);
								holder.imageViewIco.setLayoutParams(layout);
								holder.imageViewIco.setPadding(0, 0, 0, 0);
			        		}
			    		 }
        		 
//ARROW;
			if (enableActionArrow==false) {
				// The arrow and favorite views are used without null checks, so every row layout
				// must contain imagearrow and imagefavorite.
				holder.arrow.setVisibility(View.INVISIBLE);
			 } else {
        		
		        		// The arrow shows only on rows whose notification field is a non-empty
		        		// string.
		        		String chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_NOTIFICATIONTOSEND);
		        		if (chiave==null) chiave = Constants.KEY_MAP_NOTIFICATIONTOSEND;
		        		String notificationType = null;
						if (map.containsKey(chiave)) {
							notificationType = (String) map.getValueForKey(chiave);
						}
						
						if (notificationType!=null && notificationType.length()!=0) {
							holder.arrow.setVisibility(View.VISIBLE);
						} else {
							holder.arrow.setVisibility(View.INVISIBLE);
						}
			 	}
			
			
//FAVORITE;
			
			  if (optCommand!=null && optCommand.length()!=0) 
			  {
				  // The tag carries the record to onClickFavorite, which reads it back with
				  // getTag.
				  holder.favorite.setTag(map);
				  holder.favorite.setOnClickListener(onClickFavorite);
				  holder.favorite.setScaleType(ImageView.ScaleType.FIT_CENTER);
				  
				  // The selected icon needs the value "1". Any other value, or no field, shows the
				  // plain icon.
				  if (map.containsKey(Constants.KEY_FAVORITE)) {

					  String value = (String)map.getValueForKey(Constants.KEY_FAVORITE);
					  if ("1".equals(value)) {
						  holder.favorite.setImageBitmap(imageFavoriteSel);
					  } else {
						  holder.favorite.setImageBitmap(imageFavorite);
					  }
				  } else {
					  holder.favorite.setImageBitmap(imageFavorite);
				  }
			  } else {
				  // Hiding with INVISIBLE instead of GONE keeps the button's space in the row.
				  holder.favorite.setVisibility(View.INVISIBLE);
			  }  
			  
		    		 
	// Each wrapper's height is scaledHeight times its font size over fontPixel. A 120 px row with
	// a title at 30 and a description at 10 gives wrappers of 90 and 30 px.
	if (holder.first!=null && mTitleConfig!=null) 
	  	{
		 	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int) (scaledHeight * firstFAndroid / fontPixel));

		 	TextStyleTabletize st = new TextStyleTabletize();
		 	st.setGravity(Gravity.NO_GRAVITY);
		 	// The horizontal gravity goes on the wrapper's layout params, and the vertical gravity
		 	// goes on the TextView's own params inside that wrapper.
		 	st.setGravityHorizontalFromTabletizeString(mTitleConfig.get(Constants.KEY_HORIZONTAL_GRAVITY));
		    lp.gravity = st.getGravity();
		    
		    holder.firstWrapper.setLayoutParams(lp);
		    
		    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    st = new TextStyleTabletize();
		    st.setGravity(Gravity.NO_GRAVITY);
		    st.setGravityVerticalFromTabletizeString(mTitleConfig.get(Constants.KEY_VERTICAL_GRAVITY));
		    lp3.gravity = st.getGravity();
		    
		    holder.first.setLayoutParams(lp3);

		    try {
				// When textAlign is "justify", the text is justified across this view's full
				// width. A missing textAlign ends in the catch below and leaves the text as it is.
				if (mTitleConfig.get(Constants.KEY_HORIZONTAL_GRAVITY).equals("justify")) {
					float width = (float) getWidth();
					float density = getContext().getResources().getDisplayMetrics().density;
					JustifyTextUtils.justifyText(holder.first, width, density);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

	  	}
	// Same height share and gravity steps as the title, using the description style map.
	if (holder.second!=null && mDescriptionConfig!=null) 
  	{
	 	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int) (scaledHeight * secondFAndroid / fontPixel));
	 	TextStyleTabletize st = new TextStyleTabletize();
	 	st.setGravity(Gravity.NO_GRAVITY);
	 	st.setGravityHorizontalFromTabletizeString(mDescriptionConfig.get(Constants.KEY_HORIZONTAL_GRAVITY));
	    lp.gravity = st.getGravity();
	    
	    holder.secondWrapper.setLayoutParams(lp);
	    
	    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    st = new TextStyleTabletize();
	    st.setGravity(Gravity.NO_GRAVITY);
	    st.setGravityVerticalFromTabletizeString(mDescriptionConfig.get(Constants.KEY_VERTICAL_GRAVITY));
	    lp3.gravity = st.getGravity();
	    
	    holder.second.setLayoutParams(lp3);	  	
	    
	    try {
			if (mDescriptionConfig.get(Constants.KEY_HORIZONTAL_GRAVITY).equals("justify")) {
				float width = (float) getWidth();
				float density = getContext().getResources().getDisplayMetrics().density;
				JustifyTextUtils.justifyText(holder.second, width, density);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
  	}
	
	// Same height share and gravity steps as the title, using the sub-description style map.
	if (holder.third!=null && mSubdescriptionConfig!=null) 
  	{
	 	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(scaledHeight * thirdFAndroid / fontPixel));
	 	TextStyleTabletize st = new TextStyleTabletize();
	 	st.setGravity(Gravity.NO_GRAVITY);
	 	st.setGravityHorizontalFromTabletizeString(mSubdescriptionConfig.get(Constants.KEY_HORIZONTAL_GRAVITY));
	    lp.gravity = st.getGravity();
	    
	    holder.thirdWrapper.setLayoutParams(lp);
	    
	    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    st = new TextStyleTabletize();
	    st.setGravity(Gravity.NO_GRAVITY);
	    st.setGravityVerticalFromTabletizeString(mSubdescriptionConfig.get(Constants.KEY_VERTICAL_GRAVITY));
	    lp3.gravity = st.getGravity();
	    
	    holder.third.setLayoutParams(lp3);	  	
	    
	    holder.thirdWrapper.setLayoutParams(lp);	  	
	    
	    try {
			if (mSubdescriptionConfig.get(Constants.KEY_HORIZONTAL_GRAVITY).equals("justify")) {
				float width = (float) getWidth();
				float density = getContext().getResources().getDisplayMetrics().density;
				JustifyTextUtils.justifyText(holder.third, width, density);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
  	}

			return convertView;
		}

		/**
		 * Counts mDataList, so the list length follows the latest filter result.
		 */
		@Override
		public int getCount()
		{
			return mDataList.size();
		}

		/**
		 * Returns a new Filter on every call. performFiltering runs on the Filter's worker thread
		 * over mTotalList, and publishResults runs on the UI thread, where it swaps mDataList,
		 * re-sorts with the same comp and direction as loadData and notifies whichever adapter the
		 * list shows.
		 */
		@Override
		public Filter getFilter()
		{
			Filter filter = new Filter() 
			{
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) 
				{
					
					// No matches gives an empty list, so the table shows no rows until the query
					// changes.
					if (results.count == 0)  
					{
						mDataList = new ArrayList<CompleteObject>();
						
					} else {
						// Results come from mTotalList in its unsorted order, so they are sorted
						// again here to match the loaded order.
						mDataList = (ArrayList<CompleteObject>) results.values;
						if ((sortKey!=null && sortKey.length()>0) || (groupBy!=null && groupBy.length()>0)) {
            				if (Constants.ORDERASC.equals(sortType)) {
            					Collections.sort(mDataList,comp);
            				} else {
            					Collections.sort(mDataList,Collections.reverseOrder(comp));
            				}
            			}
		
					}
					if(groupBy!=null && groupBy.length()>0) 
					{
						// When grouped, the list's adapter is sectionAdapter, so that adapter must
						// be notified to rebuild its headers.
						sectionAdapter.notifyDataSetChanged();
					} else {
						
						notifyDataSetChanged();
					}  
					
				}

				
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{				
					// Runs on the Filter's worker thread and reads only mTotalList and the model
					// map.
					ArrayList<CompleteObject> FilteredResults =  getFilteredResults(constraint);
					FilterResults filterResults = new FilterResults();
					filterResults.values = FilteredResults;
					filterResults.count = FilteredResults.size();
					return filterResults;
				}

			};
			return filter;
		}
		
		/**
		 * Matches a case-insensitive substring against the title, then the description, then the
		 * sub-description field, and continue adds each record at most once. "ro" matches the
		 * title "Rome". An empty query matches every record where one of the three fields holds a
		 * string.
		 */
		private ArrayList<CompleteObject> getFilteredResults(CharSequence key) 
		{
			String keyString = key.toString();
			
			String chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_TITLE);
			if (chiave==null) chiave = Constants.KEY_MAP_TITLE;
			String title = chiave;

			chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_DESCRIPTION);
			if (chiave==null) chiave = Constants.KEY_MAP_DESCRIPTION;
			String description = chiave;

			chiave = getModelOriginal().getMap().get(Constants.KEY_MAP_SUBDESCRIPTION);
			if (chiave==null) chiave = Constants.KEY_MAP_SUBDESCRIPTION;
			String subdescription = chiave;
			
			
			ArrayList<CompleteObject> results = new ArrayList<CompleteObject>();
			
			for (CompleteObject object : mTotalList) 
			{
			
				if (object.containsKey(title)) {
					// The title and description values are cast to String, so these fields must
					// hold strings or null.
					String value = (String) object.getValueForKey(title);
				
					if (value!=null) {
					
						if (value.toLowerCase().contains(keyString.toLowerCase())) 
						{
							results.add(object);
							continue;
						} 
					}
				}
				
				if (object.containsKey(description)) {
					String value = (String) object.getValueForKey(description);
				
					if (value!=null) {
					
						if (value.toLowerCase().contains(keyString.toLowerCase())) 
						{
							results.add(object);
							continue;
						} 
					}
				}
				
				
				if (object.containsKey(subdescription)) {
					// The third field is read from the record's server data map directly, while
					// the first two go through getValueForKey.
					String value2 = (String) object.getServerData().getDataMap().get(subdescription);
					if (value2!=null) {
						if (value2.toLowerCase().contains(keyString.toLowerCase())) 
						{
							
							results.add(object);
						}
					}
				}
			}
			return results;
		}
	

	}
	
	/**
	 * Converts dp to pixels with the display density, so 80 dp at density 1.5 is 120 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
	     DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	     return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

}
