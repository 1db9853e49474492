package com.selnevan.ello.ngn.services;

/**
 * Key-value settings service. CallLogObserver reads GENERAL_APPLICATION_INIT_DONE through
 * getBoolean, passing NgnConfig.DEFAULT_INIT_DONE as the fallback.
 */
public interface Preferences extends BaseService {
	void apply();

	boolean commit();

	float getFloat(String key, float defaultValue);

	int getInt(String key, int defaultValue);

	long getLong(String key, long defaultValue);

	void setString(String key, String value);

	void setStringEntry(String group, String key, String value);

	boolean storeLong(String key, long value, boolean commit);

	boolean storeString(String key, String value, boolean commit);

	boolean getBoolean(String key, boolean defaultValue);

	boolean storeBoolean(String key, boolean value, boolean commit);

	boolean putFloat(String key, float value);

	boolean putLong(String key, long value);

	boolean putString(String key, String value);

	boolean putBoolean(String key, boolean value);

	String getString(String key, String defaultValue);

	String readString(String key, String defaultValue);

	boolean putInt(String key, int value);
}
