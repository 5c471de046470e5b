/*
 * Decides where a video annotation plays from: a local copy when the file for the "video" param is
 * completely written, otherwise a signed CloudFront URL that expires one day out, which is
 * streamed when the device is online and also passed to downloadVideo. initurl copies the key pair
 * id, subdomain and key file name from the nested constants, then createCloudFrontUrl reads the
 * DER private key from the app assets and signs the URL. The flags mHasVideo and mFromfile and the
 * value of mUri tell the inherited player which source to use.
 */
package com.jalvonex.tabletize.annotations;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.jets3t.service.CloudFrontService;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.utils.ServiceUtils;

public class VideoCloudAnnotationView extends VideoAnnotationView {

	private String CloudFrontkey;
	private String AmazonCloudFrontSubDomain;
	private String FilePk;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It fits in int arithmetic (under 2^31), so the product
	 * does not overflow before it is widened to long.
	 */
	private final long ONE_DAY_MILL = 1000 * 60 * 60 * 24;

	public VideoCloudAnnotationView(Context context, AttributeSet attrs,
			Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
	}

	@Override
	public void initurl() {
		String ValidUrl = null;
		// These fields must be set before createCloudFrontUrl runs, because it reads all three of
		// them.
		CloudFrontkey = Costanti.KEY_FRONTKEY;
		AmazonCloudFrontSubDomain = Costanti.KEY_SUBDOMAIN;
		FilePk = Costanti.KEY_FILEPK;

		String baseurl = getParams().get("video");
		String payload = null;
		if (baseurl == null)
			payload = getParams().get("payload");

		if (baseurl != null) {
			mHasVideo = true;

			File newfile = new File(
					ResourceUtils.getResourcePath(baseurl));
			// A file that is not completely written is not played; the code falls through to
			// streaming instead.
			if (isCompletelyWritten(newfile))
				mFromfile = true;
			else {
				// not available locally: stream it through a signed CloudFront url
				ValidUrl = createCloudFrontUrl(baseurl);
				// When signing fails, ValidUrl is null and mUri keeps whatever value it already
				// had.
				if (validateHTTP_URI(ValidUrl))
					mUri = Uri.parse(ValidUrl);
			}
		} else
			mHasVideo = false;

		if (mHasVideo) {
			if (mFromfile) {
				filePath = ResourceUtils.getResourcePath(baseurl);
				videoView.setVideoPath(filePath);
			} else {
				if (RemoteUtils.isConnected()) {
					videoView.setVideoURI(mUri);
					// The download is started only when signing produced a URL.
					if (ValidUrl != null)
						downloadVideo(ValidUrl, baseurl);
				} else {
					((ITabletizeInterface) getContext())
							.showMessage(
									getContext().getString(
											R.string.alert_error),
									getContext().getString(
											R.string.error_connection2));
					// Returning here means no loading dialog is shown while offline.
					return;
				}

			}
		}
		// This also runs when there is no "video" param, so the dialog appears even without a
		// video.
		loadingDialog = ProgressDialog.show(getContext(), "",
				"Loading. Please wait...", true);
		loadingDialog.setCancelable(true);
	}

	private String createCloudFrontUrl(String baseurl) {
		try {

			// The expiry is the device timestamp plus one day. For example, a timestamp of T ms
			// gives an expiry of T + 86,400,000 ms.
			long msecs = DeviceUtils.getTimestamp();
			Date dateLessThan = new Date();
			msecs += ONE_DAY_MILL;
			dateLessThan.setTime(msecs);

			// This is a process-wide system property and is set again on every call. It selects
			// the SAX driver class for XML parsing.
			System.setProperty("org.xml.sax.driver",
					"org.xmlpull.v1.sax2.Driver");

			byte[] derPrivateKey = ServiceUtils
					.readInputStreamToBytes(getContext().getAssets().open(
							FilePk));

			String ValidUrl = CloudFrontService.signUrlCanned("http://"
					+ AmazonCloudFrontSubDomain + ".cloudfront.net/" + baseurl,
					CloudFrontkey, derPrivateKey, dateLessThan);
			return ValidUrl;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CloudFrontServiceException e) {
			e.printStackTrace();
		}
		// Any of the three caught exceptions ends here with null, so the caller sets no URI and
		// starts no download.
		return null;
	}

	private static class Costanti {
		private static final String KEY_SUBDOMAIN = "YOUR_CLOUDFRONT_DISTRIBUTION";
		private static final String KEY_FRONTKEY = "YOUR_CLOUDFRONT_KEY_PAIR_ID";
		/**
		 * The key file name is derived from the key pair id as "pk-" + id + ".der".
		 */
		private static final String KEY_FILEPK = "pk-" + KEY_FRONTKEY + ".der";

	}

}
