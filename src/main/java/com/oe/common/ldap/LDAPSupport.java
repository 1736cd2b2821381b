/*
 * Builds a login session for the current Windows user from Active Directory through COM (ADSI
 * objects and the ADO ADsDSOObject provider). It also stores and loads that user's certification
 * JSON, either in a configured custom directory attribute or in local preferences. getLoginData
 * puts the server address into a static field, and search, getContainer and getADUser prefix every
 * LDAP path with it, so it must run before those. Each user lookup goes through search, which
 * matches the Windows account name from NTSystem against sAMAccountName under the naming context.
 * Membership in allowedGroup gates the login, and certification reads fall back to local
 * preferences when the attribute is unset or unreadable.
 */
package com.oe.common.ldap;

import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.EncDec;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.sun.security.auth.module.NTSystem;

import com4j.COM4J;
import com4j.Com4jObject;
import com4j.ComException;
import com4j.Variant;
import com4j.typelibs.activeDirectory.IADs;
import com4j.typelibs.activeDirectory.IADsContainer;
import com4j.typelibs.activeDirectory.IADsGroup;
import com4j.typelibs.activeDirectory.IADsMembers;
import com4j.typelibs.activeDirectory.IADsUser;
import com4j.typelibs.ado20.ClassFactory;
import com4j.typelibs.ado20.Field;
import com4j.typelibs.ado20.Fields;
import com4j.typelibs.ado20._Command;
import com4j.typelibs.ado20._Connection;
import com4j.typelibs.ado20._Recordset;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs only in Windows
 * Only for people with JCAT license (group ESG-OE-JCAT in Active Directory)
 */
public class LDAPSupport {
    private final static Logger log = LoggerFactory.getLogger(LDAPSupport.class);
    public static String allowedGroup = "ESG-OE-JCAT";
    private static String certPrefName = "c";
    private static String serverAddress;
    private static IPropertyService propertyService;

    /**
     * Looks up the property service on first use and caches it in the static field for every later
     * call.
     */
    private static IPropertyService props() {
        if (propertyService == null) propertyService = ServiceUtil.get(IPropertyService.class);
        return propertyService;
    }

    public static boolean isLDAPSupported() {
        return props().isTrue("ldap.authorization");
    }

    /**
     * Writes to local preferences first, so the value is kept even when no attribute is configured
     * or the directory write below throws.
     */
    public static void saveCertification(LoginData loginData) {
        saveToRegistry(loginData);

        String quiz = props().getOrDefault("ldap.quizResultsAttribute", "");
        if (quiz.isEmpty()) {
            log.warn("quizResultsAttribute is not set. Not saving certification results");
            return;
        }

        log.warn("Saving certification results to custom LDAP attribute: " + quiz);
        IADsContainer container = getContainer();
        IADsUser iaDsUser = getADUser(container);
        // put only stages the value on the ADSI object, and nothing reaches the directory until
        // setInfo runs.
        iaDsUser.put(quiz, loginData.getCertification().toString());

        log.warn("Trying to save certification results...");
        iaDsUser.setInfo();
        log.warn("Saving certification results is successful");
    }

    private static void saveToRegistry(LoginData loginData) {
        String s = loginData.getCertification().toString();
        // Encrypts only when LoginTaskUtil.USE_ENCODED_LOCAL_PREFS is set, and loadFromRegistry
        // checks the same flag to read the value back.
        props().savePrefs(certPrefName, LoginTaskUtil.USE_ENCODED_LOCAL_PREFS ? EncDec.encrypt(s) : s);
    }

    private static String loadFromRegistry() {
        String s = props().loadPrefs(certPrefName);
        // An empty stored value is returned without decrypting, so callers can test isEmpty and
        // build an empty JSONObject instead of parsing.
        String res = s.isEmpty() ? s : LoginTaskUtil.USE_ENCODED_LOCAL_PREFS ? EncDec.decrypt(s) : s;
        log.warn("Loading certification results from registry: " + res);
        return res;
    }

