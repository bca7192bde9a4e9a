/*
 * Holds one game download record: id, creation time, image, pack, name, OBB flag, APK and OBB
 * links and local paths, and a finish value. It is built from a database row by fromCursor or from
 * a GameDetail by fromGameDetail. toJson is inherited from BaseModel.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

public class GameDownload extends BaseModel {
	private int id;
	/**
	 * Seconds since the epoch, as set by fromGameDetail.
	 */
	private int create_time;
	private String image;
	private String pack;
	private String name;
	/** obb是否存在 */
	private int obb;
	private String apk_link;
	private String obb_link;
	private String apk_path;
	private String obb_path;
	/**
	 * The value passed to fromGameDetail or read from the "finish" column is stored as given;
	 * nothing here interprets it.
	 */
	private int finish;

	public int getCreate_time() {
		return create_time;
	}

	public void setCreate_time(int create_time) {
		this.create_time = create_time;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getObb() {
		return obb;
	}

	public void setObb(int obb) {
		this.obb = obb;
	}

	public String getApk_path() {
		return apk_path;
	}

	public void setApk_path(String apk_path) {
		this.apk_path = apk_path;
	}

	public String getObb_path() {
		return obb_path;
	}

	public void setObb_path(String obb_path) {
		this.obb_path = obb_path;
	}

	public String getApk_link() {
		return apk_link;
	}

	public void setApk_link(String apk_link) {
		this.apk_link = apk_link;
	}

	public String getObb_link() {
		return obb_link;
	}

	public void setObb_link(String obb_link) {
		this.obb_link = obb_link;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFinish() {
		return finish;
	}

	public void setFinish(int finish) {
		this.finish = finish;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	/**
	 * 需要：id finish image pack name obb apklink apkpath obblink obbpath
	 * createtime
	 */
	public static GameDownload fromCursor(Cursor cursor) {
		// Eleven columns are read; their names drop the underscores, as in "apklink", "apkpath",
		// "obblink", "obbpath" and "createtime". The cursor must be on a row that includes all of
		// them.
		GameDownload feed = new GameDownload();
		feed.setId(cursor.getInt(cursor.getColumnIndex("id")));
		feed.setFinish(cursor.getInt(cursor.getColumnIndex("finish")));
		feed.setImage(cursor.getString(cursor.getColumnIndex("image")));
		feed.setPack(cursor.getString(cursor.getColumnIndex("pack")));
		feed.setName(cursor.getString(cursor.getColumnIndex("name")));
		feed.setObb(cursor.getInt(cursor.getColumnIndex("obb")));
		feed.setApk_link(cursor.getString(cursor.getColumnIndex("apklink")));
		feed.setApk_path(cursor.getString(cursor.getColumnIndex("apkpath")));
		feed.setObb_link(cursor.getString(cursor.getColumnIndex("obblink")));
		feed.setObb_path(cursor.getString(cursor.getColumnIndex("obbpath")));
		feed.setCreate_time(cursor.getInt(cursor.getColumnIndex("createtime")));
		return feed;
	}

	/**
	 * GameDetail转换成GameDownload对象
	 */
	public static GameDownload fromGameDetail(GameDetail gameDetail, int finish) {
		// Links and paths are copied as they stand, so GameDetail.pujia must run first for
		// apk_path to be set and obb_path to carry the SD prefix. icon maps to image, title_cn to
		// name and the boolean obb to 1 or 0.
		GameDownload gameDownload = new GameDownload();
		gameDownload.setId(gameDetail.getId());
		gameDownload.setPack(gameDetail.getPack());
		gameDownload.setName(gameDetail.getTitle_cn());
		gameDownload.setObb(gameDetail.isObb() ? 1 : 0);
		gameDownload.setApk_link(gameDetail.getApk_link());
		gameDownload.setObb_link(gameDetail.getObb_link());
		gameDownload.setApk_path(gameDetail.getApk_path());
		gameDownload.setObb_path(gameDetail.getObb_path());
		gameDownload.setImage(gameDetail.getIcon());
		gameDownload.setFinish(finish);
		// Dividing milliseconds by 1000 gives seconds, so 1,700,000,000,000 ms becomes
		// 1,700,000,000. The int cast holds values up to 2,147,483,647.
		gameDownload.setCreate_time((int) (System.currentTimeMillis() / 1000));
		return gameDownload;
	}
}
