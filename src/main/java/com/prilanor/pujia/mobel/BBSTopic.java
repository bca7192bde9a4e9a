/*
 * Holds one reply in a group topic: its id, content, poster name and avatar, time and an int link
 * value. fromCursor fills it from a database row, and BBSTopicRequestData carries a list of
 * replies in posts_list. It does not extend BaseModel.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * 群组回复
 */
public class BBSTopic {
	private int comment_id;
	private String content;
	private String user_name;
	private String user_gravatar;
	private String created_on;
	/**
	 * This is the int read from the "link" column; nothing in this class interprets it.
	 */
	private int link;

	public int getLink() {
		return link;
	}

	public void setLink(int link) {
		this.link = link;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated_on() {
		return created_on;
	}

	public void setCreated_on(String created_on) {
		this.created_on = created_on;
	}

	public int getComment_id() {
		return comment_id;
	}

	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_gravatar() {
		return user_gravatar;
	}

	public void setUser_gravatar(String user_gravatar) {
		this.user_gravatar = user_gravatar;
	}

	/**
	 * 需要：content createtime id name icon link
	 */
	public static BBSTopic fromCursor(Cursor cursor) {
		// Reads the same six columns with the same mapping as GameComment.fromCursor: "name",
		// "content", "createtime", "icon", "id" and "link". Rows of one query shape can therefore
		// feed either class. The cursor must sit on a row that has all six columns.
		BBSTopic feed = new BBSTopic();
		feed.setUser_name(cursor.getString(cursor.getColumnIndex("name")));
		feed.setContent(cursor.getString(cursor.getColumnIndex("content")));
		feed.setCreated_on(cursor.getString(cursor.getColumnIndex("createtime")));
		feed.setUser_gravatar(cursor.getString(cursor.getColumnIndex("icon")));
		feed.setComment_id(cursor.getInt(cursor.getColumnIndex("id")));
		feed.setLink(cursor.getInt(cursor.getColumnIndex("link")));
		return feed;
	}

	public static class BBSTopicRequestData {
		public String version;
		public int code;
		public ArrayList<BBSTopic> posts_list;
	}
}
