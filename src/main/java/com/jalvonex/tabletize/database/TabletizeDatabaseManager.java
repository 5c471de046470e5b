package com.jalvonex.tabletize.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseServerData;
import com.jalvonex.tabletize.couchbase.CouchBaseUserData;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is in charge of reading and writing the local database.
 * It's meant to be the only component in the system with access to the
 * database, so that only one SQLiteDatabase instance is used.
 */
public class TabletizeDatabaseManager {
	
	//singleton database manager
	private static TabletizeDatabaseManager mInstance;
	//shared database instance
	protected SQLiteDatabase mContentResolver;
	private static final int DEFAULT_CARD_Q= 2;
	
	/**
	 * Default constructor for this singleton.
	 */
	protected TabletizeDatabaseManager() {
		mContentResolver = TabletizeDatabaseHelper.getDbInstance();
	}
	
	/**
	 * Returns a singleton representation of the Database manager
	 * @return singleton instance
	 */
	public static TabletizeDatabaseManager getInstance() {
		if (mInstance == null) {
			mInstance = new TabletizeDatabaseManager();
		}
		return mInstance;
	}
	
	/**
	 * Closes the underlying database.
	 */
	public void destroy() {
		// Closes the instance shared by every user of this manager and of the helper; later calls
		// through this manager use the same closed object.
		mContentResolver.close();
	}
	
	/**
	 * Deletes a given database object from the database
	 * @param obj database object to be removed
	 * @return the number of deleted rows.
	 */
	public int deleteObject(TabletizeDatabaseObject obj) {
		// An object still at id -1 matches no row, so 0 is returned.
		return mContentResolver.delete(obj.getTableName(), obj.getColumnIdName() + " = " + obj.getId(), null);
	}
	
	
	
