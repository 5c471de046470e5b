/*
 * Opens a configured page and hands it the value read from the listeners under letterToSend.
 * execute stores that value in the lettera field. Only when it is non-null, sendToUnwritable looks
 * up the target page id and navigates there, passing the value in a map under the key placeHolder.
 */
package com.jalvonex.tabletize.annotations.operation;

import android.content.Context;

import com.jalvonex.tabletize.commons.ATabletizeOperation;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.commons.SingleRecordFeedbackListener;
import com.jalvonex.tabletize.database.Page;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationSendDatas extends ATabletizeOperation
{
	String lettera;

	public OperationSendDatas(String json, Context ctx)
	{
		super(json, ctx);

	}

	private static class Costants
	{
		protected static final String KEY_NAME_LETTERA = "letterToSend";

		protected static final String KEY_PARAM_PLACEHOLDER = "placeHolder";
		protected static final String KEY_DATAS_PROFILE_GOTOINDEX = "scrollToId";
	}

	@Override
	public void execute(List<SingleRecordFeedbackListener> listeners)
	{
		lettera = getValueFromList(listeners, Costants.KEY_NAME_LETTERA);

		if (lettera != null)
		{
			sendToUnwritable();
		}

	}

	private void sendToUnwritable()
	{

		String idPage = findIdToGo();

		if (idPage != null)
		{
			ITabletizeInterface tabletizeActivity = ((ITabletizeInterface) ctx);
			Page pageModel = tabletizeActivity.getCurrentApplication().getPage(0, idPage);
			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put(Costants.KEY_PARAM_PLACEHOLDER, lettera);
			tabletizeActivity.goToPage(pageModel, hashmap, null, true);
		}
	}

	/**
	 * Only the first element of the json array is consulted. An empty array, a non-object first
	 * element or a missing scrollToId raises JSONException, which is logged, and null is returned
	 * so no navigation happens.
	 */
	private String findIdToGo()
	{
		try
		{
			JSONArray ja = new JSONArray(json);

			if (ja == null)
			{
				return null;
			}

			JSONObject row = ja.getJSONObject(0);

			String goToPage = row.getString(Costants.KEY_DATAS_PROFILE_GOTOINDEX);

			return goToPage;

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

}
