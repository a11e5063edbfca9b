/*
 * Sends one form-encoded POST off the main thread and passes the UTF-8 reply body to an optional
 * callback on the main thread. Any exception yields null instead. AdHelper.sendActionLog uses it
 * for its reports.
 */
package com.torvaza;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the fields as a form to the URL given to execute and hands the reply to the callback on the
 * main thread; a failed request hands on null.
 */
public class HttpPostTask extends AsyncTask<String, Void, String> {
	private HashMap<String, String> data;
	private StringCallback callback;

	public HttpPostTask(HashMap<String, String> data, StringCallback callback) {
		this.data = data;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			StringBuilder form = new StringBuilder();
			// Fields are joined as key=value with '&' in HashMap order, which is unspecified; a
			// null value leaves the key bare, so {type=4, pkg=null} becomes "type=4&pkg=" or
			// "pkg=&type=4".
			for (Map.Entry<String, String> field : data.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=');
				if (field.getValue() != null)
					form.append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
			// Only the first URL given to execute is used.
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here for an error status such as 404, so such replies also
			// end as null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read signals the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;)
				reply.write(buffer, 0, n);
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// With no callback, the reply is dropped.
		if (callback != null)
			callback.accept(result);
	}
}
