/*
 * Volley request that turns the response body into an object of the given class with Gson and
 * hands it to the success listener. The two shorter constructors pass null for the parts they
 * omit, and the first one also uses GET. A null header or parameter map falls back to the base
 * Request behaviour.
 */
package com.prilanor.pujia.tool.web;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
	private final Gson mGson;
	private final Class<T> mClazz;
	private final Map<String, String> mHeaders;
	private final Map<String, String> mParams;
	private final Response.Listener<T> mListener;
	public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		this(Method.GET, url, clazz, null, listener, errorListener);
	}

	public GsonRequest(int method, String url, Class<T> clazz,
			Map<String, String> headers, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		this(method, url, clazz, headers, null, listener, errorListener);
	}

	public GsonRequest(int method, String url, Class<T> clazz,
			Map<String, String> headers, Map<String, String> params, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mGson = new Gson();
		mClazz = clazz;
		mHeaders = headers;
		mListener = listener;
		mParams = params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders != null ? mHeaders : super.getHeaders();
	}
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams != null ? mParams : super.getParams();
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header; Volley's parser uses ISO-8859-1 when
			// none is given.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// Cache headers from the response decide how long Volley may reuse this parsed result.
			return Response.success(mGson.fromJson(json, mClazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset or malformed JSON becomes a ParseError, which Volley passes to
			// the error listener rather than throwing.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
}
