// Plain stand-in for the game's registration server: it takes the registrations
// that GCMIntentService posts, prints each body on a line of its own and answers 200.
// Run: java stubs/server/GameAlertServer.java [port]   (default 8080, on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GameAlertServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gamealert/api/registration", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				System.out.println(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(405, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + port + "/gamealert/api/registration");
	}
}
