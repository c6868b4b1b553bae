// A stand-in for the app's log collection server, which can't be had here. Run it as
// `java stubs/LogServer.java [port]` (port 8080 by default): it listens on 127.0.0.1 only, answers
// 200 to every request, and prints each request's path and then each field of its payload,
// URL-decoded, one a line (the query split on %7C, or on %7C%0B when it starts with d=001).

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class LogServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			StringBuilder out = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "\n");
			if (query != null) {
				String separator = query.startsWith("d=001") ? "%7C%0B" : "%7C";
				for (String field : query.split(Pattern.quote(separator))) {
					out.append("  ").append(URLDecoder.decode(field, StandardCharsets.UTF_8)).append("\n");
				}
			}
			System.out.print(out);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("log collection stand-in listening on http://127.0.0.1:" + port + "/");
	}
}
