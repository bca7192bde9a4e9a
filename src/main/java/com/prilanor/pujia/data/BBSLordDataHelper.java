/*
 * Describes the bbslord table, which holds a thread's opening post with its reply and view counts,
 * body and subject, and maps one BBSLord object to a row. Provider-based reads and writes come
 * from BaseDataHelper, using the URI that getContentUri returns. deleteAll clears the table
 * directly on the shared database while holding DataProvider.DBLock.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.BBSLord;

public class BBSLordDataHelper extends BaseDataHelper {

    public static final class BBSLordDBInfo implements BaseColumns {
        public static final String TABLE_NAME = "bbslord";
        public static final String ID = "id";
        public static final String NUMREPLY = "numreply";
        public static final String NUMVIEW = "numview";
        public static final String ICON = "icon";
        /**
         * This column is named "creattime", not the "createtime" the other tables use, so queries
         * on this table must use this constant.
         */
        public static final String CREATTIME = "creattime";
        public static final String NAME = "name";
        public static final String CONTENT = "content";
        public static final String SUBJECT = "subject";

        private BBSLordDBInfo() {
        }

        /**
         * Schema built from the names above; the topic id is kept in the plain "id" column.
         */
        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, DataType.INTEGER)
                .addColumn(NUMREPLY, DataType.INTEGER)
                .addColumn(NUMVIEW, DataType.INTEGER)
                .addColumn(ICON, DataType.TEXT)
                .addColumn(CREATTIME, DataType.TEXT)
                .addColumn(NAME, DataType.TEXT)
                .addColumn(CONTENT, DataType.TEXT)
                .addColumn(SUBJECT, DataType.TEXT);
    }


    public BBSLordDataHelper(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return DataProvider.BBSLORD_CONTENT_URI;
    }

    /**
     * The row is keyed by topic id, the same id that getContentValues in BBSDataHelper stores for
     * a list entry.
     */
    private ContentValues getContentValues(BBSLord f) {
        ContentValues values = new ContentValues();
        values.put(BBSLordDBInfo.ID, f.getTopic_id());
        values.put(BBSLordDBInfo.NAME, f.getUser_name());
        values.put(BBSLordDBInfo.NUMREPLY, f.getNum_replies());
        values.put(BBSLordDBInfo.NUMVIEW, f.getNum_views());
        values.put(BBSLordDBInfo.CONTENT, f.getContent());
        values.put(BBSLordDBInfo.ICON, f.getUser_gravatar());
        values.put(BBSLordDBInfo.CREATTIME, f.getCreated_on());
        values.put(BBSLordDBInfo.SUBJECT, f.getSubject());
        return values;
    }
    /**
     * Returns the count of deleted rows; the database lock keeps this delete from overlapping
     * other users of the lock.
     */
    public int deleteAll() {
        synchronized (DataProvider.DBLock) {
            DBHelper mDBHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            return db.delete(BBSLordDBInfo.TABLE_NAME, null, null);
        }
    }
}
