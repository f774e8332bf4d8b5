/*
 * Shows a single text field for searching, with optional search, clear and mode buttons. It turns
 * the text into criteria for the hosting ActivityListing, whose doSearch or doDeferredSearch runs
 * the search. init reads edit, search and rootView, so it must run after onCreateView has inflated
 * the layout. setupIntent writes the typed text under a "~"-prefixed key for each field listed for
 * the current mode, together with an order value. The mode index is cycled by the prefs button and
 * stored in preferences on pause. The last searched text is kept in the saved state and put back
 * into the field when the view is recreated.
 */
package org.caldato.android.pollux.client;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.R;

/**
 * Allow simple search by text mask
 * 
 */
public class FragmentBrowse extends FragmentRoot implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {

	private EditText edit;

	/**
	 * When true, every text change asks the activity for a deferred search and the search button
	 * is hidden. setEditText clears it briefly so that setting the text from code does not start a
	 * search.
	 */
	private boolean instantSearch;

	private View search;

	private View clear;

	private View prefs;

	private View rootView;

	/**
	 * Trimmed, un-normalised input from the last setupIntent call, saved in the instance state and
	 * restored into the field.
	 */
	private String lastSearch;

	/**
	 * Makes the automatic search in init happen only on the first instant-mode call for this
	 * fragment instance.
	 */
	private boolean notFirst;

