/*
 * Stand-in for the site m.fortune-app.example, which can't be had here: a small HTTP server on this
 * machine. The app's code keeps its URLs; the JVM settings http.proxyHost and http.proxyPort send
 * its requests here, with the full URL in the request line. Each GET is answered with the file that
 * the URL's path names under this server's folder (update.xml and promotion.xml beside this file),
 * or 404 where there is none, and every request is logged with its query (the usage report).
 *
 * Run: java stubs/SiteStub.java [port] [folder]     (defaults: 8080 and stubs)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteStub {
	private final HttpServer server;
	private final Path root;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	public SiteStub(int port, Path root) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Every request URL received so far, with its query. */
	public List<String> requests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.toString());
		System.out.println("site: " + exchange.getRequestMethod() + " " + uri);
		Path file = root.resolve(uri.getPath().replaceFirst("^/+", "")).normalize();
		int status = 404;
		byte[] body = "not found".getBytes("UTF-8");
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			status = 200;
			body = Files.readAllBytes(file);
		}
		exchange.getResponseHeaders().set("Content-Type",
				file.toString().endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs");
		new SiteStub(port, folder);
		System.out.println("site stand-in for m.fortune-app.example on 127.0.0.1:" + port + ", serving " + folder);
	}
}
