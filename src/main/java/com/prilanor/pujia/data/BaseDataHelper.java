/*
 * Abstract base that wraps ContentResolver calls for one table. Each subclass supplies that
 * table's URI through getContentUri. Most protected helpers pass their arguments unchanged to the
 * resolver against that URI, while the overloads that take a Uri use the one they are given
 * instead. The Context given to the constructor is kept for the life of the helper and is used for
 * every resolver call.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

public abstract class BaseDataHelper {

    /**
     * Kept only to reach the ContentResolver; if it is an Activity, it stays reachable for as long
     * as the helper does.
     */
    private Context mContext;

    public BaseDataHelper(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Tells observers of this helper's URI, such as CursorLoaders, that the data changed so they
     * reload.
     */
    public void notifyChange() {
        mContext.getContentResolver().notifyChange(getContentUri(), null);
    }

    protected abstract Uri getContentUri();

    /**
     * Queries the given uri instead of the subclass's own, so a helper can read another provider
     * path.
     */
    protected final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mContext.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder);
    }

    protected final Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mContext.getContentResolver().query(getContentUri(), projection,
                selection, selectionArgs, sortOrder);
    }

    protected final Uri insert(ContentValues values) {
        return mContext.getContentResolver().insert(getContentUri(), values);
    }

    protected final int bulkInsert(ContentValues[] values) {
        return mContext.getContentResolver().bulkInsert(getContentUri(), values);
    }

    protected final int update(ContentValues values, String where, String[] whereArgs) {
        return mContext.getContentResolver().update(getContentUri(), values, where, whereArgs);
    }

    protected final int delete(Uri uri, String where, String[] selectionArgs) {
        return mContext.getContentResolver().delete(uri, where, selectionArgs);
    }

    protected final int delete(String where, String[] selectionArgs) {
        return mContext.getContentResolver().delete(getContentUri(), where, selectionArgs);
    }

    /**
     * Performs the same resolver query as the four-argument query overload.
     */
    protected final Cursor getList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mContext.getContentResolver().query(getContentUri(), projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Loader over all rows and columns in the provider's default order; subclasses add a
     * no-argument getCursorLoader with a sort order.
     */
    public CursorLoader getCursorLoader(Context context) {
        return getCursorLoader(context, null, null, null, null);
    }

    /**
     * Takes its own Context, which may differ from the one the helper holds.
     */
    protected final CursorLoader getCursorLoader(Context context, String[] projection, String selection,
                                                 String[] selectionArgs, String sortOrder) {
        return new CursorLoader(context, getContentUri(), projection, selection, selectionArgs, sortOrder);
    }

}
