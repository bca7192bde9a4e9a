/*
 * Data holder for an update notice: a version string, a message, a download link and an int code,
 * each read and written through its own getter and setter with no checks or conversion.
 */
package com.prilanor.pujia.mobel;

public class PujiaUpdate extends BaseModel {

	private String version;
	private String message;
	private String down_link;
	private int code;

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}

	public String getDown_link() {
		return down_link;
	}

	public void setDown_link(String value) {
		this.down_link = value;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int value) {
		this.code = value;
	}
}
