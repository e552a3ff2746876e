/*
 * Stores two kinds of records in one local SQLite file: key mappings (objectId, mappedId,
 * mappingType) and synced contacts (contactId plus two picture flags). Each public method opens
 * the database through the SQLiteOpenHelper, runs one query or write, and closes it in a finally
 * block. The private overloads take a database that is already open, so onUpgrade can reuse them
 * on the handle the helper passes in. On a version change, onUpgrade reads every key mapping into
 * memory, drops and recreates both tables through onCreate, and re-inserts the saved mappings;
 * synced_contacts comes back empty.
 */
package com.ixnenex.sms_over_xmpp.repositories.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StreamUtil;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.models.KeyMapping;
import com.ixnenex.sms_over_xmpp.models.SyncedContact;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.SyncedContactRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class that manages the default sqlite database for this app.
 *
 */
public class SQLiteRepository extends SQLiteOpenHelper implements KeyMappingRepository, SyncedContactRepository {

    /**
     * DATABASE_VERSION is compared by the helper with the version stored in the file. Raising it
     * makes the next open call onUpgrade, which rebuilds every table.
     */
    public static final String DATABASE_NAME = "keymapping.db";
    public static final int DATABASE_VERSION = 6;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is
     * called.
     *
     */
    public SQLiteRepository() {
        // The context comes from the AppDelegateBase singleton, so that instance must exist before
        // this no-argument constructor runs. The null cursor factory gives default cursors.
        super(AppDelegateBase.getInstance().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final Logger logger;
    private static final String TAG = SQLiteRepository.class.getSimpleName();

    static {
        // Runs when the class loads, so AppDelegateBase must already be set up the first time this
        // class is touched.
        logger = AppDelegateBase.getInstance().getLogger( TAG );
    }

    /**
     * There is no primary key or unique constraint, so the same triple can be inserted more than
     * once. keyMappingExists is the way to check for a row before saving.
     */
    private static final String CREATE_KEY_MAPPING_TABLE =
            "CREATE TABLE keymappings(objectId TEXT, mappedId TEXT, mappingType INTEGER)";
    /**
     * The three-column index matches the selection in keyMappingExists. The two-column index below
     * matches the objectId plus mappingType lookup in getKeyMapping.
     */
    private static final String CREATE_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPED_ID_MAPPING_TYPE =
            "CREATE INDEX keymappings_objectid_mappedid_mappingtype_index ON keymappings (objectId, mappedId, mappingType);";
    private static final String CREATE_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPING_TYPE =
            "CREATE INDEX keymappings_objectid_mappingtype_index ON keymappings (objectId, mappingType);";

    /**
     * Under SQLite's type-name rules, STRING and BOOL both get NUMERIC affinity, so a contactId
     * that looks like a number is stored as a number. The BOOL columns hold the 1 or 0 that
     * ContentValues binds for a Java boolean.
     */
    private static final String CREATE_SYNCED_CONTACTS_TABLE =
            "CREATE TABLE synced_contacts(contactId STRING, hasPicture BOOL, pictureSynced BOOL)";
    private static final String CREATE_SYNCED_CONTACTS_TABLE_INDEX_CONTACT_ID =
            "CREATE INDEX synced_contacts_contact_id_index ON synced_contacts (contactId);";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The helper calls this when the file has no tables yet, and onUpgrade calls it after
        // dropping everything. Each index statement must run after the table it indexes.
        db.execSQL( CREATE_KEY_MAPPING_TABLE );
        db.execSQL( CREATE_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPED_ID_MAPPING_TYPE );
        db.execSQL( CREATE_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPING_TYPE );

        db.execSQL( CREATE_SYNCED_CONTACTS_TABLE );
        db.execSQL( CREATE_SYNCED_CONTACTS_TABLE_INDEX_CONTACT_ID );
    }

    private static final String DROP_KEY_MAPPING_TABLE =
            "DROP TABLE IF EXISTS keymappings";
    private static final String DROP_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPED_ID_MAPPING_TYPE =
            "DROP INDEX IF EXISTS keymappings_objectid_mappedid_mappingtype_index;";
    private static final String DROP_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPING_TYPE =
            "DROP INDEX IF EXISTS keymappings_objectid_mappingtype_index";

    private static final String DROP_SYNCED_CONTACTS_TABLE =
            "DROP TABLE IF EXISTS synced_contacts";
    private static final String DROP_SYNCED_CONTACTS_TABLE_INDEX_CONTACT_ID =
            "DROP INDEX IF EXISTS synced_contacts_contact_id_index";

    @Override

    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not read, so any version change, upward in any step size,
        // takes the same full rebuild.
        logger.d("Upgrading database version.");

        logger.d( "backing up all tables" );

        //Back up here!
        List<KeyMapping> keyMappingList = getAllKeyMappings(db);

        logger.d( "dropping all tables" );
        //Drop them
        db.execSQL( DROP_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPED_ID_MAPPING_TYPE );
        db.execSQL( DROP_KEY_MAPPING_TABLE_INDEX_OBJECT_ID_MAPPING_TYPE );
        db.execSQL( DROP_KEY_MAPPING_TABLE );

        db.execSQL( DROP_SYNCED_CONTACTS_TABLE_INDEX_CONTACT_ID );
        db.execSQL( DROP_SYNCED_CONTACTS_TABLE );

        logger.d( "recreating all tables" );
        //recreate them all
        onCreate( db );

        logger.d( "repopulating all tables" );
        // The overload always returns a list or throws. An empty list leads to a transaction that
        // inserts nothing.
        if (keyMappingList != null) {
            //Re-upload here!
            saveAllKeyMappings(db,keyMappingList);
        }

        logger.d( "SQLite version upgrade complete!" );
    }

