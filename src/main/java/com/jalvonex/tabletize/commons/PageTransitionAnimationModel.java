package com.jalvonex.tabletize.commons;

import java.util.Locale;

public class PageTransitionAnimationModel {
	
	public enum PageTransitionType {
		FADE, CURLFORWARD, CURLBACK, NO_VALUE
	};
	
	private PageTransitionType mType = PageTransitionType.FADE; // Default value = FADE     
	private int mTimeMillis;

	/**
	 * Time is given in seconds and stored as truncated milliseconds, so 0.25 becomes 250.
	 */
	public PageTransitionAnimationModel(String tt, float time) {
		super();
		// The type is named in any case, e.g. "fade" or "curlForward"; an unknown name is NO_VALUE.
		if (tt != null) {
			try {
				mType = PageTransitionType.valueOf(tt.trim().toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				mType = PageTransitionType.NO_VALUE;
			}
		}
		mTimeMillis = (int) (time * 1000);
	}

	public PageTransitionType getType() {
		return mType;
	}

	public int getTimeMillis() {
		return mTimeMillis;
	}

}
