/*
 * Shows the hits of a search as rows, loaded page by page. The activity calls prepareSearch before
 * the search job and receivedSearch with the ids. prepareFetch then builds the parameters for the
 * next page, and receivedFetch turns the reply into rows and banners. These steps share
 * lastResult, fetched and fetchPending: only receivedFetch advances fetched, and fetchPending
 * blocks a second request until the reply comes. Scrolling near the end starts the next fetch
 * through the activity. The ids and the visible count survive recreation through the saved state.
 */
package org.caldato.android.pollux.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.core.view.SmartScrollView;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.util.WrappedAdBitmap;

/**
 * List of the hits of the last search. The ids come with the search, the rows are fetched one
 * page at a time: the first page right after the search, the next ones when the list is scrolled
 * near its end.
 */
public class FragmentResults extends FragmentRoot implements View.OnClickListener, SmartScrollView.OnScrollListener {

	/**
	 * Number of hits asked by one fetch job.
	 */
	private static final int PAGE_SIZE = 20;

	private View rootView;

	private SmartScrollView resultScroll;

	private LinearLayout resultList;

	private View resultWait;

	/**
	 * Ids of the last search in their order; null before any search.
	 */
	private int[] lastResult;

	/**
	 * Number of ids of lastResult already fetched, i.e. the index of the next page.
	 */
	private int fetched;

	/**
	 * Number of hits visible when the state was saved. The first fetch after a restore asks them
	 * all, so the list gets back its length.
	 */
	private int restoreVisible;

	/**
	 * Set while a fetch job is on its way, so scrolling does not ask the same page again.
	 */
	private boolean fetchPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// keys IP_LASTRESULT and IP_RESULTVISIBLE
			lastResult = savedInstanceState.getIntArray("lastResult");
			restoreVisible = savedInstanceState.getInt("resultVisible", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflate(inflater, R.layout.fr_results, container);
		resultScroll = (SmartScrollView) rootView.findViewById(R.id.resultScroll);
		resultScroll.addOnScrollListener(this);
		resultList = (LinearLayout) rootView.findViewById(R.id.resultList);
		resultWait = rootView.findViewById(R.id.resultWait);
		getMapper().logd("FragmentResults.onCreateView", hashCode());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getUiFactory().setAdvertBottom(resultList, getActivityRoot());
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putIntArray("lastResult", lastResult);
		// Before the first fetch after a restore, fetched is still 0, so restoreVisible keeps the
		// count if the state is saved again.
		state.putInt("resultVisible", Math.max(fetched, restoreVisible));
	}

	/**
	 * A tap on a row opens its details.
	 */
	@Override
	public void onClick(View v) {
		getMapper().logd("FragmentResults.onClick", v.getTag());
		// The tag is the hit id set by addRow, and the name is read back from the row's own text.
		getActivityRoot().startDetail((Integer) v.getTag(),
			((TextView) v.findViewById(R.id.resultName)).getText().toString());
	}

	/**
	 * Less than one screen left below the visible part: the next page is fetched.
	 */
	@Override
	public void onScrollChanged(View scrollView, float relativeScrollPosition, int remainingPixels) {
		// Example: with a scroll view 800 px high, the fetch starts once fewer than 800 px remain
		// below the visible part. It starts only while no page is on its way and some ids are
		// left.
		if (remainingPixels < scrollView.getHeight() && !fetchPending
			&& lastResult != null && fetched < lastResult.length) {
			((ActivityListing) getActivityRoot()).doFetch();
		}
	}

	/**
	 * Called just before a search job: the old list goes, the wait indicator shows and the count
	 * is unknown until the answer.
	 */
	public void prepareSearch() {
		getMapper().logd("FragmentResults.prepareSearch");
		lastResult = null;
		// Clearing fetchPending lets the new search fetch at once, even if a page of the old
		// search has not come back yet.
		fetched = 0;
		fetchPending = false;
		resultList.removeAllViews();
		resultScroll.scrollTo(0, 0);
		resultWait.setVisibility(View.VISIBLE);
		((ActivityListing) getActivityRoot()).onSearchComplete(-1);
	}

	/**
	 * Keeps the ids of the search and reports their count. The rows come with the fetches.
	 */
	public void receivedSearch(int[] ids) {
		getMapper().logd("FragmentResults.receivedSearch", ids.length);
		lastResult = ids;
		fetched = 0;
		// With no hits no fetch ever runs, so the wait indicator is hidden here rather than in
		// receivedFetch.
		if (ids.length == 0) {
			resultWait.setVisibility(View.GONE);
			// -1 asks for the banner shown on an empty result
			if (getConfigHolder().isBannerNeeded(-1)) {
				addBanner(isLandscape());
			}
		}
		((ActivityListing) getActivityRoot()).onSearchComplete(ids.length);
	}

