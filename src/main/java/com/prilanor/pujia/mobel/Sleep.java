/*
 * Holds one item of five values (a state, a who, a message, and mp3 and image strings), set all at
 * once by the constructor or one at a time by setters. A nested class holds the fields of a
 * request's reply as public members.
 */
package com.prilanor.pujia.mobel;

public class Sleep extends BaseModel {

	private int state;
	private String msg;
	private String who;
	private String mp3;
	private String image;

	public String getImage() {
		return image;
	}

	public void setImage(String value) {
		this.image = value;
	}

	public String getMp3() {
		return mp3;
	}

	public void setMp3(String value) {
		this.mp3 = value;
	}

	public String getWho() {
		return who;
	}

	public void setWho(String value) {
		this.who = value;
	}

	public int getState() {
		return state;
	}

	public void setState(int value) {
		this.state = value;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String value) {
		this.msg = value;
	}

	/**
	 * The parameter order differs from the field order: who comes before msg.
	 */
	public Sleep(int state, String who, String msg, String mp3, String image) {
		super();
		this.state = state;
		this.msg = msg;
		this.who = who;
		this.mp3 = mp3;
		this.image = image;
	}

	public static class SleepRequestData {
		public boolean success;
		public String text;
		public String avatar_url;
		public String file;
		public String title;
		public String errors;
	}
}
