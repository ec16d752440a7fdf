/*
 * Stand-in for the shop's update server, which can't be had here. It serves the files under
 * stubs/update/ over HTTP on 127.0.0.1, by each request's path: the version file
 * app/version.xml and app/jjCaiLan.apk, a placeholder for the new version's APK. The app reaches
 * it unchanged when its JVM has http.proxyHost=127.0.0.1 and http.proxyPort set to this port.
 * Run from the project's root: java stubs/UpdateServer.java [port]   (8000 if none is given)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		Path root = Paths.get("stubs", "update");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// Through a proxy the request names the whole URL; its path picks the file.
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			boolean found = Files.isRegularFile(file);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
			if (found) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("update server: serving " + root + " on 127.0.0.1:" + port);
	}
}
