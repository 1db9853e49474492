/*
 * Declares a key-value preference store: typed getters that take defaults, several put, store and
 * set variants (some take a commit flag), a grouped string entry, a string pair with a password
 * argument, and apply and commit. The default methods at the end add no logic of their own and
 * only forward to the abstract ones.
 */
package com.selnevan.ello.ngn.services;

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

	boolean isSaved();

	void putStringPair(String key, String value, String password);

	boolean putStr(String key, String value);

	String getStringOrDefault(String key, String defaultValue);

	/** Stores value under key without committing (callers then call isSaved to commit). */
	boolean hasInt(String key, int value);

	boolean putStringFlag(String key, String value, boolean commit);

	boolean putBool(String key, boolean value);

	int getInt2(String key, int defaultValue);

	long getLong2(String key, long defaultValue);

	boolean putLongFlag(String key, long value, boolean commit);

	boolean putBooleanFlag(String key, boolean value, boolean commit);

	/**
	 * Reads through getBoolean with the same default.
	 */
	default boolean isFlagSet(String key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	/**
	 * save and saveChanges both only call commit.
	 */
	default boolean save() {
		return commit();
	}

	default boolean saveChanges() {
		return commit();
	}

	/**
	 * Delegates to putBool, not putBoolean.
	 */
	default boolean setBoolean(String key, boolean value) {
		return putBool(key, value);
	}

	/**
	 * Delegates to putBooleanFlag, passing commit through unchanged.
	 */
	default boolean setBooleanWithFlag(String key, boolean value, boolean commit) {
		return putBooleanFlag(key, value, commit);
	}
}
