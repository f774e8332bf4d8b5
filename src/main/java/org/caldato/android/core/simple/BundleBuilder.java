package org.caldato.android.core.simple;

import android.os.Bundle;

/**
 * Fluent wrapper around a single Bundle that is created here. Every put returns this so that calls
 * can be chained.
 */
public class BundleBuilder {

	private final Bundle object;

	public BundleBuilder() {
		object = new Bundle();
	}

	public BundleBuilder putAll(Bundle values) {
			object.putAll(values);
			return this;
		}

	public BundleBuilder put(String key, Bundle value) {
			object.putBundle(key, value);
			return this;
		}

	public BundleBuilder put(String key, WrappedBundle value) {
			object.putBundle(key, value.getHolder());
			return this;
		}

	public BundleBuilder put(String key, String value) {
			object.putString(key, value);
			return this;
		}

	public BundleBuilder put(String key, boolean value) {
			object.putBoolean(key, value);
			return this;
		}

	public BundleBuilder put(String key, int value) {
			object.putInt(key, value);
			return this;
		}

	public BundleBuilder put(String key, float value) {
			object.putFloat(key, value);
			return this;
		}

	public BundleBuilder put(String key, long value) {
			object.putLong(key, value);
			return this;
		}

	public BundleBuilder put(String key, int[] value) {
			object.putIntArray(key, value);
			return this;
		}

	public BundleBuilder put(String key, String[] value) {
			object.putStringArray(key, value);
			return this;
		}

	public BundleBuilder clear() {
			object.clear();
			return this;
		}

	public BundleBuilder clear(String key) {
			object.remove(key);
			return this;
		}

	public boolean isEmpty() {
		return object.isEmpty();
	}

	/**
	 * The same Bundle is returned on every call, so puts made after build still change what the
	 * caller holds.
	 */
	public Bundle build() {
		return object;
	}
}
