/*
 * Variadic debug, error and info logging methods, implemented by AbstractMapper.
 */
package org.caldato.android.core.simple;

public interface TracerHead {
	public void logd(Object ... parts);

	public void loge(Object ... parts);

	public void logi(Object ... parts);
}
