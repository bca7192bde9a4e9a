/*
 * Stores picture galleries in the bellepicture table and serves them one at a time. query looks up
 * a gallery by id, and next and prev move to the nearest stored id above or below. On write, each
 * gallery's image list becomes a JSON string made by Gson; BellePicture.fromCursor turns rows back
 * into objects. bulkInsert asks have about each gallery so stored ids are skipped, and deleteAll
 * clears the table directly while holding DataProvider.DBLock.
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

public class BellePictureDataHelper extends PictureDataHelper {

    public static final class BellePictureDBInfo implements BaseColumns {
        public static final String TABLE_NAME = "bellepicture";
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String ADDTIME = "createtime";
        public static final String TAGS = "tags";
        public static final String IMGS = "imgs";

        private BellePictureDBInfo() {
        }

        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, DataType.INTEGER)
                .addColumn(TITLE, DataType.TEXT)
                .addColumn(ADDTIME, DataType.TEXT)
                .addColumn(TAGS, DataType.TEXT)
                .addColumn(IMGS, DataType.TEXT);
    }


    public BellePictureDataHelper(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return DataProvider.BELLEPICTURE_CONTENT_URI;
    }

    /**
     * The gallery id becomes the row key, and the image list goes into the TEXT imgs column as
     * JSON.
     */
    @Override
    protected ContentValues getContentValues(BellePicture f) {
        ContentValues values = new ContentValues();
        values.put(BellePictureDBInfo.ID, f.getGallery_id());
        values.put(BellePictureDBInfo.TITLE, f.getTitle());
        values.put(BellePictureDBInfo.ADDTIME, f.getAdd_time());
        values.put(BellePictureDBInfo.TAGS, f.getTags());
        // A new Gson is made for each row, and a null image list is stored as the text "null".
        String imgs = new Gson().toJson(f.getImgs());
        values.put(BellePictureDBInfo.IMGS, imgs);
        return values;
    }

    @Override
    public BellePicture query(int id) {
        String selection = BellePictureDBInfo.ID + "= ?";
        String[] params = new String[]{String.valueOf(id)};
        Cursor c = query(null, selection, params, null);
        BellePicture picture = null;
        if (c.moveToFirst())
            picture = BellePicture.fromCursor(c);
        c.close();
        // Returns null when no gallery has this id.
        return picture;
    }

    @Override
    public BellePicture next(int id) {
        // Finds the smallest stored id greater than the given one. With ids 3, 7 and 9 stored,
        // next(7) returns 9 and next(9) returns null.
        String selection = BellePictureDBInfo.ID + "> ?";
        String[] params = new String[]{String.valueOf(id)};
        // "limit 1" is added to the end of the sort-order string so that only the nearest row
        // comes back.
        String sort = BellePictureDBInfo.ID + " ASC limit 1";
        Cursor c = query(null, selection, params, sort);
        BellePicture picture = null;
        if (c.moveToFirst())
            picture = BellePicture.fromCursor(c);
        c.close();
        return picture;
    }

    @Override
    public BellePicture prev(int id) {
        // Mirror of next: it finds the largest stored id below the given one. With ids 3, 7 and 9,
        // prev(7) returns 3 and prev(3) returns null.
        String selection = BellePictureDBInfo.ID + "< ?";
        String[] params = new String[]{String.valueOf(id)};
        // Sorting in descending order puts the closest lower id first, before the one-row limit is
        // applied.
        String sort = BellePictureDBInfo.ID + " DESC limit 1";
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
        String selection = BellePictureDBInfo.ID + "= ?";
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
        // Each gallery costs one provider query. A gallery id that appears twice in the list is
        // kept both times, since nothing has been written yet.
        for (BellePicture f : in)
            if (have(f.getGallery_id()))
                values.add(getContentValues(f));
        ContentValues[] valuesArray = new ContentValues[values.size()];
        // Resolves to the protected array overload from BaseDataHelper, which makes a single
        // ContentResolver.bulkInsert.
        bulkInsert(values.toArray(valuesArray));
        return;
    }

    @Override
    public int deleteAll() {
        // Returns how many rows were removed; loaders on the URI are not notified here, so call
        // notifyChange if they need to refresh.
        synchronized (DataProvider.DBLock) {
            DBHelper mDBHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            return db.delete(BellePictureDBInfo.TABLE_NAME, null, null);
        }
    }

    @Override
    public CursorLoader getCursorLoader() {
        // All galleries with the highest id first, so newest ids appear at the top.
        return new CursorLoader(getContext(), getContentUri(), null, null, null, BellePictureDBInfo.ID+" DESC");
    }
}
