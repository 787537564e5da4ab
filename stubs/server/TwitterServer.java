// Stand-in for Twitter's API service (api.twitter.com), which can't be had here: the username and
// password sign-in (POST /oauth/access_token) and the status update (POST /1.1/statuses/update.json)
// that com.lanmetra.util.TwitterPresenter calls. Plain Java on loopback. It signs in only the
// username and password it was started with, and keeps the statuses posted to it.
//
// Start: java stubs/server/TwitterServer.java <port> <username> <password>
// (or new TwitterServer(username, password).start(port) from a test), then point the app at the
// printed base URL with -Dtwitter.api.url=<base URL>.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitterServer
{
	private final String username;
	private final String password;
	private final String token = UUID.randomUUID().toString().replace("-", "");
	private final List<String> statuses = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	public TwitterServer(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	/**
	 * Listens on loopback at the port (0 for any free one) and returns the base URL.
	 */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/statuses/update.json", this::updateStatus);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The statuses posted so far, oldest first.
	 */
	public List<String> getStatuses()
	{
		return statuses;
	}

	private void accessToken(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = readForm(exchange);

		// The real service also returns oauth_token_secret, user_id and screen_name.
		if (username.equals(form.get("x_auth_username")) && password.equals(form.get("x_auth_password")))
			reply(exchange, 200, "oauth_token=" + token);
		else
			reply(exchange, 401, "Invalid user name or password");
	}

	private void updateStatus(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = readForm(exchange);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String status = form.get("status");

		// Only the token is checked, not the OAuth signature.
		if (authorization == null || !authorization.contains("oauth_token=\"" + token + "\""))
		{
			reply(exchange, 401, "Could not authenticate you");
		}
		else if (status == null || status.isEmpty())
		{
			reply(exchange, 403, "Missing status");
		}
		else
		{
			// Repeats are kept; the real service rejects a duplicate status with 403.
			statuses.add(status);
			reply(exchange, 200, "{\"id\":" + statuses.size() + "}");
		}
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		for (String pair : body.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2)
				form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		TwitterServer twitter = new TwitterServer(args[1], args[2]);
		System.out.println(twitter.start(Integer.parseInt(args[0])));
	}
}
