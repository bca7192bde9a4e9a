package com.prilanor.pujia.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilanor.pujia.data.BBSLordDataHelper;
import com.prilanor.pujia.data.BBSDataHelper;
import com.prilanor.pujia.data.BBSTopicDataHelper;
import com.prilanor.pujia.data.BellePictureDataHelper;
import com.prilanor.pujia.data.CartoonPictureDataHelper;
import com.prilanor.pujia.data.Game3DataHelper;
import com.prilanor.pujia.data.GameCommentDataHelper;
import com.prilanor.pujia.data.GameDetailDataHelper;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.data.GameTag2DataHelper;
import com.prilanor.pujia.data.IkonPictureDataHelper;
import com.prilanor.pujia.data.PictureDataHelper;
import com.prilanor.pujia.data.TagDataHelper;
import com.prilanor.pujia.util.CLog;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Must equal the highest case in upgradeTo. Raising it without adding that case makes the
     * upgrade throw.
     */
    private static final int VERSION = 4;
    private static final String DB_NAME = "pujia.db";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Tell the database how to create our tables
     * @param db The database to create the tables in
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new install runs every upgrade step from version 0, so it ends up with the same tables
        // as an install upgraded step by step.
        onUpgrade(db, 0, VERSION);
    }

    /**
     * Upgrade the database
     * 
     * @param db The database
     * @param oldVersion The previous version
     * @param newVersion The new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	CLog.d("Upgrading alarms database from version " + oldVersion + " to "
                + newVersion);
    	
        // Steps run in order and each one only creates tables. For example, going from version 1
        // to 3 runs steps 2 and 3, leaving the version-1 tables as they are.
        for (int v = oldVersion + 1; v <= newVersion; v++) {
            upgradeTo(db, v);
        }
    }

    /**
     * Upgrade the given database to the given version
     * 
     * @param db The database
     * @param version The version to upgrade to
     * @throws IllegalStateException if the version is unknown
     */
    private void upgradeTo(SQLiteDatabase db, int version) {
        switch (version) {
        case 1:
        	GameDownloadDataHelper.GameDownloadDBInfo.TABLE.create(db);
        	BBSDataHelper.BBSDBInfo.TABLE.create(db);
        	BBSTopicDataHelper.BBSTopicDBInfo.TABLE.create(db);
        	GameCommentDataHelper.GameCommentDBInfo.TABLE.create(db);
        	break;
        case 2:
        	GameDetailDataHelper.GameDetailDBInfo.TABLE.create(db);
        	break;
        case 3:
        	TagDataHelper.TagDBInfo.TABLE.create(db);
        	GameTag2DataHelper.GameTag2DBInfo.TABLE.create(db);
        	BellePictureDataHelper.BellePictureDBInfo.TABLE.create(db);
        	Game3DataHelper.Game3DBInfo.TABLE.create(db);
        	CartoonPictureDataHelper.CartoonPictureDBInfo.TABLE.create(db);
        	IkonPictureDataHelper.IkonPictureDBInfo.TABLE.create(db);
        	PictureDataHelper.PictureDBInfo.TABLE.create(db);
        	break;
        case 4:
        	BBSLordDataHelper.BBSLordDBInfo.TABLE.create(db);
        	break;
        default:
            // Reached if VERSION is greater than the last case handled here.
            throw new IllegalStateException("Don't know how to upgrade to "
                    + version);
        }
    }
}
