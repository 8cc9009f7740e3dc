import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the provider's update server (app/test.update.php), which can't be had here.
 * It hands out uids and tells a client whether its version has expired, whether its uid
 * holds a subscription and whether an update is available.
 * It has no billing: every uid is unsubscribed unless test code adds it to {@link #subscribed}.
 *
 * Start: java stubs/UpdateServer.java [port] [newest version] [oldest version still served]
 */
public class UpdateServer implements HttpHandler {

	/**
	 * The uids that hold a subscription; only test code adds to it.
	 */
	public static final Set<String> subscribed = ConcurrentHashMap.newKeySet();

	private final int newest;
	private final int oldest;

	public UpdateServer(int newest, int oldest) {
		this.newest = newest;
		this.oldest = oldest;
	}

	/**
	 * Starts the stand-in on localhost.
	 * 
	 * @param port	the port, 0 for a free one.
	 * @param newest	the newest version.
	 * @param oldest	the oldest version still served.
	 * @return the running server
	 */
	public static HttpServer start(int port, int newest, int oldest) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/app/test.update.php", new UpdateServer(newest, oldest));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int newest = args.length > 1 ? Integer.parseInt(args[1]) : 100;
		int oldest = args.length > 2 ? Integer.parseInt(args[2]) : newest;
		start(port, newest, oldest);
		System.out.println("Update server stand-in on localhost:" + port + ", newest version " + newest + ", oldest served " + oldest);
	}

	/**
	 * Answers a request with a plain-text body computed from its query.
	 */
	public void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				query.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
			}
		}
		String answer;
		if ("1".equals(query.get("get_id"))) {
			answer = "u" + UUID.randomUUID();// a new uid, never "0", never starting with "1" or ending in "*"
		} else {
			String uid = query.get("id");
			int version = Integer.parseInt(query.get("v"));
			String address = "http://www.provider.example/app/search-" + newest + ".jad";
			if (version < oldest) {
				answer = "1*" + address + "*";
			} else if (!subscribed.contains(uid)) {
				answer = "0";
			} else if (version < newest) {
				answer = address + "*";
			} else {
				answer = uid;
			}
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
