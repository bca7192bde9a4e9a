/*
 * Holds one home-screen focus entry: image, game id, pack and title. HomeRequestData groups hot
 * and new game lists, hot tags and these entries with version and code.
 */
package com.prilanor.pujia.mobel;

import java.util.ArrayList;

public class HomeADV extends BaseModel {
	String image;
	int game_id;
	String pack;
	String title_cn;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getGame_id() {
		return game_id;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public String getTitle_cn() {
		return title_cn;
	}

	public void setTitle_cn(String title_cn) {
		this.title_cn = title_cn;
	}

	public static class HomeRequestData {
		public ArrayList<Game3> hot_games_list;
		public ArrayList<String> hot_tags_list;
		public ArrayList<Game3> new_games_list;
		/**
		 * Gson maps keys by field name, so incoming data must use the key spelled foucs_list.
		 */
		public ArrayList<HomeADV> foucs_list;
		public String version;
		public int code;
	}
}
