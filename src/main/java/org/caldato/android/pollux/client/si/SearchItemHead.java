/*
 * Services a search item asks of its hosting screen: inflating layouts, unique ids, text resources
 * and the scroll view, plus immediate, deferred and predictive searches.
 */
package org.caldato.android.pollux.client.si;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.caldato.android.pollux.PolluxApplication;

public interface SearchItemHead {

	void doSearchPredictive(PredictiveSet predictiveSet, String key, String partValue, boolean full);

	PolluxApplication getPolluxApplication();
	
	CharSequence getText(int resId);
	
	View inflate(int layoutId, ViewGroup parent);

	int getUniqueId();
	
	void setAdVisible(boolean visible);
	
	ScrollView getScrollView();
	
	void doDeferredSearch();

	void doSearchAndShow();
	
	void setLastSearchItem(SearchItem item);

	/**
	 * Receives the elements produced by a predictive search.
	 */
	public interface PredictiveSet {
		public void setElements(String[] elements);
	}

}