    @Override
    public void saveMapping(KeyMapping keyMapping) {
        SQLiteDatabase db = null;
        try{
            // insertOrThrow raises an SQLException on failure instead of returning -1. The finally
            // block still closes the database in that case.
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("objectId", keyMapping.getObjectId());
            values.put("mappedId", keyMapping.getMappedId());
            values.put("mappingType", keyMapping.getMappingType());

            db.insertOrThrow("keymappings", null, values);
        }
        finally {
            StreamUtil.CloseQuietly(db);
        }
    }

    @Override
    public KeyMapping getKeyMapping(String objectId, int mappingType) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        KeyMapping keyMapping = null;
        try{
            db = getReadableDatabase();

            // mappingType is passed as a string argument. SQLite converts '3' to 3 when comparing
            // it with the INTEGER column, so the match still works.
            cursor = db.query(
                    "keymappings",
                    new String[] { "mappedId", "objectId", "mappingType" },//colums
                    "objectId=? AND mappingType=?",//selection
                    new String[]{ objectId, String.valueOf(mappingType) },//selectionArgs
                    null, //groupby
                    null, //having
                    null, //orderby
                    null); //limit

            // Only the first matching row is read, and with no ORDER BY the choice among duplicate
            // rows is not fixed. The method returns null when nothing matches.
            if( cursor.moveToNext() ){
                keyMapping = new KeyMapping();
                keyMapping.setMappedId( CursorUtil.GetString( cursor, "mappedId" ) );
                keyMapping.setMappingType( CursorUtil.GetInt( cursor, "mappingType" ) );
                keyMapping.setObjectId( CursorUtil.GetString( cursor, "objectId" ) );
            }
            return keyMapping;
        }
        finally {
            StreamUtil.CloseQuietly(cursor);
            StreamUtil.CloseQuietly(db);
        }
    }

    @Override
    public List<KeyMapping> getAllKeyMappings() {
        SQLiteDatabase db = null;
        try{
            db = getReadableDatabase();
            return getAllKeyMappings(db);
        }
        finally {
            StreamUtil.CloseQuietly(db);
        }
    }

    /**
     * The caller owns db, so only the cursor is closed here. onUpgrade relies on this to keep
     * writing to the same handle afterwards.
     */
    private List<KeyMapping> getAllKeyMappings( SQLiteDatabase db ) {
        Cursor cursor = null;
        List<KeyMapping> keyMappingList = new ArrayList<>();
        try{
            cursor = db.query(
                    "keymappings",
                    new String[] { "mappedId", "objectId", "mappingType" },//colums
                    null,//selection
                    null,//selectionArgs
                    null, //groupby
                    null, //having
                    null, //orderby
                    null); //limit

            KeyMapping keyMapping = null;
            // Builds a fresh KeyMapping for every row. An empty table gives an empty list, never
            // null.
            while( cursor.moveToNext() ){
                keyMapping = new KeyMapping();
                keyMapping.setMappedId( CursorUtil.GetString( cursor, "mappedId" ) );
                keyMapping.setMappingType( CursorUtil.GetInt( cursor, "mappingType" ) );
                keyMapping.setObjectId( CursorUtil.GetString( cursor, "objectId" ) );

                keyMappingList.add( keyMapping );
            }
            return keyMappingList;
        }
        finally {
            StreamUtil.CloseQuietly(cursor);
        }
    }

    @Override
    public Boolean keyMappingExists(KeyMapping keyMapping) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try{
            db = getReadableDatabase();

            // Only mappedId is fetched, because the method only needs to know whether a row
            // exists.
            cursor = db.query(
                    "keymappings",
                    new String[] { "mappedId" },//colums
                    "objectId=? AND mappedId=? AND mappingType=?",//selection
                    new String[] { keyMapping.getObjectId(), keyMapping.getMappedId(), String.valueOf( keyMapping.getMappingType() ) },//selectionArgs
                    null, //groupby
                    null, //having
                    null, //orderby
                    null); //limit

            // Returns on the first row it sees, so the result is true when one or more identical
            // rows exist and false for none.
            while( cursor.moveToNext() ){
                return true;
            }
            return false;
        }
        finally {
            // Closes the cursor before the database it came from.
            CursorUtil.CloseQuitely( cursor );
            StreamUtil.CloseQuietly( db );
        }
    }

    @Override
    public void clearKeyMappings() {
        // Deletes the rows but keeps the table and its indexes. Errors are logged in clearTable,
        // not thrown.
        clearTable( "keymappings" );
    }

    @Override
    public List<SyncedContact> getAllSyncedContacts() {
        SQLiteDatabase db = null;
        try{
            db = getReadableDatabase();
            return getAllSyncedContacts(db);
        }
        finally {
            StreamUtil.CloseQuietly(db);
        }
    }

    private List<SyncedContact> getAllSyncedContacts( SQLiteDatabase db ) {
        Cursor cursor = null;
        List<SyncedContact> syncedContactList = new ArrayList<>();
        try{
            // Selects all columns, and each field is read by column name through CursorUtil, so
            // column order does not matter.
            cursor = db.query(
                    "synced_contacts",
                    new String[] { "*" },//colums
                    null,//selection
                    null,//selectionArgs
                    null, //groupby
                    null, //having
                    null, //orderby
                    null); //limit

            SyncedContact syncedContact = null;
            while( cursor.moveToNext() ){
                syncedContact = new SyncedContact();
                syncedContact.setContactId( CursorUtil.GetString( cursor, "contactId" ) );
                // The stored 1 or 0 is turned back into a boolean by CursorUtil.GetBoolean.
                syncedContact.setHasPicture(CursorUtil.GetBoolean(cursor, "hasPicture") );
                syncedContact.setPictureSynced(CursorUtil.GetBoolean(cursor, "pictureSynced") );

                syncedContactList.add( syncedContact );
            }
            return syncedContactList;
        }
        finally {
            StreamUtil.CloseQuietly(cursor);
        }
    }

    @Override
    public void saveSyncedContact(SyncedContact syncedContact) {
        SQLiteDatabase db = null;
        try{
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("contactId", syncedContact.getContactId());
            values.put("hasPicture", syncedContact.isHasPicture());
            values.put("pictureSynced", syncedContact.isPictureSynced());

            // Adds a new row even when the contactId is already present. Use updateSyncedContact
            // to change the flags of an existing contact.
            db.insertOrThrow("synced_contacts", null, values);
        }
        finally {
            StreamUtil.CloseQuietly(db);
        }
    }

    private void saveAllSyncedContacts( SQLiteDatabase db, List<SyncedContact> syncedContactList ) {
        try {
            db.beginTransaction();
            for (SyncedContact syncedContact : syncedContactList) {
                ContentValues values = new ContentValues();
                values.put("contactId", syncedContact.getContactId());
                values.put("hasPicture", syncedContact.isHasPicture());
                values.put("pictureSynced", syncedContact.isPictureSynced());

                db.insertOrThrow("synced_contacts", null, values);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Wraps all inserts in one transaction. endTransaction commits only when
     * setTransactionSuccessful was reached, so one failing insertOrThrow rolls back the whole
     * batch and the exception still propagates.
     */
    private void saveAllKeyMappings( SQLiteDatabase db, List<KeyMapping> keyMappingList ){
        try{
            db.beginTransaction();
            for( KeyMapping keyMapping : keyMappingList ){
                ContentValues values = new ContentValues();
                values.put("objectId", keyMapping.getObjectId());
                values.put("mappedId", keyMapping.getMappedId());
                values.put("mappingType", keyMapping.getMappingType());

                db.insertOrThrow("keymappings", null, values);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateSyncedContact(SyncedContact syncedContact) {
        SQLiteDatabase db = null;
        try{
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("hasPicture", syncedContact.isHasPicture());
            values.put("pictureSynced", syncedContact.isPictureSynced());

            // Changes only the two flags, on every row with this contactId. An unknown contactId
            // changes zero rows without error and inserts nothing.
            db.update("synced_contacts", values, "contactId = ?", new String[] { syncedContact.getContactId() } );
        }
        finally {
            StreamUtil.CloseQuietly(db);
        }
    }

    @Override
    public void clearAllSyncedContacts() {
        clearTable( "synced_contacts" );
    }

    /**
     * Shared by both clear methods. Any exception, including failure to open the database, is
     * logged and swallowed, so callers cannot tell whether the rows were removed.
     */
    private void clearTable(String table){
        SQLiteDatabase db = null;
        try{
            db = getWritableDatabase();
            db.delete( table, null, null );
        }
        catch (Exception e) {
            logger.e(e);
        }
        finally {
            StreamUtil.CloseQuietly(db);
        }
    }
}