    /**
     * Returns the certification JSON from the configured attribute, or from local preferences when
     * no attribute is configured or reading it fails. It returns an empty object when neither
     * holds anything.
     */
    public static JSONObject loadCertification(IADsUser iaDsUser) {
        String quiz = props().getOrDefault("ldap.quizResultsAttribute", "");
        if (quiz.isEmpty()) {
            log.warn("quizResultsAttribute is not set. Not loading certification results");
            String s = loadFromRegistry();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }

        log.warn("Loading certification results from custom LDAP attribute: " + quiz);
        Object attributeValue;
        try {
            attributeValue = iaDsUser.get(quiz);
            String quizResults = attributeValue.toString();
            return new JSONObject(quizResults);
        } catch (Throwable e) {
            log.warn("Certification results don't exist or incorrect");
            String s = loadFromRegistry();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }
    }


    /**
     * Construct new loginData
     */
    public static LoginData getLoginData() throws Exception {
        serverAddress = props().getOrDefault("ldap.defaultServerAddress", "");
        log.warn("Getting login data from LDAP directory");
        try {
            IADsContainer container = getContainer();
            Object[] groups = getCurrentUsersGroups(container);
            log.warn("Current user is member of: " + Arrays.toString(groups));
            IADsUser iaDsUser = getADUser(container);

            // Returns null after showing a dialog rather than throwing, so callers must treat null
            // as a refused login.
            if (!isUserInGroup(iaDsUser, allowedGroup)) {
                log.error("User is not a member of licensed group " + allowedGroup);
                Message.error("Login not allowed", "You are not a member of licensed group. Please contact the system administrator");
                return null;
            }

            log.warn("User " + iaDsUser.name() + " is member of group " + allowedGroup + ". Creating loginData...");

            // The token and license JSON are fixed literals, and only the email, full name and
            // certification come from the directory. access_token is an empty string, which is
            // non-null, so LoginContext.isLoggedIn counts this session as logged in.
            // JSONObject.quote escapes the directory values so that a quote in a name cannot break
            // the JSON.
            LoginData loginData = new LoginData(
                    new JSONObject("{\"access_token\":\"\",\"refresh_token\":\"\",\"scope\":\"public\",\"created_at\":2557396816,\"token_type\":\"bearer\",\"expires_in\":72000}"),
                    new JSONObject("{\"provider\":\"ldap\",\"role_id\":-1,\"id\":-1,\"email\":" +
                            JSONObject.quote(getUserEmail(iaDsUser)) + ",\"activated\":true, \"person\":{\"first_name\": " +
                            JSONObject.quote(getUserName(iaDsUser)) + "}}"),
                    new JSONObject("{\"result\":\"license_active\",\"expires_at\":\"3030-01-01\"}"),
                    loadCertification(iaDsUser)
            );
            loginData.setUseLDAPAuthentication(true);
            return loginData;
        } catch (Throwable e) {
            // Shows the failure and then rethrows the same exception, so the caller still sees it.
            log.error("Error getting LDAP user", e);
            Message.exception("Failed to connect to Active Directory. Does this machine belong to Active Directory?", e);
            throw e;
        }
    }

    /**
     * Returns the placeholder "<not set>" whenever reading the property raises ComException;
     * getUserName below does the same for the full name.
     */
    private static String getUserEmail(IADsUser iaDsUser) {
        try {
            return iaDsUser.emailAddress();
        } catch (ComException e) {
            return "<not set>";
        }
    }

    private static String getUserName(IADsUser iaDsUser) {
        try {
            return iaDsUser.fullName();
        } catch (ComException e) {
            return "<not set>";
        }
    }

    /**
     * Compares the first cn value of each group the user belongs to, ignoring case, and stops at
     * the first match. A group whose cn comes back null is skipped.
     */
    public static boolean isUserInGroup(IADsUser user, String group) {
        log.warn("Checking if user " + user.name() + " is in group " + group);
        IADsMembers groups = user.groups();
        boolean isMember = false;
        for (Com4jObject obj : groups) {
            IADsGroup adsGroup = obj.queryInterface(IADsGroup.class);
            Object cn = adsGroup.getEx("cn");
            if (cn == null) continue;
            log.warn("GetEx(cn): " + cn.toString());
            // getEx returns attribute values as an array, so only its first element is taken as
            // the group name.
            String name = (String) ((Object[]) cn)[0];
            log.warn("User is member of " + name);
            if (name.equalsIgnoreCase(group)) {
                isMember = true;
                break;
            }
        }
        log.warn("Check result = " + isMember);
        return isMember;
    }

