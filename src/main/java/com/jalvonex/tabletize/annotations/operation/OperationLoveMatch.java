/*
 * Turns two names into a love score and opens the page configured for that score. execute reads
 * both names from the feedback listeners into the name1 and name2 fields and uppercases them, and
 * findLove runs only when both exist. calcLove sums per-letter weights and turns the sum into a
 * score from 0 to 99. findIdToGo then picks the first range row in the operation's json array that
 * contains the score. The page with that id is shown through the context, which must implement
 * ITabletizeInterface.
 */
package com.jalvonex.tabletize.annotations.operation;

import android.content.Context;

import com.jalvonex.tabletize.commons.ATabletizeOperation;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.commons.SingleRecordFeedbackListener;
import com.jalvonex.tabletize.database.Page;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Operation to calc Love for Two Names
 * 
 * <br>
 * received JSONArray of ranges (minRange, maxRange) with the page id
 * (scrollToId) to open when the calculated points fall in that range
 * 
 */

public class OperationLoveMatch extends ATabletizeOperation
{
	/**
	 * Uppercased names from the latest execute call, or null when a listener gave no value;
	 * calcLove reads them directly, so both must be non-null before it runs.
	 */
	String name1, name2;

	/**
	 * 
	 * 
	 * @param json
	 *            json encoded from InBuilder
	 * @param ctx
	 *            should be Activity implements ITabletizeInterface
	 */
	public OperationLoveMatch(String json, Context ctx)
	{
		super(json, ctx);

		name1 = name2 = null;
	}

	protected static class Costants
	{
		protected static final String KEY_NAME_ONE = "nameOne";
		protected static final String KEY_NAME_TWO = "nameTwo";
		protected static final String KEY_DATAS_PROFILE = "toProfile";

		protected static final String KEY_DATAS_PROFILE_MINPOINT = "minRange";
		protected static final String KEY_DATAS_PROFILE_MAXPOINT = "maxRange";
		protected static final String KEY_DATAS_PROFILE_GOTOINDEX = "scrollToId";
	}

	@Override
	public void execute(List<SingleRecordFeedbackListener> listeners)
	{
		name1 = getValueFromList(listeners, Costants.KEY_NAME_ONE);
		// Uppercasing lets calcLove test only capital letters, so "eva" and "EVA" score the same;
		// characters outside A to Z still count towards the length but add no weight.
		if (name1 != null) name1 = name1.toUpperCase(Locale.getDefault());
		name2 = getValueFromList(listeners, Costants.KEY_NAME_TWO);
		if (name2 != null) name2 = name2.toUpperCase(Locale.getDefault());

		// If either name is missing, nothing is calculated and no page is opened.
		if (name1 != null && name2 != null)
		{
			findLove();
		}

	}

	private void findLove()
	{
		int point = calcLove();

		// When no row covers the score, or the json cannot be parsed, idPage is null and the
		// current page stays.
		String idPage = findIdToGo(json, point);

		if (idPage != null)
		{
			// The cast throws ClassCastException when the context does not implement
			// ITabletizeInterface.
			ITabletizeInterface tabletizeActivity = ((ITabletizeInterface) ctx);
			Page pageModel = tabletizeActivity.getCurrentApplication().getPage(0, idPage);
			tabletizeActivity.goToPage(pageModel, null, null, true);
		}
	}

