/*
 * Builds a flat row list that interleaves header rows with the wrapped adapter's items.
 * findSections scans the items once and records each header's position in this adapter with its
 * title. Every other method maps positions through that list: a listed position is a header, and
 * any other position is shifted back by the number of headers at or before it. Headers get one
 * extra view type and are styled when inflated. The map is rebuilt only in the constructor and in
 * this adapter's notifyDataSetChanged.
 */
package com.jalvonex.tabletize.listviewgroup;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalvonex.tabletize.commons.TextStyleTabletize;

import java.util.ArrayList;

/**
 * Wraps a list adapter and puts a section header before each run of items that the Sectionizer
 * gives the same title. Items are expected to be sorted by section already: a title that comes
 * back after another one starts a new header. Headers are not clickable.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {

	private final Context mContext;
	private final ListAdapter mListAdapter;
	private final int mSectionHeaderLayoutId;
	private final int mSectionTitleTextViewId;
	private final Sectionizer<T> mSectionizer;

	// Header style; -1 (or null) leaves the value of the header layout.
	private final int mFontSize;
	private final int mTextColor;
	private final int mBackColor;
	private final String mAlignHorizontal;
	private final String mAlignVertical;
	private final boolean mMultiline;
	private final Typeface mFont;
	private final int mWidth;

	// Positions (in this adapter) of the headers, ascending, with their titles.
	private final ArrayList<Integer> mHeaderPositions = new ArrayList<Integer>();
	private final ArrayList<String> mHeaderTitles = new ArrayList<String>();

	public SimpleSectionAdapter(Context context, ListAdapter listAdapter, int sectionHeaderLayoutId,
			int sectionTitleTextViewId, Sectionizer<T> sectionizer, int fontSize, int textColor,
			int backColor, String alignHorizontal, String alignVertical, boolean multiline,
			Typeface font, int width) {
		this.mContext = context;
		this.mListAdapter = listAdapter;
		this.mSectionHeaderLayoutId = sectionHeaderLayoutId;
		this.mSectionTitleTextViewId = sectionTitleTextViewId;
		this.mSectionizer = sectionizer;
		this.mFontSize = fontSize;
		this.mTextColor = textColor;
		this.mBackColor = backColor;
		this.mAlignHorizontal = alignHorizontal;
		this.mAlignVertical = alignVertical;
		this.mMultiline = multiline;
		this.mFont = font;
		this.mWidth = width;

		findSections();
	}

	@SuppressWarnings("unchecked")
	private void findSections() {
		mHeaderPositions.clear();
		mHeaderTitles.clear();
		String previous = null;
		int count = mListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			String title = mSectionizer.getSectionTitleForItem((T) mListAdapter.getItem(i));
			// Null titles are compared too: a null after a non-null title, or the reverse, starts
			// a section, while consecutive nulls share one. Item 0 always gets a header, even with
			// a null title.
			if (i == 0 || (title == null ? previous != null : !title.equals(previous))) {
				// the header goes before item i, after the headers already placed
				mHeaderPositions.add(i + mHeaderPositions.size());
				mHeaderTitles.add(title);
			}
			previous = title;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		findSections();
		super.notifyDataSetChanged();
	}

	private boolean isSectionHeader(int position) {
		return mHeaderPositions.contains(position);
	}

	/**
	 * Index in the wrapped adapter of the item at this position, i.e. the position less the
	 * headers placed before it.
	 */
	public int getIndexForPosition(int position) {
		int headers = 0;
		// The list ascends, so the loop stops at the first header past the position. With headers
		// 0 and 3, position 4 counts both and maps to item 2; position 2 counts one and maps to
		// item 1.
		for (int headerPosition : mHeaderPositions) {
			if (headerPosition <= position) {
				headers++;
			} else {
				break;
			}
		}
		return position - headers;
	}

	@Override
	public int getCount() {
		return mListAdapter.getCount() + mHeaderPositions.size();
	}

	@Override
	public Object getItem(int position) {
		int header = mHeaderPositions.indexOf(position);
		if (header >= 0) {
			return mHeaderTitles.get(header);
		}
		return mListAdapter.getItem(getIndexForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		if (isSectionHeader(position)) {
			// Header ids are -1 for the first header, -2 for the second, and so on.
			return -1 - mHeaderPositions.indexOf(position);
		}
		return mListAdapter.getItemId(getIndexForPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return mListAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isSectionHeader(position)) {
			// the last type is the header's
			return mListAdapter.getViewTypeCount();
		}
		return mListAdapter.getItemViewType(getIndexForPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		if (isSectionHeader(position)) {
			return false;
		}
		return mListAdapter.isEnabled(getIndexForPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int header = mHeaderPositions.indexOf(position);
		if (header < 0) {
			return mListAdapter.getView(getIndexForPosition(position), convertView, parent);
		}

		View view = convertView;
		// Styling is applied only on inflation; a reused header view keeps that style, and only
		// its text is set below.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mSectionHeaderLayoutId, parent, false);
			TextView title = (TextView) view.findViewById(mSectionTitleTextViewId);

			if (mFontSize != -1) {
				// The size is given in pixels, not scaled units.
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
			}
			if (mTextColor != -1) {
				title.setTextColor(mTextColor);
			}
			if (mBackColor != -1) {
				view.setBackgroundColor(mBackColor);
			}
			if (mFont != null) {
				title.setTypeface(mFont);
			}
			if (mAlignHorizontal != null || mAlignVertical != null) {
				TextStyleTabletize st = new TextStyleTabletize();
				st.setGravity(Gravity.NO_GRAVITY);
				st.setGravityHorizontalFromTabletizeString(mAlignHorizontal);
				st.setGravityVerticalFromTabletizeString(mAlignVertical);
				title.setGravity(st.getGravity());
			}
			title.setSingleLine(!mMultiline);
			if (mWidth > 0) {
				title.setWidth(mWidth);
			}
		}

		((TextView) view.findViewById(mSectionTitleTextViewId)).setText(mHeaderTitles.get(header));
		return view;
	}
}
