/*
 * Holds what all search items share. setup stores the propertyElement config and the head, derives
 * the key and a title, and fetches the Mapper. getView builds the row lazily through the
 * subclass's setupView. Every resource getter goes through head, so setup must run before any of
 * them, getView included.
 */
package org.caldato.android.pollux.client.si;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.manager.ConfigHolder;
import org.caldato.android.pollux.manager.PrefsHolder;
import org.caldato.android.pollux.manager.UIFactory;
import org.caldato.android.pollux.util.Mapper;

/**
 * Base of the search items: keeps the "search/propertyElement" config and the head, and reaches
 * the resources through the head's application (items are made by reflection, with no holder).
 */
public abstract class AbstractSearchItem implements SearchItem {

	/**
	 * The propertyElement bundle this item was set up with.
	 */
	protected WrappedBundle config;

	protected SearchItemHead head;

	/**
	 * Property key: the index field, the config "property" key and the prefix of the state keys.
	 */
	protected String key;

	/**
	 * Localised title shown on the row; never null.
	 */
	protected String title;

	/**
	 * The row view, made by setupView.
	 */
	protected View propertyView;

	protected Mapper m;

	public void setup(WrappedBundle config, SearchItemHead head) {
		this.config = config;
		this.head = head;
		// This needs head, which the line above sets, because getPolluxApplication reads it.
		m = getPolluxApplication().getMapper();
		key = config.getString("key");
		// the element's own title, else the text of its property, else the key itself
		title = getUiFactory().getLocalisedStringWithLegacy(config, "title");
		// Example: an element with no "title" takes its title from the property config under its
		// key; if both are missing, the key itself is shown.
		if (title == null)
			title = getUiFactory().getLocalisedStringWithLegacy(getConfigHolder().getConfig(), "property", key, "text");
		if (title == null)
			title = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The row is built on the first call only.
	 */
	public View getView(ViewGroup parent) {
		// Later calls return the same view even for another parent; the parent matters only for
		// the first build.
		if (propertyView == null)
			setupView(parent);
		return propertyView;
	}

	/**
	 * Builds propertyView.
	 */
	protected abstract void setupView(ViewGroup parent);

	/**
	 * @return the selected values as text for the row
	 */
	protected abstract String getValuesString();

	protected PolluxApplication getPolluxApplication() {
		return head.getPolluxApplication();
	}

	protected UIFactory getUiFactory() {
		return getPolluxApplication().getUiFactory();
	}

	protected ConfigHolder getConfigHolder() {
		return getPolluxApplication().getConfigHolder();
	}

	protected PrefsHolder getPrefsHolder() {
		return getPolluxApplication().getPrefsHolder();
	}

	protected Context getApplicationContext() {
		return getPolluxApplication().getApplicationContext();
	}

}