	/**
	 * Index into the config's "browse"/"mode" bundles, which pick the fields searched and the
	 * result order.
	 */
	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			lastSearch = Common.normText(savedInstanceState.getString("lastSearch"));
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fr_browse, container, false);
		search = rootView.findViewById(R.id.commandSearch);
		if (search != null)
			search.setOnClickListener(this);
		clear = rootView.findViewById(R.id.commandClear);
		if (clear != null)
			clear.setOnClickListener(this);
		prefs = rootView.findViewById(R.id.commandSearchPrefs);
		if (prefs != null)
			prefs.setOnClickListener(this);
		edit = (EditText) rootView.findViewById(R.id.browseText);
		edit.setOnEditorActionListener(this);
		setEditText(lastSearch);
		getMapper().logd("FragmentBrowse.onCreateView", hashCode());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getUiFactory().scaleElement(rootView);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("lastSearch", lastSearch);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPrefsHolder().put("browseSearchMode", mode);
	}

	@Override
	public void onClick(View v) {
		getMapper().logd("FragmentBrowse.onClick", v);
		v.setPressed(false);
		if (v == prefs) {
			// The index may now go past the last configured mode. setupLabelOnPrefs(true) wraps it
			// back to 0 or skips modes that are disabled.
			mode++;
			setupLabelOnPrefs(true);
			doSearch();
		} else if (v == clear) {
			if (edit.getText().toString().length() > 0) {
				// Worked out before clearing, because the text is gone afterwards. Whitespace-only
				// text gives the same trimmed criteria as empty text, so clearing it starts no
				// search.
				boolean searchNeeded = instantSearch && edit.getText().toString().trim().length() > 0;
				setEditText("");
				if (searchNeeded) {
					doSearch();
				}
			}
		} else if (v == search) {
			doSearch();
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Consumes every editor action on the field, so in instant mode the keyboard's search key
		// has no further effect.
		if (v.getId() == edit.getId()) {
			if (!instantSearch && EditorInfo.IME_ACTION_SEARCH == actionId) {
				onClick(search);
			}
			return true;
		} else {
			return false;
		}
	}

	public void afterTextChanged(Editable e) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (instantSearch) {
			doDeferredSearch();
		}
	}

	public void init() {
		getMapper().logd("FragmentBrowse.init");
		// With no search button the fragment always searches instantly. Otherwise the stored
		// "searchInstant" preference decides, falling back to the mapper parameter and then to
		// true.
		instantSearch = search == null
			? true
			: getPrefsHolder().get("searchInstant", getMapper().getParameter("searchInstant", true));
		if (instantSearch) {
			edit.addTextChangedListener(this);
			if (search != null)
				search.setVisibility(View.GONE);
		} else {
			edit.removeTextChangedListener(this);
			// search cannot be null here, because a missing button forces instantSearch to true.
			search.setVisibility(View.VISIBLE);
		}
		mode = getPrefsHolder().get("browseSearchMode", 0);
		setupLabelOnPrefs(false);
		if (!notFirst && instantSearch) {
			notFirst = true;
			doSearch();
        }
		rootView.setVisibility(View.VISIBLE);
	}

	public void setupIntent(BundleBuilder bb) {
		Bundle b = new Bundle();
		bb.put("criteria", b);
		String externalCriteria = getConfigHolder().getConfig().getString("criteria");
		if (!Common.isEmptyNull(externalCriteria)) {
			if (externalCriteria.startsWith("name:")) {
				// Handles "name:k=v|k=v", where each pair goes into the criteria unchanged. For
				// example, "name:id=7|lang=en" gives id "7" and lang "en". The field then shows
				// "?", and the method returns without an order and without updating lastSearch.
				for (String criterium : externalCriteria.substring(5).split("\\|")){
					String key = criterium.substring(0, criterium.indexOf('='));
					String value = criterium.substring(criterium.indexOf('=') + 1);
					b.putString(key, value);
				}
				setEditText("?");
				return;
			} else if (externalCriteria.startsWith("search:")) {
				// Handles "search:<mode>|<text>". For example, "search:2|rose" selects mode 2 and
				// puts "rose" in the field, and the normal criteria are then built from it.
				externalCriteria = externalCriteria.substring(7);
				mode = Integer.valueOf(externalCriteria.substring(0, externalCriteria.indexOf('|')));
				setupLabelOnPrefs(false);
				setEditText(externalCriteria.substring(externalCriteria.indexOf('|') + 1));
			}
		}
		String input = edit.getText().toString().trim();
		String order = getUiFactory().getLocalisedString(getConfigHolder().getConfig(), "browse", "mode", mode, "order");
		String keys = getUiFactory().getLocalisedStringWithLegacy(getConfigHolder().getConfig(), "browse", "mode", mode, "field");
		// The field list is comma-separated, and each field gets the same normalised input. For
		// example, fields "title,author" produce both "~title" and "~author".
		for (String key : keys.split(",")) {
			b.putString("~" + key, Common.normText(input));
		}
		bb.put("order", Common.normText(order, keys));
		lastSearch = input;
	}

	public void onKeyboardChange(boolean isVisible) {
		invalidateTextViews((ViewGroup) rootView);
	}

	/**
	 * Walks forward from the current mode to the first mode that exists and is enabled in the
	 * current language, and shows its title on the prefs view. A missing bundle wraps the index to
	 * 0 and a disabled mode is skipped. Suppose there are modes 0 to 2, mode 1 is disabled and the
	 * index is raised to 1: it moves to 2 and stops. Raising it again to 3 finds no bundle and
	 * resets it to 0. When next is false, a disabled stored mode is reset to 0 first. If prefs is
	 * null, mode is left unchecked.
	 */
	private void setupLabelOnPrefs(boolean next) {
		if (prefs != null) {
			WrappedBundle modeConfig = getConfigHolder().getConfig().getBundle("browse", "mode", mode);
			// switch to the first mode when the stored one is missing or not enabled in the current language
			if (modeConfig == null || !next && !getUiFactory().isConfigEnabledInCurrentLanguage(modeConfig))
				mode = 0;
			int lastMode = mode;
			while (true) {
				modeConfig = getConfigHolder().getConfig().getBundle("browse", "mode", mode);
				if (modeConfig == null) {
					mode = 0;
				} else if (getUiFactory().isConfigEnabledInCurrentLanguage(modeConfig)) {
					((TextView)prefs).setText(getUiFactory().getLocalisedString(modeConfig, "title"));
					break;
				} else {
					mode++;
				}
				// The walk came back to its starting mode without finding an enabled one, so it
				// falls back to mode 0.
				if (lastMode == mode) {
					getActivityRoot().showToast("No mode found to display");
					mode = 0;
					modeConfig = getConfigHolder().getConfig().getBundle("browse", "mode", mode);
					break;
				}
			}
		}
	}

	private void setEditText(String content) {
		if (content != null) {
			// setText calls onTextChanged straight away, so clearing the flag keeps programmatic
			// text from queuing a deferred search.
			boolean originalInstantSearch = instantSearch;
			instantSearch = false;
			edit.setText(content);
			instantSearch = originalInstantSearch;
		}
	}

	/**
	 * Assumes the host activity is an ActivityListing.
	 */
	private void doSearch() {
		((ActivityListing) getActivityRoot()).doSearch();
	}

	private void doDeferredSearch() {
		((ActivityListing) getActivityRoot()).doDeferredSearch();
	}

}
