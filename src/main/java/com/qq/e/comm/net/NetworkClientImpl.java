/*
 * Runs HTTP requests with HttpURLConnection on a shared cached thread pool and hands the outcome
 * to an optional callback on that pool thread. submit returns at once. execute writes the headers
 * and any body, reads the whole reply as UTF-8 text whatever its status, and disconnects in a
 * finally block.
 */
package com.qq.e.comm.net;

import com.qq.e.comm.net.rr.Request;
import com.qq.e.comm.net.rr.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkClientImpl implements NetworkClient {

	private static final NetworkClientImpl INSTANCE = new NetworkClientImpl();

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static NetworkClientImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * Callbacks run on a pool thread, so a caller that needs the result has to wait for it, as
	 * ClickHelper.getJson does with a queue.
	 */
	@Override
	public void submit(final Request request, Priority priority, final NetworkCallBack callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Response response;
				try {
					response = execute(request);
				} catch (Exception e) {
					// A failure to connect or read goes only to onException, and the return skips
					// onResponse, so at most one of the two fires.
					if (callback != null) {
						callback.onException(e);
					}
					return;
				}
				if (callback != null) {
					callback.onResponse(request, response);
				}
			}
		});
	}

	private static Response execute(Request request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			// The method name is the enum constant's name, for example POST.
			conn.setRequestMethod(request.getMethod().name());
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			// Output is enabled only when there is a body, so a GET with a null body sends none.
			if (request.getBody() != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(request.getBody());
				out.close();
			}
			int code = conn.getResponseCode();
			// getInputStream throws for status 400 and above, so those bodies are read from the
			// error stream, which can be null.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, n);
				}
				in.close();
			}
			// A 404 with no error body therefore yields Response(404, "").
			return new Response(code, text.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
