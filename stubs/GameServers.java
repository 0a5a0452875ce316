/*
 * Stand-in for the game's servers: its score server (http://scores.example/sg.php) and its SMS
 * gateway (http://sms.example/sms.php), which these machines cannot reach. One HTTP server on
 * 127.0.0.1 answers both: the game's JVM sends them here as to an HTTP proxy (the settings
 * http.proxyHost=127.0.0.1 and http.proxyPort), and each request is printed on standard output
 * ("Server request: GET <whole URL>") and answered 200.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServers implements HttpHandler {

	/** Standard output as it was at the start, before the emulator's window takes it over. */
	private static final PrintStream out = System.out;

	/** Starts the servers on 127.0.0.1 at the port http.proxyPort names (0: any free port, set there). */
	public static void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 0).intValue()), 0);
		server.createContext("/", new GameServers());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		out.println("Server request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		byte[] body = "OK".getBytes();
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The start: the servers, then MicroEmulator's window with the given arguments. */
	public static void main(String[] args) throws Exception {
		start();
		org.microemu.app.Main.main(args);
	}
}