	/**
	 * @return number of hits of the last search, -1 before any search
	 */
	public int getLastResultSize() {
		return lastResult == null ? -1 : lastResult.length;
	}

	/**
	 * @return the fetch job parameters with the ids of the next page as "result", or null when
	 *         every hit is fetched or a page is still on its way (a rotation on the results tab
	 *         asks from both the tab change and initFinished)
	 */
	public BundleBuilder prepareFetch() {
		if (lastResult == null || fetched >= lastResult.length || fetchPending) {
			return null;
		}
		// After a restore the first page holds at least as many hits as were visible before.
		// Example: with 50 ids and restoreVisible 35, the first page is 0..35. receivedFetch then
		// clears restoreVisible, so the next page is 35..min(50, 55) = 35..50.
		int end = Math.min(lastResult.length, fetched + Math.max(PAGE_SIZE, restoreVisible));
		getMapper().logd("FragmentResults.prepareFetch", fetched, end);
		// Set before the request goes out, so onScrollChanged and any second caller get null until
		// receivedFetch clears it.
		fetchPending = true;
		return getBundleBuilder().put("result", Arrays.copyOfRange(lastResult, fetched, end));
	}

	/**
	 * Adds one row per fetched hit, in the order asked, with campaign banners between them where
	 * the campaign wants one.
	 */
	public void receivedFetch(Bundle b) {
		// the reply holds the job parameters too, so "result" is the page asked
		int[] ids = b.getIntArray("result");
		getMapper().logd("FragmentResults.receivedFetch", fetched, ids.length);
		// A page asked before a new search (switching to the results tab, then searching, within
		// one millisecond and so with the same stamp) belongs to the old list.
		if (lastResult == null) {
			return;
		}
		boolean landscape = isLandscape();
		for (int id : ids) {
			// The banner test uses the hit's index in the whole list, so banners keep their
			// positions across page boundaries.
			if (getConfigHolder().isBannerNeeded(fetched)) {
				addBanner(landscape);
			}
			// a hit that failed in the executor has no bundle and gets no row
			Bundle entry = b.getBundle(Common.lPad(id, 5, "0"));
			if (entry != null) {
				addRow(id, new WrappedBundle(entry));
			}
			// fetched also counts hits with no entry, so the next page still starts right after
			// this one in lastResult.
			fetched++;
		}
		fetchPending = false;
		// Once the restored count has been fetched, later pages go back to PAGE_SIZE.
		restoreVisible = 0;
		resultWait.setVisibility(View.GONE);
	}

	/**
	 * Opens the details of a hit.
	 * 
	 * @param idOrIndex the id of the hit, or -1 for the first (the single) hit of the last search
	 * @param name name of the hit, may be null
	 */
	public void startDetail(int idOrIndex, String name) {
		// With -1, lastResult must hold at least one id.
		int id = idOrIndex < 0 ? lastResult[0] : idOrIndex;
		getActivityRoot().startDetail(id, name);
	}

	public void onKeyboardChange(boolean isVisible) {
		invalidateTextViews((ViewGroup) rootView);
	}

	private void addRow(int id, WrappedBundle entry) {
		// The row is not attached yet; it is added at the end, after its content, tag and listener
		// are set.
		View row = inflate(R.layout.p_result_item, resultList);
		((TextView) row.findViewById(R.id.resultName)).setText(getUiFactory().getLocalisedString(entry, "name"));
		ImageView image = (ImageView) row.findViewById(R.id.resultImage);
		byte[] pic = entry.getByteArray("image");
		Bitmap bmp = pic == null ? null : BitmapFactory.decodeByteArray(pic, 0, pic.length);
		if (bmp != null) {
			image.setImageBitmap(bmp);
			getUiFactory().setSize(image, "1*");
		} else {
			// no thumbnail: an empty icon of the same size keeps the names aligned
			getUiFactory().guessIcon(image, -1, null, "1*");
		}
		row.setTag(id);
		row.setOnClickListener(this);
		resultList.addView(row);
	}

	private void addBanner(boolean landscape) {
		// If the config gives no advert image, no banner view is added.
		WrappedAdBitmap bmp = getConfigHolder().getAdImage(false, landscape);
		if (bmp != null) {
			ImageView banner = new ImageView(getActivity());
			banner.setAdjustViewBounds(true);
			banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
			resultList.addView(banner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The banner is sized from the list's current width.
			getUiFactory().setupAdImage(getActivityRoot(), banner, bmp, resultList.getWidth());
		}
	}

	/**
	 * Banners follow the shape of the list lane, as details do.
	 */
	private boolean isLandscape() {
		return getUiFactory().isDetailLandscape(rootView.getWidth());
	}

}
