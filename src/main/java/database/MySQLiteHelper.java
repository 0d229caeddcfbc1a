/*
 * Wraps one SQLite file, data.db, that holds an image cache, splash records, a single setting row
 * and eight tables that each pair a last_updated_at stamp with an informationJason text column.
 * The constructor runs createDB on the writable database and keeps that handle in db. The insert,
 * update, delete and statement helpers, plus readQuery, use that stored handle, while the other
 * readers call getReadableDatabase each time and hand the open Cursor to the caller. The splash
 * helpers read t_SplashID to find the highest SplashID, the highest one marked downloaded, and
 * whether a given ID is absent or still pending.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utils.Globarvar;

public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * drops every table and rebuilds it empty, so all cached rows are lost.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "data.db";

    /**
     * Two constants hold strings that differ from their own names: db_Img is "t_Img" and t_top5 is
     * "t_top". When building SQL, use the constant's value, not its identifier.
     */
    public static final String db_Img = "t_Img";
    public static final String db_APPDATA = "db_APPDATA";

    public static final String t_SplashID = "t_SplashID";
    public static final String t_main_content = "t_main_content";

    public static final String t_event = "t_event";
    public static final String t_eventcategory = "t_eventcategory";
    public static final String t_aboutus = "t_aboutus";
    public static final String t_aboutpenang = "t_aboutpenang";
    public static final String t_top5       = "t_top";
    public static final String t_gettingaround ="t_gettingaround";
    public static final String t_usefulcontact  ="t_usefulcontact";
    public static final String t_poisubcategory = "t_poisubcategory";
    /**
     * Writable handle opened in the constructor and reused by the write, delete and raw statement
     * helpers.
     */
    private SQLiteDatabase db;

    /**
     * getWritableDatabase opens or creates the file, running onCreate or onUpgrade first if
     * needed. createDB then runs again on the open database, so a table added to createDB without
     * a version bump is still created. The second call returns the same open handle.
     */
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        createDB(this.getWritableDatabase());
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    /**
     * Creates twelve tables. Every statement uses IF NOT EXISTS, so running this again on an
     * existing database leaves the present tables and their rows as they are.
     */
    public void createDB(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS t_Img (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ImageURL TEXT, " +
                "ImageData BLOB" +
                ");");


        // Downloaded is read as 0 or 1: getPreviousSplashID selects rows with 1, and
        // checkDownloaded looks for rows with 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_SplashID (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SplashID INT, " +
                "ImageURL TEXT," +
                "id TEXT, " +
                "Downloaded INT," +
                "last_updated_at TEXT" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS db_APPDATA (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "settingIndex TEXT" +
                ");");



        db.execSQL("CREATE TABLE IF NOT EXISTS t_main_content (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "Central_Region_resizedImage TEXT," +
                "Southern_Region_resizedImage TEXT," +
                "Upcoming_Project_resizedImage TEXT" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_aboutus (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_event (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_aboutpenang (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_eventcategory (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_top (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_gettingaround (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_usefulcontact (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_poisubcategory (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "last_updated_at TEXT," +
                "informationJason TEXT" +
                ");");

    }
    /**
     * Does no migration. It drops all twelve tables whatever oldVersion and newVersion are, then
     * recreates them through onCreate. A table added to createDB must also be dropped here, or it
     * keeps its old schema across upgrades.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS t_Img;");
        db.execSQL("DROP TABLE IF EXISTS t_SplashID;");
        db.execSQL("DROP TABLE IF EXISTS db_APPDATA;");
        db.execSQL("DROP TABLE IF EXISTS t_main_content;");
        db.execSQL("DROP TABLE IF EXISTS t_aboutus;");
        db.execSQL("DROP TABLE IF EXISTS t_event;");
        db.execSQL("DROP TABLE IF EXISTS t_aboutpenang;");
        db.execSQL("DROP TABLE IF EXISTS t_eventcategory;");
        db.execSQL("DROP TABLE IF EXISTS t_top;");
        db.execSQL("DROP TABLE IF EXISTS t_gettingaround;");
        db.execSQL("DROP TABLE IF EXISTS t_usefulcontact;");
        db.execSQL("DROP TABLE IF EXISTS t_poisubcategory;");
        onCreate(db);
    }

    /**
     * Runs a statement on the shared handle with no bind arguments. execSQL returns no rows, so
     * use readQuery for a SELECT.
     */
    public void executeSQL(String sql) {
        db.execSQL(sql);
    }

    /**
     * Returns the new row ID, or -1 when the insert fails, as SQLiteDatabase.insert does.
     */
    public long insert(String tableName, ContentValues values) {
        return db.insert(tableName, null, values);
    }

    /**
     * where is used as written, with no bind arguments. The result compares the affected-row count
     * with -1, so an update that matches zero rows gives 0 and still yields true.
     */
    public boolean update(String table, ContentValues values, String where) {
        return db.update(table, values, where,null) != -1;
    }

    /**
     * Returns every row and column of the table. The table name is concatenated directly into the
     * SQL.
     */
    public Cursor readDB(String Tablename) {
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT * FROM " + Tablename + ";";
        return db.rawQuery(sql, null);
    }

    /**
     * order is pasted after ORDER BY; for example, t_event with "p_id DESC" runs SELECT * FROM
     * t_event ORDER BY p_id DESC;.
     */
    public Cursor readDBorder(String Tablename, String order) {
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT * FROM " + Tablename + " ORDER BY " + order + ";";
        return db.rawQuery(sql, null);
    }

    /**
     * Only id is bound, while column and order are pasted in. A null id goes through
     * String.valueOf(Object) and becomes the text "null".
     */
    public Cursor readDBwhereOrder(String Tablename, String column, String id, String order) {
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT * FROM " + Tablename + " WHERE " + column + "=? ORDER BY " + order + ";";
        return db.rawQuery(sql, new String[]{String.valueOf(id)});
    }

    /**
     * Passing null for the columns makes query return every column, the same as SELECT *. The
     * value is bound through the ? placeholder.
     */
    public Cursor readDBwhere(String Tablename, String column, String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                Tablename, // a. table
                null, // b. column names
                column + "=?", // c. selections
                new String[]{String.valueOf(id)}, // d. selection args
                null, // e. group by
                null, // f. having
                null); // g. order by
    }
    /**
     * The int is quoted into the selection itself rather than bound; for example, column SplashID
     * with id 7 gives the selection SplashID="7".
     */
    public Cursor readDBwhere(String Tablename, String column, int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(
                Tablename, // a. table
                null, // b. column names
                column + "=\"" + id + "\"", // c. selections
                null, // d. selection args
                null, // e. group by
                null, // f. having
                null); // g. order by
    }
    /**
     * Matches rows whose Position column equals id, quoted as in the int readDBwhere, so the table
     * passed in must have a Position column.
     */
    public Cursor readDBclick(String Tablename, int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT * FROM " + Tablename + " WHERE Position= \"" + id + "\";";
        return db.rawQuery(sql, null);
    }

    /**
     * An empty where clause removes every row but keeps the table. AUTOINCREMENT keys keep
     * counting from their previous maximum.
     */
    public void deleteAll(String table) {
        db.delete(table, "", null);
    }

    /**
     * The comparison value is bound, so value can hold any text.
     */
    public void deleteDBwhere(String table, String column, String value) {
        db.delete(table, column + "=?", new String[]{String.valueOf(value)});
    }

    public void runQuery(String query) {
        db.execSQL(query);
    }

    /**
     * Runs on the shared writable handle instead of getReadableDatabase. The caller gets an open
     * cursor and must close it.
     */
    public Cursor readQuery(String query) {
        return db.rawQuery(query, null);
    }
    /**
     * The value is pasted into the clause with a trailing semicolon; for example, column p_id with
     * value 3 deletes WHERE p_id=3;.
     */
    public void deleteDBwhere(String table, String column, int value) {
        db.delete(table, column + "=" + value + ";", null);
    }

    /**
     * There is no IF EXISTS, so dropping an absent table throws SQLiteException. A table created
     * by createDB comes back, empty, the next time this helper is constructed.
     */
    public void dropTable(String table) {
        db.execSQL("DROP TABLE " + table + ";");
    }

    /**
     * Sorts in descending order so the first row holds the highest SplashID; rows 3, 9 and 5 give
     * 9. An empty table returns 0.
     */
    public int getLastestSplashID() {
        int result = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT SplashID FROM t_SplashID ORDER BY SplashID DESC;";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() >= 1) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("SplashID"));
        } else {
            return result;
        }
    }
    /**
     * Returns settingIndex from the first row SQLite yields, since there is no ORDER BY. With no
     * rows it falls back to Globarvar.settingIndex.
     */
    public String getSettingIndex()
    {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT settingIndex FROM db_APPDATA";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.getCount() >= 1)
        {
            c.moveToFirst();
            return c.getString(c.getColumnIndex("settingIndex"));
        }
        else{
            return Globarvar.settingIndex;
        }

    }
    /**
     * Takes last_updated_at from the first t_SplashID row, with no ordering. An empty table yields
     * a zero-length string.
     */
    public String getLastUpdate(){

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT last_updated_at FROM t_SplashID";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.getCount() >= 1)
        {
            c.moveToFirst();
            return c.getString(c.getColumnIndex("last_updated_at"));
        }
        else{
            return "";
        }
    }
    /**
     * Same pattern as getLastestSplashID but on the Id column of t_PropetyType. It returns the
     * highest Id, or 0 when the query finds no rows.
     */
    public int getLastestProperyTypeID() {
        int result = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT Id FROM t_PropetyType ORDER BY Id DESC;";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() >= 1) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("Id"));
        } else {
            return result;
        }
    }
    /**
     * Highest Id from t_PropetyRegion, or 0 when there are no rows.
     */
    public int getLastestProperyRegionID() {
        int result = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT Id FROM t_PropetyRegion ORDER BY Id DESC;";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() >= 1) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("Id"));
        } else {
            return result;
        }
    }
    /**
     * Only rows with Downloaded=1 count. With rows (SplashID 9, Downloaded 0) and (5, 1) the
     * result is 5, the newest splash already downloaded.
     */
    public int getPreviousSplashID() {
        int result = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT DISTINCT SplashID FROM t_SplashID where Downloaded=1 ORDER BY SplashID DESC;";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() >= 1) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("SplashID"));
        } else {
            return result;
        }
    }

    /**
     * Returns false only when some row for splashID still has Downloaded=0. A splashID with no
     * rows at all also returns true, so pair this with checkNotExist when absence matters.
     */
    public boolean checkDownloaded(int splashID) {
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT SplashID,Downloaded FROM t_SplashID where SplashID=" + splashID + " and Downloaded=0";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() > 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Highest SplashID stored in t_STATEAREA, or 0 when the query finds no rows.
     */
    public int getLastestAreaID() {
        int result = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT SplashID FROM t_STATEAREA ORDER BY SplashID DESC;";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() >= 1) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("SplashID"));
        } else {
            return result;
        }
    }


    /**
     * True means no row carries this SplashID.
     */
    public boolean checkNotExist(int splashID) {
        // Counts the unfiltered matches; splashID 4 with two rows carrying 4 gives a count of 2,
        // so the result is false.
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT SplashID FROM t_SplashID where SplashID=" + splashID;
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Unlike the int readers, this returns Id as text and falls back to the string "0" when
     * t_about has no rows.
     */
    public String getLastestAboutID() {
        String result = "0";
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT Id FROM t_about ORDER BY Id DESC;";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() >= 1) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex("Id"));
        } else {
            return result;
        }
    }

    /**
     * Gives callers the t_SplashID table name to pass to the generic read, update and delete
     * helpers.
     */
    public String getSplashTable() {
        return t_SplashID;
    }


}
