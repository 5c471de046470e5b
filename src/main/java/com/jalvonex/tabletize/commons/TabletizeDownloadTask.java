/*
 * Downloads a batch of files, each described by a map with a "url", a destination "path" and an
 * optional "page", and saves each response body to its path. doInBackground walks the maps in
 * order and skips files already on disk. After each handled entry it publishes an
 * index/total/bytes array, which onProgressUpdate forwards with the name stored in mFileNames.
 * onPreExecute and onPostExecute set and clear the running flag around the listener's start and
 * completion calls, and each entry's outcome is written back to its Page.
 */
package com.jalvonex.tabletize.commons;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class TabletizeDownloadTask
    extends
    SafeAsyncTask<HashMap<String, Object>, Long, Boolean> {

    /**
     * Receives start, per-file progress and completion callbacks; the task calls it only while
     * mListener is non-null.
     */
    public interface ITabletizeDownloadListener {
        void onDownloadStarted();

        /**
         * current is the zero-based index of the file just handled and total is the number of maps
         * passed in; files found already on disk report 0 and 0 for the byte pair.
         */
        void onProgressUpdate(long current,
                              long total,
                              long bytesCurrent,
                              long bytesTotal,
                              String currentFile);

        /**
         * success is false when any entry's request threw or returned a non-200 status.
         */
        void onDownloadCompleted(boolean success);
    }

    /* =========================================== */

    private Object mTag = null;
    /**
     * Set in onPreExecute and cleared on completion or cancellation; setIsRunning can also
     * overwrite it.
     */
    private boolean mIsRunning;
    private ITabletizeDownloadListener mListener;
    private String mCurrentFile;
    /**
     * Holds file names by progress index and is sized to the number of maps; entries skipped for a
     * missing url or path leave trailing slots null.
     */
    private String[] mFileNames;

    public void setTag(Object obj) {
        mTag = obj;
    }

    public Object getTag() {
        return mTag;
    }

    public void setListener(ITabletizeDownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Dropping the listener stops any further progress or completion callbacks from reaching
        // it after cancellation.
        mListener = null;
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        mIsRunning = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mIsRunning = true;
        if (mListener != null) {
            mListener.onDownloadStarted();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mIsRunning = false;
        if (mListener != null) {
            mListener.onDownloadCompleted(result);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Boolean doInBackground(HashMap<String, Object>... params) {
        boolean retVal = true;
        // idx counts handled entries and doubles as the progress index; entries with no url or
        // path do not advance it.
        long idx = 0;
        long mi = params.length;
        mFileNames = new String[params.length];

        for (HashMap<String, Object> mapParams : params) {
            Long byteCount = 0L;
            Long totalBytes = 0L;

            // Checked before each entry, so a cancel takes effect between files and the batch
            // still reports true.
            if (isCancelled()) {
                return true;
            }

            String url = (String) mapParams.get("url");
            if (url == null) {
                continue;
            } else {
                // Only spaces are escaped, so "a b.pdf" becomes "a%20b.pdf"; other characters pass
                // unchanged.
                url = url.replace(" ","%20");
            }

            String dpath = (String) mapParams.get("path");
            if (dpath == null) {
                continue;
            } else {
                Uri uri = Uri.parse(dpath);
                // For example, "/sdcard/res/cover.png" yields "cover.png", the name shown in
                // progress callbacks.
                mCurrentFile = uri.getLastPathSegment();
                mFileNames[(int) idx] = mCurrentFile;
            }

            // Built before idx is incremented, so progress[0] keeps this entry's index after idx++
            // and onProgressUpdate looks up this entry's name.
            Long[] progress = new Long[] {
                    idx, mi, byteCount, totalBytes
            };

            File dfile = new File(dpath);
            // An existing file counts as complete: it is marked downloaded and reported without
            // any request.
            if (dfile.exists()) {
                if (mapParams.containsKey("page")) {
                    Page parent = (Page) mapParams.get("page");
                    if (parent != null) {
                        parent.setResourceIsDownloaded(dpath, true);
                    }
                }

                idx++;
                publishProgress(progress);
                continue;
            }

            Log.i("DownloadResource", "rrl:" + url);
            HttpGet httpGet = new HttpGet(url);

            try {

                HttpResponse response = RemoteUtils.getHttpClient().execute(httpGet);
                int responseCode = response.getStatusLine().getStatusCode();
                // A non-200 status fails the entry like an exception: see the catch below.
                if (responseCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    // With a null entity nothing is written, no progress is published and idx
                    // stays put, but the entry still falls through to be marked downloaded below.
                    if (entity != null) {

                        // Load http content stream
                        InputStream is = new BufferedInputStream(entity.getContent(), BaseConstants.BUFFER_SIZE);
                        OutputStream os = null;
                        long total = 0;
                        // Negative when the length is unknown; it is passed to the listener as is.
                        Long contentLenght = entity.getContentLength();
                        try {
                            // Create a new file to save the contents
                            os = new FileOutputStream(dpath);

                            // Configure buffers
                            byte data[] = new byte[BaseConstants.BUFFER_SIZE];

                            int count;
                            // Copies in BUFFER_SIZE chunks while total sums the bytes actually
                            // read, which the listener receives as bytesCurrent.
                            while ((count = is.read(data)) != -1) {
                                total += count;
                                os.write(data, 0, count);
                            }

                            entity.consumeContent();
                            os.flush();
                        } finally {
                            // Close all buffers
                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } finally {
                                is.close();
                            }
                        }

                        progress[2] = total;
                        progress[3] = contentLenght;
                        idx++;
                        publishProgress(progress);

                        // A case-insensitive "pdf" extension hands the saved file to
                        // TabletizeCachingService through the "pdfPath" extra.
                        String extension = ResourceUtils.getFileExtension(dpath);
                        if (extension.equalsIgnoreCase("pdf")) {

                            Intent intent =
                                new Intent(TabletizeApplication.getContext(),
                                    TabletizeCachingService.class);
                            intent.putExtra("pdfPath", dpath);

                            TabletizeApplication.getContext().startService(intent);

                        }
                    }
                } else {
                    // Releases the pooled connection before failing the entry.
                    EntityUtils.consume(response.getEntity());
                    throw new IOException("HTTP status " + responseCode);
                }
            }
            catch (Exception e) {
                e.printStackTrace();

                // Delete file if it exist
                File file = new File(dpath);
                if (file.exists()) {
                    file.delete();
                }

                // Set error status
                retVal = false;
                // Publish progress
                idx++;
                publishProgress(progress);

                if (mapParams.containsKey("page")) {
                    Page parent = (Page) mapParams.get("page");
                    if (parent != null) {
                        parent.setResourceIsDownloaded(dpath, false);
                    }
                }
                continue;
            }

            if (mapParams.containsKey("page")) {
                Page parent = (Page) mapParams.get("page");
                if (parent != null) {
                    parent.setResourceIsDownloaded(dpath, true);
                }
            }
        }

        return retVal;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (mListener != null) {
            mListener.onProgressUpdate(values[0],
                values[1],
                values[2],
                values[3],
                mFileNames[values[0].intValue()]);
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setIsRunning(boolean running) {
        this.mIsRunning = running;
    }

    private static class Constants {
        private static final int MAX_RETRIES = 5;
    }

}