	/**
	 * Each name has its own weight table: in the first name E, L, O and V are worth 2, in the
	 * second E, R, T and U, and every other letter A to Z is worth 0.5. For example EVA gives
	 * 2+2+0.5 = 4.5 and TOM gives 2+0.5+0.5 = 3, a total of 7.5.
	 */
	private int calcLove()
	{
		float LoveValue = 0;
		float result = 0;
		int nameonelength = name1.length();
		int nametwolength = name2.length();
		int i;
		for (i = 0; i < nameonelength; i++)
		{

			char character = name1.charAt(i);
			if (character == 'A') LoveValue += 0.5;
			if (character == 'B') LoveValue += 0.5;
			if (character == 'C') LoveValue += 0.5;
			if (character == 'D') LoveValue += 0.5;
			if (character == 'E') LoveValue += 2;
			if (character == 'F') LoveValue += 0.5;
			if (character == 'G') LoveValue += 0.5;
			if (character == 'H') LoveValue += 0.5;
			if (character == 'I') LoveValue += 0.5;
			if (character == 'J') LoveValue += 0.5;
			if (character == 'K') LoveValue += 0.5;
			if (character == 'L') LoveValue += 2;
			if (character == 'M') LoveValue += 0.5;
			if (character == 'N') LoveValue += 0.5;
			if (character == 'O') LoveValue += 2;
			if (character == 'P') LoveValue += 0.5;
			if (character == 'Q') LoveValue += 0.5;
			if (character == 'R') LoveValue += 0.5;
			if (character == 'S') LoveValue += 0.5;
			if (character == 'T') LoveValue += 0.5;
			if (character == 'U') LoveValue += 0.5;
			if (character == 'V') LoveValue += 2;
			if (character == 'W') LoveValue += 0.5;
			if (character == 'X') LoveValue += 0.5;
			if (character == 'Y') LoveValue += 0.5;
			if (character == 'Z') LoveValue += 0.5;

		}

		for (i = 0; i < nametwolength; i++)
		{

			char character2 = name2.charAt(i);
			if (character2 == 'A') LoveValue += 0.5;
			if (character2 == 'B') LoveValue += 0.5;
			if (character2 == 'C') LoveValue += 0.5;
			if (character2 == 'D') LoveValue += 0.5;
			if (character2 == 'E') LoveValue += 2;
			if (character2 == 'F') LoveValue += 0.5;
			if (character2 == 'G') LoveValue += 0.5;
			if (character2 == 'H') LoveValue += 0.5;
			if (character2 == 'I') LoveValue += 0.5;
			if (character2 == 'J') LoveValue += 0.5;
			if (character2 == 'K') LoveValue += 0.5;
			if (character2 == 'L') LoveValue += 0.5;
			if (character2 == 'M') LoveValue += 0.5;
			if (character2 == 'N') LoveValue += 0.5;
			if (character2 == 'O') LoveValue += 0.5;
			if (character2 == 'P') LoveValue += 0.5;
			if (character2 == 'Q') LoveValue += 0.5;
			if (character2 == 'R') LoveValue += 2;
			if (character2 == 'S') LoveValue += 0.5;
			if (character2 == 'T') LoveValue += 2;
			if (character2 == 'U') LoveValue += 2;
			if (character2 == 'V') LoveValue += 0.5;
			if (character2 == 'W') LoveValue += 0.5;
			if (character2 == 'X') LoveValue += 0.5;
			if (character2 == 'Y') LoveValue += 0.5;
			if (character2 == 'Z') LoveValue += 0.5;

		}

		// The tests run in rising order and each true one overwrites the last, so the highest
		// threshold passed sets the base, minus half the combined length by integer division. For
		// 7.5 with lengths 3 and 3 the test above 6 wins and the result is 30 - 6/2 = 27. A total
		// of 0, as from two empty names, leaves 0.
		if (LoveValue > 0) result = 5 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 2) result = 10 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 4) result = 20 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 6) result = 30 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 8) result = 40 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 10) result = 50 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 12) result = 60 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 14) result = 70 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 16) result = 80 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 18) result = 90 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 20) result = 100 - (nameonelength + nametwolength) / 2;

		if (LoveValue > 22) result = 110 - (nameonelength + nametwolength) / 2;

		if (result < 0)
		{
			result = 0;
		}

		// A total above 22 needs at least 12 letters, giving at most 110 - 6 = 104, which is
		// capped to 99; long names with few weighted letters are floored at 0 above.
		if (result > 99)
		{
			result = 99;
		}

		return (int) result;
	}

	/**
	 * Returns the scrollToId of the first row whose inclusive minRange and maxRange contain point,
	 * so with rows 20..40 then 40..60 a score of 40 takes the first. A row with a missing or
	 * non-integer key is logged and skipped without ending the scan. An unparsable array ends the
	 * search with null.
	 */
	private String findIdToGo(String json, int point)
	{
		try
		{
			JSONArray ja = new JSONArray(json);

			if (ja == null)
			{
				return null;
			}

			for (int i = 0; i < ja.length(); i++)
			{
				try
				{
					JSONObject row = ja.getJSONObject(i);

					int minRange = row.getInt(Costants.KEY_DATAS_PROFILE_MINPOINT);
					int maxRange = row.getInt(Costants.KEY_DATAS_PROFILE_MAXPOINT);

					if (point >= minRange && point <= maxRange)
					{
						String goToPage = row.getString(Costants.KEY_DATAS_PROFILE_GOTOINDEX);

						return goToPage;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
