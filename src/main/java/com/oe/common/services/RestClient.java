/*
 * Builds authenticated Jersey requests against the configured API URL and wraps a few server
 * calls: file properties, the user list and support email. A lazily created singleton holds the
 * SSL context. The constructor builds it from a truststore file or from the JDK default trust
 * managers. Every builder from buildRequest carries that context, logging filters and a bearer
 * token taken from LoginContext. The static helpers refresh authentication through LoginTaskUtil
 * before calling getInstance().buildRequest. The OAuth helpers show a cancel-only alert while a
 * daemon thread runs a local AuthServer; its callback stores the code and closes the alert, and
 * the code is then packed into a LoginPassword.
 */
package com.oe.common.services;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.oauth.AuthServer;
import com.oe.common.oauth.GitHubProvider;
import com.oe.common.oauth.GoogleProvider;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.util.Callback;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientResponse;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient
{
	private static final Logger					log						= LoggerFactory.getLogger(RestClient.class);

	/**
	 * Volatile so that threads reading it outside the lock in getInstance see a fully constructed
	 * object.
	 */
	private static volatile RestClient			instance				= null;
	/**
	 * Set only in the constructor, and stays null if building the SSL context throws.
	 */
	public SSLContext							sslContext;

	//Members
	private final LoggingClientRequestFilter	loggingClientRequestFilter	= new LoggingClientRequestFilter();
	/**
	 * These shared filters are registered only by createS3Target; buildRequest creates fresh
	 * filters so each one can log its own query parameters.
	 */
	private final LoggingClientResponseFilter	loggingClientResponseFilter	= new LoggingClientResponseFilter();
	private final String						apiURL;
	/**
	 * Truststore file used when SSL is on: the "trustStore.path" property, or else the JRE cacerts
	 * file under java.home/lib/security.
	 */
	private final String						storePath;

	/**
	 * Double-checked locking: the volatile field is read once into a local, and the lock is taken
	 * only while it is null. The check is repeated inside the lock so that concurrent first
	 * callers create only one instance.
	 */
	public static RestClient getInstance()
	{
		RestClient localInstance = instance;
		if (localInstance == null)
			synchronized (RestClient.class)
			{
				localInstance = instance;
				if (localInstance == null)
					instance = localInstance = new RestClient();
			}
		return localInstance;
	}

	private RestClient()
	{
		// The constructor requires an IPropertyService registered with ServiceUtil.
		IPropertyService propSvc = ServiceUtil.get(IPropertyService.class);
		apiURL = propSvc.get("api.url");

		// Only the text "true", in any case, counts as true; "yes" or "1" would disable SSL here.
		boolean useSSL = propSvc.getOrDefault("use.ssl", "true").equalsIgnoreCase("true");
		boolean showCertificates = propSvc.getOrDefault("debug.show.certs", "false").equalsIgnoreCase("true");

		//Initialize SSL context
		String prop = propSvc.get("trustStore.path");
		storePath = prop == null ? Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString() : prop;

		if (useSSL)
			try
			{
				log.info("Initializing SSL context...");
				log.info("JAVA_HOME is '" + System.getProperty("java.home") + "'");
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(new FileInputStream(storePath), null);
				tmf.init(keyStore);

				sslContext = SSLContext.getInstance("TLS");

				List<TrustManager> managers = new ArrayList<>();
				// In debug mode only the first trust manager from the factory is wrapped and used;
				// the others are not installed.
				if (showCertificates)
					managers.add(new LoggingTrustManager(tmf.getTrustManagers()[0]));
				else
					managers.addAll(Arrays.asList(tmf.getTrustManagers()));

				// Null key managers means no client certificate is presented.
				sslContext.init(null, managers.toArray(new TrustManager[0]), new SecureRandom());

				log.info("SSL Context initialized");
			}
			catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e)
			{
				log.error("Error creating SSLContext:", e);
				// The error dialog is posted to the FX thread because the first getInstance call
				// may come from a background thread.
				Platform.runLater(() -> Message.exception(Res.get("httputil.error.ssl"), e));
			}
		else
			try
			{
				// With SSL turned off a context is still built, but from the JDK default trust
				// store rather than storePath; failures here are only logged.
				sslContext = SSLContext.getInstance("SSL");
				TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				defaultTmf.init((KeyStore) null);

				if (showCertificates)
					sslContext.init(null, new TrustManager[] { new LoggingTrustManager(defaultTmf.getTrustManagers()[0]) }, new SecureRandom());
				else
					sslContext.init(null, defaultTmf.getTrustManagers(), new SecureRandom());

			}
			catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e1)
			{
				log.error("Error creating non-ssl SSLContext:", e1);
			}
	}

	/**
	 * GETs /v1/files/{id}/properties/{key}, also passing key and id as query parameters. Returns
	 * null on 404; otherwise fills the given property from the response JSON and returns that same
	 * object.
	 */
	public static ServerFileProperty loadFileProperty(Long fileID, ServerFileProperty property) throws Exception
	{
		String api_url = "/v1/files/" + fileID + "/properties/" + property.getKey();

		LoginTaskUtil.freshenAuthenticated();
		getInstance().buildRequest(api_url);

		HashMap<String, String> map = new HashMap<>();
		map.put("key", property.getKey());
		map.put("id", String.valueOf(fileID));

		Response response = getInstance().buildRequest(api_url, map).get();

		if (response.getStatusInfo().equals(Response.Status.NOT_FOUND)) return null;

		property.loadFromJson(new JSONObject(HttpUtil.getResult(response)));
		return property;
	}

	/**
	 * A new property is POSTed to the collection, and an existing one is PUT to /properties/{key}.
	 * If the PUT gets 404, the same body is POSTed to the collection, so updating a missing
	 * property creates it. Returns a new ServerFileProperty with the input's key and type, filled
	 * from the response.
	 */
	public static ServerFileProperty setFileProperty(Long fileID, ServerFileProperty property, boolean isNew) throws Exception
	{
		String api_url = "/v1/files/" + fileID + "/properties";

		LoginTaskUtil.freshenAuthenticated();
		Invocation.Builder builder = getInstance().buildRequest(api_url + (isNew ? "" : "/" + property.getKey()));
		JSONObject json = property.toJson();
		json.put("id", fileID);
		Response response = isNew ? builder.post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON))
				: builder.put(Entity.entity(json.toString(), MediaType.APPLICATION_JSON));
		if (response.getStatusInfo().equals(Response.Status.NOT_FOUND))
		{
			response = getInstance().buildRequest(api_url).post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON));
		}

		ServerFileProperty res = new ServerFileProperty(property.getKey(), property.getType());
		res.loadFromJson(new JSONObject(HttpUtil.getResult(response)));
		return res;
	}

	/**
	 * Blocks in showAndWait until the alert closes, either by Cancel or by the server callback. On
	 * success, returns a LoginPassword whose login names the provider and whose password holds the
	 * code and redirect URI. For example, code "abc" gives "code: abc; redirect_uri: …". Returns
	 * null on cancel or failure.
	 */
	public LoginPassword getGithubCode()
	{
		Alert alert = new Alert(Alert.AlertType.INFORMATION, Res.get("login.wait"), ButtonType.CANCEL);
		// A mutable holder for the results
		String[] authCode = { null };
		// Single-element arrays let the callback thread write results that this method reads after
		// showAndWait returns.
		String[] uri = { null };
		AuthServer authServer = new AuthServer(new GitHubProvider());
		// Runs only when the user closes the alert; it stops the local server so the waiting
		// thread can end.
		alert.setResultConverter(new Callback<ButtonType, ButtonType>()
		{
			@Override
			public ButtonType call(ButtonType param)
			{
				authServer.stopServer();
				return ButtonType.CANCEL;
			}
		});
		startLocalServer(alert, authCode, uri, authServer);
		// Wait for code or close
		alert.showAndWait();

		if (authCode[0] != null)
		{
			return new LoginPassword("provider: github", "code: " + authCode[0] + "; redirect_uri: " + uri[0]);
		}

		return null;
	}

	/**
	 * Same flow as getGithubCode, using the Google provider and the "google_oauth2" label.
	 */
	public LoginPassword getGoogleCode()
	{
		Alert alert = new Alert(Alert.AlertType.INFORMATION, Res.get("login.wait"), ButtonType.CANCEL);
		// A mutable holder for the results
		String[] authCode = { null };
		String[] uri = { null };
		AuthServer authServer = new AuthServer(new GoogleProvider());
		alert.setResultConverter(new Callback<ButtonType, ButtonType>()
		{
			@Override
			public ButtonType call(ButtonType param)
			{
				authServer.stopServer();
				return ButtonType.CANCEL;
			}
		});
		startLocalServer(alert, authCode, uri, authServer);
		// Wait for code or close
		alert.showAndWait();

		if (authCode[0] != null)
		{
			return new LoginPassword("provider: google_oauth2", "code: " + authCode[0] + "; redirect_uri: " + uri[0]);
		}

		return null;
	}

	/**
	 * Runs authServer.getCode on a daemon thread, so a pending login never keeps the JVM alive.
	 * Both callbacks clear the alert's result converter before closing it, so a programmatic close
	 * does not call stopServer. The close itself is posted to the FX thread.
	 */
	public void startLocalServer(Alert alert, String[] authCode, String[] uri, AuthServer authServer)
	{
		// Start server in background and wait for callback
		Thread thread = new Thread(() -> {
			authServer.getCode(new AuthServer.AuthorizeHandler()
			{
				@Override
				public void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile)
				{
				}

				@Override
				public void onCodeReceived(String code, String redUri)
				{
					authCode[0] = code;
					uri[0] = redUri;
					alert.setResultConverter(null);
					Platform.runLater(alert::close);
				}

				@Override
				public void onFailed()
				{
					alert.setResultConverter(null);
					Platform.runLater(alert::close);
				}
			});
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Uses the nested "employee" object when present. First and last names are joined and trimmed:
	 * first "Ann" with a null last name gives "Ann". When both are null or empty, the email is
	 * used. A missing key makes get throw JSONException, which falls back to the top-level email.
	 */
	public String getUsername(JSONObject obj)
	{
		try
		{
			JSONObject empObj = obj.has("employee") ? obj.getJSONObject("employee") : obj;
			String first = empObj.get("first_name") == JSONObject.NULL ? null : empObj.getString("first_name");
			String last = empObj.get("last_name") == JSONObject.NULL ? null : empObj.getString("last_name");
			String name;
			if ((first == null || first.isEmpty()) && (last == null || last.isEmpty()))
				name = empObj.getString("email");
			else
				name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
			return name;
		}
		catch (JSONException ex)
		{
			return obj.getString("email");
		}
	}

	/**
	 * GETs v1/users for a product and maps each user id, as a string, to a display name from
	 * getUsername. Returns null on a non-2xx status or on any exception, including a non-object
	 * array element.
	 */
	public Properties getUsers(String product)
	{
		Properties users = new Properties();
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("product", URLEncoder.encode(product, "UTF-8"));
			Response resp = buildRequest("v1/users", map).get();

			if (!resp.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
			{
				return null;
			}
			JSONArray json = new JSONArray(resp.readEntity(String.class));

			for (Object o1 : json)
			{
				JSONObject obj = (JSONObject) o1;
				String name = getUsername(obj);
				users.put(String.valueOf(obj.getInt("id")), name);
			}
			return users;
		}
		catch (Exception e)
		{
			log.error("Error getting users", e);
			return null;
		}
	}

	/**
	 * If not logged in, shows the login dialog; a cancelled dialog throws NotLoggedInException.
	 * Otherwise it runs the login task on this thread, logs any failure, and calls itself again,
	 * so the dialog returns until login succeeds or is cancelled. An expired login is refreshed,
	 * then rechecked the same way.
	 */
	public void checkLogin() throws NotLoggedInException, IllegalStateException
	{
		if (!LoginContext.inst().isLoggedIn())
		{
			try
			{
				Optional<LoginPassword> loginPassword = new LoginPasswordDialog().show();
				if (!loginPassword.isPresent()) throw new NotLoggedInException();
				LoginAuthenticatedTask task = new LoginAuthenticatedTask(loginPassword.get().login, loginPassword.get().password);
				try
				{
					task.call();
				}
				catch (Exception e)
				{
					log.error("checkLogin", e);
				}
				checkLogin();
			}
			catch (IllegalStateException ex)
			{
				log.error("checkLogin", ex);
				throw ex;
			}
		}
		else if (LoginContext.inst().isExpired())
		{
			LoginTaskUtil.freshenAuthenticated();
			checkLogin();
		}
	}

	/**
	 * Clear current authentication information so new login is required
	 */
	public void logout()
	{
		LoginContext.inst().clear();
	}

	/**
	 * Build new request with current authentication headers
	 * @param requestPath after the api url
	 * @return new Request builder
	 * @throws NotLoggedInException
	 */
	public Invocation.Builder buildRequest(String requestPath) throws NotLoggedInException
	{
		return buildRequest(requestPath, null);
	}

	public Invocation.Builder buildRequest(String requestPath, Map<String, String> params) throws NotLoggedInException
	{
		// A new Client is built per call, with a request filter holding params so the log line
		// shows them.
		Client client = ClientBuilder.newBuilder().withConfig(new RestClientConfig()).sslContext(sslContext).register(new LoggingClientRequestFilter(params))
				.register(new LoggingClientResponseFilter()).build();
		WebTarget path = client.target(apiURL).path(requestPath);
		if (params != null)
		{
			// Each entry becomes a query parameter: {key: "color", id: "7"} yields key=color and
			// id=7, in HashMap iteration order.
			for (String s : params.keySet())
				path = path.queryParam(s, params.get(s));
		}

		// Requires LoginContext to hold an auth user whose token is sent as a Bearer header.
		return path.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Bearer " + LoginContext.inst().getAuthUser().getAuthToken());
	}

	/**
	 * Targets an absolute URL with no Authorization header, reusing the shared logging filters.
	 */
	public WebTarget createS3Target(String s3url)
			throws NoSuchProviderException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException
	{
		return ClientBuilder.newBuilder().withConfig(new RestClientConfig()).sslContext(sslContext).register(loggingClientRequestFilter)
				.register(loggingClientResponseFilter).build().target(s3url);
	}

	/**
	 * POSTs subject and body form-encoded and returns the raw response; the caller checks its
	 * status.
	 */
	public static Response sendSupportEmail(String subject, String body) throws Exception
	{
		String api_url = "/v1/accounts/notify_support";
		LoginTaskUtil.freshenAuthenticated();

		MultivaluedStringMap map = new MultivaluedStringMap();
		map.putSingle("subject", subject);
		map.putSingle("body", body);

		return getInstance().buildRequest(api_url).post(Entity.form(new Form(map)));
	}

	/**
	 * Class for login dialog storage
	 *
	 */
	public static class LoginPassword
	{
		/**
		 * For OAuth logins this holds the provider label instead of a user name.
		 */
		public String login;
		public String password;

		public LoginPassword(String login, String password)
		{
			this.login = login;
			this.password = password;
		}
	}

	/**
	 * Class for logging all http calls 
	 *
	 */
	public static class LoggingClientRequestFilter implements ClientRequestFilter
	{
		private final Map<String, String>	params;

		public LoggingClientRequestFilter(Map<String, String> params)
		{
			this.params = params;
		}

		public LoggingClientRequestFilter()
		{
			this.params = null;
		}

		@Override
		public void filter(ClientRequestContext requestContext) throws IOException
		{
			// What to log, in order of preference: a Form entity's map, else the query params,
			// else the entity's toString, else empty text.
			String reqParams = requestContext.getEntity() instanceof Form ? ((Form) requestContext.getEntity()).asMap().toString()
					: (params != null ? params.toString() : (requestContext.getEntity() != null ? requestContext.getEntity().toString() : ""));
			// The non-greedy match stops at the first ']', so "password=[abc]" becomes
			// "password=[****]".
			reqParams = reqParams.replaceAll("password=\\[(.*?)\\]", "password=[****]");
			// Mask the bearer token
			String reqHeaders = requestContext.getHeaders().toString().replaceAll("Authorization=\\[(.*?)\\]", "Authorization=[****]");
			log.info(requestContext.getMethod() + " " + requestContext.getUri().toString() + " " + reqHeaders + " " + reqParams);
		}
	}

	public static class LoggingClientResponseFilter implements ClientResponseFilter
	{
		@Override
		public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException
		{
			// In debug mode the entity is buffered so the body can be logged here and still be
			// read by the caller. Bodies without a Content-Type, or of type octet-stream, are not
			// logged.
			if (Const.showDebugInfo)
			{
				((ClientResponse) responseContext).bufferEntity(); //To allow reading of entity
				log.info(responseContext.toString());
				if (responseContext.getHeaderString("Content-Type") != null
						&& !responseContext.getHeaderString("Content-Type").equals("application/octet-stream"))
				{
					log.info("Response body: " + ((ClientResponse) responseContext).readEntity(String.class));
				}
			}
			else
				log.info(responseContext.toString());
		}
	}

	/**
	 * Logs each certificate chain it is asked to check, then delegates the trust decision to the
	 * wrapped manager.
	 */
	private static class LoggingTrustManager implements X509TrustManager
	{
		private final X509TrustManager baseManager;

		public LoggingTrustManager(TrustManager baseManager)
		{
			// The wrapped manager must be an X509TrustManager, or this cast throws
			// ClassCastException.
			this.baseManager = (X509TrustManager) baseManager;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
		{
			log.info(Arrays.toString(x509Certificates));
			baseManager.checkClientTrusted(x509Certificates, s);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
		{
			log.info(Arrays.toString(x509Certificates));
			baseManager.checkServerTrusted(x509Certificates, s);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return baseManager.getAcceptedIssuers();
		}
	}
}