    /**
     * Binds the user object through an LDAP path built from the server address and the
     * distinguishedName found by a new directory search.
     */
    public static IADsUser getADUser(IADsContainer container) {
        String userDN = getADUserDN(container);
        log.warn("Looking for: " + userDN);

        IADsUser iaDsUser = COM4J.getObject(IADsUser.class,
                "LDAP://" + serverAddress + getADUserField("distinguishedName"),
                null);
        log.warn("Got user: " + iaDsUser.name());
        return iaDsUser;
    }

    private static String getADUserDN(IADsContainer container) {
        return getADUserField("distinguishedName");
    }

    private static String getADUserCN(IADsContainer container) {
        return getADUserField("cn");
    }

    /**
     * Searches for the current Windows account and returns the first requested column of the first
     * matching record as a string. It returns an empty string when no user is found.
     */
    private static String getADUserField(String fieldName) {
        String query = "(&(sAMAccountName=" + getWinUserName() +  ")(objectCategory=person))";
        Fields qryFields = search(query, fieldName);
        if (qryFields == null) return "";

        Field field = qryFields.item(0);

        return field.value().toString().replaceAll(", ", "\\, ");
    }

    /**
     * Returns the memberOf values of the current account, or an empty array when no user is found.
     * It is used here only for logging.
     */
    private static Object[] getCurrentUsersGroups(IADsContainer container) {

        String query = "(&(sAMAccountName=" + getWinUserName() +  ")(objectCategory=person))";
        String fields = "memberOf";
        Fields qryFields = search(query, fields);
        if (qryFields == null) return new Object[]{};

        Field field = qryFields.item(0);

        return (Object[]) field.value();
    }

    /**
     * Opens a new ADO connection on every call. The command uses the ADO LDAP dialect
     * "<base>;filter;attributes;scope" with subtree scope. It returns the fields of the current,
     * first record, or null once the error dialog has been shown.
     */
    public static Fields search(String query, String fields) {
        _Connection conn = ClassFactory.createConnection();
        conn.provider("ADsDSOObject");
        conn.open("Active Directory Provider", "", "", -1);

        _Command cmd = ClassFactory.createCommand();
        cmd.activeConnection(conn);

        log.warn("Searching: " + query);

        cmd.commandText("<LDAP://" + serverAddress + getNamingContext() + ">;" + query + ";" + fields + ";subTree");
        _Recordset rs = cmd.execute(null, Variant.getMissing(), -1);
        log.warn("Found " + rs.recordCount() + " users");

        if (rs.recordCount() == 0) {
            log.error("User not found in Active Directory");
            Message.error("Active directory error", "Failed to find current user in Active Directory. Does this machine belong to Active Directory?");
            return null;
        }
        return rs.fields();
    }

    public static String getWinUserName() {
        // NTSystem reports the name and domain of the Windows logon that runs this process.
        NTSystem ntSystem = new NTSystem();
        String userName = ntSystem.getName();
        log.warn("Domain " + ntSystem.getDomain() + ", username: " + userName);
        return userName;
    }

    /**
     * A non-empty ldap.defaultNamingContext property overrides the lookup; otherwise the
     * defaultNamingContext attribute is read from RootDSE without a server part.
     */
    private static String getNamingContext() {
        // Query the RootDSE object
        String defaultNamingContext = props().getOrDefault("ldap.defaultNamingContext", "");
        if (!defaultNamingContext.equals("")) {
            log.warn("defaultNamingContext is set in properties: " + defaultNamingContext);
        } else {
            IADs rootDSE = COM4J.getObject(IADs.class, "LDAP://RootDSE", null);

            // Get the default naming context
            defaultNamingContext = (String) rootDSE.get("defaultNamingContext");
            log.warn("Got defaultNamingContext from RootDSE: " + defaultNamingContext);
        }
        return defaultNamingContext;
    }

    public static IADsContainer getContainer() {
        // Binds the container at the root of the naming context, on the server given by
        // serverAddress when one is set.
        IADsContainer container = COM4J.getObject(IADsContainer.class, "LDAP://" + serverAddress + getNamingContext(), null);
        log.warn("Got container: " + container);
        return container;
    }

}
