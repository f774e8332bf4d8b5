/*
 * Declares the getters through which code reaches the application's shared managers and its
 * Android context, so one reference is enough to find all of them.
 */
package org.caldato.android.pollux.manager;

import android.content.Context;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.util.Mapper;

/**
 * Access to the application-wide managers. Implemented by PolluxApplication, by ActivityRoot and,
 * through ResourceAdapter, by the managers themselves, so any of them can be handed on as holder.
 */
public interface ResourceHolder {

	/**
	 * ResourceAdapter reads this once in its constructor and keeps the result, so it has to return
	 * a value before any manager is built.
	 */
	Mapper getMapper();

	PolluxApplication getPolluxApplication();

	PrefsHolder getPrefsHolder();

	UIFactory getUiFactory();

	Executor getExecutor();

	ConfigHolder getConfigHolder();

	DatabaseHolder getDatabaseHolder();

	/**
	 * Returns a new, empty builder on every call.
	 */
	BundleBuilder getBundleBuilder();

	/**
	 * Supplied by ContextWrapper in PolluxApplication and ActivityRoot.
	 */
	Context getApplicationContext();

}
