package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's back end, which cannot be had here: a small HTTP server on 127.0.0.1
 * that does the work of the calls the library makes, on in-memory data. Sign-in knows only the
 * seed users of seed.json and the tokens it issued itself; the licence check always refuses. It
 * also serves the update descriptor updates.xml.
 * Each area of the back end registers its routes from its own class (Api*).
 */
public class StandInServer {

	/** A route handler; m holds the groups of the path pattern. */
	public interface Handler {
		void handle(Exchange ex, Matcher m) throws Exception;
	}

	private static class Route {
		final String method;
		final Pattern pattern;
		final boolean needsToken;
		final Handler handler;

		Route(String method, String regex, boolean needsToken, Handler handler) {
			this.method = method;
			this.pattern = Pattern.compile(regex);
			this.needsToken = needsToken;
			this.handler = handler;
		}
	}

	/** A signed-in user's token pair. */
	public static class Token {
		public final JSONObject user;
		public final String access = UUID.randomUUID().toString();
		public final String refresh = UUID.randomUUID().toString();
		public final long createdAt = System.currentTimeMillis() / 1000;

		Token(JSONObject user) {
			this.user = user;
		}
	}

	private final HttpServer server;
	private final List<Route> routes = new ArrayList<>();

	/** Users by email: the seed plus those added by requests. */
	public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	public final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
	public final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
	public final JSONObject seed;
	/** Lifetime in seconds of the tokens issued from now on. */
	public volatile int tokenLifetime = 7200;

	public StandInServer(int port) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray seedUsers = seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			JSONObject user = seedUsers.getJSONObject(i);
			users.put(user.getString("email"), user);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::dispatch);
		ApiAuth.register(this);
		ApiOAuth.register(this);
		ApiUsers.register(this);
		ApiFiles.register(this);
		ApiNotices.register(this);
		// the update descriptor, served as a file server serves it
		route("GET", "/updates.xml", false, (ex, m) -> {
			try (InputStream in = StandInServer.class.getResourceAsStream("updates.xml")) {
				ex.send(200, "application/xml", in.readAllBytes());
			}
		});
	}

	public void route(String method, String regex, boolean needsToken, Handler handler) {
		routes.add(new Route(method, regex, needsToken, handler));
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Issues a token pair for the user. */
	public Token issue(JSONObject user) {
		Token token = new Token(user);
		accessTokens.put(token.access, token);
		refreshTokens.put(token.refresh, token);
		return token;
	}

	private void dispatch(HttpExchange http) throws IOException {
		Exchange ex = new Exchange(http);
		try {
			String path = http.getRequestURI().getPath().replaceAll("/+", "/");
			for (Route route : routes) {
				Matcher m = route.pattern.matcher(path);
				if (route.method.equals(http.getRequestMethod()) && m.matches()) {
					if (route.needsToken) {
						Token token = accessTokens.get(String.valueOf(ex.bearer()));
						if (token == null || token.createdAt + tokenLifetime < System.currentTimeMillis() / 1000) {
							ex.send(401, "{\"response\":\"Unauthorized\"}");
							return;
						}
						ex.token = token;
					}
					route.handler.handle(ex, m);
					return;
				}
			}
			ex.send(404, "{\"response\":\"Not found\"}");
		} catch (Exception e) {
			e.printStackTrace();
			ex.send(500, new JSONObject().put("response", String.valueOf(e.getMessage())).toString());
		}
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
		props.setProperty("api.url", baseUrl() + "/api/");
		props.setProperty("auth.url", baseUrl() + "/oauth/token");
		props.setProperty("oauth.github.authorize.url", baseUrl() + "/oauth/authorize");
		props.setProperty("oauth.google.authorize.url", baseUrl() + "/oauth/authorize");
		props.setProperty("honeybadger.url", baseUrl());
		props.setProperty("honeybadger.api_key", ApiNotices.API_KEY);
		return props;
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("Stand-in server on " + server.baseUrl());
	}
}
