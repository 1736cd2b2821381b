/*
 * Keeps one instance per Class key in a ConcurrentHashMap, so registration and lookup may come
 * from different threads; a later register for the same type replaces the earlier instance.
 */
package com.oe.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service locator: the application registers its service instances by type before Const,
 * LoginContext, DocumentManager, ProjectManager or ProjectPresenter load, since their static
 * initialisers read services.
 */
public class ServiceUtil {

	private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

	public static <T> void register(Class<T> type, T instance) {
		services.put(type, instance);
	}

	/**
	 * @return the registered instance, or null when none is registered for the type
	 */
	public static <T> T get(Class<T> type) {
		// Class.cast passes null through, so an unregistered type yields null rather than an
		// exception.
		return type.cast(services.get(type));
	}
}
