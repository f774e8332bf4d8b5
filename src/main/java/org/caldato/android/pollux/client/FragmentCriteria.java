/*
 * Builds one search item per "search"/"propertyElement" config bundle and stacks their views in
 * criteriaList. Each item's class is picked from the bundle's "type" by getSearchItem. Items call
 * back through the SearchItemHead methods: to get unique ids, to ask for predictive value lists,
 * to request deferred or immediate searches, and to report which item has focus. setupIntent
 * gathers every item's search string into prefixed criteria and reports whether they differ from
 * the previous call. On save, each item writes its own state into the shared bundle beside
 * uniqueIdIndex, and that bundle is replayed onto the new items during init.
 */
package org.caldato.android.pollux.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.si.ChapterSearchItem;
import org.caldato.android.pollux.client.si.CheckingSearchItem;
import org.caldato.android.pollux.client.si.LookupSearchItem;
import org.caldato.android.pollux.client.si.ScaleSearchItem;
import org.caldato.android.pollux.client.si.SearchItem;
import org.caldato.android.pollux.client.si.SearchItemHead;
import org.caldato.android.pollux.client.si.SeasonSearchItem;

/**
 * Fragment to display multi-way search selection
 * 
 */
public class FragmentCriteria extends FragmentRoot implements SearchItemHead {

	private final static String KEY_UNIQUEID_INDEX = "uniqueIdIndex";

	private final List<SearchItem> searchItems = new ArrayList<SearchItem>();

	/**
	 * Pending predictive requests keyed by their job token. Each entry is removed when its result
	 * arrives.
	 */
	private final Map<String, PredictiveSet> predictiveSets = new HashMap<String, PredictiveSet>();

	private SearchItem lastSearchItem;

	private LinearLayout criteriaList;

	private ScrollView criteriaScroll;

	private boolean inited;

	/**
	 * Counter behind getUniqueId. It is saved and restored so numbering carries on instead of
	 * restarting at 0.
	 */
	private int uniqueIdIndex;

	private Bundle lastSearch;

