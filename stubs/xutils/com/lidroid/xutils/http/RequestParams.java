// Replacement for xUtils 2 (not served by any registry): only the members this app calls.
package com.lidroid.xutils.http;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** Body parameters of a multipart/form-data POST: text parts (UTF-8) and file parts. */
public class RequestParams {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public void addBodyParameter(String name, String value) {
		names.add(name);
		values.add(value);
	}

	public void addBodyParameter(String name, File file) {
		names.add(name);
		values.add(file);
	}

	/**
	 * The multipart body in order, for HttpUtils: each piece is a byte[] (headers, text values,
	 * separators) or a File whose content goes there.
	 */
	public List<Object> multipartBody(String boundary) {
		List<Object> body = new ArrayList<Object>();
		for (int i = 0; i < names.size(); i++) {
			Object value = values.get(i);
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
			if (value instanceof File) {
				head.append("; filename=\"").append(((File) value).getName()).append("\"\r\n")
						.append("Content-Type: application/octet-stream\r\n\r\n");
				body.add(head.toString().getBytes(UTF8));
				body.add(value);
				body.add("\r\n".getBytes(UTF8));
			} else {
				head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
						.append(value).append("\r\n");
				body.add(head.toString().getBytes(UTF8));
			}
		}
		body.add(("--" + boundary + "--\r\n").getBytes(UTF8));
		return body;
	}
}
