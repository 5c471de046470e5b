/*
 * Builds an alert dialog from values kept in the fragment's arguments bundle and reports the
 * answer to the host activity. newInstance packs the title, message, cancelable flag, type and
 * request code into the arguments. onCreateDialog and the click listeners read them back from
 * there instead of from fields, so the same answer is delivered after the fragment is recreated.
 * The negative button and a cancel both go through notifyNegative.
 */
package com.jalvonex.tabletize.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalvonex.tabletize.R;

/**
 * Alert dialog whose buttons call back the hosting ITabletizeInterface activity with the dialog
 * type and request code. Cancelling the dialog counts as the negative button.
 */
public class TabletizeAlertDialogFragment extends DialogFragment {

	public enum DialogType {
		SHOW_MESSAGE, CONFIRM_EXIT, ANNOTATION_DIALOG, UPDATE_READY, PARSER_ERROR
	}

	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_CANCELABLE = "cancelable";
	private static final String KEY_TYPE = "type";
	private static final String KEY_REQUESTCODE = "requestCode";

	/**
	 * The request code defaults to 0, so callers that must tell two dialogs of one type apart use
	 * the other overload.
	 */
	public static TabletizeAlertDialogFragment newInstance(String title, String message, boolean cancelable,
			DialogType type) {
		return newInstance(title, message, cancelable, type, 0);
	}

	public static TabletizeAlertDialogFragment newInstance(String title, String message, boolean cancelable,
			DialogType type, int requestCode) {
		TabletizeAlertDialogFragment fragment = new TabletizeAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		args.putBoolean(KEY_CANCELABLE, cancelable);
		// The enum is stored as a Serializable; getType casts it back on every call rather than
		// caching it in a field.
		args.putSerializable(KEY_TYPE, type);
		args.putInt(KEY_REQUESTCODE, requestCode);
		fragment.setArguments(args);
		return fragment;
	}

	private DialogType getType() {
		return (DialogType) getArguments().getSerializable(KEY_TYPE);
	}

	private int getRequestCode() {
		return getArguments().getInt(KEY_REQUESTCODE);
	}

	/**
	 * SHOW_MESSAGE has only a positive OK and PARSER_ERROR only a negative OK; the other types ask
	 * yes or no.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The fragment's flag, not the dialog's, decides whether back press or an outside touch
		// may cancel and so reach onCancel.
		setCancelable(args.getBoolean(KEY_CANCELABLE));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString(KEY_TITLE));
		builder.setMessage(args.getString(KEY_MESSAGE));

		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The host is checked when the click happens; an activity that doesn't implement
				// ITabletizeInterface gets no callback and the dialog just closes.
				if (getActivity() instanceof ITabletizeInterface) {
					((ITabletizeInterface) getActivity()).doPositiveClick(getType(), getRequestCode());
				}
			}
		};
		DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyNegative();
			}
		};

		switch (getType()) {
		case SHOW_MESSAGE:
			builder.setPositiveButton(R.string.ok, positive);
			break;
		case PARSER_ERROR:
			builder.setNegativeButton(R.string.ok, negative);
			break;
		default:
			builder.setPositiveButton(R.string.yes, positive);
			builder.setNegativeButton(R.string.no, negative);
			break;
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel reaches the host as doNegativeClick with the same type and request code, so the
		// host can't tell it from a press on the negative button.
		notifyNegative();
	}

	private void notifyNegative() {
		if (getActivity() instanceof ITabletizeInterface) {
			((ITabletizeInterface) getActivity()).doNegativeClick(getType(), getRequestCode());
		}
	}

}
