package com.jalvonex.tabletize;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content and app server for a test: plain static files over HTTP on loopback, on a free
 * port; any other path answers 404. It records the paths asked for.
 */
public final class StaticServer implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final List<String> requested = new CopyOnWriteArrayList<String>();

	public StaticServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			byte[] body = files.get(path);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** The address of a path on this server, e.g. url("/app.json"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public StaticServer put(String path, byte[] body) {
		files.put(path, body);
		return this;
	}

	public StaticServer put(String path, String text) {
		return put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
