/*
 * Fluent helper that fills one Android Bundle through chained put and clear calls, each returning
 * the builder itself.
 */
package org.caldato.android.core.simple;

import android.os.Bundle;

public class BundleBuilder {

	/**
	 * build returns this same instance rather than a copy, so changes made through the builder
	 * after build still show in the returned Bundle.
	 */
	private final Bundle bundle;

	public BundleBuilder() {
		bundle = new Bundle();
	}

	public BundleBuilder putAll(Bundle values) {
			bundle.putAll(values);
			return this;
		}

	public BundleBuilder put(String key, Bundle value) {
			bundle.putBundle(key, value);
			return this;
		}

	/**
	 * Nests the Bundle returned by value.getHolder() under key.
	 */
	public BundleBuilder put(String key, WrappedBundle value) {
			bundle.putBundle(key, value.getHolder());
			return this;
		}

	public BundleBuilder put(String key, String value) {
			bundle.putString(key, value);
			return this;
		}

	public BundleBuilder put(String key, boolean value) {
			bundle.putBoolean(key, value);
			return this;
		}

	public BundleBuilder put(String key, int value) {
			bundle.putInt(key, value);
			return this;
		}

	public BundleBuilder put(String key, float value) {
			bundle.putFloat(key, value);
			return this;
		}

	public BundleBuilder put(String key, long value) {
			bundle.putLong(key, value);
			return this;
		}

	public BundleBuilder put(String key, int[] value) {
			bundle.putIntArray(key, value);
			return this;
		}

	public BundleBuilder put(String key, String[] value) {
			bundle.putStringArray(key, value);
			return this;
		}

	public BundleBuilder clear() {
			bundle.clear();
			return this;
		}

	/**
	 * Removes only the given key; clear() empties the whole bundle.
	 */
	public BundleBuilder clear(String key) {
			bundle.remove(key);
			return this;
		}

	public boolean isEmpty() {
		return bundle.isEmpty();
	}

	public Bundle build() {
		return bundle;
	}
}
