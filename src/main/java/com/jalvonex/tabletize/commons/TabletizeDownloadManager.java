/*
 * Wraps the system DownloadManager in a lazily created singleton. getInstance stores the latest
 * caller's context for dialogs, enqueueDownload starts transfers, and isItemDownloading looks for
 * an active transfer by description. The private constructor registers a receiver on the
 * application context. When a download completes, the receiver moves its temporary file into
 * place; when a download notification is clicked, it asks whether to remove those downloads.
 */
package com.jalvonex.tabletize.commons;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;

/**
 * Singleton instance of Download Manager
 *
 */
public class TabletizeDownloadManager {

	/**
	 * Id of the latest completed download, or -1 when the broadcast carried none.
	 */
	private long downloadId;
	private static TabletizeDownloadManager mInstance;
	private static DownloadManager mDmanager;
	/**
	 * Ids from the latest notification click, read later by the dialog's yes button.
	 */
	long[] downloadArrayId;
	/**
	 * Last context given to getInstance; while it is null, a notification click shows no dialog.
	 */
	private static Context mContext;

	private TabletizeDownloadManager() {
		BroadcastReceiver receiver = new BroadcastReceiver() {

		    @Override
		    public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();
			    if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			    	downloadArrayId = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
			    	
			    	alertDelete(TabletizeApplication.getContext().getString(R.string.alert_download));
			    
			    }
			    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			        downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

					if (downloadId != -1) {
				        DownloadManager.Query downloadQuery = new DownloadManager.Query();
				        downloadQuery.setFilterById(downloadId);
				        Cursor cursor = mDmanager.query(downloadQuery);
				        cursor.moveToFirst();
				        while (!cursor.isAfterLast()) {
					        
				          String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
				          // The download title is treated as a resource name. The rename below
				          // only happens if the file was downloaded to that resource path plus
				          // "_tmp", so callers of enqueueDownload must pair the title and the
				          // destination that way.
				          local = ResourceUtils.getResourcePath(local);
				          String tmp = local + "_tmp";
				          
					      File tmpFile = new File(tmp);
					      File output = new File(local);
					      if (tmpFile.exists()) {
					    	  tmpFile.renameTo(output);
					      }
					      
					       cursor.moveToNext();
					    }
					    cursor.close();
				    }
			    }
			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		iFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

		// Registered only once, because the constructor runs only when getInstance first creates
		// the instance.
		TabletizeApplication.getContext().registerReceiver(receiver, iFilter);
	}
	
	private void alertDelete(String message){
		
		if (mContext != null) {
			final AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
			bld.setMessage(message);
			bld.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes every download from the clicked notification; DownloadManager.remove
					// cancels running ones and deletes their files.
					mDmanager.remove(downloadArrayId);
				}
			});
			bld.setNegativeButton(mContext.getString(R.string.no), null);
			bld.create().show();
		}
	}
	
	public static TabletizeDownloadManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new TabletizeDownloadManager();
			// The system service comes from the application context rather than ctx, so it stays
			// usable after ctx is gone.
			mDmanager = (DownloadManager) TabletizeApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		}
		if (mContext != null) {
			mContext = null;
		}
		// Each call replaces the stored context, so dialogs appear on whichever context called
		// last.
		mContext = ctx;
		return mInstance;
	}

	/**
	 * Enqueue a request for download to DownloadManager
	 * @param url the url to download
	 * @param path the local path where resource is stored
	 * @param title title of resource
	 * @param description description of resource
	 */
	public void enqueueDownload(String url, String path, String title, String description) {
		DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
		downloadRequest.setDestinationUri(Uri.parse(path));
		downloadRequest.setTitle(title);
		downloadRequest.setDescription(description);
		downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);

		mDmanager.enqueue(downloadRequest);
	}

	/**
	 * Checks if a given resource is pending, running or paused in the download manager
	 * @param description the description of the resource
	 * @return true if currently downloading, false if not downloading
	 */
	public boolean isItemDownloading(String description) {
		boolean result = false;
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        // The status flags are ORed into one filter, so a download in any of the three states
        // matches.
        downloadQuery.setFilterByStatus(DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PENDING);
        Cursor cursor = mDmanager.query(downloadQuery);
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

          // Compared against the description column, which holds the description passed to
          // enqueueDownload; the first match ends the scan.
          if (url.equals(description)) {
        	  result = true;
        	  break;
          }
          
           cursor.moveToNext();
        }
        cursor.close();		
		return result;
	}

}
