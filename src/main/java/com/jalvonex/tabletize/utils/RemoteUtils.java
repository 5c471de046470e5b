/*
 * Static networking helpers built around one shared Apache HTTP client: connectivity checks,
 * blocking GETs that return a body as text or copy it to a file (optionally through an AES cipher
 * stream), and background downloads on SafeAsyncTask that report to a DownloadListener. Every
 * request path calls getHttpClient, so the first caller builds the client and every later call
 * reuses its pooled connection manager. The progress-reporting download broadcasts Intents with
 * action "download" through the application context. downloadFileSync reads the static cancel
 * flag, which keeps its value across calls, so it has to be set back to false before later
 * downloads. Two helpers rewrite graphic resource URLs on the storage hosts by inserting a
 * width-by-height suffix.
 */
package com.jalvonex.tabletize.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.SafeAsyncTask;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RemoteUtils {
    /**
     * Null until the first getHttpClient call, which assigns it; later calls return this same
     * instance.
     */
    private static HttpClient mHttpClient = null;
    /**
     * Read only by downloadFileSync, in its copy loop and its finally block; once true it stays
     * true until setCancelDownloads(false), so it also stops every later downloadFileSync call.
     */
    private static boolean mCancelDownloads = false;
    /**
     * Passed to DefaultHttpRequestRetryHandler: a failed request is retried up to two more times.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Setting true makes a running downloadFileSync stop after its current buffer read, delete the
     * partial file and return null.
     */
    public static void setCancelDownloads (boolean bCancelDownloads) {
        mCancelDownloads = bCancelDownloads;
    }

    /**
     * Builds the client on first call and returns the cached one afterwards; the cast is valid
     * because the field is only ever assigned a DefaultHttpClient.
     */
    public static DefaultHttpClient getHttpClient () {
        if (mHttpClient == null) {

            HttpParams params = new BasicHttpParams();

            // The pool allows 30 connections in total and 30 per route, so the several background
            // downloads can share one host without waiting on each other for a connection.
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            // Turns off the Expect: 100-continue handshake; the same setting is applied again to
            // the client's own params after it is built.
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Only http on port 80 and https on port 443 are registered, so a URL with any other
            // scheme cannot be executed by this client.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A thread-safe connection manager is what lets the single static client be used from
            // several AsyncTask threads at once.
            ClientConnectionManager tspcm = new ThreadSafeClientConnManager(params, schemeRegistry);


            mHttpClient = new DefaultHttpClient(tspcm, params);

            // The true argument lets the handler retry a request even when it was already sent.
            DefaultHttpRequestRetryHandler retryHandler =  new DefaultHttpRequestRetryHandler(MAX_RETRIES, true);
            ((AbstractHttpClient) mHttpClient).setHttpRequestRetryHandler(retryHandler);
            HttpProtocolParams.setUseExpectContinue(mHttpClient.getParams(), false);
        }

        return (DefaultHttpClient) mHttpClient;
    }

    /**
     * Looks only at the Wi-Fi NetworkInfo and requires it to be fully connected; a link that is
     * still connecting counts as false, unlike isConnected, which accepts connecting networks.
     */
    public static boolean isWifiConnected() {
        boolean result=false;
        ConnectivityManager cm = (ConnectivityManager)TabletizeApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected())
            result = true;
        return result;
    }

    /**
     * Returns the body as one string with line terminators removed, e.g. a body "a\nb\n" becomes
     * "ab"; returns null when the response has no entity. The status code is not examined, so an
     * error page's body is returned like any other. URL and I/O errors are printed and rethrown.
     */
    public static String remoteFileToString(String fileURL) throws Exception{
        HttpEntity responseEntity = null;
        try {
            HttpClient httpclient = RemoteUtils.getHttpClient();
            // Prepare a request object
            HttpGet httpget = new HttpGet(fileURL);

            // Execute the request
            HttpResponse response;

            response = httpclient.execute(httpget);
            // Get hold of the response entity
            responseEntity = response.getEntity();
            
            // If the response does not enclose an entity, there is no need
            // to worry about connection release

            if (responseEntity == null)
                return null;
            
            // InputStreamReader is given no charset, so bytes are decoded with the platform
            // default charset.
            InputStream is = new BufferedInputStream(responseEntity.getContent());
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            return total.toString();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Consuming the entity drains any unread content so the pooled connection can be
            // reused; it runs on both the normal return and the rethrow paths.
            if (responseEntity != null) {
                responseEntity.consumeContent();
            }
        }
    }

    public static boolean isvalidHTTP_URI(String url) {
        boolean bValid = false;
        try {
            URL u = new URL(url);
            bValid = "http".equals(u.getProtocol());
        } catch (Exception e) {
            bValid = false; }
        return bValid;
    }
    
    /**
     * Same fetch as remoteFileToString, but the response bytes pass through a CipherInputStream
     * before decoding, so the returned string is the cipher's output for the downloaded bytes,
     * read as default-charset text with line breaks dropped.
     */
    public static String remoteFileToStringEncrypt(String fileURL) throws Exception{
        HttpEntity responseEntity = null;
        try {
            HttpClient httpclient = RemoteUtils.getHttpClient();
            // Prepare a request object
            HttpGet httpget = new HttpGet(fileURL);

            // Execute the request
            HttpResponse response;

            response = httpclient.execute(httpget);
            // Get hold of the response entity
            responseEntity = response.getEntity();
            
            InputStream is = new BufferedInputStream(responseEntity.getContent());
            
			
            // The key is derived from a fixed prefix plus this device's ANDROID_ID, so the key
            // differs per device; downloadAndEncryptFileSync derives it the same way, so both
            // methods produce the same key on one device.
            String android_id = Settings.Secure.getString(TabletizeApplication.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        	SecretKey key = EncryptionUtils.generateKey("KEY_PREFIX_PLACEHOLDER"+android_id);

        	// Only the derived key's encoded bytes are used here; the transformation actually
        	// applied is the one given to Cipher.getInstance, plain "AES", which uses the
        	// provider's default mode and padding.
        	SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES/ECB/PKCS7Padding");
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES");

			// In ENCRYPT_MODE the CipherInputStream encrypts whatever it reads from the network
			// stream.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            
			CipherInputStream cis = new CipherInputStream(is, cipher);
			
            BufferedReader r = new BufferedReader(new InputStreamReader(cis));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            
            String result = total.toString();
            
            // Closing the reader also closes the streams it wraps; the finally block still
            // consumes the entity afterwards.
            r.close();
            cis.close();
            is.close();
            
            return result;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (responseEntity != null) {
                responseEntity.consumeContent();
            }
        }
    }
    
	
	/**
	 * Downloads a file, encrypting it while it is written, and broadcasts the progress.
	 * 
	 * @param fileUrl
	 * @param downloadPath
	 * @return
	 * @throws Exception
	 */
	public static File downloadAndEncryptFileSync(String fileUrl, String downloadPath) throws Exception {

		// The returned File is only a handle on downloadPath; it is returned only when the copy
		// loop finished without an exception.
		File result = new File(downloadPath);

		HttpEntity responseEntity = null;

		// This one Intent carries every progress broadcast: "msg" text, "max" fixed at 100 and a
		// "progress" percentage as a long; a fresh Intent with "done" is sent at the end.
		Intent updateIntent = new Intent("download");

		try {

			HttpClient httpclient = RemoteUtils.getHttpClient();

			HttpGet httpget = new HttpGet(fileUrl);
			HttpResponse response = null;
			response = httpclient.execute(httpget);

			// Get hold of the response entity
			responseEntity = response.getEntity();

			InputStream input = new BufferedInputStream(responseEntity
					.getContent(), 1024 * 8);

			long total = 0;

			// enviamos un intent a la actividad para actualizar el progress
			// bar
			updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_download));
			// Max is always 100 because progress is reported as a percentage rather than as a byte
			// count.
			updateIntent.putExtra("max", 100);

			TabletizeApplication.getContext().sendBroadcast(updateIntent);

			// Opening the FileOutputStream creates or truncates the file at downloadPath before
			// any data arrives.
			OutputStream output = new FileOutputStream(result);

			byte data[] = new byte[1024 * 8];

			//Encriptación
			String android_id = Settings.Secure.getString(TabletizeApplication.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        	SecretKey key = EncryptionUtils.generateKey("KEY_PREFIX_PLACEHOLDER"+android_id);

        	SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES/ECB/PKCS7Padding");
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// Ciphertext is what reaches the file; the cipher's final block is only written when
			// cos is closed, so the file is complete only after the close below.
			CipherOutputStream cos = new CipherOutputStream(output, cipher);

			// getContentLength is -1 when the server sends no length.
			long fileLength = responseEntity.getContentLength();
			int count = 0;
			while ((count = input.read(data)) != -1) {
				cos.write(data, 0, count);
				total += count;
				if(updateIntent.getExtras()!=null)
					updateIntent.getExtras().clear();

				// enviamos un intent a la actividad para actualizar el progress bar
				
				updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_download));
				updateIntent.putExtra("max", 100);

				
				// The product is taken in long arithmetic, so large files do not overflow; e.g.
				// 4096 of 16384 bytes gives (4096*100)/16384 = 25.
				if(fileLength != 0)
					updateIntent.putExtra("progress", (total * 100) / fileLength);

				// One broadcast is sent per buffer read, up to 8 KB each.
				TabletizeApplication.getContext().sendBroadcast(updateIntent);
			}
			cos.flush();
			// Closing the cipher stream flushes the padded final block and closes the file stream
			// it wraps.
			cos.close();
			
			output.flush();
			output.close();
			input.close();

		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (responseEntity != null) {
				responseEntity.consumeContent();
			}
		}

		// Reached only when the copy finished: the catch blocks rethrow, so a failed download
		// never sends "done".
		updateIntent = new Intent("download");
		updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_download));
		updateIntent.putExtra("done", true);
		TabletizeApplication.getContext().sendBroadcast(updateIntent);

		return result;

	}

    /**
     * Copies the body to downloadPath in 8 KB chunks without checking the status code. On a URL or
     * I/O error the partial file is deleted and the exception rethrown; when the cancel flag is
     * set, the file is deleted and null is returned.
     */
    public static File downloadFileSync(String fileURL, String downloadPath) throws Exception {

        File result = new File(downloadPath);

        HttpEntity responseEntity = null;
        try {

            HttpClient httpclient = RemoteUtils.getHttpClient();

            // Prepare a request object
            HttpGet httpget = new HttpGet(fileURL);

            // Execute the request
            HttpResponse response;

            response = httpclient.execute(httpget);
            // Get hold of the response entity
            responseEntity = response.getEntity();

            InputStream input = new BufferedInputStream(responseEntity.getContent(), 1024 * 8);

            OutputStream output = new FileOutputStream(result);

            byte data[] = new byte[1024 * 8];

            long fileLength = responseEntity.getContentLength();

            long total = 0;

            int count = 0;
            // Each chunk is read before the flag is tested, so the chunk read when cancellation is
            // seen is never written.
            while (!((count = input.read(data)) == -1) && !mCancelDownloads) {
                output.write(data, 0, count);
                total += count;
            }
           
            output.flush();
            output.close();
            input.close();

        } catch (MalformedURLException e) {
            if (result.exists())
                result.delete();
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            if (result.exists())
                result.delete();
            e.printStackTrace();
            throw e;
        } finally {
            if (responseEntity != null) {
                responseEntity.consumeContent();
            }
            // A cancelled download is discarded, even when it ended with an error
            if (mCancelDownloads && result.exists()) {
                result.delete();
                // A return inside finally replaces any exception in flight, so a cancelled
                // download that also failed returns null instead of throwing.
                return null;
            }
        }

        return result;
    }

    /**
     * Never throws: any exception deletes the file and returns null. The output file is opened
     * before the request runs, so a request that fails still leaves nothing behind. The status
     * code is not checked.
     */
    public static File downloadFileSyncNew(String url, String downloadPath){

        File result = new File(downloadPath);
        HttpEntity responseEntity = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            HttpClient httpclient = RemoteUtils.getHttpClient();

            // Prepare a request object
            HttpGet httpget = new HttpGet(url);

            fos = new FileOutputStream(result);
            //open the output stream that is going to receive the data
            //read the data into a buffer
            HttpResponse httpResponse = httpclient.execute(httpget);
            responseEntity = httpResponse.getEntity();
            inputStream = responseEntity.getContent();
            byte[] buf = new byte[1024];
            int len1 = 0;
            while ((len1 = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len1);
            }
            // The return value is fixed before finally runs; if closing a stream then throws,
            // finally's own return null replaces it and the file is deleted.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (result.exists())
                result.delete();
            return null;
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException e) {
                if (result.exists())
                    result.delete();
                return null;
            }
        }
    }
    /**
     * Offline, calls listener.deviceOffLine() and returns null without starting anything, so the
     * listener must not be null in that case. Otherwise it shows an indeterminate dialog on ctx
     * while the task downloads url to path.
     */
    public static SafeAsyncTask<String,Void,Boolean> downloadFileByteAsyncIndeterminateDialog(String url, String path,
            final DownloadListener listener,final Context ctx){
        
        if(!isConnected()){
            listener.deviceOffLine();
            return null;
        }       
        // Async task is initiated, dialog created and decorated
        SafeAsyncTask<String,Void,Boolean> task = new SafeAsyncTask<String,Void, Boolean>(){
            // Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
            ProgressDialog dialog;

            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                dialog = new ProgressDialog(ctx);
                dialog.setTitle(ctx.getString(R.string.alert_wait));
                dialog.setMessage(ctx.getString(R.string.state_downloading));
                dialog.setIndeterminate(true);
                dialog.show();

            }

            @Override
            protected Boolean doInBackground(String... arg0) {
                HttpEntity responseEntity = null;
                InputStream inputStream = null;
                FileOutputStream fos = null;
                byte[] buf = new byte[1024];
                int len1;
                try {
                    // Parameters arrive in the order given to safeExecute: url first, then
                    // destination path.
                    String url = arg0[0];
                    String downloadPath = arg0[1];

                    HttpClient httpclient = RemoteUtils.getHttpClient();
                    HttpGet httpget = new HttpGet(url);
                    fos = new FileOutputStream(downloadPath);
                    //open the output stream that is going to receive the data
                    //read the data into a buffer
                    HttpResponse httpResponse = httpclient.execute(httpget);
                    responseEntity = httpResponse.getEntity();
                    inputStream = responseEntity.getContent();

                    while ((len1 = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, len1);

                        // Cancellation is checked after each write; breaking out still reaches
                        // return true.
                        if (this.isCancelled())
                            break;
                    }
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            
            @Override
            protected void onPostExecute(Boolean result){

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Success passes the original url to downloadCompleted; any other outcome calls
                // downloadError(null), and here the file at path is left in place.
                if(result && listener != null){
                    listener.downloadCompleted(url);
                }
                else{

                    listener.downloadError(null);
                }
            }
            @Override
            protected void onCancelled(){
                // Deletes whatever part of the file was written before cancellation.
                File f = new File(path);
                if(f.exists())
                    f.delete();
            }
        };
        
        task.safeExecute(url, path);
        return task;
    }
    
    /**
     * Same offline handling as the indeterminate variant, but the dialog shows a horizontal 0-100
     * bar and can be cancelled by the user, which cancels the task; the read loop notices after
     * its next write.
     */
    public static SafeAsyncTask<String,Integer,Boolean> downloadFileByteAsyncDeterminateDialog(String url, String path,
            final DownloadListener listener,final Context ctx) {

    	SafeAsyncTask<String,Integer,Boolean> task;
    	
        if (!RemoteUtils.isConnected()) {
            listener.deviceOffLine();
            task = null;
        } else {

            // Async task is initiated, dialog created and decorated
            task = new SafeAsyncTask<String, Integer, Boolean>() {
                ProgressDialog dialog;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialog = new ProgressDialog(ctx);
                    dialog.setTitle(ctx.getString(R.string.alert_wait));
                    dialog.setMessage(ctx.getString(R.string.state_downloading));
                    dialog.setIndeterminate(false);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setCancelable(true);
					dialog.setMax(100);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface arg0) {
							// cancel(true) marks the task cancelled, which the isCancelled check
							// in doInBackground picks up.
							cancel(true);
						}
					});
                    dialog.show();

                }

                @Override
                protected Boolean doInBackground(String... arg0) {
                    HttpEntity responseEntity = null;
                    InputStream inputStream = null;
                    FileOutputStream fos = null;
                    try{
                    	String url = arg0[0];
                        String downloadPath = arg0[1];
                        
                        HttpClient httpclient = RemoteUtils.getHttpClient();
                        HttpGet httpget = new HttpGet(url);
                        fos = new FileOutputStream(downloadPath);
                        //open the output stream that is going to receive the data
                        //read the data into a buffer
                        HttpResponse httpResponse = httpclient.execute(httpget);
						

                        responseEntity = httpResponse.getEntity();
                        inputStream = responseEntity.getContent();
						// Used as the divisor for the percentage; it is -1 when the server sends
						// no length.
						long len=responseEntity.getContentLength();
						byte buf [] = new byte [1024];
						int len1 = 0;
						double totLen =0;
						int perc =0;
						int percApp;
						// Sets the bar's max to 100 and progress to 0 before any data has arrived.
						publishProgress(100,0);
						while ( (len1 = inputStream.read ( buf )) != -1 ) {
							totLen += len1;
							// Computed in double and truncated, e.g. 2048 of 8192 bytes gives 25;
							// updates are published only when the whole percentage changes, not on
							// every 1 KB buffer.
							percApp = (int)((totLen*100)/(double)len);
							if(percApp!= perc){
								perc = percApp;
								publishProgress(100,perc);
							}
							fos.write(buf,0,len1);
							if (this.isCancelled())
								break;
						}

						// The status is checked only after the body was written; any code other
						// than 200 returns false, and onPostExecute then deletes the file.
						int code=httpResponse.getStatusLine().getStatusCode();  
						if(code==200)
							return true;
						else
							return false;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					} finally {
						try{
							if(fos!=null)
								fos.close();
							if(inputStream!=null)
								inputStream.close();
						}
						catch(IOException e){
							e.printStackTrace();
							return false;
						}
					}
				}

                @Override
                protected void onPostExecute(Boolean result) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // On failure the partial or error-body file is removed before
                    // downloadError(null) is called.
                    if (result && listener != null) {
                        listener.downloadCompleted(url);
                    } else {
                        File f = new File(path);
                        if (f.exists())
                            f.delete();
                        listener.downloadError(null);
                    }
                }
				
				@Override
                protected void onCancelled() {
                    File f = new File(path);
                    if (f.exists())
                        f.delete();
                }

				@Override
				protected void onProgressUpdate(Integer... values) {
					// values[0] is the max and values[1] the progress, matching the
					// publishProgress(100, perc) calls.
					dialog.setMax(values[0]);
					dialog.setProgress(values[1]);
				}
            };

            task.safeExecute(url, path);
        } 
        return task;
    }
    
    /**
     * Tries Wi-Fi, then mobile, then the active network, stopping at the first that is connected
     * or connecting; a null NetworkInfo, as on a device without that radio, counts as not
     * connected.
     */
    public static boolean isConnected(){

        ConnectivityManager cm = (ConnectivityManager)TabletizeApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean bStatus = false;

        if (wifiNetwork != null)
            bStatus = wifiNetwork.isConnectedOrConnecting();

        if (!bStatus) {
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null)
                bStatus = mobileNetwork.isConnectedOrConnecting();

            if (!bStatus) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null)
                    bStatus = activeNetwork.isConnectedOrConnecting();
            }
        }
        return bStatus;
    }
    /**
     * Reads the public IP address from the "ip" field of the JSON returned by the given service.
     * @return ip, or an empty string when it cannot be obtained
     */
    public static String getCurrentIP(String wwwipPath){

        HttpEntity responseEntity = null;
        String ip = "";
        try {
            HttpClient httpclient = RemoteUtils.getHttpClient();
            
            HttpGet httpget = new HttpGet(wwwipPath);

            HttpResponse response = httpclient.execute(httpget);

            responseEntity = response.getEntity();

            if (responseEntity != null) {
                long len = responseEntity.getContentLength();
                // The body is parsed only when the server states a length below 1024 bytes; an
                // unknown length (-1) or a larger one leaves ip as the empty string.
                if (len != -1 && len < 1024) {
                    String result = EntityUtils.toString(responseEntity);
                    JSONObject miJso = new JSONObject(result);
                    // getString throws when the "ip" field is missing; the catch below turns that,
                    // like any other error, into an empty result.
                    ip = miJso.getString("ip");
                }
            }
        } catch (Exception e) {
            ip = "";
        } finally {
            if (responseEntity != null) {
                try {
                    responseEntity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ip;
    }

    /**
     * Runs the download with no dialog. Offline it returns null without notifying the listener; on
     * success it calls downloadCompleted(null), and on failure it reports nothing.
     */
    public static SafeAsyncTask<String,Void,Boolean>  downloadFileByteAsync(String url, String path,
            final DownloadListener listener){

        if(!isConnected()){
            return null;
        }
        SafeAsyncTask<String,Void,Boolean> task = new SafeAsyncTask<String,Void, Boolean>(){

            @Override
            protected Boolean doInBackground(String... arg0) {
                HttpEntity responseEntity = null;
                InputStream inputStream = null;
                FileOutputStream fos = null;
                byte[] buf = new byte[1024];
                int len1;
                try {
                    String url = arg0[0];
                    String downloadPath = arg0[1];

                    HttpClient httpclient = RemoteUtils.getHttpClient();
                    HttpGet httpget = new HttpGet(url);
                    fos = new FileOutputStream(downloadPath);
                    //open the output stream that is going to receive the data
                    //read the data into a buffer
                    HttpResponse httpResponse = httpclient.execute(httpget);
                    responseEntity = httpResponse.getEntity();
                    inputStream = responseEntity.getContent();

                    while ((len1 = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, len1);

                        if (this.isCancelled())
                            break;
                    }
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            @Override
            protected void onPostExecute(Boolean result){

                // The listener is only told about success; a false result ends silently.
                if(result && listener != null){
                    listener.downloadCompleted(null);
                }
            }
            @Override
            protected void onCancelled(){
                // Removes the partial file after cancellation.
                File f = new File(path);
                if(f.exists())
                    f.delete();
            }
        };
        task.safeExecute(url, path);
        return task;    
    }
    
    
    /**
     * 
     * @param downloadParams <String remoteUrl,String localUrl>
     */
    public static void downloadFileAsync(HashMap<String, String> downloadParams,
            final DownloadListener listener){
        // Offline, returns without notifying the listener.
        if(!isConnected()){
            return;
        }
        
        SafeAsyncTask<HashMap<String,String>,Void, Boolean> task = new SafeAsyncTask<HashMap<String,String>,Void, Boolean>(){
            @Override
            protected Boolean doInBackground(HashMap<String,String>... arg0) {
                // Starts true; any read or write failure sets it false, but the loop still
                // processes the remaining entries.
                boolean result = true;
                HashMap<String,String> fileMap = arg0[0];                   
                HttpEntity responseEntity;
                Iterator<String> it = fileMap.keySet().iterator();
                while(it.hasNext()){
                    String url = it.next();
                    String downloadPath = fileMap.get(url);
                    // Existing destination files are skipped, so repeated calls fetch only missing
                    // ones; a file that exists but is incomplete is never fetched again.
                    if(new File(downloadPath).exists())
                        continue;
                    
                    responseEntity = null;
                    String read = "";
                    // Allocated afresh for each entry that is fetched.
                    byte[] buffer = new byte[BaseConstants.BUFFER_SIZE];
                    try {
                        HttpClient httpclient = RemoteUtils.getHttpClient();
                        HttpGet httpget = new HttpGet(url);
                        HttpResponse httpResponse = httpclient.execute(httpget);
                        responseEntity = httpResponse.getEntity();
                        InputStream inputStream = responseEntity.getContent();
                        int current;
                        while((current = inputStream.read(buffer)) != -1){
                            // Each chunk is decoded with the default charset and later written
                            // back by FileWriter, so the file receives text built from those
                            // decoded chunks rather than the raw response bytes.
                            String temp = new String(buffer, 0, current);
                            read+=temp;
                        }
                        inputStream.close();
                    } catch (IOException e) {
                        // Only IOException is caught here; the write step below still runs with
                        // whatever had been read.
                        result = false;
                    }
                    finally{                        
                        if(responseEntity != null){
                            try {
                                responseEntity.consumeContent();
                            } catch (IOException e) {
                                result = false;
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // Whatever was read is written, even after a read error
                    try{
                        File gpxfile = new File(downloadPath);
                        FileWriter writer = new FileWriter(gpxfile);
                        writer.write(read);
                        writer.flush();
                        writer.close();
                    }catch(IOException e){
                        TabletizeLog.LogError("EXCEPTION WHILE WRITING", e.getMessage());
                        e.printStackTrace();
                        result = false;
                    }
                }
                return result;
            }
            @Override
            protected void onPostExecute(Boolean result){
                super.onPostExecute(result);
                // The listener hears only full success; if any entry failed, it is not called at
                // all.
                if(result && listener != null){
                    listener.downloadCompleted(null);
                }
            }
        };
        task.safeExecute(downloadParams);
    }
    
    /**
     * For a graphic resource on either storage host, inserts "_WxH" right after the last
     * "converted", e.g. ".../converted/p.jpg" with an 800x600 view becomes
     * ".../converted_800x600/p.jpg". If "converted" is absent, lastIndexOf gives -1 and the suffix
     * goes in at index 8.
     */
    public static String convertTabletizePageUrl(String pageUrl, Point contentViewSize) {
    	
    	if (ResourceUtils.isGraphicResource(pageUrl) && (pageUrl.contains("storage.cdnhost.example") ||
                pageUrl.contains("storage-pre.cdnhost.example"))) {
    	
	    	int replaceIndex = pageUrl.lastIndexOf ("converted") + "converted".length();
	    	pageUrl = pageUrl.substring (0, replaceIndex) + "_" + contentViewSize.x + "x" + contentViewSize.y +
	    			pageUrl.substring (replaceIndex);
    	}
    	
    	return pageUrl;
    }
    
    /**
     * Returns the URL unchanged unless it is a graphic resource on one of the storage hosts;
     * otherwise every "original" becomes "converted" first, so ".../original/i.png" with 1024x768
     * becomes ".../converted_1024x768/i.png".
     */
    public static String convertTabletizeResourceUrl(String resourceUrl, Point size) {
        
        if (!ResourceUtils.isGraphicResource(resourceUrl) || !(resourceUrl.contains("storage.cdnhost.example") ||
                resourceUrl.contains("storage-pre.cdnhost.example"))) {
            return resourceUrl;
        }
        resourceUrl = resourceUrl.replace("original", "converted");
        // Only the last "converted" receives the suffix, even when the replacement produced
        // several.
        int replaceIndex = resourceUrl.lastIndexOf ("converted") + "converted".length();
        resourceUrl = resourceUrl.substring (0, replaceIndex) + "_" + size.x + "x" + size.y + resourceUrl.substring (replaceIndex);
        
        return resourceUrl;
    }

    
    
    /**
     * Callbacks for the async downloads: downloadCompleted receives the url in the dialog variants
     * and null elsewhere, downloadError is always passed null here, and deviceOffLine is called
     * only by the two dialog variants.
     */
    public interface DownloadListener{
        public void downloadCompleted(String url);
        public void downloadError(String errorMessage);
        public void deviceOffLine();
    }
}
