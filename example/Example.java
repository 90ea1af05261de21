import com.sun.net.httpserver.HttpServer;
import com.zaltelio.getpost.BugHttpClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Starts a small HTTP server on 127.0.0.1, then GETs a page from it with a cookie and POSTs a
 * form to it through BugHttpClient.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String text;
			if (exchange.getRequestMethod().equals("POST")) {
				text = "form received: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			} else {
				// The GET sets a cookie, so the client has one to send with the later POST.
				exchange.getResponseHeaders().add("Set-Cookie", "session=s42; Path=/");
				text = "page for " + exchange.getRequestURI().getQuery() + ", cookie " + exchange.getRequestHeaders().getFirst("Cookie");
			}
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			// The exact length is sent as Content-Length, and it must come before the body is
			// written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// Closing ends the exchange; without it the client would wait for more body.
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		BugHttpClient client = new BugHttpClient();
		BugHttpClient.Data<String, String> query = new BugHttpClient.Data<String, String>();
		query.put("name", "world");
		System.out.println(client.get(query, url, "lang=en"));

		BugHttpClient.Data<String, String> form = new BugHttpClient.Data<String, String>();
		form.put("user", "ann");
		form.put("note", "a b&c");
		System.out.println(client.post(form, url, client.getCookie()));
		System.out.println("cookies: " + client.getCookie());

		// Switching reuse off lets the connection pool's sweeper thread end.
		client.setSocketReuse(false);
		server.stop(0);
	}
}
