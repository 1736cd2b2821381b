/*
 * Keeps the cached OAuth login data current and keeps license status in step with the server.
 * freshen replaces expired login data with a refreshed copy, obtained by posting the refresh token
 * to the auth URL. The license calls run freshen first and then fetch the user's license with the
 * resulting bearer token. On an active license they store the next check time in preferences and
 * reset the failed-check counter there. Both values go through EncDec while
 * USE_ENCODED_LOCAL_PREFS is set.
 */
package com.oe.common.util;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;
import com.oe.common.services.RestClientException;
import com.oe.common.tasks.CheckLicenseTask;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTaskUtil {
    private static final Logger log = LoggerFactory.getLogger(LoginTaskUtil.class);

    /**
     * Reads and writes of "n" and "f" follow this flag, so stored values decode correctly only
     * while the flag keeps the value it had when they were saved.
     */
    public static boolean USE_ENCODED_LOCAL_PREFS = true;

    public static void freshenAuthenticated() {
        // A failed refresh yields empty, which leaves the stored user unchanged.
        freshen(LoginContext.inst().getAuthUser()).ifPresent(d->LoginContext.inst().setAuthUser(d));
    }

    public static void freshenUnauthenticated() {
        freshen(LoginContext.inst().getUnAuthUser()).ifPresent(d->LoginContext.inst().setUnAuthUser(d));
    }

    public static Optional<LoginData> freshen(LoginData old) {
        // Refreshes once the expiry is not after now, including exactly at it. Null data or a null
        // expiry is returned unchanged, with null returned as empty.
        if (old != null && old.getAuthExpiration() != null && !old.getAuthExpiration().isAfter(Instant.now()) ) {
            return refreshAuthToken(old);
        }
        return Optional.ofNullable(old);
    }

    private static Optional<LoginData> refreshAuthToken(LoginData old) {
        log.info("Refreshing oauth token");
        // Built with the shared RestClient SSL context and logging filters, like the other REST
        // calls.
        Client client = ClientBuilder.newBuilder()
                .withConfig(new RestClientConfig())
                .sslContext(RestClient.getInstance().sslContext)
                .register(new RestClient.LoggingClientRequestFilter(null))
                .register(new RestClient.LoggingClientResponseFilter()).build();

        WebTarget path = client.target(ServiceUtil.get(IPropertyService.class).get("auth.url")).path("");
        MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.put("grant_type", Collections.singletonList("refresh_token"));
        formData.put("refresh_token", Collections.singletonList(old.getRefreshToken()));
        Response response = path.request(MediaType.APPLICATION_JSON_TYPE).header("Content-Type", "x-www-form-urlencoded").header("Authorization", "Bearer " + old.getAuthToken()).post(Entity.form(formData));

        // Any status other than 200, including other 2xx codes, counts as a failed refresh.
        if(response.getStatus() != Response.Status.OK.getStatusCode()) {
            log.error("refresh token {}",response);
            return Optional.empty();
        }

        JSONObject json = new JSONObject(response.readEntity(String.class));
        LoginData loginData = LoginData.refresh(old,json);

        // The refreshed data is saved to preferences before it is returned, so callers need not
        // save it again.
        loginData.savePrefs();

        log.info("Auth token refresh successful.");
        return Optional.of(loginData);
    }

    public static void clearLocalLicenseInfo() {
        IPropertyService propService = ServiceUtil.get(IPropertyService.class);
        propService.clearLoginDataPrefs();
    }

    private static JSONObject updateLicenseInfo(LoginData loginData, String productName) throws RestClientException, NotLoggedInException {
        Optional<LoginData> freshen = LoginTaskUtil.freshen(loginData);
        if (freshen.isPresent()) {
            Map<String, String> params = new HashMap<>();
            params.put("email", freshen.get().getUser().getEmail());
            params.put("product", productName);

            Response respLic = HttpUtil.buildRequest("v1/users/user_license", params, freshen.get().getAuthToken()).get();
            // Unlike the token refresh, this accepts any 2xx status.
            if (!respLic.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                log.error("Error getting license info in: " + respLic.toString());
                throw new RestClientException("Can't get license info");
            }
            String respRes = respLic.readEntity(String.class);

            return new JSONObject(respRes);
        } else {
            return new JSONObject("");
        }
    }

    public static JSONObject updateLicenseFromServer(LoginData loginData, String productName) throws RestClientException, NotLoggedInException {
        JSONObject licenseJson = updateLicenseInfo(loginData, productName);
        // getString throws JSONException if the response has no "result" key. Any result other
        // than active leaves the preferences untouched and only returns the JSON.
        if (licenseJson.getString("result").equalsIgnoreCase(CheckLicenseTask.LICENSE_ACTIVE_FOR_PRODUCT)) {
            loginData.setLicenseAttributes(licenseJson);

            // The next check is the earlier of the license expiry and one check interval from now,
            // so a license that ends within the interval is rechecked at its expiry.
            Instant nextCheck = loginData.getLicenseExpirationTime().isBefore(Instant.now().plus(CheckLicenseTask.CHECK_INTERVAL_DAYS, ChronoUnit.DAYS))
                    ? loginData.getLicenseExpirationTime() : Instant.now().plus(CheckLicenseTask.CHECK_INTERVAL_DAYS, ChronoUnit.DAYS);

            loginData.savePrefs();
            IPropertyService propService = ServiceUtil.get(IPropertyService.class);
            propService.savePrefs("n", USE_ENCODED_LOCAL_PREFS ? EncDec.encrypt(nextCheck.toString()) : nextCheck.toString());
            // A successful active check resets the failed-check counter to zero.
            propService.savePrefs("f", USE_ENCODED_LOCAL_PREFS ? EncDec.encrypt("0") : "0" );
        }
        return licenseJson;
    }

    public static int getFailedLicenseChecks() {
        IPropertyService propService = ServiceUtil.get(IPropertyService.class);
        String s = USE_ENCODED_LOCAL_PREFS ? EncDec.decrypt(propService.loadPrefs("f")) : propService.loadPrefs("f");
        try {
            // A missing or empty stored value counts as zero, and so does non-numeric text.
            return Integer.parseInt(s != null && !s.isEmpty() ? s: "0");
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Reads the stored count and writes it back plus one, so a count of 2 becomes 3.
     */
    public static void incFailedLicenseChecks() {
        IPropertyService propService = ServiceUtil.get(IPropertyService.class);
        propService.savePrefs("f",
                USE_ENCODED_LOCAL_PREFS
                        ? EncDec.encrypt(String.valueOf(getFailedLicenseChecks()+1))
                        : String.valueOf(getFailedLicenseChecks()+1) );
    }
}
