/*
 * Holds one session's auth, user and license JSON plus a certification JSON, and parses each into
 * typed fields at construction. The raw JSON is kept so that toJson and savePrefs can persist it
 * and refresh can rebuild the session around new auth JSON. useLDAPAuthentication picks the
 * certification route: a server property written by SaveCertificationTask for regular logins, or
 * the directory through LDAPSupport.
 */
package com.oe.common.model;

import com.oe.common.Const;
import com.oe.common.ldap.LDAPSupport;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.references.RoleReferenceService;
import com.oe.common.tasks.SaveCertificationTask;
import com.oe.common.util.EncDec;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.ws.rs.client.Invocation;

import org.json.JSONObject;

public class LoginData {
    private JSONObject authJson;
    private JSONObject userJson;
    private JSONObject licenseJson;

    private String authToken;
    private Instant authExpiration;
    private String refreshToken;
    private User user;
    private Role role;
    private String licenseStatus;
    private Instant licenseExpirationTime;

    private JSONObject certification = new JSONObject();

    private boolean useLDAPAuthentication = false;

    private LoginData() {
    }

    /**
     * Parsing runs after the raw fields are assigned. A missing key makes getString or getLong
     * throw, and the session is not built.
     */
    public LoginData(JSONObject authJson, JSONObject userJson, JSONObject licenseJson) {
        this.authJson = authJson;
        this.userJson = userJson;
        this.licenseJson = licenseJson;
        setAuthAttributes(authJson);
        setUserAttributes(userJson);
        setLicenseAttributes(licenseJson);
    }

    /**
     * Replaces the default empty certification with the given object as is, including null.
     */
    public LoginData(JSONObject authJson, JSONObject userJson, JSONObject licenseJson, JSONObject certification) {
        this(authJson, userJson, licenseJson);
        setCertification(certification);
    }

    /**
     * A null argument is ignored, so earlier license values stay. expires_at must be an ISO date
     * and becomes midnight of that day in the system default time zone.
     */
    public void setLicenseAttributes(JSONObject licenseJson) {
        if (licenseJson != null) {
            this.licenseJson = licenseJson;
            licenseStatus = licenseJson.getString("result");
            licenseExpirationTime = Instant.from(LocalDate.parse(
                    licenseJson.getString("expires_at"), DateTimeFormatter.ISO_DATE)
                    .atStartOfDay(ZoneId.systemDefault()));
        }
    }

    /**
     * Keeps the user, license and certification objects of the old session and replaces only the
     * auth part.
     */
    public static LoginData refresh(LoginData old, JSONObject authJson) {
        return new LoginData(authJson, old.userJson, old.licenseJson, old.certification);
    }
    
    /**
     * The expiration is created_at plus expires_in seconds; for example, created_at 1000 with
     * expires_in 72000 gives epoch second 73000.
     */
    public void setAuthAttributes(JSONObject authJson) {
        this.authToken = authJson.getString("access_token");
        this.refreshToken = authJson.getString("refresh_token");
        this.authExpiration = Instant.ofEpochSecond(authJson.getLong("created_at"))
                .plus(authJson.getInt("expires_in"), ChronoUnit.SECONDS);
    }

    private void setUserAttributes(JSONObject userJson) {
        this.user = new User(userJson);
    }

    public JSONObject getCertification() {
        return certification;
    }

    public void setCertification(JSONObject certification) {
        this.certification = certification;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Instant getAuthExpiration() {
        return authExpiration;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public User getUser() {
        return user;
    }

    public Instant getLicenseExpirationTime() {
        return licenseExpirationTime;
    }

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public boolean isUseLDAPAuthentication() {
        return useLDAPAuthentication;
    }

    public void setUseLDAPAuthentication(boolean useLDAPAuthentication) {
        this.useLDAPAuthentication = useLDAPAuthentication;
    }

    public Role getRole() {
        // Local mode returns a new default Role on every call, without caching.
        if(Const.isLocalMode()) return new Role();
        if(role == null){
            RoleReferenceService roleService = ServiceUtil.get(RoleReferenceService.class);
            // The role is fetched once and cached. A role id of 0 gives null, which is never
            // cached, so that check runs again on each call.
            role = user.getRoleId() != 0 ? roleService.getByID(user.getRoleId()).getRole() : null;
        }

        return role;
    }

    /**
     * These four keys form the persisted layout, and the fallback in loadCertification reads the
     * "certification" key back.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("auth", authJson);
        json.put("user", userJson);
        json.put("license", licenseJson);
        json.put("certification", certification);

        return json;
    }

    public void savePrefs() {
        // Stored under "loginData", encrypted when the local-prefs flag is set, which is the form
        // loadCertification's fallback decodes.
        String data = LoginTaskUtil.USE_ENCODED_LOCAL_PREFS ? EncDec.encrypt(toJson().toString()) : toJson().toString();
        IPropertyService propService = ServiceUtil.get(IPropertyService.class);
        propService.savePrefs("loginData", data);
    }

    public void saveCertification() {
        // Regular logins save through an asynchronous task, while LDAP logins write synchronously
        // on the caller's thread.
        if (!useLDAPAuthentication) // store certification as a special property only if using regular authentication
            TaskUtil.start(new SaveCertificationTask(this));
        else
            LDAPSupport.saveCertification(this); // save certification as a custom LDAP attribute when using LDAP authentication
    }

    public void loadCertification() {
        // Runs only for regular logins; for example, user id 42 requests
        // "/v1/properties/user_certification_42".
        if (!useLDAPAuthentication) {
            String URL = "/v1/properties";
            String authToken = getAuthToken();
            String userID = String.valueOf(getUser().getId());
            try {
                Invocation.Builder builder = HttpUtil.buildRequest(URL + "/user_certification_" + userID, authToken);
                String result = HttpUtil.getResult(builder.get());

                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.has("string_value")) {
                    JSONObject json = new JSONObject(jsonResult.getString("string_value"));
                    // Accepts the stored value only when it carries quizStatus, then saves it
                    // again through saveCertification.
                    if (json.has("quizStatus")) {
                        setCertification(json);
                        saveCertification();
                    }
                }
            } catch (Exception e) {
                IPropertyService propService = ServiceUtil.get(IPropertyService.class);
                String data = LoginTaskUtil.USE_ENCODED_LOCAL_PREFS ? EncDec.decrypt(propService.loadPrefs("loginData")) : propService.loadPrefs("loginData");
                if (data != null && !data.isEmpty()) {
                    JSONObject obj = new JSONObject(data);
                    if (obj.has("certification") && obj.getJSONObject("certification").has("quizDate")) {
                        setCertification(new JSONObject(obj.getJSONObject("certification").toMap()));
                        saveCertification();
                    }
                }
            }
        }
    }

}
