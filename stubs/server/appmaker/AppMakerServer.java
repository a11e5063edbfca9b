/*
 * Stand-in for the maker's server www.appmaker.example, which can't be had here. The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort set to this machine. Every POST is printed with
 * its fields and kept in received; newad3.php is answered with the lines of the ad list file joined
 * by "--", any other POST with "OK"; a GET serves the file of that path from the files folder.
 *
 * Start: java stubs/server/appmaker/AppMakerServer.java PORT AD_LIST_FILE FILES_FOLDER
 */
package appmaker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AppMakerServer {
	/** Each POST's fields, with its path under "path". */
	public final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
	private final HttpServer server;
	private final File adList, files;

	public AppMakerServer(int port, File adList, File files) throws IOException {
		this.adList = adList;
		this.files = files;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		int status = 200;
		if (exchange.getRequestMethod().equals("POST")) {
			Map<String, String> fields = new LinkedHashMap<>();
			fields.put("path", path);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty())
					fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			System.out.println("POST " + fields);
			received.add(fields);
			String text = "OK";
			if (path.endsWith("/newad3.php"))
				text = String.join("--", Files.readAllLines(adList.toPath(), StandardCharsets.UTF_8)).trim();
			reply = text.getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(files, path);
			if (file.isFile() && file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
				reply = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				reply = "not found".getBytes(StandardCharsets.UTF_8);
			}
			System.out.println("GET " + path + " " + status);
		}
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: AppMakerServer PORT AD_LIST_FILE FILES_FOLDER");
			System.exit(2);
		}
		new AppMakerServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("appmaker stand-in listening on localhost:" + args[0]);
	}
}
