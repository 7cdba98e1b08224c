// Stand-in for the YouTube Data API's videos.rate endpoint, to try and test the app here.
// Run: java stubs/RateServer.java PORT, then point the app at it with -Dservices.url=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RateServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for(String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String id = query.get("id");
			String rating = query.get("rating");
			int status;
			if(!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/videos/rate")) {
				status = 404;
			} else if(authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
				status = 401;
			} else if(id == null || id.isEmpty() || rating == null || !rating.matches("like|dislike|none")) {
				status = 400;
			} else {
				System.out.println("recorded " + rating + " for video " + id);
				status = 204;
			}
			// No body is sent, even on errors, unlike the real API's JSON error object.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("listening on 127.0.0.1:" + args[0]);
	}
}
