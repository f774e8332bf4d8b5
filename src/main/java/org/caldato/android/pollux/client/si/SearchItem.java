/*
 * Contract every search criterion meets: building its view, saving and restoring state in a
 * Bundle, producing its search string and clearing itself.
 */
package org.caldato.android.pollux.client.si;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.caldato.android.core.simple.WrappedBundle;

public interface SearchItem {

	void receivedFocus();

	void scrollProper();
	
	String getSearchString();
	
	String getKey();
	
	View getView(ViewGroup parent);

	void saveState(Bundle state);

	void restoreState(Bundle state);

	void setup(WrappedBundle config, SearchItemHead head);

	boolean clear();

}
