/*
 * Declares access to string settings with typed defaults, plus a separate preferences store with
 * save, load and login-data clearing.
 */
package com.oe.common.services;

public interface IPropertyService {
    void save();

    boolean isTrue(String key);

    void put(String key,String value);

    String get(String key);

    String getOrDefault(String key,String def);

    int getOrDefault(String key,int def);

    double getOrDefault(String key,double def);

    void savePrefs(String key,String data);

    String loadPrefs(String key);

    void clearLoginDataPrefs();
}
