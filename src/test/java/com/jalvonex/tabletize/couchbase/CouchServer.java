/*
 * Runs the node CouchDB server as a child process and talks to it over HTTP. The constructor reads
 * the port the script prints as its first output line and builds the Basic authorization header
 * that send attaches to every request. url turns that port into database and document addresses.
 * stop kills the process and blocks until it has exited.
 */
package com.jalvonex.tabletize.couchbase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

/**
 * The CouchDB-protocol server of src/test/couchdb (express-pouchdb over in-memory PouchDB, from
 * npm), run by a test on 127.0.0.1 with the credentials it accepts.
 */
public final class CouchServer {

	private final Process process;
	private final int port;
	private final String auth;

	public CouchServer(String user, String password) throws IOException {
		process = new ProcessBuilder("node", "src/test/couchdb/server.js", user, password)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the script prints its port. null means stdout closed without a line, i.e.
		// the process ended.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null) {
			throw new IOException("the CouchDB server did not start: run npm ci --prefix src/test/couchdb");
		}
		port = Integer.parseInt(line.trim());
		// Basic auth: base64 of "user:password" encoded in UTF-8.
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
	}

	public String url(String db) {
		return "http://127.0.0.1:" + port + "/" + db;
	}

	/** Sends a request with the server's own credentials and returns the reply's body. */
	public String send(String method, String path, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", auth);
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		// Replies with status 400 or above are read from the error stream, so send returns their
		// body instead of throwing.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter makes the whole body a single token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
