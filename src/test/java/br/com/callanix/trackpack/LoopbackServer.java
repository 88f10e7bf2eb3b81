/*
 * Stands in for every web host the app contacts. It swaps commons-httpclient's global http and
 * https protocols for ones whose sockets all connect to a local HttpServer, whatever host and port
 * were asked for. Tests register replies with answer, and handle records each incoming request in
 * requests and picks its reply. close puts back the protocols that were registered before. That
 * registry is shared by the whole process, so overlapping servers must be closed in reverse order,
 * or it is left pointing at a stopped port.
 */
package br.com.callanix.trackpack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * An HTTP server on 127.0.0.1 that the project's commons-httpclient reaches for every http and
 * https host while it runs. Answers are chosen by host and path prefix; requests are recorded.
 */
public class LoopbackServer implements AutoCloseable {

	/** A recorded request: method, Host header, path with query, Cookie header and body. */
	public static class Request {
		/**
		 * handle fills these from the exchange. cookie is null when the request sent no Cookie
		 * header, and host has any trailing port removed.
		 */
		public String method, host, uri, cookie, body;
	}

	private static class Answer {
		final int status; final String type; final String body; final String[] headers;
		Answer(int status, String type, String body, String[] headers) {
			this.status = status; this.type = type; this.body = body; this.headers = headers;
		}
	}

	static {
		// AbstractTrackingProvider registers its own https factory when it loads: load it first.
		br.com.callanix.trackpack.tracking.TrackingProvider.values();
	}

	private final HttpServer server;
	/**
	 * Keyed by host plus path prefix. Iteration follows first insertion and handle keeps the last
	 * match, so a key added later overrides an earlier, broader one: host plus "/maps" wins over
	 * host plus "/" if added after it. Answering an existing key again replaces its reply but
	 * keeps its place. The map's own monitor guards it, because server threads read it while tests
	 * add to it.
	 */
	private final Map<String, Answer> answers = new LinkedHashMap<>();
	/**
	 * Server threads append to it under the answers lock; tests read it once the app's call has
	 * returned.
	 */
	public final List<Request> requests = new ArrayList<>();
	private final Protocol oldHttp, oldHttps;

	public LoopbackServer() throws IOException {
		// Port 0 takes any free port; the real port is read back below for the socket factory.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		oldHttp = Protocol.getProtocol("http");
		oldHttps = Protocol.getProtocol("https");
		final int port = server.getAddress().getPort();
		// Ignores the host and port the client asked for, so every connection, https included, is
		// a plain socket to the local server, and https requests arrive here unencrypted.
		ProtocolSocketFactory toLoopback = new ProtocolSocketFactory() {
			public Socket createSocket(String host, int p, InetAddress local, int localPort) throws IOException {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			}
			public Socket createSocket(String host, int p, InetAddress local, int localPort, HttpConnectionParams params) throws IOException {
				return createSocket(host, p);
			}
			public Socket createSocket(String host, int p) throws IOException {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			}
		};
		Protocol.registerProtocol("http", new Protocol("http", toLoopback, 80));
		Protocol.registerProtocol("https", new Protocol("https", toLoopback, 443));
	}

	/** Answers requests to host whose path starts with pathPrefix; headers are name, value pairs. */
	public LoopbackServer answer(String host, String pathPrefix, int status, String type, String body, String... headers) {
		synchronized (answers) {
			answers.put(host + pathPrefix, new Answer(status, type, body, headers));
		}
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		// Drops a trailing :port, so "host:8080" becomes "host", because answer keys are
		// registered without ports.
		request.host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		request.uri = exchange.getRequestURI().toString();
		request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
		request.body = read(exchange.getRequestBody());
		Answer found = null;
		synchronized (answers) {
			requests.add(request);
			for (Map.Entry<String, Answer> e : answers.entrySet()) {
				// Compares against host plus path and query, so a prefix of "/" covers every
				// request to that host.
				if ((request.host + request.uri).startsWith(e.getKey())) {
					found = e.getValue();
				}
			}
		}
		if (found == null) {
			found = new Answer(404, "text/plain", "", new String[0]);
		}
		// Headers come as name, value pairs; an odd name left at the end is ignored.
		for (int i = 0; i + 1 < found.headers.length; i += 2) {
			exchange.getResponseHeaders().add(found.headers[i], found.headers[i + 1]);
		}
		byte[] bytes = found.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", found.type);
		// A length of -1 tells HttpServer there is no body. Empty answers send it, including the
		// default 404.
		exchange.sendResponseHeaders(found.status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop stops at end of stream, when read returns -1.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Stops answering, so that the registered hosts refuse connections. */
	public void stopListening() {
		// The protocols stay registered, so the app still dials the stopped port and has its
		// connection refused.
		server.stop(0);
	}

	@Override
	public void close() {
		server.stop(0);
		// Restores what was registered at construction, including the factory that the static
		// block's class load installed.
		Protocol.registerProtocol("http", oldHttp);
		Protocol.registerProtocol("https", oldHttps);
	}
}
