/*
 * Gives the library the host application's document suffix, document version range and short name.
 */
package com.oe.common.services;

/**
 * Constants of the application that uses this library.
 */
public interface IConstService {

	String getDocSuffix();

	int getDocVersionMin();

	int getDocVersionMax();

	String getAppShortName();
}
