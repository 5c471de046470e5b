/*
 * Keeps one process-wide SQLiteOpenHelper and one shared writable connection for the app's content
 * database. getInstance fixes the database file name from the package name on its first call, and
 * getDbInstance opens the connection lazily through it. Opening may run onCreate, which builds the
 * schema. Applications are the root; documents, products, downloaditems and annotations reference
 * them, columns reference documents, pages reference columns and annotations also reference pages,
 * all with cascading deletes. onOpen switches on the foreign-key enforcement those cascades need.
 * Any version change drops every table and rebuilds it, so stored rows are lost.
 */
package com.jalvonex.tabletize.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvonex.tabletize.commons.TabletizeApplication;

public class TabletizeDatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Shared by all callers and also overwritten in onOpen; the foreign-key toggles act on this
	 * connection.
	 */
	private static SQLiteDatabase			mDbInstance;

	private static TabletizeDatabaseHelper	mInstance;

	private static String					mDatabaseFileName;

	/**
	 * Class-level lock, so concurrent first calls create one helper and one connection; once
	 * cached, the same connection is returned without reopening.
	 */
	public static synchronized SQLiteDatabase getDbInstance ()
	{
		if (mInstance == null)
			mInstance = getInstance();
		if (mDbInstance == null)
			mDbInstance = mInstance.getWritableDatabase();
		return mDbInstance;
	}

	public static synchronized TabletizeDatabaseHelper getInstance ()
	{
		// The application context is read on every call, so it must be available even when the
		// helper already exists.
		Context tabletizeApp = TabletizeApplication.getContext();
		if (mInstance == null)
		{
			// One particular package name uses a fixed file name; every other package uses its own
			// package name as the database file name.
			if(tabletizeApp.getPackageName().equalsIgnoreCase("com.tabletize.app514b442d5106e"))
			{
				mDatabaseFileName="tabletize.db";
			}
			else
			{
			mDatabaseFileName=tabletizeApp.getPackageName();
			}
			// mDatabaseFileName must be assigned before this constructor runs, since it passes the
			// name to SQLiteOpenHelper.
			mInstance = new TabletizeDatabaseHelper(tabletizeApp);
		}

		return mInstance;
	}

	/**
	 * Raising this makes the next open call onUpgrade, which deletes all stored content.
	 */
	private static final int	DATABASE_VERSION = 26;
	private static final String PASSWORD =   "DATABASE_PASSWORD_PLACEHOLDER";
	

	private TabletizeDatabaseHelper (Context context)
	{
		// A null cursor factory makes SQLite use its default cursors.
		super(context, mDatabaseFileName, null, DATABASE_VERSION);

	}

	@Override
	public void onOpen (SQLiteDatabase db)
	{
		super.onOpen(db);
		// SQLite keeps foreign keys off per connection by default, so without this the ON DELETE
		// CASCADE clauses do nothing; read-only connections skip it.
		if (!db.isReadOnly())
		{
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
		// Caches the connection here too, so one opened by a direct getWritableDatabase call
		// becomes the shared instance.
		mDbInstance = null;
		mDbInstance = db;
	}

	@Override
	public void onCreate (SQLiteDatabase db)
	{
		// Parent tables are created before the tables that reference them: applications, then
		// documents and products, then columns, pages and annotations.
		db.execSQL("create table applications(application_id INTEGER primary key autoincrement, appId TEXT, baseUrl TEXT, isStatusBarHidden INTEGER not NULL default 0, defaultOrientation INTEGER not NULL default 0, isCurrent INTEGER not null default 0, isRotationEnabled INTEGER not null default 0, isScrollingAnimated INTEGER not null default 1, isZoomingEnabled INTEGER not null default 0, lastUpdate TIMESTAMP, startDocument INTEGER not null default 0, title TEXT, version INTEGER, startannotation INTEGER, cropType TEXT, backgroundColor TEXT, loadingBarColor TEXT, loadingBgColor TEXT, showLoadingLabel INTEGER not null default 1,transition TEXT, transitionTime TEXT, firstSound TEXT, secondSound TEXT, backgroundAudio TEXT, backgroundImage TEXT, mainLanguage TEXT, languages TEXT, playAudioIfAppInBackground INTEGER not null default 0 ); ");
		db.execSQL("create index Application_idx ON applications(application_id);");
		// create document table
		db.execSQL("create table documents(document_id INTEGER primary key autoincrement, docId TEXT, cropType TEXT, type TEXT, version INTEGER, title TEXT, iconPath TEXT, iconSelectedPath TEXT, iconUrl TEXT, iconSelectedUrl TEXT, isScrollingAnimated INTEGER not NULL default 1, isZoomingEnabled INTEGER not NULL default 0, lastUpdate TIMESTAMP, pageWidth INTEGER not NULL, pageHeight INTEGER not NULL, sortOrder INTEGER not NULL, sourceUrl TEXT, startColumn INTEGER not NULL default 0, application_id INTEGER not NULL, FOREIGN KEY(application_id) REFERENCES applications(application_id) ON DELETE CASCADE); ");
		db.execSQL("create index Document_idx ON documents(document_id);");

		// The products schema comes from Product's constants, keeping table, index and column
		// names defined in one place.
		db.execSQL(Product.TABLE_CREATE);
		db.execSQL(Product.INDEX_CREATE);

		// Create column table
		db.execSQL("create table columns(columnId INTEGER primary key autoincrement, isDownloaded INTEGER not NULL default 0, isVerticalPagingEnabled INTEGER not NULL default 0, number INTEGER not NULL default 0, startPage INTEGER not NULL default 0, isScrollingDisabled INTEGER not NULL default 0, pages TEXT, locked TEXT, appId TEXT, document_id INTEGER not NULL, FOREIGN KEY(document_id) REFERENCES documents(document_id) ON DELETE CASCADE ); ");
		db.execSQL("create index Column_idx ON columns(columnId);");
		// Create page table
		db.execSQL("create table pages(page_id INTEGER primary key autoincrement, pageId TEXT, pdf TEXT, png TEXT, isZoomEnabled INTEGER not NULL default 0, number INTEGER not NULL default 0, subtitle TEXT, title TEXT, type TYPE, annotations TEXT, scale REAL, offsetX INTEGER, offsetY INTEGER, pageWidth INTEGER, pageHeight INTEGER, fileHeight INTEGER, fileWidth INTEGER, locked TEXT, backgroundColor TEXT, useMastro TEXT, backgroundAudio TEXT, database TEXT, filterValue TEXT, filterKey TEXT, jumpTime TEXT, jumpTo TEXT, appId TEXT, columnId INTEGER not NULL, FOREIGN KEY(columnId) REFERENCES columns(columnId) ON DELETE CASCADE ); ");
		db.execSQL("create index Page_idx ON pages(page_id);");

		// Create annotations table
		db.execSQL("create table annotations(annotationId INTEGER primary key autoincrement, data TEXT, dataSource TEXT, height INTEGER not NULL default 0, width INTEGER not NULL default 0, x INTEGER not NULL default 0, y INTEGER not NULL default 0, zIndex INTEGER not NULL default 0, isModal INTEGER not NULL default 0, params TEXT, magnets TEXT, padding TEXT, events TEXT, language TEXT, resources TEXT, type TEXT, showonce INTEGER not NULL default 0, hidden INTEGER not NULL default 0, page_id INTEGER, activity TEXT, animation TEXT, animationOut TEXT, notificationType TEXT, isSticky INTEGER not NULL default 0, map TEXT, groupUid TEXT, application_id INTEGER, FOREIGN KEY(application_id) REFERENCES applications(application_id) ON DELETE CASCADE, FOREIGN KEY(page_id) REFERENCES pages(page_id) ON DELETE CASCADE ); ");
		// annotations points to both applications and pages through nullable keys, so an
		// annotation is removed when either parent is deleted, and one with no page_id hangs only
		// on its application.
		db.execSQL("create index Annotation_idx ON annotations(annotationId);");

		// created downloadItems
		db.execSQL("create table downloaditems(downloaditems_id INTEGER primary key autoincrement, download_url TEXT, download_path TEXT, page_id TEXT, application_id INTEGER, FOREIGN KEY(application_id) REFERENCES applications(application_id) ON DELETE CASCADE ); ");
		// page_id here is plain TEXT with no foreign key; only deleting the application cascades
		// to download items.
		db.execSQL("create index DownloadItem_idx ON downloaditems(downloaditems_id);");

		// Create couchuserdata table
		db.execSQL("create table couchuserdata(id INTEGER primary key autoincrement, objectId TEXT, dbType TEXT, dbName TEXT, key TEXT, value TEXT ); ");
		// couchuserdata has no foreign key, so deleting applications or pages leaves its rows in
		// place.
		db.execSQL("create index CouchData_idx ON couchuserdata(id);");
	}

	/**
	 * Ignores oldVersion and newVersion: every upgrade drops all tables and calls onCreate, so the
	 * result always matches the current schema but holds no data.
	 */
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS applications;");
		db.execSQL("DROP INDEX IF EXISTS applications.Application_idx;");
		db.execSQL("DROP TABLE IF EXISTS documents;");
		db.execSQL("DROP INDEX IF EXISTS documents.Document_idx;");
		db.execSQL("DROP TABLE IF EXISTS columns;");
		db.execSQL("DROP INDEX IF EXISTS columns.Column_idx;");
		db.execSQL("DROP TABLE IF EXISTS pages;");
		db.execSQL("DROP INDEX IF EXISTS pages.Page_idx;");
		db.execSQL("DROP TABLE IF EXISTS annotations;");
		db.execSQL("DROP INDEX IF EXISTS annotations.Annotation_idx;");
		db.execSQL("DROP TABLE IF EXISTS downloaditems;");
		db.execSQL("DROP INDEX IF EXISTS downloaditems.DownloadItem_idx;");
		db.execSQL("DROP TABLE IF EXISTS couchuserdata;");
		db.execSQL("DROP INDEX IF EXISTS couchuserdata.CouchData_idx;");
		db.execSQL("DROP TABLE IF EXISTS " + Product.TABLENAME + ";");
		db.execSQL("DROP INDEX IF EXISTS " + Product.TABLENAME + "." + Product.INDEX_NAME + ";");
		onCreate(db);

	}

	public void turnOffForeignKeys ()
	{
		mDbInstance.execSQL("PRAGMA foreign_keys = OFF;");
	}

	/**
	 * Same precondition as turnOffForeignKeys; cascading deletes only return once this has run.
	 */
	public void turnOnForeignKeys ()
	{
		mDbInstance.execSQL("PRAGMA foreign_keys = ON;");
	}

}
