/*
 * Gives every manager the ResourceHolder interface by forwarding each getter to the holder it was
 * built with. A manager can therefore be handed on as a holder itself, and its lookups reach the
 * same objects as the holder's at the time of the call.
 */
package org.caldato.android.pollux.manager;

import android.content.Context;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.util.Mapper;

/**
 * Base of the managers: every getter is passed on to the holder at each call and never cached,
 * because the application builds its managers one after the other and some are still null while
 * the earlier ones are constructed. Only the Mapper, which is built first, is kept in m.
 */
public abstract class ResourceAdapter implements ResourceHolder {

	/**
	 * The object every getter forwards to; it is set once in the constructor and never replaced.
	 */
	private final ResourceHolder holder;
	protected final Mapper m;

	protected ResourceAdapter(ResourceHolder holder) {
		this.holder = holder;
		// Read once in the constructor, so the holder's Mapper must already exist when a subclass
		// is built; if it were null here, m would stay null even after getMapper() returns a
		// value.
		m = holder.getMapper();
	}

	@Override
	public Mapper getMapper() {
		return holder.getMapper();
	}

	@Override
	public PolluxApplication getPolluxApplication() {
		return holder.getPolluxApplication();
	}

	@Override
	public PrefsHolder getPrefsHolder() {
		return holder.getPrefsHolder();
	}

	@Override
	public UIFactory getUiFactory() {
		return holder.getUiFactory();
	}

	@Override
	public Executor getExecutor() {
		return holder.getExecutor();
	}

	@Override
	public ConfigHolder getConfigHolder() {
		return holder.getConfigHolder();
	}

	@Override
	public DatabaseHolder getDatabaseHolder() {
		return holder.getDatabaseHolder();
	}

	@Override
	public BundleBuilder getBundleBuilder() {
		return holder.getBundleBuilder();
	}

	@Override
	public Context getApplicationContext() {
		return holder.getApplicationContext();
	}

}
