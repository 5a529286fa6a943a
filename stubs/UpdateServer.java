/*
 * Stand-in for the editor's update server (not the real server): serves one zip file
 * on every GET, as the updater expects it: status 200, Content-Length and
 * Content-Disposition: attachment; filename="NAME". Answers 404 when the file is missing.
 * Start: java stubs/UpdateServer.java PORT ZIPFILE
 */
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		File zip = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if (!zip.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = Files.readAllBytes(zip.toPath());
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + zip.getName() + "\"");
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + zip.getAbsolutePath() + " on http://127.0.0.1:" + args[0] + "/");
	}
}
