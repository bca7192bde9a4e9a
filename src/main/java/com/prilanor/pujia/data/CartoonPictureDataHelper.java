/*
 * Gives the same gallery storage and navigation as the bellepicture helper, but uses the
 * cartoonpicture table and its own content URI. It reuses BellePicture as the row model, and the
 * column names are the same strings as in bellepicture. Writes store the image list as Gson JSON.
 * query, next and prev read single rows through BellePicture.fromCursor, and bulkInsert calls have
 * on each gallery so stored ids are skipped.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.google.gson.Gson;
import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.BellePicture;

import java.util.ArrayList;
import java.util.List;

public class CartoonPictureDataHelper extends PictureDataHelper {

    /**
     * The column names match the bellepicture ones exactly; only the table name and content URI
     * set these rows apart.
     */
    public static final class CartoonPictureDBInfo implements BaseColumns {
        public static final String TABLE_NAME = "cartoonpicture";
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String ADDTIME = "createtime";
        public static final String TAGS = "tags";
        public static final String IMGS = "imgs";

        private CartoonPictureDBInfo() {
        }

        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, DataType.INTEGER)
                .addColumn(TITLE, DataType.TEXT)
                .addColumn(ADDTIME, DataType.TEXT)
                .addColumn(TAGS, DataType.TEXT)
                .addColumn(IMGS, DataType.TEXT);
    }

    public CartoonPictureDataHelper(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return DataProvider.CARTOONPICTURE_CONTENT_URI;
    }

    /**
     * This override is public, whereas the one in BellePictureDataHelper is protected. It has the
     * same mapping: the gallery id is the key and the images are a Gson JSON string.
     */
    @Override
    public ContentValues getContentValues(BellePicture f) {
        ContentValues values = new ContentValues();
        values.put(CartoonPictureDBInfo.ID, f.getGallery_id());
        values.put(CartoonPictureDBInfo.TITLE, f.getTitle());
        values.put(CartoonPictureDBInfo.ADDTIME, f.getAdd_time());
        values.put(CartoonPictureDBInfo.TAGS, f.getTags());
        // A null image list is written as the text "null".
        String imgs = new Gson().toJson(f.getImgs());
        values.put(CartoonPictureDBInfo.IMGS, imgs);
        return values;
    }

    /**
     * Reads from the cartoon URI but builds a BellePicture; returns null if the id is not stored.
     */
    @Override
    public BellePicture query(int id) {
        String selection = CartoonPictureDBInfo.ID + "= ?";
        String[] params = new String[]{String.valueOf(id)};
        Cursor c = query(null, selection, params, null);
        BellePicture picture = null;
        if (c.moveToFirst())
            picture = BellePicture.fromCursor(c);
        c.close();
        return picture;
    }

    @Override
    public BellePicture next(int id) {
        // Finds the closest higher id. With ids 10, 20 and 30 stored, next(20) returns 30 and
        // next(30) returns null.
        String selection = CartoonPictureDBInfo.ID + "> ?";
        String[] params = new String[]{String.valueOf(id)};
        // "limit 1" is added to the end of the sort-order string so that only the nearest row is
        // returned.
        String sort = CartoonPictureDBInfo.ID + " ASC limit 1";
        Cursor c = query(null, selection, params, sort);
        BellePicture picture = null;
        if (c.moveToFirst())
            picture = BellePicture.fromCursor(c);
        c.close();
        return picture;
    }

    @Override
    public BellePicture prev(int id) {
        // Finds the closest lower id. With ids 10, 20 and 30, prev(20) returns 10 and prev(10)
        // returns null.
        String selection = CartoonPictureDBInfo.ID + "< ?";
        String[] params = new String[]{String.valueOf(id)};
        String sort = CartoonPictureDBInfo.ID + " DESC limit 1";
        Cursor c = query(null, selection, params, sort);
        BellePicture picture = null;
        if (c.moveToFirst())
            picture = BellePicture.fromCursor(c);
        c.close();
        return picture;
    }

    // True when no row with this id is stored yet
    @Override
    public boolean have(int id) {
        String selection = CartoonPictureDBInfo.ID + "= ?";
        String[] params = new String[]{String.valueOf(id)};
        Cursor c = query(null, selection, params, null);
        BellePicture picture = null;
        if (c.moveToFirst())
            picture = BellePicture.fromCursor(c);
        c.close();
        return picture == null;
    }

    @Override
    public void bulkInsert(List<BellePicture> in) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        // Each gallery costs one provider query. A gallery id that appears twice in the input is
        // kept both times, because the batch has not been written yet.
        for (BellePicture f : in)
            if (have(f.getGallery_id()))
                values.add(getContentValues(f));
        ContentValues[] valuesArray = new ContentValues[values.size()];
        // Calls BaseDataHelper's array overload, which sends the filtered rows in one
        // ContentResolver.bulkInsert.
        bulkInsert(values.toArray(valuesArray));
        return;
    }

    @Override
    public int deleteAll() {
        // Holds the shared database lock during a direct delete of every cartoon row and returns
        // the count removed.
        synchronized (DataProvider.DBLock) {
            DBHelper mDBHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            return db.delete(CartoonPictureDBInfo.TABLE_NAME, null, null);
        }
    }

    @Override
    public CursorLoader getCursorLoader() {
        // Loader over all cartoon galleries, with the highest id first.
        return new CursorLoader(getContext(), getContentUri(), null, null, null, CartoonPictureDBInfo.ID+" DESC");
    }
}
