/*
 * Gives subclasses toJson, which serializes their fields with a new Gson.
 */
package com.prilanor.pujia.mobel;

import com.google.gson.Gson;

public class BaseModel {
	/** 对象转换成JSON格式数据 */
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
