// Stand-in for the app's content server (content.example): serves a folder's files by their
// names under any request path, proxy requests (absolute URLs) included, with ETag and
// Last-Modified; 304 when the client's copy matches, 404 for a missing file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ContentServer {

	/** Serves folder on 127.0.0.1 at port (0 picks a free one); the server's address tells which. */
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				Instant lastModified = Instant.ofEpochMilli(file.lastModified() / 1000 * 1000);
				String etag = etag(body);
				String lastModifiedText = DateTimeFormatter.RFC_1123_DATE_TIME
						.format(ZonedDateTime.ofInstant(lastModified, ZoneOffset.UTC));
				exchange.getResponseHeaders().set("ETag", etag);
				exchange.getResponseHeaders().set("Last-Modified", lastModifiedText);
				String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
				String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
				boolean notModified = ifNoneMatch != null ? ifNoneMatch.equals(etag)
						: ifModifiedSince != null && !lastModified.isAfter(parseDate(ifModifiedSince));
				if (notModified) {
					exchange.sendResponseHeaders(304, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static String etag(byte[] body) {
		try {
			StringBuilder sb = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
				sb.append(String.format("%02x", b));
			}
			return sb.append('"').toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Instant parseDate(String text) {
		try {
			return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
		} catch (DateTimeParseException e) {
			return Instant.EPOCH;
		}
	}
}
