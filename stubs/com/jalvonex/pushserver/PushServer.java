// Replacement for the push server the app registers with (gcmnotification.ServerUtils): not the
// real server; a small one on the JDK's com.sun.net.httpserver, bound to loopback (127.0.0.1) on a
// free port, for the run or test that needs it; the content's "push-server" setting names its url.
// POST /subscribers (form proto, token, badge, lang) answers 201 {"id":"<n>"};
// POST /subscriber/<n>/subscriptions/<category> answers 204 for a known subscriber and a category
// the server offers, else 404. It sends no messages: those arrive as GCM's RECEIVE broadcast.
package com.jalvonex.pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	private final HttpServer mServer;
	private final List<String> mCategories;
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final List<String> mRequests = new ArrayList<String>();

	/** Starts serving at once; categories are those a device may subscribe to. */
	public PushServer(String... categories) throws IOException {
		mCategories = Arrays.asList(categories);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The paths posted to, in order. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	/** The token the subscriber with this id registered, or null. */
	public synchronized String getToken(String id) {
		return mTokens.get(id);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String[] parts = path.split("/");
		int status = 404;
		String reply = "";
		synchronized (this) {
			mRequests.add(path);
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
			} else if (path.equals("/subscribers")) {
				String id = Integer.toString(mTokens.size() + 1);
				mTokens.put(id, form(body).get("token"));
				status = 201;
				reply = "{\"id\":\"" + id + "\"}";
			} else if (parts.length == 5 && parts[1].equals("subscriber") && parts[3].equals("subscriptions")
					&& mTokens.containsKey(parts[2]) && mCategories.contains(parts[4])) {
				status = 204;
			}
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return form;
	}
}