	/**
	 * Whole saved bundle, held until init creates the items that read their state from it.
	 */
	private Bundle lastRestoreState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			uniqueIdIndex = savedInstanceState.getInt(KEY_UNIQUEID_INDEX, 0);
			lastRestoreState = savedInstanceState;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflate(inflater, R.layout.fr_criteria, container);
		criteriaList = (LinearLayout) rootView.findViewById(R.id.criteriaList);
		criteriaScroll = (ScrollView) rootView.findViewById(R.id.criteriaScroll);
		getMapper().logd("FragmentCriteria.onCreateView", hashCode());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getUiFactory().setAdvertBottom(criteriaList, getActivityRoot());
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		for (SearchItem item : searchItems) {
			item.saveState(state);
		}
		state.putInt(KEY_UNIQUEID_INDEX, uniqueIdIndex);
	}

	/**
	 * Starts job to get lookup elements to use in dropdown
	 * 
	 * @param ps - PredictiveSet, where elements will be stored, and which will display them
	 * @param key - key of property to search its possible values
	 * @param partValue - input in property
	 */
	public void doSearchPredictive(PredictiveSet ps, String key, String partValue, boolean full) {
		// An empty key or empty partial value sends no job, so the set is left as it is.
		if (!Common.isEmptyNull(key) && !Common.isEmptyNull(partValue)) {
			BundleBuilder bb = new BundleBuilder();
			bb.put("key", key).put("criteria", partValue).put("full", full);
			// A random suffix gives separate tokens to concurrent requests for the same key. The
			// result bundle must return this token for predictiveSearchReceived to find the set.
			String predictiveSetKey = key + new Random().nextLong();
			bb.put("token", predictiveSetKey);
			predictiveSets.put(predictiveSetKey, ps);
			getActivityRoot().addJob("searchPredictive", bb.build());
		}
	}

	public void doSearchAndShow() {
		((ActivitySearch)getActivityRoot()).doSearchAndShow();
	}

	public void doDeferredSearch() {
		((ActivityListing)getActivityRoot()).doDeferredSearch();
	}

	/**
	 * Generate id to be recognized during saving/restoring metadata state
	 */
	public int getUniqueId() {
		// Post-increment, so the first id handed out is 0.
		return uniqueIdIndex++;
	}

	public ScrollView getScrollView() {
		return criteriaScroll;
	}

	public void setAdVisible(boolean show) {
		if (show)
			getUiFactory().activateAd(getActivityRoot());
		else
			getUiFactory().deactivateAd(getActivityRoot());
	}

	public void setLastSearchItem(SearchItem searchItem) {
		this.lastSearchItem = searchItem;
		if (lastSearchItem != null) {
			getMapper().logd("FragmentCriteria.setLastSearchItem", searchItem.getKey());
			lastSearchItem.receivedFocus();
		}
	}

	public void init() {
		getMapper().logd("FragmentCriteria.init>>", inited, searchItems.size());
		// Items are created only once, so repeated init calls add no duplicate views. initFinished
		// is still signalled on every call.
		if (!inited) {
			for (WrappedBundle property : getConfigHolder().getConfig().getBundles("search", "propertyElement")) {
				SearchItem item = getSearchItem(property.getString("type"));
				if (item != null) {
					item.setup(property, this);
					if (lastRestoreState != null)
						item.restoreState(lastRestoreState);
					criteriaList.addView(item.getView(criteriaList));
					searchItems.add(item);
				}
			}
			inited = true;
		}
		getMapper().logd("FragmentCriteria.init<<", inited, searchItems.size());
		((ActivitySearch) getActivityRoot()).initFinished();
	}

	public boolean clear() {
		getMapper().logd("FragmentCriteria.clear");
		boolean changed = false;
		for (SearchItem searchItem : searchItems) {
			// Uses a non-short-circuit OR so that every item is cleared, even after one has
			// already reported a change.
			changed |= searchItem.clear();
		}
		return changed;
	}

	public boolean isOnlyOneProperty() {
		return searchItems.size() == 1;
	}

	/**
	 * Passes received predictive results to the set that requested them
	 */
	public void predictiveSearchReceived(Bundle data) {
		// Each token is served once, because its entry is removed while the result is delivered.
		predictiveSets.remove(data.getString("token")).setElements(data.getStringArray("result"));
	}

	/**
	 * Generate search data
	 * 
	 * @param bb - builder receiving the criteria bundle
	 * @return true if criteria differ from the last search
	 */
	public boolean setupIntent(BundleBuilder bb) {
		boolean result = false;
		Bundle b = new Bundle();
		for (SearchItem item : searchItems) {
			String ss = item.getSearchString();
			if (ss != null && ss.trim().length() > 0) {
				// Checks the prefixes. "-rose-" is stored under "=key" as "rose", "~ros" under
				// "~key" as "ros", and anything else under "+key" unchanged. The lengths are
				// measured after trimming, so a lone "-" or "~" falls to the "+" branch.
				if (ss.trim().length() > 1 && ss.charAt(0) == '-' && ss.charAt(ss.length() - 1) == '-') {
					// value enclosed in '-' is searched as exact match
					b.putString("=" + item.getKey(), ss.substring(1, ss.length() - 1));
				} else if (ss.trim().length() > 1 && ss.charAt(0) == '~') {
					b.putString("~" + item.getKey(), ss.substring(1));
				} else {
					b.putString("+" + item.getKey(), ss);
				}
			}
		}
		// If the keys and values match the previous criteria, the method returns false and leaves
		// bb unchanged. Two empty sets also count as equal, but the very first call always returns
		// true because lastSearch is still null.
		if (lastSearch != null && lastSearch.size() == b.size()) {
			Object[] lastKeys = lastSearch.keySet().toArray();
			Object[] keys = b.keySet().toArray();
			Arrays.sort(lastKeys);
			Arrays.sort(keys);
			if (Arrays.equals(lastKeys, keys)) {
				boolean same = true;
				for (String key : lastSearch.keySet()) {
					same = lastSearch.get(key).equals(b.get(key));
					if (!same)
						break;
				}
				if (same)
					return result;
			}
		}
		bb.put("criteria", b);
		lastSearch = b;
		result = true;
		return result;
	}

	public void onKeyboardChange(boolean isVisible) {
		getMapper().logd("FragmentCriteria.onKeyboardShown", isVisible);
		if (isVisible && lastSearchItem != null)
	 		lastSearchItem.scrollProper();
		invalidateTextViews(criteriaList);
	}

	/**
	 * A null type counts as "check". A mapper parameter "searchItem_<type>" names a class that
	 * replaces the built-in item, and a failure to create it is logged and gives null. Unknown
	 * types also give null, and init skips them.
	 */
	private SearchItem getSearchItem(String type) {
		if (type == null)
			type = "check";
		String clazz = getMapper().getParameter("searchItem_" + type);
		if (clazz != null) {
			try {
				return (SearchItem)Class.forName(clazz).newInstance();
			} catch (Exception e) {
				getMapper().loge("FragmentCriteria.getSearchItem SearchElement cannot be created", clazz, type, e);
			}
		} else if ("check".equals(type)) {
			return new CheckingSearchItem();
		} else if ("season".equals(type)) {
			return new SeasonSearchItem();
		} else if ("scale".equals(type)) {
			return new ScaleSearchItem();
		} else if ("chapter".equals(type)) {
			return new ChapterSearchItem();
		} else if ("lookup".equals(type)) {
			return new LookupSearchItem();
		}
		getMapper().loge("FragmentCriteria.getSearchItem SearchElement cannot be created", type);
		return null;
	}

}
