// Stand-in for the app's server, which can't be had here: the setup service ApiManager asks
// (https://api.appservice.example/apps/<app key>/setup, then api1, api2) and the structure, feeds,
// pages and upload endpoints its answers name. Plain Java on loopback. It serves the files of the
// content folder it is given: a request for path P answers the file <content>/P (query strings
// ignored, 404 if there is none), and in every text file ${base} stands for the server's own base
// URL, so the URLs in the setup, structure and feeds point back at it. It keeps what is sent to it
// by any method but GET and HEAD (the uploads: settings, notes, play tracking, inbox pages), with
// its method and path, and answers it with the content file at that path if there is one, else
// 200 with an empty body. A file P with a companion file P.authorization is served only to requests
// whose Authorization header is the companion's text (the session a sign-in gave); others get 401
// with no body, as the server answers a feed behind a sign-in. It keeps every request it receives
// (method, path and query, headers) too.
//
// Start: java stubs/server/AppServer.java <content folder> [port]
// (or new AppServer(contentFolder).start(0) from a test), then point the app at the printed base
// URL with -Dthechurchapp.api.base=<base URL>/%s (the setup is then <content>/api/apps/<app key>/setup).
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer
{
	private static final Map<String, String> TYPES = Map.of("json", "application/json; charset=utf-8",
			"xml", "application/xml; charset=utf-8", "html", "text/html; charset=utf-8", "png", "image/png",
			"pdf", "application/pdf", "wav", "audio/wav");

	private final Path content;
	private final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private boolean printUploads = false;
	private HttpServer server;
	private String base;

	/**
	 * A request sent to the server with a method other than GET or HEAD.
	 */
	public static class Upload
	{
		public final String method;
		public final String path;
		public final String body;

		Upload(String method, String path, String body)
		{
			this.method = method;
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString()
		{
			return method + " " + path + " " + body;
		}
	}

	/**
	 * A request sent to the server: its method, its path with the query, and its headers (looked up
	 * by name in any case with headers.getFirst).
	 */
	public static class Request
	{
		public final String method;
		public final String uri;
		public final Headers headers;

		Request(String method, String uri, Headers headers)
		{
			this.method = method;
			this.uri = uri;
			this.headers = headers;
		}

		@Override
		public String toString()
		{
			return method + " " + uri;
		}
	}

	public AppServer(File content)
	{
		this.content = content.toPath().toAbsolutePath().normalize();
	}

	/**
	 * Listens on loopback at the port (0 for any free one) and returns the base URL.
	 */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		return base;
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The uploads received so far, oldest first.
	 */
	public List<Upload> getUploads()
	{
		return uploads;
	}

	/**
	 * The requests received so far, oldest first.
	 */
	public List<Request> getRequests()
	{
		return requests;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		boolean upload = !method.equals("GET") && !method.equals("HEAD");
		requests.add(new Request(method, exchange.getRequestURI().toString(), exchange.getRequestHeaders()));

		if (upload)
		{
			Upload received = new Upload(method, path, new String(body, StandardCharsets.UTF_8));
			uploads.add(received);
			if (printUploads)
				System.out.println(received);
		}

		Path file = content.resolve(path.substring(1)).normalize();
		Path authorization = Path.of(file + ".authorization");
		if (file.startsWith(content) && Files.isRegularFile(authorization)
				&& !Files.readString(authorization).trim().equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			reply(exchange, 401, null, new byte[0]);
		}
		else if (file.startsWith(content) && Files.isRegularFile(file))
		{
			byte[] bytes = Files.readAllBytes(file);
			String text = asText(bytes);
			if (text != null)
				bytes = text.replace("${base}", base).getBytes(StandardCharsets.UTF_8);

			String name = file.getFileName().toString();
			String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
			if (type == null)
				type = (text != null) ? "text/plain; charset=utf-8" : "application/octet-stream";
			reply(exchange, 200, type, bytes);
		}
		else if (upload)
		{
			reply(exchange, 200, null, new byte[0]);
		}
		else
		{
			reply(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The file's text if it is UTF-8 without NUL characters, else null (an image, say).
	 */
	private static String asText(byte[] bytes)
	{
		try
		{
			String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
			return (text.indexOf('\0') < 0) ? text : null;
		}
		catch (CharacterCodingException e)
		{
			return null;
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException
	{
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, (bytes.length > 0) ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		AppServer app = new AppServer(new File(args[0]));
		app.printUploads = true;
		System.out.println(app.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
	}
}
