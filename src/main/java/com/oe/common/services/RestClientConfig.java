/*
 * Jersey client settings that use one timeout, read as a whole number of milliseconds, for both
 * connecting and reading.
 */
package com.oe.common.services;

import com.oe.common.util.ServiceUtil;

import org.glassfish.jersey.client.ClientConfig;

/**
 * Jersey client configuration: connect and read timeouts from the setting client.timeout.ms.
 */
public class RestClientConfig extends ClientConfig {

	public RestClientConfig() {
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		// Without a property service, or with the key unset, the timeout is 0, which Jersey takes
		// as waiting without limit.
		int timeout = prop == null ? 0 : prop.getOrDefault(ClientProperties.KEY_REST_CLIENT_TIMEOUT, 0);
		// The Jersey class is named in full because the plain name ClientProperties here means
		// this package's own class, which holds the timeout key.
		property(org.glassfish.jersey.client.ClientProperties.CONNECT_TIMEOUT, timeout);
		property(org.glassfish.jersey.client.ClientProperties.READ_TIMEOUT, timeout);
	}
}
