/*
 * Plain holder of five int values for one game: an id plus a size and a completed count for each
 * of its two files, apk and obb. All five are set together by the constructor and read or changed
 * one at a time through getters and setters, and nothing checks that a completed count stays
 * within its size.
 */
package com.prilanor.pujia.mobel;

/**
 * 本地下载的游戏文件信息
 *
 */

public class LoadInfo extends BaseModel {

    private int gameId;
    private int apk_fileSize;
    private int apk_complete;
    private int obb_fileSize;
    private int obb_complete;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int id) {
        gameId = id;
    }

    public int getApk_fileSize() {
        return apk_fileSize;
    }

    public void setApk_fileSize(int size) {
        apk_fileSize = size;
    }

    public int getApk_complete() {
        return apk_complete;
    }

    public void setApk_complete(int complete) {
        apk_complete = complete;
    }

    public int getObb_fileSize() {
        return obb_fileSize;
    }

    public void setObb_fileSize(int size) {
        obb_fileSize = size;
    }

    public int getObb_complete() {
        return obb_complete;
    }

    public void setObb_complete(int complete) {
        obb_complete = complete;
    }

    /**
     * Arguments come in the same order as the fields: the id, then the apk size and count, then
     * the obb size and count.
     */
    public LoadInfo(int id, int apkSize, int apk_complete, int obbSize,
                    int obb_complete) {
        super();
        gameId = id;
        this.apk_fileSize = apkSize;
        this.apk_complete = apk_complete;
        this.obb_fileSize = obbSize;
        this.obb_complete = obb_complete;
    }
}
