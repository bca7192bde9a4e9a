/*
 * Keeps thread replies in the bbstopic table. Each row is keyed by comment id and linked to its
 * thread through the link column. bulkInsert calls have on every reply, maps the new ones with
 * getContentValues and writes them in one provider batch. getCursorLoader then reads one thread's
 * replies back in id order, and deleteAll clears the table directly while holding
 * DataProvider.DBLock.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.BBSTopic;

import java.util.ArrayList;
import java.util.List;

public class BBSTopicDataHelper extends BaseDataHelper {

    public static final class BBSTopicDBInfo implements BaseColumns {
        public static final String TABLE_NAME = "bbstopic";
        public static final String ID = "id";
        public static final String NAME = "name";
        /**
         * The constant is named CREATEON, but the column it names is "createtime".
         */
        public static final String CREATEON = "createtime";
        public static final String ICON = "icon";
        public static final String CONTENT = "content";
        public static final String LINK = "link";


        private BBSTopicDBInfo() {
        }

        /**
         * LINK is an INTEGER because it stores the thread id that getCursorLoader filters on.
         */
        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, DataType.INTEGER)
                .addColumn(NAME, DataType.TEXT)
                .addColumn(CREATEON, DataType.TEXT)
                .addColumn(ICON, DataType.TEXT)
                .addColumn(CONTENT, DataType.TEXT)
                .addColumn(LINK, DataType.INTEGER);
    }


    public BBSTopicDataHelper(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return DataProvider.BBSTOPIC_CONTENT_URI;
    }

    /**
     * id comes from the comment id and link comes from getLink, which ties the reply to its
     * thread.
     */
    private ContentValues getContentValues(BBSTopic f) {
        ContentValues values = new ContentValues();
        values.put(BBSTopicDBInfo.ID, f.getComment_id());
        values.put(BBSTopicDBInfo.NAME, f.getUser_name());
        values.put(BBSTopicDBInfo.CREATEON, f.getCreated_on());
        values.put(BBSTopicDBInfo.CONTENT, f.getContent());
        values.put(BBSTopicDBInfo.ICON, f.getUser_gravatar());
        values.put(BBSTopicDBInfo.LINK, f.getLink());
        return values;
    }

    /**
     * This returns the framework android.content.CursorLoader, not the support-library type that
     * BaseDataHelper.getCursorLoader returns.
     */
    public CursorLoader getCursorLoader(int topicId) {
        String selection = BBSTopicDBInfo.LINK + "= ?";
        String[] params = new String[]{String.valueOf(topicId)};
        // For topicId 42 this selects rows whose link equals "42" and returns them in ascending id
        // order, oldest comment first.
        return new CursorLoader(getContext(), getContentUri(), null, selection, params, BBSTopicDBInfo.ID + " ASC");
    }

    // True when no row with this id is stored yet
    public boolean have(int id) {
        String selection = BBSTopicDBInfo.ID + "= ?";
        String[] params = new String[]{String.valueOf(id)};
        Cursor c = query(null, selection, params, null);
        BBSTopic topic = null;
        if (c.moveToFirst())
            topic = BBSTopic.fromCursor(c);
        c.close();
        return topic == null;
    }

    public void bulkInsert(List<BBSTopic> in) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        // Each reply costs one provider query. A comment id that appears twice in the list is kept
        // both times, because nothing is stored yet.
        for (BBSTopic f : in)
            if (have(f.getComment_id()))
                values.add(getContentValues(f));
        ContentValues[] valuesArray = new ContentValues[values.size()];
        // Calls the inherited array overload, which sends the whole batch in a single
        // ContentResolver.bulkInsert.
        bulkInsert(values.toArray(valuesArray));
        return;
    }

    /**
     * Removes all replies for every thread, not just one, and returns how many rows were removed.
     */
    public int deleteAll() {
        synchronized (DataProvider.DBLock) {
            DBHelper mDBHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            return db.delete(BBSTopicDBInfo.TABLE_NAME, null, null);
        }
    }

}
