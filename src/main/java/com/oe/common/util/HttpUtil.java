/*
 * Builds JSON requests to the REST API and interprets the responses. buildRequest appends a path
 * to the "api.url" property, adds a bearer token header and sends through one shared JAX-RS Client
 * that is built lazily. getResult reads the body: a success returns the text, and a failure or an
 * "error" key becomes an Exception. For a failure, the message is assembled from the server's
 * error JSON and the HTTP reason phrase.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {
    public static final String UTF8 = "UTF-8";
    /**
     * Created on first use by client() and kept for the life of the class.
     */
    private static Client client;

    public static String getResult(Response response) throws Exception {
        return getResult(response, false);
    }

    public static String getResult(Response response, boolean allowNull) throws Exception {
        // Reads the body before checking the status, so the text is available on both paths. The
        // entity can be read only once.
        String res = response.readEntity(String.class);
        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            if (res != null && res.startsWith("{")) {
                StringBuilder text = new StringBuilder();
                JSONObject resObject = new JSONObject(res);
                // Without response_type "error", only the "response" string is used. With "error"
                // and a "response" that is not an array, nothing from the body is added.
                if (resObject.has("response_type") && resObject.getString("response_type").equals("error")) {
                    if (resObject.get("response") instanceof JSONArray) {
                        JSONArray array = resObject.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            // Each item adds its params array, then its messages. Messages can be
                            // an array, an object whose values are arrays of strings, or a plain
                            // string.
                            text.append(item.getJSONArray("params").toString()).append("\n");
                            if (item.get("messages") instanceof JSONArray) {
                                text.append(item.getJSONArray("messages").toString()).append("\n");
                            } else if (item.get("messages") instanceof JSONObject) {
                                JSONObject msgObj = item.getJSONObject("messages");
                                for (String key : msgObj.keySet()) {
                                    if (msgObj.get(key) instanceof JSONArray) {
                                        text.append(key).append(" ");
                                        JSONArray values = (JSONArray) msgObj.get(key);
                                        for (int k = 0; k < values.length(); k++) {
                                            if (values.get(k) instanceof String) {
                                                text.append(values.get(k).toString());
                                            }
                                        }
                                        text.append("\n");
                                    } else {
                                        text.append(key + " unexpected error format.");
                                    }
                                }
                            } else {
                                text.append(item.getString("messages")).append("\n");
                            }
                        }
                    }
                } else {
                    text.append(resObject.getString("response")).append("\n");
                }
                text.append(formatStandardError(response.getStatusInfo().getReasonPhrase()));
                // For example, {"email":["has already been taken"]} under messages becomes "email
                // has already been taken" plus a newline. This triggers the rule, and the whole
                // text is replaced by the localized message.
                if (text.toString().contains("email") && text.toString().contains("has already been taken")) {
                    text.setLength(0);
                    text.append(Res.get("httputil.error.email.taken"));
                }
                throw new Exception(text.toString());
            } else {
                // A body that is not a JSON object gives only the reason phrase.
                throw new Exception(response.getStatusInfo().getReasonPhrase());
            }
        } else {
            // Only with allowNull is the literal body "null" turned into a Java null. Otherwise it
            // goes on to JSON parsing.
            if (allowNull && res != null && res.equals("null")) {
                return null;
            }

            // If returned result is not an array, check if it has the "error" key.
            if (res != null && !res.startsWith("[")) {
                // A success body that is neither a JSON array nor a JSON object makes the
                // JSONObject constructor throw.
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.has("error")) {
                    throw new Exception(jsonObject.getString("error"));
                }
            }

            return res;
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one Client. That Client uses the SSL
     * context from the RestClient instance and a response-logging filter.
     */
    private static synchronized Client client() {
        if (client == null) client = ClientBuilder.newBuilder()
                .withConfig(new RestClientConfig())
                .sslContext(RestClient.getInstance().sslContext)
                .register(new RestClient.LoggingClientResponseFilter())
                .build();
        return client;
    }

    /**
     * Both overloads share one Client, built on first use; each request logs through a filter on
     * its own target. Each params entry becomes a query parameter on the path under "api.url".
     */
    public static Invocation.Builder buildRequest(final String requestPath, Map<String, String> params, String authToken) throws NotLoggedInException {
        IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
        String apiURL = propertyService.get("api.url");
        WebTarget path = client().target(apiURL).register(new RestClient.LoggingClientRequestFilter(params)).path(requestPath);
        // A null map adds no query parameters.
        if (params != null) {
            for (String paramName : params.keySet()) {
                path = path.queryParam(paramName, params.get(paramName));
            }
        }
        return path.request(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "Bearer " + authToken);
    }

    /**
     * Same as the three-argument overload without query parameters. Its logging filter is created
     * with no params.
     */
    public static Invocation.Builder buildRequest(final String requestPath, String authToken) throws NotLoggedInException {
        IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
        String apiURL = propertyService.get("api.url");
        WebTarget path = client().target(apiURL).register(new RestClient.LoggingClientRequestFilter()).path(requestPath);
        return path.request(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "Bearer " + authToken);
    }

    private static String formatStandardError(String rawError) {
        // Any reason phrase containing "unauthorized", in any case, is replaced by the localized
        // message. Other phrases are returned unchanged.
        String lower = rawError.toLowerCase();
        if (lower.contains("unauthorized")) {
            return Res.get("httputil.error.unauthorized");
        }
        return rawError;
    }
}
