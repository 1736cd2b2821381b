package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * Stand-in for the maker's back end (see README). Listens on 127.0.0.1 only.
 */
public class StandInServer {

	private final HttpServer server;

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The settings that point the library at this server.
	 */
	public Properties settings() {
		Properties props = new Properties();
		String base = "http://127.0.0.1:" + getPort();
		props.setProperty("api.url", base + "/api/");
		props.setProperty("auth.url", base + "/oauth/token");
		return props;
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
	}
}
