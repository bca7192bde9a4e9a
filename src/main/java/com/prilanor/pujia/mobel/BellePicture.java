/*
 * Holds one picture gallery: id, title, add time, tags and a list of image strings. fromJson and
 * the inherited toJson convert it to and from JSON text. fromCursor builds one from a database row
 * whose "imgs" column stores the image list as a JSON array. BellePictureRequestData groups a list
 * of galleries under data.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 美女图片
 */
public class BellePicture extends BaseModel {
	private int gallery_id;
	private String title;
	private String add_time;
	private String tags;
	private ArrayList<String> imgs;

	public int getGallery_id() {
		return gallery_id;
	}

	public void setGallery_id(int gallery_id) {
		this.gallery_id = gallery_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public ArrayList<String> getImgs() {
		return imgs;
	}

	public void setImgs(ArrayList<String> imgs) {
		this.imgs = imgs;
	}

	/**
	 * Gson matches JSON keys to field names, so text produced by toJson parses back to an equal
	 * set of fields.
	 */
	public static BellePicture fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, BellePicture.class);
	}

	/**
	 * 需要：id title tags imgs
	 */
	public static BellePicture fromCursor(Cursor cursor) {
		// add_time is not read from the cursor and stays null on the result. The other fields come
		// from "id", "title", "tags" and "imgs".
		BellePicture feed = new BellePicture();
		feed.setGallery_id(cursor.getInt(cursor.getColumnIndex("id")));
		feed.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		feed.setTags(cursor.getString(cursor.getColumnIndex("tags")));
		Gson gson = new Gson();
		String imgs = cursor.getString(cursor.getColumnIndex("imgs"));
		// The TypeToken keeps the element type, which erasure would otherwise lose. For a List
		// type Gson builds an ArrayList, which lets the result be assigned to an ArrayList. For
		// example, a column value of ["a","b"] becomes a two-element list, and a null column gives
		// a null list.
		ArrayList<String> list = gson.fromJson(imgs, new TypeToken<List<String>>() {
		}.getType());
		feed.setImgs(list);
		return feed;
	}

	public static class BellePictureRequestData {
		public String version;
		public int code;
		public ArrayList<BellePicture> data;
	}
}
