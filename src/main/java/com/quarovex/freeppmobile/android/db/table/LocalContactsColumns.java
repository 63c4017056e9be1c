/*
 * Defines a local copy of contact summary rows keyed by contact id, with its column names, drop
 * and create SQL, and literal cursor positions that follow the create order.
 */
package com.quarovex.freeppmobile.android.db.table;

public interface LocalContactsColumns {
	//table name
		public static final String TABLE_NAME = "local_contacts";
	
		public static final String LOOKUPKEY = "lookup_key";
		public static final String PHOTOID = "photoid";
		public static final String DISPLAYNAME = "display_name";
		public static final String SORTKEY = "sortkey";
		public static final String STARRED = "starred";
		public static final String CONTACTID = "contactid";
		public static final String ISFREEPPCONTACT = "is_freepp_contact";
		public static final String CONTACTHASH = "contact_hash";
		public static final String VERSION = "version";
		
		/*index of columns*/
		public final static int INDEX_LOOKUPKEY = 0;
		public final static int INDEX_PHOTOID = 1;
		public final static int INDEX_DISPLAYNAME = 2;
		public final static int INDEX_SORTKEY = 3;
		public final static int INDEX_STARRED = 4;
		public final static int INDEX_CONTACTID= 5;
		public final static int INDEX_ISFREEPPCONTACT = 6;
		public final static int INDEX_CONTACTHASH = 7;
		public final static int INDEX_VERSION = 8;
		
		public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
		/**
		 * contactid is declared LONG, which SQLite gives NUMERIC affinity. Because the declared
		 * type is not exactly INTEGER, this primary key is a separate unique key rather than an
		 * alias of the rowid. lookup_key is the only column declared NOT NULL.
		 */
		public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" 
			+ LOOKUPKEY + " TEXT NOT NULL,"
			+ PHOTOID + " INTEGER,"
			+ DISPLAYNAME + " TEXT,"
			+ SORTKEY + " TEXT,"
			+ STARRED + " INTEGER,"
			+ CONTACTID + " LONG PRIMARY KEY,"
			+ ISFREEPPCONTACT + " INTEGER,"
			+ CONTACTHASH + " TEXT,"
			+ VERSION +" INTEGER"
			+ ");";
}
