/*
 * Logs a user in with a password grant and assembles their LoginData. login posts the credentials
 * to the configured auth URL over a dedicated client with basic authentication and takes the
 * access token from the reply. It then fetches the user's profile with that token and, when the
 * subclass asked for it, fetches and checks the license for the product. Subclasses call login
 * from call and decide where the result is stored.
 */
package com.oe.common.tasks;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginData;
import com.oe.common.model.TrainingResults;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;
import com.oe.common.services.RestClientException;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.ServiceUtil;

import java.util.Collections;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Base class for login tasks: authenticates against the auth server and
 * loads the user's data and, if requested, license information.
 */

public abstract class LoginAbstractTask extends CommonTask<Void> {
    private static final Logger log = LoggerFactory.getLogger(LoginAbstractTask.class);

    protected String username;
    protected String password;
    private final boolean checkLicense;
    private final String productName;

    public LoginAbstractTask(String taskName, String username, String password, boolean checkLicense, String productName) {
        super(taskName, "run");
        this.username = username;
        this.password = password;
        this.checkLicense = checkLicense;
        this.productName=productName;
    }

    public LoginAbstractTask(String taskName, String username, String password, boolean checkLicense) {
       // Uses a fixed default product name.
       this(taskName,username,password,checkLicense,"jcat");
    }

    /*
     * Performs login and returns the user's login data
     */
    protected LoginData login() throws Exception {
        // A new client is built for each login so that the basic-auth credentials apply only to
        // this request; it still uses the shared SSL context and the logging filters.
        Client client = ClientBuilder.newBuilder()
                .withConfig(new RestClientConfig())
                .sslContext(RestClient.getInstance().sslContext)
                .register(new RestClient.LoggingClientRequestFilter(null))
                .register(new RestClient.LoggingClientResponseFilter())
                .register(HttpAuthenticationFeature.basic(username, password))
                .build();

        WebTarget path = client.target(ServiceUtil.get(IPropertyService.class).get("auth.url")).path("");


        MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.put("grant_type", Collections.singletonList("password"));
        formData.put("username", Collections.singletonList(username));
        formData.put("password", Collections.singletonList(password));


        Response response = path.request(MediaType.APPLICATION_JSON_TYPE)
                .header("Content-Type", "x-www-form-urlencoded")
                .post(Entity.form(formData));
        // Any status other than 200, including server errors, is reported to the user as a wrong
        // password.
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            log.error(username + "login failed because: " + response.toString());
            throw new Exception(Res.get("login.login.bad.password"));
        }

        JSONObject authJson = new JSONObject(response.readEntity(String.class));
        String authToken = authJson.getString("access_token");
        // The access token from the auth reply authorizes the profile request. Any status outside
        // the 2xx family aborts the login with a RestClientException.
        Response respSelf = HttpUtil.buildRequest("v1/users/self", authToken).get();
        if (!respSelf.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            updateMessage("Error. Status: " + respSelf.getStatusInfo());
            log.error("Error getting user info in: " + respSelf.toString());
            throw new RestClientException("Can't get user info");
        }
        JSONObject userJson = new JSONObject(respSelf.readEntity(String.class));

        LoginData loginData = new LoginData(authJson, userJson, null);

        // Without a license check, licInfo stays null and is passed as null to
        // setLicenseAttributes below.
        JSONObject licInfo = checkLicense ?LoginTaskUtil.updateLicenseFromServer(loginData, productName):null;
        if (licInfo != null && !licInfo.getString("result").equalsIgnoreCase(CheckLicenseTask.LICENSE_ACTIVE_FOR_PRODUCT)) {
            log.error("Error getting active license: " + licInfo.toString());
            String reason = licInfo.getString("result");
            // The message key is built from the server's result, so the result
            // license_user_not_found looks up license.check.failed.license_user_not_found. If that
            // key is missing, the whole response, indented by five spaces, is shown instead.
            String text = Res.getOrDefault("license.check.failed." + reason, licInfo.toString(5));
            throw new RestClientException(String.format(Res.get("license.cant.check"), text));
        }
        loginData.setLicenseAttributes(licInfo);
        loginData.setCertification(TrainingResults.findCertificationInfo(userJson));

        log.info(username + " login successful.");


        return loginData;
    }

}
