/*
 * Background task that restores the saved login from local preferences, refreshes it and reports
 * the license state as a LicenseStatus. call decodes and parses the stored JSON and puts the
 * refreshed login into LoginContext. Then checkLicense decides whether to query the server again
 * and classifies the days left before expiry. Statuses that need attention trigger a support email
 * that includes the expiry time.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientException;
import com.oe.common.util.EncDec;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.ServiceUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckLicenseTask extends CommonTask<CheckLicenseTask.LicenseStatus> {
	private static final Logger log = LoggerFactory.getLogger(CheckLicenseTask.class);

	/**
	 * LICENSE_ACTIVE_FOR_PRODUCT is matched case-insensitively against the result field of the
	 * server's license response.
	 */
	public static String LICENSE_EXCEEDED_FOR_PRODUCT="licence_exceeded";
	public static String LICENSE_ACTIVE_FOR_PRODUCT="license_active";
	public static String LICENSE_USER_NOT_ACTIVATED_FOR_PRODUCT="license_user_not_activated";
	public static String LICENSE_USER_NOT_FOUND="license_user_not_found";
	public static String LICENSE_LICENSE_NOT_FOUND="license_license_not_found";
	public static String LICENSE_USER_NOT_ACTIVE="license_user_not_active";
	public static String LICENSE_ACCOUNT_NOT_ACTIVE="license_account_not_active";



	private LoginData loginData;


	public enum LicenseStatus {
		OK, EXPIRES_SOON, EXPIRED, NOT_SAVED, INCORRECT

	}

	public static int CHECK_INTERVAL_DAYS = 3;

	public static int FAILS_ALLOWED = 3;

	/**
	 * An expiry closer than this many whole days yields EXPIRES_SOON.
	 */
	private static int WARNING_INTERVAL_DAYS = 10;

	private final IPropertyService propertyService;

	private Instant nextLicenseCheck;

	private final String productName;
	public CheckLicenseTask(String productName) {
		super("CheckLicenseTask", "run");
		this.productName=productName;
		propertyService = ServiceUtil.get(IPropertyService.class);
	}

	@Override
	protected CheckLicenseTask.LicenseStatus call() throws Exception {
		String loginDataEnc = propertyService.loadPrefs("loginData");
		// A missing saved login, a failed decryption or a refresh that yields nothing all report
		// NOT_SAVED rather than an error.
		if (loginDataEnc.isEmpty()) {
			return LicenseStatus.NOT_SAVED;
		}

		String decrypt = LoginTaskUtil.USE_ENCODED_LOCAL_PREFS ? EncDec.decrypt(loginDataEnc) : loginDataEnc;
		if (decrypt == null) {
			return LicenseStatus.NOT_SAVED;
		}
		try {
			JSONObject ld = new JSONObject(decrypt);
			if (ld.isNull("auth") || ld.isNull("user")) {
				return LicenseStatus.NOT_SAVED;
			}
			JSONObject user = ld.getJSONObject("user");
			JSONObject auth = ld.getJSONObject("auth");
			// getJSONObject throws JSONException when license or certification is absent, so such
			// data is reported as INCORRECT.
			JSONObject license = ld.getJSONObject("license");
			JSONObject certification = ld.getJSONObject("certification");
			loginData = new LoginData(auth, user, license,certification);
			Optional<LoginData> freshLoginData = LoginTaskUtil.freshen(loginData);
			if (!freshLoginData.isPresent()){
				return LicenseStatus.NOT_SAVED;
			}
			LoginContext.inst().setAuthUser(freshLoginData.get());
		} catch (JSONException ex) {
			return LicenseStatus.INCORRECT;
		}

		LicenseStatus status = checkLicense(loginData);

		// INCORRECT can reach this point only from checkLicense, because a parse failure above
		// returns early. A failure to send the email is logged and does not change the returned
		// status.
		if (status.equals(LicenseStatus.EXPIRED) || status.equals(LicenseStatus.EXPIRES_SOON) || status.equals(LicenseStatus.INCORRECT)) {
			try {
				RestClient.sendSupportEmail("Status for License "+propertyService.get("license.key"),
						"Current license status: " + status.name() +
								", expires at " + DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((
								LocalDateTime.ofInstant(
										loginData.getLicenseExpirationTime(),
										ZoneId.systemDefault()))));
			} catch (Exception e) {
				log.error("Error sending support email ", e);
			}
		}
		return status;
	}

	/*
	 * Checks if license is expired and needs to be re-checked. If need to check
	 * make REST call to server. Returns LicenseStatus summary if license is valid.
	 */
	private LicenseStatus checkLicense(LoginData loginData) {
		// Preference n holds the instant of the next server check in ISO-8601 form. A missing or
		// unparsable value becomes Instant.MIN, which forces a check now.
		String n = LoginTaskUtil.USE_ENCODED_LOCAL_PREFS ? EncDec.decrypt(propertyService.loadPrefs("n"))
				: propertyService.loadPrefs("n");

		try {
			nextLicenseCheck = (n == null) ? Instant.MIN : Instant.parse(n);
		} catch (DateTimeParseException e) {
			nextLicenseCheck = Instant.MIN;
		}
		if (nextLicenseCheck.isBefore(Instant.now())) {
			try {
				JSONObject licenseJson= LoginTaskUtil.updateLicenseFromServer(loginData, productName);
				// License attributes are updated only for an active result. Other results still
				// pass if expires_at is present, and then the expiry already held in loginData is
				// used.
				if (licenseJson.getString("result").equalsIgnoreCase(LICENSE_ACTIVE_FOR_PRODUCT)){
					loginData.setLicenseAttributes(licenseJson);
				}
				if (!licenseJson.has("expires_at")) {
					return LicenseStatus.INCORRECT;
				}
			} catch ( RestClientException|NotLoggedInException e) {
				log.error("Can't update license from server", e);
				return LicenseStatus.INCORRECT;
			}
		}

		// toDays truncates toward zero. So 9 days 23 hours gives 9 and EXPIRES_SOON, exactly 10
		// days gives OK, and 12 hours past expiry gives 0, so EXPIRED needs at least a full day
		// past expiry.
		long daysToExpire = Duration.between(Instant.now(), loginData.getLicenseExpirationTime()).toDays();

		if (daysToExpire < 0) {
			return LicenseStatus.EXPIRED;
		} else if (daysToExpire < WARNING_INTERVAL_DAYS) {
			return LicenseStatus.EXPIRES_SOON;
		}
		return LicenseStatus.OK;
	}

	public LoginData getLoginData() {
		return loginData;
	}
}
