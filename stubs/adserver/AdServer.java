// Stand-in for the SDK server and the advertisers' pages, which cannot be had here. Tests and the
// example start it in-process; alone: java stubs/adserver/AdServer.java [port]
// GET /click: a fresh clickid and a dstlink to /download/<clickid>.apk, whose bytes name the click.
// GET /productdetail?productid=: name and iconurl from products.properties, else 404.
// POST /clickstat, /clickerror: recorded. GET /pages/<file>: a page from pages/, its al: meta
// tags only when asked for with "Prefer-Html-Meta-Tags: al". Any request may ask ?delay=<ms>.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

public class AdServer {

	private static final Path DATA = Paths.get("stubs", "adserver");

	/** Every request as "METHOD /path?query body", in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final Properties products = new Properties();

	public AdServer(int port) throws IOException {
		products.load(Files.newBufferedReader(DATA.resolve("products.properties")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public boolean received(String prefix) {
		synchronized (requests) {
			return requests.stream().anyMatch(r -> r.startsWith(prefix));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(ex.getRequestMethod() + " " + uri + " " + body);
		String delay = param(uri, "delay");
		if (delay != null) {
			try {
				Thread.sleep(Long.parseLong(delay));
			} catch (InterruptedException e) {
				return;
			}
		}
		int code = 200;
		String reply;
		if (path.equals("/click")) {
			String clickId = UUID.randomUUID().toString();
			reply = "{\"clickid\":\"" + clickId + "\",\"dstlink\":\"" + url() + "/download/" + clickId + ".apk\"}";
		} else if (path.startsWith("/download/")) {
			reply = "apk of click " + path.substring(10);
		} else if (path.equals("/productdetail") && products.containsKey(param(uri, "productid") + ".name")) {
			String id = param(uri, "productid");
			reply = "{\"name\":\"" + products.getProperty(id + ".name") + "\",\"iconurl\":\""
					+ products.getProperty(id + ".iconurl") + "\"}";
		} else if (path.equals("/clickstat") || path.equals("/clickerror")) {
			reply = "{}";
		} else if (path.startsWith("/pages/") && Files.isRegularFile(DATA.resolve(path.substring(1)))) {
			reply = Files.readString(DATA.resolve(path.substring(1)));
			if (!"al".equals(ex.getRequestHeaders().getFirst("Prefer-Html-Meta-Tags"))) {
				reply = reply.replaceAll("<meta property=\"al:[^>]*>", "");
			}
		} else {
			code = 404;
			reply = "not found";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String param(URI uri, String key) {
		if (uri.getQuery() != null) {
			for (String pair : uri.getQuery().split("&")) {
				if (pair.startsWith(key + "=")) {
					return pair.substring(key.length() + 1);
				}
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in SDK server at " + server.url());
	}
}
