/*
 * Keeps local Couchbase Lite databases that mirror remote CouchDB databases or downloaded XML
 * feeds, behind one shared instance from getIstance. initCouchBaseRepository opens or creates a
 * database named after the data source's last path segment, seeds a new one from a bundled JSON
 * dump, and can start a filtered pull replication. That replication's listener wakes callers that
 * getObjectByValue queued, broadcasts "couchUpdate" and, the first time it finishes, runs
 * checkDumpRemoteDumpFile on a background thread to delete local documents the server no longer
 * lists. initCouchBaseFromXmlRepository turns XML items into documents that wrap each record under
 * "obj" beside "dbType" and "dbName". getObjectByValue reads them back through a per-field view.
 * replicationList and callbackReplicator are the state shared between these paths.
 */
package com.jalvonex.tabletize.couchbase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.jalvonex.tabletize.ATabletizeAppConfig.TabletizeConfigFactory;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.utils.EncryptionUtils;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.XMLUtils;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.support.CouchbaseLiteHttpClientFactory;
import com.couchbase.lite.support.PersistentCookieStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouchBaseManager {

	/** FIELDS ACCESSORS */
	public static final String KEY_APP_DB_DATASOURCE = "dataSource";
	public static final String KEY_APP_DB_TYPE = "dbType";
	public static final String KEY_APP_DB_NAME = "dbName";
	public static final String KEY_APP_DB_DEFAULT = "defaults";
	public static final String KEY_APP_DB_MAP = "map";
	public static final String KEY_APP_DB_SOURCETYPE = "sourceType";
	public static final String KEY_APP_DB_ROOT = "root";
	public static final String KEY_APP_DB_ID = "id";
	/**
	 * The two dbType values a database description can carry: an XML feed or a Couchbase/CouchDB
	 * source.
	 */
	public static final String KEY_APP_DB_TYPEXML = "XML";
	public static final String KEY_APP_DB_TYPECOUCH = "couch";
	
	/** COUCHBASE CONTENT ACCESSORS */
	private final String ROWS = "rows";
	/**
	 * Property names inside stored documents: the record sits under "obj" next to "dbType" and
	 * "dbName", while "_id" and "_rev" are Couchbase's own document id and revision properties.
	 */
	private final String DOC = "doc";
	private final String DBTYPE = "dbType";
	private final String DBNAME = "dbName";
	private final String DBOBJ = "obj";
	private final String DBID = "_id";
	private final String DB_REV = "_rev";
	
	/** ACCESSORY OBJECTS */
	private String TAGCOUCHBASE = "coucBaseLog";
	
	/** STARTUP OBJECTS */
	private ArrayList<HashMap<String, String>> allDatabases = null;
	private HashMap<String, Query> queryMap = null;
	/**
	 * Local database names whose replication has been started; initCouchBaseRepository checks it
	 * so a name is replicated once until reset, stopReplication or a finished non-store
	 * replication clears the list.
	 */
	private ArrayList<String> replicationList = null;
	
	
	/** RUNNING OBJECTS */
	private ArrayList<Pair<String, ICouchBaseCallBack>> callbackReplicator;
	/**
	 * Holds only the replication created last; starting another database's replication overwrites
	 * it, while the earlier one keeps running with its own listener.
	 */
	private Replication pullReplication;
	private Manager manager;
	private static CouchBaseManager couchbaseManager;

	/**
	 * Lazily creates the single instance; later calls return it and ignore their arguments.
	 */
	public static CouchBaseManager getIstance(File fileDir, Context context) {
		if (couchbaseManager == null)
			couchbaseManager = new CouchBaseManager(fileDir, context);
		return couchbaseManager;
	}

	/**
	 * If the Manager cannot be created the error is only logged and manager stays null, so the
	 * collections below are still initialised.
	 */
	public CouchBaseManager(File fileDir, Context context) {
		try {
			manager = new Manager(new AndroidContext(context),
					Manager.DEFAULT_OPTIONS);
		} catch (IOException e) {
			Log.e(TAGCOUCHBASE, "Cannot create manager object");
			e.printStackTrace();
		}
		callbackReplicator = new ArrayList<Pair<String, ICouchBaseCallBack>>();
		queryMap = new HashMap<String, Query>();
		replicationList = new ArrayList<String>();
	}

	/**
	 * Clears the query map and the replication list so that the next forced init replicates again;
	 * replications already running are not stopped.
	 */
	public void reset() {
		queryMap.clear();
		replicationList.clear();
	}

	public void initCouchBaseRepository(String dbDatasource, String dbType, String dbName, boolean mForceReplicate) {
		String localName = Uri.parse(dbDatasource).getLastPathSegment();
		String lcalNameJson = localName + ".json";

		// Names the Manager rejects are only logged, and nothing is opened or replicated.
		if (!Manager.isValidDatabaseName(localName)) {
			Log.e(TAGCOUCHBASE, "Bad database name");
		} else
			try {
				Database database = manager.getExistingDatabase(localName);
				// The bundled dump is applied only when the database is created here, so restarts
				// do not rewrite documents that replication has already updated.
				if (database == null) {
					database = manager.getDatabase(localName);					
					checkDumpCouch(lcalNameJson, database);
				}
				// The list guard keeps repeated calls with forceReplicate from starting several
				// pull replications for the same database.
				if (mForceReplicate && !replicationList.contains(localName)) {
					replicationList.add(localName);
					replicateDatabase(database, dbDatasource, localName);
				}

			} catch (CouchbaseLiteException e) {
				Log.e(TAGCOUCHBASE, "Cannot get database");
			}	
		
	}
	
	/**
	 * allDatabases is a JSON array of objects whose "dataSource" value names each remote database;
	 * the whole sweep runs on a minimum-priority thread so the caller returns at once, and a
	 * broadcast follows each database that could be opened.
	 */
	public void checkDumpRemoteDumpFile(String allDatabases, final Context activityContext) {

		if (allDatabases == null || allDatabases.length() == 0){
			return;
		}
		
		final String scopeLocalDatabases = allDatabases;
		Thread t =new Thread(new Runnable() {
			public void run() 
			{				
				ArrayList<HashMap<String, String>> dbArray = null;
				try {
					dbArray = (ArrayList<HashMap<String, String>>) JSONUtils.jsonArrayStringToMap(scopeLocalDatabases);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				for (HashMap<String, String> entry : dbArray) {
					String dbDatasource = entry.get(KEY_APP_DB_DATASOURCE);	
					Database database = null;
					try{
						String path = new URI(dbDatasource).getPath();
						// The name is the last segment of the URI path, e.g. "/db/menu" gives
						// "menu", matching the local database that initCouchBaseRepository names
						// from the same URL.
						String idStr = path.substring(path.lastIndexOf('/') + 1);
						try{
							database = manager.getExistingDatabase(idStr);
							if (database == null) {
								database = manager.getDatabase(idStr);	
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}catch (URISyntaxException e){
						e.printStackTrace();
					}
					if (database != null) {
						try{
							String httpsResponse = null;
							String username = TabletizeConfigFactory.getFactory().getAppConfig().getCouchDBUser();
					    	String password = TabletizeConfigFactory.getFactory().getAppConfig().getCouchDBPassword();
					    	String userPassBase64 = EncryptionUtils.convertBase64(username + ":" + password);
					    	String path = new URI(dbDatasource).getPath();
							String idStr = path.substring(path.lastIndexOf('/') + 1);
							
					    	URI source = new URI(dbDatasource);
					    	URI httpsURL = new URI(source.getScheme(), source.getAuthority(), "/" + idStr + "/_all_docs", "include_docs=true", null);
					    	DefaultHttpClient client = new DefaultHttpClient();
					    	// For https the client gets a socket factory that trusts the bundled
					    	// certificate; 443 is only used when the URL gives no port.
					    	if ("https".equalsIgnoreCase(httpsURL.getScheme())) {
					    		client.getConnectionManager().getSchemeRegistry().register(
					    				new Scheme("https", new MySSLSocketFactory(loadTrustStore()), 443));
					    	}
							HttpGet httpGet = new HttpGet();
							httpGet.setURI(httpsURL);
							httpGet.setHeader ("Authorization", "Basic " + userPassBase64);
							HttpResponse resp = client.execute(httpGet);
							HttpEntity ht = resp.getEntity();				
							InputStream is = ht.getContent();
								
							if (is != null) {
						        // The body is read as UTF-8 in 1024-character chunks into one
						        // string, and the stream is closed even if reading fails.
						        Writer writer = new StringWriter();        
						        char[] buffer = new char[1024];
						        try {
						          Reader reader = new BufferedReader(
						              new InputStreamReader(is, "UTF-8"), 1024);
						          int n;
						          while ((n = reader.read(buffer)) != -1) {
						            writer.write(buffer, 0, n);
						          }
						        } finally {
						          is.close();
						        }
						        httpsResponse = writer.toString();				    
							}
							
							// remove the local documents that no longer exist on the server
							JSONObject json = new JSONObject(httpsResponse);
							// Only each row's "id" is kept; it is compared with local document ids
							// below.
							JSONArray ja = json.getJSONArray("rows");
					        ArrayList<String> serverIDs = new ArrayList<String>();
							for(int i = 0; i < ja.length(); i++){
								JSONObject jServer = ja.getJSONObject(i);
								String idServer = jServer.getString("id");				        
								serverIDs.add(idServer);
							}
							Query query = database.createAllDocumentsQuery();
							@SuppressWarnings("rawtypes")
							Iterator rowEnum = null;
							try {
								rowEnum = query.run();
								Iterator<QueryRow> it = rowEnum;
								while(it.hasNext()){
									QueryRow row = it.next();
									Log.d("Document ID:", row.getDocumentId());
									// A local document is deleted when its id is missing from the
									// server's rows; failures on one document are logged and the
									// loop goes on.
									if (!serverIDs.contains(row.getDocumentId())) {        						
										try {
											row.getDocument().delete();							
										}catch(CouchbaseLiteException e){
											e.printStackTrace();
										}
									}
								}						
							}catch (CouchbaseLiteException e){
								e.printStackTrace();
							}
						}catch (Exception e){
							e.printStackTrace();
						}
							
						Intent intent = new Intent("couchUpdate");
						intent.putExtra(KEY_APP_DB_DATASOURCE, dbDatasource);
						LocalBroadcastManager.getInstance(TabletizeApplication.getContext()).sendBroadcast(intent);
					}
					
				}
				
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();	
		
		
		
	}

	/**
	 * Builds an HTTP client factory that keeps this database's persistent cookies and trusts only
	 * the bundled certificate, and makes it the manager's default so replications created
	 * afterwards use it; it must run before createPullReplication.
	 */
	private void initializeSecurity(Database database) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException, InterruptedException, UnrecoverableKeyException {
		KeyStore keyStore = loadTrustStore();

		// create ssl socket factory
		MySSLSocketFactory sf = new MySSLSocketFactory(keyStore);

		// The default CouchbaseLite client factory from our own client factory
		PersistentCookieStore cookieStore = database.getPersistentCookieStore();
		CouchbaseLiteHttpClientFactory factory = new CouchbaseLiteHttpClientFactory(
				cookieStore);

		// inject SSL factory into Couchbase Lite context
		manager.setDefaultHttpClientFactory(factory);
		factory.setSSLSocketFactory(sf);

	}

	/**
	 * Reads assets/certificate.pem as one X.509 certificate and puts it in a new in-memory key
	 * store of the platform's default type.
	 */
	private KeyStore loadTrustStore() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
		// CA cert
		CertificateFactory cf = null;
		InputStream is = TabletizeApplication.getContext().getAssets().open("certificate.pem");
		cf = CertificateFactory.getInstance("X509");
		InputStream caInput = new BufferedInputStream(is);

		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
			caInput.close();
		}

		// Create a KeyStore containing the trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with nulls initialises an empty store; without it setCertificateEntry throws
		// KeyStoreException.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("couchdb.example", ca);
		return keyStore;
	}

	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		/**
		 * Passing the store to the Apache SSLSocketFactory constructor makes it check server
		 * certificates against that store.
		 */
		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// trust only the certificates held by the given key store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

	}

	/**
	 * Starts a pull replication from dataSource into the local database, sending the configured
	 * CouchDB user both in the URL and as a Basic Authorization header.
	 */
	private void replicateDatabase(Database database, final String dataSource, final String localName) {
		
		String username = TabletizeConfigFactory.getFactory().getAppConfig().getCouchDBUser();
    	String password = TabletizeConfigFactory.getFactory().getAppConfig().getCouchDBPassword();   	

		String httpDataSource = dataSource.replaceAll("(http://|https://)",
				"");
		boolean secure = dataSource.startsWith("https://");
		if (secure) {
			try {
				initializeSecurity(database);
			} catch (Exception e) {
				Log.e(TAGCOUCHBASE, "Cannot initialize ssl context");
				e.printStackTrace();
			}
		}

		String userPass = username+":"+password;
		String url = (secure ? "https://" : "http://")+userPass+"@"+httpDataSource;
		String userPassBase64 = EncryptionUtils.convertBase64(username+":"+password);
		String header = "Basic "+userPassBase64;
		HashMap<String, Object> headerMap = new HashMap<String, Object>();
        headerMap.put("Authorization", header);

		URL syncUrl;
		try {
			syncUrl = new URL(url);
		} catch (MalformedURLException e) {
			// A malformed URL is rethrown unchecked, so the caller's init fails instead of
			// continuing without a replication.
			throw new RuntimeException(e);
		}
	
		pullReplication = database.createPullReplication(syncUrl);
		pullReplication.setHeaders(headerMap);

		// Store builds replicate continuously. Otherwise the replication is one-shot, and ending
		// without an error is taken as its idle below.
		if (TabletizeConfigFactory.getFactory().getAppConfig().isStore())
			pullReplication.setContinuous(true);

		// Only changes passing the server's filter "viewfilter" in design document "filtering" are
		// pulled.
		pullReplication.setFilter("filtering/viewfilter");
		pullReplication.addChangeListener(new Replication.ChangeListener() {

			// Any status other than active, including offline, idle and stopped, wakes the callers
			// that getObjectByValue queued for this database.
			public void changed(Replication.ChangeEvent event) {
				Replication replication = event.getSource();
				if (replication.getStatus() != Replication.ReplicationStatus.REPLICATION_ACTIVE)
					callBackReplicator(localName);
				// A one-shot replication goes from active to stopped, never idle.
				boolean oneShotDone = !replication.isContinuous() && replication.getLastError() == null
						&& replication.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED;
				// isRunning covers a continuous replication, and oneShotDone lets a one-shot
				// replication that stopped without error reach the idle branch below.
				if (replication.isRunning() || oneShotDone) {
					replication.getCompletedChangesCount();
					replication.getChangesCount();
					if (!oneShotDone && replication.getStatus().equals(
							Replication.ReplicationStatus.REPLICATION_STOPPED)) {
						Log.d("TABLETIZE", "stopped");
					}

					else if (replication.getStatus().equals(
							Replication.ReplicationStatus.REPLICATION_ACTIVE)) {
						Log.d("TABLETIZE", "active");

					}

					else if (replication.getStatus().equals(
							Replication.ReplicationStatus.REPLICATION_OFFLINE)) {
						Log.d("TABLETIZE", "offline");
					}

					else if (oneShotDone || replication.getStatus().equals(
							Replication.ReplicationStatus.REPLICATION_IDLE)) {
						
						// Non-store builds keep the first-startup flag in preferences named after
						// the app id and clear replicationList so the next forced init replicates
						// again; store builds use the "sharedStore" preferences.
						SharedPreferences currentSharedPrefs;
						
						if (!TabletizeConfigFactory.getFactory().getAppConfig().isStore()) {
							CouchBaseManager.this.replicationList.clear();
							currentSharedPrefs =TabletizeApplication.getContext().
									getSharedPreferences(TabletizeConfigFactory.getFactory().getAppConfig().getAppId(), android.content.Context.MODE_PRIVATE);
						}
						else {
							currentSharedPrefs = TabletizeApplication.getContext().getSharedPreferences("sharedStore", android.content.Context.MODE_PRIVATE);
						}
						// The flag defaults to true and is committed as false before the sweep, so
						// the deletion sweep over all configured databases runs only once per
						// preferences file.
						boolean state = currentSharedPrefs.getBoolean("isFirstStartup", true);
						
						if (state) {
							SharedPreferences.Editor currentSharedEdit =  currentSharedPrefs.edit();
							currentSharedEdit.putBoolean("isFirstStartup", false);		
							currentSharedEdit.commit();	
							
							checkDumpRemoteDumpFile(TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry().getDatabasesJSONString(), TabletizeApplication.getContext());
							
						}					

						// Tells local listeners that this data source's documents may have
						// changed.
						Intent intent = new Intent("couchUpdate");
						intent.putExtra(KEY_APP_DB_DATASOURCE, dataSource);
						LocalBroadcastManager.getInstance(TabletizeApplication.getContext()).sendBroadcast(intent);
						try{
							// Only this database's replication: pullReplication may hold another's.
							if (!TabletizeConfigFactory.getFactory().getAppConfig().isStore())
								replication.stop();
						}catch (Exception e) {}	
					}
				}

			}
		});
		pullReplication.start();
	}

	/**
	 * Calls back, on the main thread, the receivers that getObjectByValue queued for localName
	 * while its replication was active.
	 */
	private void callBackReplicator(String localName) {
		// Matching receivers are copied and removed while holding the lock, then called on the
		// main thread without it, so each queued receiver is called once.
		final ArrayList<ICouchBaseCallBack> receivers = new ArrayList<ICouchBaseCallBack>();
		synchronized (callbackReplicator) {
			Iterator<Pair<String, ICouchBaseCallBack>> it = callbackReplicator.iterator();
			while (it.hasNext()) {
				Pair<String, ICouchBaseCallBack> item = it.next();
				if (item.first.equals(localName)) {
					receivers.add(item.second);
					it.remove();
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (ICouchBaseCallBack receiver : receivers)
					receiver.onReplicatorFinished();
			}
		});
	}
	
	/**
	 * Only the replication held in pullReplication is stopped; clearing the list lets later forced
	 * inits start new ones.
	 */
	public void stopReplication() {
		try{
			replicationList.clear();
			if (pullReplication!=null && pullReplication.isRunning()) 
				pullReplication.stop();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Looks in assets/json for a file named "<database>.json" and, if one exists, stores its
	 * documents in the new database; a missing or unreadable file leaves the database empty.
	 */
	private void checkDumpCouch(String lcalNameJson, Database database) {
		AssetManager assetsM = TabletizeApplication.getContext().getAssets(); 	
		String[] assetList = null;
		boolean assetDumpFound = false;	
		final String jsonFolder = "json"; 
		try {
			assetList = assetsM.list(jsonFolder);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (assetList != null) {
			for(int i=0; i<assetList.length; i++){
				if(lcalNameJson.equals(assetList[i])){
					assetDumpFound = true; 
				}
			}
		}
		
		if(assetDumpFound){
			InputStream is = null;
			try{
				is = TabletizeApplication.getContext().getAssets().open(jsonFolder + "/" + lcalNameJson);
			}catch(Exception e){}
			String dumpCouch = null;
			if (is != null) {
				try {
					dumpCouch = FileUtils.inputStreamToString(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
			
			if (dumpCouch != null) {					
				parseDumpCouch(dumpCouch, database);
			}				
		}					

	}

	/**
	 * The dump must have the shape of an _all_docs?include_docs=true response:
	 * {"rows":[{"doc":{...}}]}, each doc carrying "_id", "dbType", "dbName" and "obj".
	 */
	private void parseDumpCouch(String dumpCouch, Database database) {
		try {
			JSONObject json = new JSONObject(dumpCouch);
			JSONArray ja = json.getJSONArray(ROWS);
			
			for(int i=0;i < ja.length(); i++){
				
				String doc = ja.getJSONObject(i).getString(DOC);
				if (doc != null) {
					
					String id = getId(doc);
					HashMap<String, Object> item = createDoc(doc);
					
					if (item != null) {
						// getDocument returns a new empty document when the id does not exist yet,
						// so each dump row is saved as a fresh revision.
						Document documentCouchBase = database.getDocument(id);
						if (documentCouchBase != null){
							try {
								UnsavedRevision rev = documentCouchBase.createRevision();
								rev.setProperties(item);
								rev.save();
							} catch (CouchbaseLiteException e) {									
								e.printStackTrace();
							}
						}						
					
					}

				}				
				
			}
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the "_id" value of a document's JSON text, or null when the text cannot be parsed or
	 * has no "_id".
	 */
	private String getId(String document) {

		String dbId = null;
		HashMap<String, String> mapDoc = null;
		
		try {
			mapDoc = JSONUtils.jsonObjectStringToMap(document);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mapDoc != null) {				
			dbId = mapDoc.get(DBID);
		} 

		return dbId;

	}

	/**
	 * Returns the properties to store for one dump document, or null when dbType or dbName is
	 * missing so that parseDumpCouch skips it; "obj" is parsed from its nested JSON text and stays
	 * null if absent or unparsable.
	 */
	private HashMap<String, Object> createDoc(String document) {
			
		String dbType = null;
		String dbName = null;
		String dbRevision = null;
		HashMap<String, Object> result = null;
		HashMap<String, String> mapDoc = null;
		HashMap<String, Object> dbObj = null;
		try {
			mapDoc = JSONUtils.jsonObjectStringToMap(document);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mapDoc != null) {
			dbType = mapDoc.get(DBTYPE);
			dbName = mapDoc.get(DBNAME);
			String dbObjString = mapDoc.get(DBOBJ);
			dbRevision = mapDoc.get(DB_REV);
			if (dbObjString != null) {
				try {
					dbObj = JSONUtils.jsonObjectStringToMapObj(dbObjString);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
						
		}

		if ((dbType != null) && (dbName != null)) {
			result = new HashMap<String, Object>();
			result.put(DBTYPE, dbType);
			result.put(DBNAME, dbName);
			result.put(DBOBJ, dbObj);
			result.put(DB_REV, dbRevision);
		}

		return result;

	}

	/**
	 * Downloads the XML at dbDatasource, turns the elements under dbRoot into items, adds defaults
	 * and mapped fields, and stores them in the local database "db_" plus dbId (e.g. "db_42");
	 * nothing is refreshed while offline.
	 */
	public void initCouchBaseFromXmlRepository(String dbRoot, String dbDatasource, String dbType, String dbName,
			String dbId, String dbMap, String dbDefault, boolean forceReplicate) {

		String localName = "db_" + dbId;

		// Without forceReplicate the local database is opened or created first, so it exists even
		// when the device is offline.
		if (!forceReplicate) {
			if (!Manager.isValidDatabaseName(localName)) {
				Log.e(TAGCOUCHBASE, "Bad database name");
				return;
			}
			try {
				manager.getDatabase(localName);
			} catch (CouchbaseLiteException e) {
				Log.e(TAGCOUCHBASE, e.toString());
			}
		}

		if (RemoteUtils.isConnected()) {

			// download a fresh copy of the xml file
			String datapath = ResourceUtils.getResourcePath(dbDatasource);
			// The cached copy is deleted before downloading, so the parsed file is always the
			// fresh download.
			File f = new File(datapath);
			if (f.exists())
				f.delete();
			f = RemoteUtils.downloadFileSyncNew(dbDatasource, datapath);

			ArrayList<HashMap<String, Object>> list;
			try {
				list = XMLUtils.xmlFileToMap(f, dbRoot);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			ArrayList<HashMap<String, Object>> result = list;

			// apply the default values to every item
			HashMap<String, String> hashDefault = null;
			if (dbDefault != null) {
				try {
					hashDefault = JSONUtils.jsonObjectStringToMap(dbDefault);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// Defaults overwrite keys of the same name, e.g. defaults {"lang":"en"} set lang to
			// "en" on every item even when the XML gave another value.
			if (hashDefault != null) {
				for (int i = 0; i < result.size(); i++) {
					for (String key : hashDefault.keySet()) {
						result.get(i).put(key, hashDefault.get(key));
					}
				}
			}

			HashMap<String, String> mapHash = null;
			try {
				mapHash = JSONUtils.jsonObjectStringToMap(dbMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mapHash != null)
				result = mapData(result, mapHash);

			// items with an ID are updated in place, otherwise the whole database is rebuilt
			boolean foundId = false;
			// The loop stops at the first item with an "ID" key; one such item is enough to switch
			// to updating in place.
			for (int i = 0; i < result.size() && !foundId; i++) {
				HashMap<String, Object> item = result.get(i);
				if (item.containsKey("ID"))
					foundId = true;
			}

			if (!Manager.isValidDatabaseName(localName)) {
				Log.e(TAGCOUCHBASE, "Bad database name");
			} else
				try {
					Database database = manager.getExistingDatabase(localName);
					// Without IDs the database is deleted and recreated, so every item becomes a
					// new document with a generated id; with IDs, documents absent from the feed
					// are deleted first and the rest are updated.
					if (database != null && !foundId)
						database.delete();
					database = manager.getDatabase(localName);
					if (foundId)
						deleteObsoleteObject(database, result);
					storeData(database, result, dbName, dbType);
				} catch (Exception e) {}
		}
	}

	/**
	 * Deletes every document whose id matches no item's "ID"; items without "ID" never match, so
	 * documents they created on an earlier run are removed here.
	 */
	private void deleteObsoleteObject(Database database, ArrayList<HashMap<String, Object>> result) {
		Query query = database.createAllDocumentsQuery();
		@SuppressWarnings("rawtypes")
		Iterator rowEnum = null;
		try {
			rowEnum = query.run();
		} catch (CouchbaseLiteException e) {
			return;
		}

		Iterator<QueryRow> it = rowEnum;
		while (it.hasNext()) {
			QueryRow row = it.next();
			String id = row.getDocumentId();
			boolean found = false;
			for (HashMap<String, Object> item : result) {
				String localId = null;
				if (item.containsKey("ID"))
					localId = (String) item.get("ID");
				if (localId != null && id != null && localId.equals(id))
					found = true;
			}
			if (!found) {
				try {
					row.getDocument().delete();
				} catch (CouchbaseLiteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Wraps each item under "obj" with dbName and dbType; items without "ID" get a new document
	 * with a generated id, the others update or create the document with that id.
	 */
	private void storeData(Database database, ArrayList<HashMap<String, Object>> result, String dbName, String dbType) {
		for (HashMap<String, Object> hashMap : result) {
			try {
				HashMap<String, Object> newDoc = new HashMap<String, Object>();
				newDoc.put(DBNAME, dbName);
				newDoc.put(DBTYPE, dbType);
				newDoc.put(DBOBJ, hashMap);

				if (!hashMap.containsKey("ID")) {
					Document documentCouchBase = database.createDocument();
					if (documentCouchBase != null)
						documentCouchBase.putProperties(newDoc);
					continue;
				}

				String id = (String) hashMap.get("ID");
				Document documentCouchBase = database.getDocument(id);
				// newDoc holds this same map, so the "ID" key is also removed from the stored
				// "obj"; deleteObsoleteObject has already read it.
				hashMap.remove("ID");
				if (documentCouchBase != null) {
					// keep the stored properties that are not overwritten, such as the revision
					Map<String, Object> properties;
					try {
						properties = documentCouchBase.getProperties();
					} catch (Exception e) {
						properties = new HashMap<String, Object>();
					}
					if (properties == null)
						properties = new HashMap<String, Object>();
					// Without the current "_rev", putProperties on an existing document fails as a
					// conflict, so stored keys the new content lacks are carried over.
					for (String key : properties.keySet()) {
						if (!newDoc.containsKey(key))
							newDoc.put(key, properties.get(key));
					}
					documentCouchBase.putProperties(newDoc);
				}
			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies, for every item, the value of the source field (map value) into the destination field (map key).
	 */
	private ArrayList<HashMap<String, Object>> mapData(ArrayList<HashMap<String, Object>> items,
			HashMap<String, String> mapHash) {
		// For mapHash {"title":"name"} each item gets title set to its name value and keeps name;
		// the items are changed in place and the returned list holds the same maps.
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < items.size(); i++) {
			HashMap<String, Object> item = items.get(i);
			for (String mapKey : mapHash.keySet()) {
				String mapValue = mapHash.get(mapKey);
				if (mapValue != null && item.containsKey(mapValue))
					item.put(mapKey, item.get(mapValue));
			}
			result.add(item);
		}
		return result;
	}

	/**
	 * Flattens each row into its "obj" map plus dbName, dbType and _id. Rows without "obj", or
	 * whose document a running replication has just deleted, are dropped. The enumerator is reset
	 * so it can be iterated again.
	 */
	private ArrayList<HashMap<String, Object>> getHashmapListFromEnumerator(QueryEnumerator enumerator) {
		// Reads each row's stored document properties, not the value the view emitted.
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		while (enumerator.hasNext()) {
			QueryRow row = enumerator.next();
			Map<String, Object> item = row.getDocument().getProperties();
			if (item == null) continue;
			Object dbName = item.get(DBNAME);
			Object dbType = item.get(DBTYPE);
			Object id = item.get(DBID);
			if (item.containsKey(DBOBJ)) {
				HashMap<String, Object> itemObj = (HashMap<String, Object>) item.get(DBOBJ);
				itemObj.put(DBNAME, dbName);
				itemObj.put(DBTYPE, dbType);
				itemObj.put(DBID, id);
				result.add(itemObj);
			}
		}
		enumerator.reset();
		return result;
	}

	/**
	 * Returns records of the given dbType and dbName whose filter field equals id, or all of them
	 * when id is empty; while the database is replicating it returns the replication state and
	 * queues receiver to be called when the replication leaves the active state.
	 */
	public ResultQueryCouchBase getObjectByValue(String id, String field, String dataSource, final String dbType,
			final String dbName, ICouchBaseCallBack receiver) {

		String idToFilter = id;
		final String fieldToFilter = field;
		String localName = Uri.parse(dataSource).getLastPathSegment();
		ResultQueryCouchBase resultQuery = new ResultQueryCouchBase();
		Database database = null;

		if (!Manager.isValidDatabaseName(localName)) {
			resultQuery.setState(ResultQueryCouchBase.State.badName);
		} else {
			try {
				database = manager.getExistingDatabase(localName);
			} catch (CouchbaseLiteException e2) {
				Log.d("TABLETIZE", "unable to load couch db with name " + localName);
			}

			if (database == null) {
				resultQuery.setState(ResultQueryCouchBase.State.noDb);
			} else {
				Replication replication = null;
				// Only the first replication attached to the database decides whether the query
				// waits.
				List<Replication> replicationsList = database.getAllReplications();
				if (replicationsList != null && replicationsList.size() > 0)
					replication = replicationsList.get(0);

				// while replicating, the receiver is queued and the caller is told to wait
				if (replication != null && replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
					if (receiver != null) {
						Pair<String, ICouchBaseCallBack> item = new Pair<String, ICouchBaseCallBack>(localName, receiver);
						synchronized (callbackReplicator) {
							callbackReplicator.add(item);
						}
					}
					resultQuery.setState(ResultQueryCouchBase.State.replication);
				} else {
					// One view per combination, e.g. dbType "couch", dbName "menu", field
					// "category" gives "couch_menu_category", so each mapper's captured values
					// match its view.
					View viewItems = database.getView(String.format("%s_%s_%s", dbType, dbName, fieldToFilter));
					// The map function works on the whole document: it keeps only documents of
					// this dbType and dbName, adds objectId, dbType and dbName to the record, and
					// merges a "meta" map into it.
					viewItems.setMap(new Mapper() {
						public void map(Map<String, Object> document, Emitter emitter) {
							Object docId = document.get("_id");
							String type = (String) document.get("dbType");
							String name = (String) document.get("dbName");
							if (type != null && name != null && type.equals(dbType) && name.equals(dbName)) {
								Map<String, Object> params = (Map<String, Object>) document.get("obj");
								// A document without obj has no record to give, as in
								// getHashmapListFromEnumerator.
								if (params == null)
									return;
								params.put("objectId", docId);
								params.put("dbType", type);
								params.put("dbName", name);
								if (params.containsKey("meta"))
									params.putAll((Map<String, Object>) params.get("meta"));

								// emit by the filter field when present, otherwise by document id
								String emitKey = null;
								// A top-level document field takes precedence over the same field
								// inside "obj"; e.g. obj {"category":"pizza"} emits the key
								// "pizza".
								if (document.containsKey(fieldToFilter))
									emitKey = (String) document.get(fieldToFilter);
								else if (params.containsKey(fieldToFilter))
									emitKey = (String) params.get(fieldToFilter);

								// Documents without a non-empty filter value are emitted under
								// their document id, so an id query still finds them.
								if (emitKey != null && !emitKey.equals("")) {
									document.put("obj", params);
									emitter.emit(emitKey, document);
								} else {
									document.put("obj", params);
									emitter.emit(docId, document);
								}
							}
						}
					}, "1.7");

					QueryEnumerator enumerator;
					try {
						Query query = viewItems.createQuery();
						// A single key restricts the rows to that value; a null or empty id
						// returns every row of the view.
						if (idToFilter != null && !idToFilter.equals("")) {
							List<Object> keyArray = new ArrayList<Object>();
							keyArray.add(idToFilter);
							query.setKeys(keyArray);
						}
						enumerator = query.run();
					} catch (CouchbaseLiteException e2) {
						resultQuery.setState(ResultQueryCouchBase.State.error);
						return resultQuery;
					}

					if (enumerator != null) {
						ArrayList<HashMap<String, Object>> result = getHashmapListFromEnumerator(enumerator);
						resultQuery.setQueryData(result);
					} else {
						resultQuery.setState(ResultQueryCouchBase.State.undefined);
					}
				}
			}
		}
		return resultQuery;
	}

	// STORE THE ALLOWED DB
	public ArrayList<HashMap<String, String>> getAllDatabases() {
		
		// Holds whatever was last passed to setAllDatabases, null until then.
		return allDatabases;

	}
	
	public void setAllDatabases(ArrayList<HashMap<String, String>> allDatabases) {
		this.allDatabases = allDatabases;
	}

}
