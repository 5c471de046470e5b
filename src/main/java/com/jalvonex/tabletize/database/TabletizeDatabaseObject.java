package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Database object class. This is used to abstract DB related data from
 * anything concerning objects
 *  
 */
public abstract class TabletizeDatabaseObject implements BaseColumns, Serializable {
	
	/**
	 * Serial version id.
	 */
	private static final long serialVersionUID = 1L;
	//ID associated with a given object
	protected long mId;
	
	/**
	 * Initialized the given database object with
	 * the default ID. This id can be changed by using
	 * the appropriate setter in the child class
	 */
	public TabletizeDatabaseObject() {
		// -1 marks an object not yet stored. Autoincrement row ids start at 1, so an update by
		// this id matches nothing and insertDbObject falls back to insert.
		mId = -1;
	}	
	
	/**
	 * Returns the respective content values representation
	 * of the object
	 * @return content values with the given object's data
	 */
	public abstract ContentValues getContentValues();

	
	////////////////////ABSTRACT COLUMN NAMES//////////////////////////////
	
	/**
	 * Returns the name of the database column storing the row id.
	 * @return id column name
	 */
	public abstract String getColumnIdName();
	
	
	////////////////////////FACTORY INNER CLASS////////////////////////////////
	
	/**
	 * Implements a factory for database objects. This
	 * allows for a central management of database
	 * objects. Note that all factories should be 
	 * singletons as well.
	 * 
	 */
	public static abstract class DatabaseObjectFactory {
		public static DatabaseObjectFactory getFactory() {
			// Static methods can't be abstract, so each subclass hides this with its own
			// getFactory. Calling it through this base type always throws.
			throw new IllegalArgumentException("not implemented!");
		}
			
		/**
		 * Converts the given cursor object into a database object.
		 * @param cursor cursor positioned on the row to convert
		 * @return the database object
		 */
		public abstract TabletizeDatabaseObject cursorToDatabaseObject(Cursor cursor);
	}
	
	/**
	 * Returns the table name for this database object
	 * @return table name representing this database object
	 */
	public abstract String getTableName();
	
	/**
	 * Returns row id for this object
	 * @return database row id for this object.
	 */
	public abstract long getId();
	
	/**
	 * Sets the database row id for this database object
	 * @param id new row id
	 */
	public abstract void setId(long id);
	
	
	/**
	 * Populates this object from a parsed JSON map
	 * @param data JSON key/value pairs
	 */
	public abstract void setFromJSONMap(HashMap<String, String> data) throws Exception;
	
}
