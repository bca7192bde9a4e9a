/*
 * Keeps forum list entries in the bbslist table behind a content provider and reads them back.
 * bulkInsert calls have once for each entry, so only ids not yet stored are mapped by
 * getContentValues and sent to the provider in one batch. Reads either look up one entry by id or
 * use a CursorLoader that lists entries newest id first. deleteAll skips the provider and deletes
 * straight from the shared database while holding DataProvider.DBLock.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.BBS;

import java.util.ArrayList;
import java.util.List;

public class BBSDataHelper extends BaseDataHelper {

    /**
     * Holds the table's column names and schema; the private constructor means it is used only for
     * its constants.
     */
    public static final class BBSDBInfo implements BaseColumns {
        public static final String TABLE_NAME = "bbslist";
        public static final String ID = "id";
        public static final String SUBJECT = "subject";
        public static final String CREATETIME = "createtime";
        public static final String VIEWS = "views";
        public static final String REPLIES = "replies";
        public static final String ICON = "icon";
        public static final String USERNAME = "username";

        private BBSDBInfo() {
        }

        /**
         * ID is the plain "id" column, which is a different name from the "_id" that BaseColumns
         * supplies, so lookups by topic use ID.
         */
        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, DataType.INTEGER)
                .addColumn(SUBJECT, DataType.TEXT)
                .addColumn(CREATETIME, DataType.TEXT)
                .addColumn(VIEWS, DataType.INTEGER)
                .addColumn(REPLIES, DataType.INTEGER)
                .addColumn(ICON, DataType.TEXT)
                .addColumn(USERNAME, DataType.TEXT);
    }


    public BBSDataHelper(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return DataProvider.BBS_CONTENT_URI;
    }

    /**
     * Each BBS becomes one row keyed by its topic id, which is the value that query and have match
     * against.
     */
    private ContentValues getContentValues(BBS f) {
        ContentValues values = new ContentValues();
        values.put(BBSDBInfo.ID, f.getTopic_id());
        values.put(BBSDBInfo.SUBJECT, f.getSubject());
        values.put(BBSDBInfo.CREATETIME, f.getCreated_on());
        values.put(BBSDBInfo.ICON, f.getUser_gravatar());
        values.put(BBSDBInfo.VIEWS, f.getNum_views());
        values.put(BBSDBInfo.REPLIES, f.getNum_replies());
        values.put(BBSDBInfo.USERNAME, f.getUser_name());
        return values;
    }

    /**
     * Gives back the first row with a matching id, or null if there is none; the BBS is built
     * before the cursor is closed.
     */
    public BBS query(int id) {
        String selection = BBSDBInfo.ID + "= ?";
        String[] params = new String[]{String.valueOf(id)};
        Cursor c = query(null, selection, params, null);
        BBS bbs = null;
        if (c.moveToFirst())
            bbs = BBS.fromCursor(c);
        c.close();
        return bbs;
    }

    // True when no row with this id is stored yet
    public boolean have(int id) {
        String selection = BBSDBInfo.ID + "= ?";
        String[] params = new String[]{String.valueOf(id)};
        Cursor c = query(null, selection, params, null);
        BBS bbs = null;
        if (c.moveToFirst())
            bbs = BBS.fromCursor(c);
        c.close();
        return bbs == null;
    }

    public void bulkInsert(List<BBS> in) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        // Each entry costs one provider query. An id that appears twice in the list passes both
        // times, because nothing is written until the batch goes out.
        for (BBS f : in)
            if (have(f.getTopic_id()))
                values.add(getContentValues(f));
        // If every entry is already stored, a zero-length array is still passed on.
        ContentValues[] valuesArray = new ContentValues[values.size()];
        // This call resolves to the protected array overload in BaseDataHelper, not back to this
        // method.
        bulkInsert(values.toArray(valuesArray));
        return;
    }

    /**
     * Returns how many rows were removed. No notifyChange call is made here, so loaders only
     * refresh if the caller calls notifyChange.
     */
    public int deleteAll() {
        synchronized (DataProvider.DBLock) {
            DBHelper mDBHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            return db.delete(BBSDBInfo.TABLE_NAME, null, null);
        }
    }

    public CursorLoader getCursorLoader() {
        // Loads every column of every row, with the highest id first.
        return new CursorLoader(getContext(), getContentUri(), null, null, null, BBSDBInfo.ID+" DESC");
    }
}