	/**
	 * Returns a list with all the download items stored for a given application that still need to be downloaded
	 * @param appId application id
	 * @return a list with all the download items stored for a given application
	 */
	public List<TabletizeDownloadItem> getDownloadItemsForAppId(long appId) {
		ArrayList<TabletizeDownloadItem> result = new ArrayList<TabletizeDownloadItem>();
		Cursor cursor = mContentResolver.query(TabletizeDownloadItem.TABLENAME, TabletizeDownloadItem.allColumns, "application_id = " + appId , null, null, null, null);

		//iterate through results and keep the items whose file is missing
		cursor.moveToFirst();		
		while (!cursor.isAfterLast()) {			
			TabletizeDownloadItem item = (TabletizeDownloadItem) TabletizeDownloadItem.TabletizeDownloadItemFactory.getFactory().cursorToDatabaseObject(cursor);
			File itemFile = new File(item.getPath());
			// Items whose local file already exists are left out; only missing files are returned.
			if (!itemFile.exists()) {
				result.add(item);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}
	
	
	/**
	 * Inserts an application in to the local database 
	 * @param application application to be added into the database
	 * @param downloadList download items belonging to this download
	 * @return the given application, with database row IDs set; a failed insertion is rolled back and rethrown.
	 */
	public Application addApplication(Application application, List<TabletizeDownloadItem> downloadList) throws Exception{
		Application result = application;
		if (application == null) {
			result = null;
		} else {
			// All inserts share one transaction; unless setTransactionSuccessful runs,
			// endTransaction rolls back every row. Each child gets its parent's new row id before
			// its own insert, so the order must stay application, document, column, page,
			// annotation.
			mContentResolver.beginTransaction();
			try {
				//record the start time for debugging purposes:
				long startTime = System.currentTimeMillis();
				long eTime;
				//add to database
				ContentValues appValues = application.getContentValues();
				long appId = mContentResolver.insert("applications", null, appValues);
				//store internal reference
				application.setId(appId);
				for (Document doc : application.getDocumentObjects()) {
					//add document information for entity to database
					doc.setAppId(appId);
					ContentValues docValues = doc.getContentValues();
					long docId = mContentResolver.insert("documents", null, docValues);

					//add all of the column information for this entity to the database
					for (Column col : doc.getColumnObjects()) {
						col.setDocumentId(docId);
						ContentValues colValues = col.getContentValues();
						long colId = mContentResolver.insert("columns", null, colValues);

						//add all the page information for this column
						for (Page p: col.getPageObjects()) {
							p.setColumnId(colId);
							ContentValues pageValues = p.getContentValues();
							long pageId = mContentResolver.insert("pages", null, pageValues);
							
							//add all of the annotations
							for (Annotation ann : p.getAnnotationObjects()) {
								ann.setPageId(pageId);
								ann.setAppId(appId);
								ContentValues annValues = ann.getContentValues();
								long annId = mContentResolver.insert("annotations", null, annValues);
								ann.setId(annId);
							}
							
							//adding the new id back into the page object
							p.setId(pageId);										
						}
						//adding the new id back into the column object:
						col.setId(colId);
						
					}

					//adding the new id back into the document object
					doc.setId(docId);	
				}	
				
				//adding download items to the database, updating existing ones by url
				for (TabletizeDownloadItem tabletizeDownloadItem : downloadList) {
					tabletizeDownloadItem.setAppId(appId);
					ContentValues itemValues = tabletizeDownloadItem.getContentValues();
					// Download items are matched by url: an existing row is updated, otherwise a
					// new one is inserted. String.valueOf passes a null url as the text "null".
					int modCols = mContentResolver.update(TabletizeDownloadItem.TABLENAME, itemValues, 
							TabletizeDownloadItem.COLUMN_URL + " = ?", new String[]{String.valueOf(tabletizeDownloadItem.getUrl())});
					if ( modCols== 0) {
						mContentResolver.insert(TabletizeDownloadItem.TABLENAME, null, itemValues);
					}
				}
				
				eTime = System.currentTimeMillis() - startTime;
				// Integer division logs whole seconds, e.g. 1500 ms logs 1.
				Log.d("TEST", "sql time: " + eTime / 1000);
				
				//everything went ok
				mContentResolver.setTransactionSuccessful();
			}
			catch (Exception e) {
				//the transaction is rolled back and the error is passed to the caller
				throw e;
			} finally {
				mContentResolver.endTransaction();
			}
		}
		return result;
	}
	

	
	/**
	 * Returns the stored version of the given application
	 * @param applicationId application ID to look up
	 * @return the stored version; -1 if it can't be read
	 */
	public long getCurrentApplicationVersion(String applicationId) {
		long resultVersion;
		long start = System.currentTimeMillis();
		Cursor cursor = null;
		String where = "appId = ?";
	 
		try {
			mContentResolver.beginTransaction();
			cursor = mContentResolver.query("applications", new String[]{"version"} , where, new String[]{String.valueOf(applicationId)}, null, null, null);
			cursor.moveToFirst();
			// With no matching row, moveToFirst fails and getLong throws, which ends in -1.
			resultVersion = cursor.getLong(cursor.getColumnIndex("version")) ;
			mContentResolver.setTransactionSuccessful();
		} catch (Exception e) {
			resultVersion = -1;
		} finally {
			mContentResolver.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
		}
		
		long elapsed = System.currentTimeMillis() - start;
		Log.d("SQL", "TIME GET VERSION: " + elapsed);

		return resultVersion;
	}
		


	/**
	 * Returns the application if already downloaded, null otherwise
	 * @param applicationId application ID to fetch
	 * @return the local copy of the desired application; null otherwise
	 */
	public Application getCurrentApplication(String applicationId) {
		Intent bIntent = new Intent("broadcast");
		
		//extract the application information
		String where = "appId = ?";
		Cursor cursor = mContentResolver.query("applications", Application.allColumns, where, new String[]{String.valueOf(applicationId)}, null, null, null);
		cursor.moveToFirst();
		Application result = (Application) Application.ApplicationFactory.getFactory().cursorToDatabaseObject(cursor);
		cursor.close();
		if (result != null) {			
			//extract all documents for this application
			List<Document> resultDocuments = new ArrayList<Document>();
			cursor = mContentResolver.query("documents", Document.allColumns, "application_id = " + result.getId() , null, null, null, null);

			cursor.moveToFirst();
			int count = 0;
			String clause = "";
			int clauseCount = 0;
			while (!cursor.isAfterLast()) {
				Document newDoc =(Document) Document.DocumentFactory.getFactory().cursorToDatabaseObject(cursor);
				resultDocuments.add(newDoc);
				result.addDocumentObject(newDoc);
				if (clauseCount > 0) {
					clause += ", " ;
				}
				clause += newDoc.getId();
				clauseCount ++;
				count ++;				
				cursor.moveToNext();
			}				
			cursor.close();
			
	
			//extract all of their columns:
			if (clauseCount > 0) {
				clause = "document_id IN (" + clause + ")";
			}
			String orderBy = "document_id ASC";
			List<Column> resultColumns = new ArrayList<Column>();
			// Columns come back sorted by document_id, so the parent search below runs only when
			// the id changes, not once per row.
			cursor = mContentResolver.query("columns", Column.allColumns, clause, null, null, null, orderBy);

			cursor.moveToFirst();
			//cache values for faster processing
			long currentDocId = -1;
			Document currentDoc = null;

			count = 0;
			clause = "";
			clauseCount = 0;

			while (!cursor.isAfterLast()) {
				Column newCol =(Column) Column.ColumnFactory.getFactory().cursorToDatabaseObject(cursor);
				resultColumns.add(newCol);
				// Only columns that found a parent document go into the next clause. For example,
				// columns 4 and 9 give "columnId IN (4, 9)".
				if (newCol.getDocumentId() != currentDocId) {
					//happens once between transitions
					for (Document d : resultDocuments) {
						if (d.getId() == newCol.getDocumentId()) {
							currentDoc = d;
							currentDocId = d.getId();
							break;
						}
					}
				} 

				if (currentDoc != null) {
					currentDoc.addColumnObject(newCol);
					if (clauseCount > 0) {
						clause += ", " ;
					}
					clause += newCol.getId();
					clauseCount ++;	
					count ++;		
				}

				cursor.moveToNext();
			}
			cursor.close();

			//extract all of the pages for this application:
			if (clauseCount > 0) {
				clause = "columnId IN (" + clause + ")";
			}
			orderBy = "columnId ASC";
			List<Page> resultPages = new ArrayList<Page>();
			cursor = mContentResolver.query("pages", Page.allColumns, clause, null, null, null, orderBy);

			cursor.moveToFirst();
			//cache values for faster processing
			long currentColumnId = -1;
			Column currentCol = null;

			count = 0;
			clause = "";
			clauseCount = 0;

			while (!cursor.isAfterLast()) {
				Page newPage =(Page) Page.PageFactory.getFactory().cursorToDatabaseObject(cursor);
				resultPages.add(newPage);
				if (newPage.getColumnId() != currentColumnId) {
					//happens once between transitions
					for (Column c : resultColumns) {
						if (c.getId() == newPage.getColumnId()) {
							currentCol = c;
							currentColumnId = c.getId();
							break;
						}
					}
				} 

				if (currentCol != null) {
					currentCol.addPageObject(newPage);
					if (clauseCount > 0) {
						clause += ", " ;
					}
					clause += newPage.getId();
					clauseCount ++;	
					count ++;		

					//broadcast page count:
					bIntent.putExtra("progress", count);
					// The same intent is reused, so each broadcast carries the running page count.
					// The final broadcast below still holds the last progress value next to done.
					TabletizeApplication.getContext().sendBroadcast(bIntent);
				}

				cursor.moveToNext();
			}
			cursor.close();
			bIntent.putExtra("done", true);
			TabletizeApplication.getContext().sendBroadcast(bIntent);

			//extract all of the annotations for the given pages:
			if (clauseCount > 0) {
				clause = "page_id IN (" + clause + ")";
			}
			orderBy = "page_id ASC";

			cursor = mContentResolver.query("annotations", Annotation.allColumns, clause 
					, null, null, null, orderBy);

			cursor.moveToFirst();
			//cache values for faster processing
			long currentPageId = -1;
			Page currentPage = null;
			while (!cursor.isAfterLast()) {
				Annotation newAnnotation = (Annotation) Annotation.AnnotationFactory.getFactory().cursorToDatabaseObject(cursor);
				//finding the parent
				if (newAnnotation.getPageId() != currentPageId) {
					//searching for the parent entity
					for (Page p : resultPages) {
						if (p.getId() == newAnnotation.getPageId()) {
							currentPage = p;
							currentPageId = p.getId();
							break;
						}
					}
				}

				if (currentPage != null) {
					currentPage.addAnnotationObject(newAnnotation);
				}

				cursor.moveToNext();
			}
			cursor.close();
			
			// Download state is set per resource path. A page with no local path takes the path of
			// the page returned by getPage(0, getMastro()), and that page's annotations are
			// checked too. Each resource is marked on its annotation's own page. An exception
			// skips only the rest of the current page.
			for (Page page : result.getPages()) {
				//Check if the given page is downloaded;
 				try {
					if (page.getLocalPath() != null) {
						page.setResourceIsDownloaded(page.getLocalPath(), new File(page.getLocalPath()).exists() );
					} else {
						if (page.getMastro() != null) {
							Application currentApp = page.getColumn().getDocument().getApplication();
							Page p = currentApp.getPage(0, page.getMastro());
							if (p != null) {
								if (p.getLocalPath() != null) {
									page.setResourceIsDownloaded(p.getLocalPath(), new File(p.getLocalPath()).exists() );
								}
							}
						}
					}

					List<Annotation> models = new ArrayList<Annotation>();
					models.addAll(page.getAnnotationObjects());
					if (page.getMastro() != null) {
						Application currentApp = page.getColumn().getDocument().getApplication();
						Page p = currentApp.getPage(0, page.getMastro());
						if (p != null) {
							models.addAll(p.getAnnotationObjects());
						}
					}				
					for (Annotation a : models) {
						for (String resourceString : a.getResources()) {
							String resPath = ResourceUtils.getResourcePath(resourceString);
							a.getPage().setResourceIsDownloaded(resPath, new File(resPath).exists() );
						}
					}
				} catch (Exception e) {
					//pages whose resources can't be checked are skipped
				}
			}
			
		}
		return result;
	}

	/**
	 * Deletes the given application and all of it's underlying local data (except for downloaded items). 
	 * @param applicationId application ID
	 * @param ctx activity context used to reach the application object
	 * @return number of deleted rows; -1 if the application was not found
	 */
	public int resetApplication(String applicationId, Context ctx) {
    	long start = System.currentTimeMillis();
		Cursor cursor = null;
		int deleted = -1;
		long appSqlId = -1;
		
		try {
			// The public appId is first resolved to the row id. A missing row leaves it at -1, so
			// nothing is deleted and -1 is returned.
			cursor = mContentResolver.query("applications", new String[]{"application_id"} , "appId = ?", new String[]{String.valueOf(applicationId)}, null, null, null);
			cursor.moveToFirst();
			appSqlId = cursor.getLong(cursor.getColumnIndex("application_id")) ;
		} catch (Exception e) {
			appSqlId = -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		mContentResolver.beginTransaction();
		try {
			if (appSqlId != -1) {
				deleted = mContentResolver.delete("applications", "application_id = " + appSqlId, null);
			}
			mContentResolver.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SQL", e.getMessage());
		} finally {
			mContentResolver.endTransaction();

		}
		
		//force set app to null
		TabletizeApplication app = (TabletizeApplication) ((Activity) ctx).getApplication();
		app.setCurrentApplication(null);

		long end = System.currentTimeMillis();
		end -= start;
		Log.d("SQL", "RESET APP TIME " + end + " deleted " + deleted);
		return deleted;
	}
	
	/**
	 * Quick turnaround document reset. Deletes all stored documents
	 * and clears the column objects of the given document so it is ready to be re-populated.
	 * @param doc document to clear
	 * @return the given document
	 */
	public Document resetDocument(Document doc) {
		Document result = doc;
		// The delete has no where clause, so every stored document row is removed, whatever
		// application it belongs to. Only the given object's columns are cleared in memory.
		mContentResolver.delete("documents", null, null);
		result.getColumnObjects().clear();
		return result;
	} 


	/**
	 * get the data, interface related, for each object list and user edit
	 * @param listCouchBaseServerData server data to complete
	 * @return non null list with data interface
	 */
	public ArrayList<CompleteObject> getCompleteObject(ArrayList<CouchBaseServerData> listCouchBaseServerData) {
		ArrayList<CompleteObject> listObject = new ArrayList<CompleteObject>();
		
		for (CouchBaseServerData couchBaseServerData : listCouchBaseServerData) {
			CompleteObject object = new CompleteObject();
			object.setServerData(couchBaseServerData);
			Cursor cursor = mContentResolver.query("couchuserdata", CouchBaseUserData.allColumns, 
					                  		"objectId = ?"+
					                  		" AND dbName = ?"+
					                  		" AND dbType = ?",
					                  		new String[]{String.valueOf(couchBaseServerData.getIdCouch()),
					                  				String.valueOf(couchBaseServerData.getDbName()),
					                  				String.valueOf(couchBaseServerData.getDbType())},
					                  		null, null, null);			
			HashMap<String, CouchBaseUserData> userDataMap = new HashMap<String, CouchBaseUserData>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {			
				CouchBaseUserData newItem = (CouchBaseUserData) CouchBaseUserData.CouchBaseUserDataFactory.getFactory().cursorToDatabaseObject(cursor);				
				// Rows with the same key replace each other, and the last one read is kept. An
				// empty input list gives an empty result.
				userDataMap.put(newItem.getKey(), newItem);		
				cursor.moveToNext();
			}				
			cursor.close();
			object.setUserData(userDataMap);			
			listObject.add(object);
		}
		return listObject;
	}
	
	/**
	 * Counts the stored pages of the given application
	 * @param applicationId application ID
	 * @return number of pages
	 */
	public int getPageCount(String applicationId){
		Cursor cursor = null;
		int resultCount = 0;
		
		final String SQL_QUERY = "select count(*) from " + "pages" + " where " +
		"appId" + " = ?";
		cursor = mContentResolver.rawQuery(SQL_QUERY, new String[]{String.valueOf(applicationId)});
		// count(*) always yields one row, so this read succeeds and gives 0 when no page matches.
		cursor.moveToFirst();
		resultCount = cursor.getInt(0);	
		cursor.close();
				
		return resultCount;		
	}
	
	public int getColumnCount(String applicationId){
		Cursor cursor = null;
		int resultCount = 0;
		
		final String SQL_QUERY = "select count(*) from " + "columns" + " where " +
		"appId" + " = ?";
		cursor = mContentResolver.rawQuery(SQL_QUERY, new String[]{String.valueOf(applicationId)});
		cursor.moveToFirst();
		resultCount = cursor.getInt(0);			
		cursor.close();
				
		return resultCount;		
	}
	
	/**
	 * Turns a instance off of foreign key constraints. The user is then responsible for mantaining
	 * the integrity of the databse throughout the current instance of the database object. 
	 * To get it back, call turnOnForeignKeys()
	 */
	public void turnOffForeignKeys() {
		TabletizeDatabaseHelper.getInstance().turnOffForeignKeys();
	}

	/**
	* Turns a instance on of foreign key constraints. Relies 
	* on TabletizeDatabaseHelper implementation. 
	*/
	public void turnOnForeignKeys() {
		TabletizeDatabaseHelper.getInstance().turnOnForeignKeys();
	}
	
	/**
	 * Updates the given databaseObject in the database, inserting it if no row was updated
	 * @param dbObj Database object to be stored into the database
	 * @return the number of updated rows, or the new row id if it was inserted; -1 for a null object
	 */
	public long insertDbObject(TabletizeDatabaseObject dbObj){
		long result = -1;
		if (dbObj == null) {
			result = -1;
		} else {
			ContentValues values = dbObj.getContentValues();
			// A new object keeps id -1, which no autoincrement row has, so the update touches
			// nothing and the object is inserted. A positive result is either an update count or a
			// new row id. insert returns -1 on failure.
			int modCols = mContentResolver.update(dbObj.getTableName(), values, dbObj.getColumnIdName() + " = "+dbObj.getId(), null);
			if (modCols == 0) {
				result = mContentResolver.insert(dbObj.getTableName(), null, values);
			} else {
				result = modCols;
			}
		}
		return result;
	}
	
	
	
	
}
