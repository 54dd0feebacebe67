/*
 * Stand-in for the app's cloud server, which commands phones and is not rebuilt here. It only
 * answers what ServerUtilities asks: POST /register with regid gives a nine-digit account ID (the
 * same one again for the same regid), POST /unregister with regid forgets it. It listens on the
 * loopback address only. Start: mvn -q compile exec:java -Dexec.mainClass=cloudserver.CloudServer
 * -Dexec.args=PORT, then point CommonUtilities.SERVER_URL at http://127.0.0.1:PORT.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CloudServer {

	private final HttpServer server;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	/** Listens on the given loopback port; 0 picks a free one. */
	public CloudServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String regId = regId(exchange);
				if (regId == null) {
					answer(exchange, 400, "regid missing");
				} else {
					answer(exchange, 200, register(regId));
				}
			}
		});
		server.createContext("/unregister", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String regId = regId(exchange);
				synchronized (accounts) {
					accounts.remove(regId);
				}
				answer(exchange, 200, "");
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The account ID of a registered id, or null. */
	public String accountOf(String regId) {
		synchronized (accounts) {
			return accounts.get(regId);
		}
	}

	private String register(String regId) {
		synchronized (accounts) {
			String account = accounts.get(regId);
			if (account == null) {
				do {
					account = String.valueOf(100000000 + random.nextInt(900000000));
				} while (accounts.containsValue(account));
				accounts.put(regId, account);
			}
			return account;
		}
	}

	private static String regId(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) > 0) {
			body.write(buffer, 0, count);
		}
		for (String pair : body.toString("UTF-8").split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2 && keyValue[0].equals("regid") && keyValue[1].length() > 0) {
				return URLDecoder.decode(keyValue[1], "UTF-8");
			}
		}
		return null;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		CloudServer server = new CloudServer(Integer.parseInt(args[0]));
		System.out.println("Cloud server stand-in on http://127.0.0.1:" + server.getPort());
	}
}
