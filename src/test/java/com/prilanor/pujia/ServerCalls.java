package com.prilanor.pujia;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.Game3;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.util.LoginUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A test's own calls to the replacement server: a login as the app does it, and reads of what the server holds. */
public final class ServerCalls {

	/** Logs in as "tester": a token from api/token/new.json, then LoginUtils.settingUser as LoginDialog does. */
	public static void login() throws IOException {
		User.UserRequestData r = new Gson().fromJson(call("api/token/new.json", "username=tester&password=secret"),
				User.UserRequestData.class);
		LoginUtils.settingUser(r.user, r.token);
	}

	/** GETs path from the server and parses the JSON answer. */
	public static <T> T get(String path, Class<T> type) throws IOException {
		return new Gson().fromJson(call(path, null), type);
	}

	/** Whether every game row the list shows holds the view count the server keeps for that game. */
	public static boolean rowsShowTheirViewCounts(ListView list) throws IOException {
		for (int i = 0; i < list.getChildCount(); i++) {
			Object game = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (game instanceof Game3) {
				int views = get(DataConest.URLGAMETIMEJSONMAIN.substring(DataConest.HOST.length()) + ((Game3) game).getGame_id(), Game3.GameRequestTimeData.class).num_views;
				TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.game_item_num_views);
				if (!shown.getText().toString().equals(String.valueOf(views))) {
					return false;
				}
			}
		}
		return true;
	}

	private static String call(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(DataConest.HOST + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
