// A plain stand-in for the remote login (CAS) server, which cannot be had here. It has no login
// logic: on 127.0.0.1 it answers every request (the login POST) with 200 and the very body it received.
// Run: java stubs/RemoteLoginServer.java PORT

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class RemoteLoginServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
