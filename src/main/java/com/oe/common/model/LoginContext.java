/*
 * Process-wide singleton holding the login state: email, user state, unauthenticated and
 * authenticated LoginData, and the auth service. The authenticated user sits in a JavaFX
 * ObjectProperty, so listeners can follow login changes through authUserProperty. isLoggedIn,
 * isExpired and getCurrentUserId are all derived from that property. clear resets every field and
 * also erases the stored login preferences.
 */
package com.oe.common.model;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import java.time.Instant;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginContext {
    private final static Logger log = LoggerFactory.getLogger(LoginContext.class);
    private final IPropertyService propertyService;

    /**
     * Created eagerly when the class loads, and the constructor fetches the property service at
     * that point, so ServiceUtil must already be able to supply it.
     */
    private static LoginContext instance = new LoginContext();
    private String email;
    private UserState userState;
    private LoginData unAuthUser;
    private ObjectProperty<LoginData> authUser = new SimpleObjectProperty<>(null);
    private AuthService authService;

    public static LoginContext inst() {
        return instance;
    }

    private LoginContext() {
        propertyService = ServiceUtil.get(IPropertyService.class);
    }

    public UserState getUserState() {
        return userState;
    }

    public void setUserState(UserState us) {
        userState = us;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public LoginData getUnAuthUser() {
        return unAuthUser;
    }

    public void setUnAuthUser(LoginData user) {
        unAuthUser = user;
    }

    public LoginData getAuthUser() {
        return authUser.get();
    }

    public void setAuthUser(LoginData user) {
        this.authUser.set(user);
    }

    public AuthService getAuthService() {
        return authService;
    }

    public ObjectProperty<LoginData> authUserProperty() {
        return authUser;
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    public String calcUnauthenticatedUserPassword() {
        String d = "UNAUTHENTICATED_USER_PASSWORD";

        return d;
    }

    /**
     * Builds the address from the license.key property, so an empty key gives an address that
     * starts with "@". The overload below takes the key directly.
     */
    public String calcUnauthenticatedUserEmail() {
        IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
        String licenseKey = propertyService.getOrDefault("license.key", "");

        return licenseKey + "@anonymous-login.example";
    }

    public String calcUnauthenticatedUserEmail(String licenseKey) {
        return licenseKey + "@anonymous-login.example";
    }

    /**
     * Needs only a non-null token, so the empty token of LDAP login data counts. Expiry is not
     * checked here; isExpired covers it.
     */
    public boolean isLoggedIn() {
        return authUser.get() != null && authUser.get().getAuthToken() != null;
    }

    /**
     * A missing user or a missing expiration counts as expired, and so does an expiration strictly
     * before the current instant.
     */
    public boolean isExpired() {
        return authUser.get() == null ||
                authUser.get().getAuthExpiration() == null ||
                authUser.get().getAuthExpiration().isBefore(Instant.now());
    }

    public long getCurrentUserId() {
        // Returns 0 when nobody is authenticated.
        if (authUser.get() == null) return 0;

        return authUser.get().getUser().getId();
    }

    public void clear() {
        this.email = null;
        this.userState = null;
        this.unAuthUser = null;
        this.authUser.set(null);
        this.authService = null;
        // Also clears the persisted login data, so the next start does not restore this session.
        propertyService.clearLoginDataPrefs();

        System.gc();
    }
}
