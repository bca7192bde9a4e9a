/*
 * Holds one game comment: id, content, poster name and avatar, time, an int link and a hot flag.
 * fromCursor fills it from a database row, and GameCommentRequestData or GameDetail carry lists of
 * them.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * 游戏评论
 */
public class GameComment extends BaseModel {
	private String user_name;
	private String created_on;
	private int link;
	private int comment_id;
	private String user_gravatar;
	/**
	 * fromCursor never reads this flag, so comments loaded from the database are false until
	 * setHot or parsed data changes it.
	 */
	private boolean hot;
	private String content;

	public int getLink() {
		return link;
	}

	public void setLink(int link) {
		this.link = link;
	}

	public int getComment_id() {
		return comment_id;
	}

	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}

	public String getUser_gravatar() {
		return user_gravatar;
	}

	public void setUser_gravatar(String user_gravatar) {
		this.user_gravatar = user_gravatar;
	}

	public boolean isHot() {
		return hot;
	}

	public void setHot(boolean hot) {
		this.hot = hot;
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

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	/**
	 * 获取游戏评论对象
	 * 
	 * 需要游戏的content createtime id name icon link
	 */
	public static GameComment fromCursor(Cursor cursor) {
		// Uses the same six columns and mapping as BBSTopic.fromCursor. "id" goes to comment_id,
		// "icon" to user_gravatar and "createtime" to created_on. The cursor must be positioned on
		// a row.
		GameComment feed = new GameComment();
		feed.setUser_name(cursor.getString(cursor.getColumnIndex("name")));
		feed.setContent(cursor.getString(cursor.getColumnIndex("content")));
		feed.setCreated_on(cursor.getString(cursor.getColumnIndex("createtime")));
		feed.setUser_gravatar(cursor.getString(cursor.getColumnIndex("icon")));
		feed.setComment_id(cursor.getInt(cursor.getColumnIndex("id")));
		feed.setLink(cursor.getInt(cursor.getColumnIndex("link")));
		return feed;
	}

	/**
	 * Carries comments_list in the order given, alongside version and code.
	 */
	public static class GameCommentRequestData {
		public String version;
		public int code;
		public ArrayList<GameComment> comments_list;
	}
}
