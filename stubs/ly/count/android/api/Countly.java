// Stand-in for the Countly analytics SDK: not the real library. It sends nothing anywhere.
package ly.count.android.api;

import android.content.Context;

public class Countly {
	private static final Countly sharedInstance = new Countly();

	public static Countly sharedInstance() {
		return sharedInstance;
	}

	public void init(Context context, String serverURL, String appKey) {
	}

	public void onStart() {
	}

	public void onStop() {
	}
}
