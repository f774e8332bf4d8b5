/*
 * Shows the details of one record, identified by contentId, optionally after an advert splash.
 * setupView moves a set of flags forward as far as the current state allows. waitForAd is -1 while
 * the splash is undecided, positive while the splash timeout runs, and 0 once it is over. content
 * is null until the fetchDetail job answers. requestSent, contentConsumed and loaded mark the
 * remaining steps. setupView is called from onResume when selfStart is set, from receivedFetch
 * when data arrives, and from runSetupView when the splash ends; the content is shown only once
 * both the data and the finished wait are present. init may fill the fields before the view
 * exists, and onCreate uses it to restore them.
 */
package org.caldato.android.pollux.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.util.Mapper;
import org.caldato.android.pollux.util.WrappedAdBitmap;

public class FragmentDetails extends FragmentRoot implements View.OnClickListener {

	private View detailContainer;

	private int contentId;

	private String name;

	private Bundle content;

	private View rootView;

	private boolean requestSent;

	private boolean contentConsumed;

	/**
	 * Only the value 0 is saved, as "token", so a recreated fragment either skips the splash or
	 * decides it again.
	 */
	private int waitForAd = -1;

	/**
	 * Set through setSetupStart so that onResume starts loading without being asked by the host.
	 */
	private boolean selfStart;

	private Mapper mapper;

	private View detailPopupContainer;

	/**
	 * Chosen in onCreateView from the detail tab size. It selects both the layout and the ad
	 * image.
	 */
	private boolean landscape;

	private boolean loaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			init(savedInstanceState.getInt("id", -1), savedInstanceState.getString("name"),
				savedInstanceState.getBundle("content"), savedInstanceState.getBoolean("token", false));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapper = getMapper();
		// Only ActivityListing supplies a detail tab size, and other hosts pass 0.
		landscape = getUiFactory().isDetailLandscape(getActivity() instanceof ActivityListing ?
			((ActivityListing)getActivity()).getDetailTabSize() : 0);
		rootView = inflater.inflate(
			landscape ? R.layout.fr_details_landscape : R.layout.fr_details_portrait,
			container, false);
		detailContainer = rootView.findViewById(R.id.detailContainer);
		detailPopupContainer = rootView.findViewById(R.id.detailPopupContainer);
		getMapper().logd("FragmentDetails.onCreateView", hashCode());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getUiFactory().scaleElement(rootView);
		if (selfStart)
			setupView();
		setHeader(rootView.findViewWithTag("header"));
		setHeader(detailPopupContainer.findViewWithTag("header"));
		setHeader(detailContainer.findViewWithTag("header"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("id", contentId);
		outState.putString("name", name);
		outState.putBundle("content", content);
		outState.putBoolean("token", waitForAd == 0);
	}

	@Override
	public void onDestroy() {
		// runSetupView checks loaded, so this stops a pending delayed call from working on a
		// destroyed fragment.
		loaded = true;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.detailName || v.getId() == R.id.commandDetailPopup) {
			detailPopupContainer.setVisibility(View.VISIBLE);
		}
		if (v.getId() == R.id.detailPopupContainer) {
			detailPopupContainer.setVisibility(View.GONE);
		}
	}

	public FragmentDetails setSelfStart() {
		selfStart = true;
		return this;
	}

	public FragmentDetails init(int id, String name, Bundle content, boolean adWaitDone) {
		this.contentId = id;
		this.name = name;
		this.content = content;
		this.waitForAd = adWaitDone ? 0 : -1;
		return this;
	}

	public void receivedFetch(Bundle data) {
		// Results are keyed by the id left-padded with zeros to five digits, so id 42 becomes
		// "00042". If that key is missing, content stays null, and requestSent prevents a second
		// fetch.
		content = data.getBundle(Common.lPad(contentId, 5, "0"));
		if (content != null)
			setupView();
	}

	public boolean onBackPressed() {
		boolean result = false;
		// An open popup is closed and the back press is consumed. Otherwise it returns false and
		// the host handles the press.
		if (detailPopupContainer != null && detailPopupContainer.getVisibility() == View.VISIBLE) {
			onClick(detailPopupContainer);
			result = true;
		}
		return result;
	}

	public void setupView() {
		mapper.logd("FragmentDetails.setupView >>> loaded waitForAd content requestSent contentConsumed",
			loaded, waitForAd, content != null, requestSent, contentConsumed);
		// Once the details are shown, later calls only switch the ad back on.
		if (loaded) {
			getUiFactory().activateAd(getActivityRoot());
		} else {
			if (waitForAd < 0) {
				WrappedAdBitmap bmp = getConfigHolder().getAdImage(true, landscape);
				if (bmp != null) {
					getUiFactory().deactivateAd(getActivityRoot());
					// The splash length comes from the ad config's "splashTimeout" and is also the
					// delay given to doLater. While that delay runs, a positive waitForAd tells
					// later calls the splash is still showing.
					waitForAd = bmp.getConfig().getInt(5, "splashTimeout");
					getUiFactory().setupAdImage(
						getActivityRoot(), (ImageView)rootView.findViewById(R.id.detailAd),
						bmp, rootView.findViewById(R.id.detailWait).getWidth());
					getUiFactory().doLater(runSetupView, waitForAd);
				} else {
					waitForAd = 0;
				}
			}
			if (content == null) {
				// requestSent stops repeated calls from queuing duplicate fetchDetail jobs, and
				// the answer comes back through receivedFetch.
				if (!requestSent) {
					getActivityRoot().addJob("fetchDetail", getBundleBuilder().put("result", new int[] {contentId}).build());
					requestSent = true;
				}
			} else {
				// The elements are built once, even though setupView runs again when the splash
				// ends.
				if (!contentConsumed) {
					WrappedBundle wContent = new WrappedBundle(content);
					// navigation menu
					getActivityRoot().setupLocationMenu(
						getUiFactory().getLocalisedString(getConfigHolder().getConfig(), "detail", "location"),
						wContent);
					// rich title
					getActivityRoot().setSubtitle(
						getUiFactory().resolveString(getUiFactory().getStringWithLegacy(getConfigHolder().getConfig(), "detail", "title", "value"), wContent));
					// rich elements
					for (WrappedBundle element : getConfigHolder().getConfig().getBundles("detail", "element")) {
						// "title" elements enabled in the current language replace the subtitle
						// set just above. All other elements are built into detailContainer.
						if ("title".equals(element.getString("name"))) {
							if (getUiFactory().isConfigEnabledInCurrentLanguage(element))
								getActivityRoot().setSubtitle(
									getUiFactory().resolveString(getUiFactory().getStringWithLegacy(element, "value"), wContent));
						} else {
							viewSetuper.setupElement(detailContainer, element, wContent, landscape);
						}
					}
					// The popup and its openers are wired up only when the config has a
					// "detailPopup" section.
					if (getConfigHolder().getConfig().hasKey("detailPopup")) {
						for (WrappedBundle element : getConfigHolder().getConfig().getBundles("detailPopup", "element")) {
							viewSetuper.setupElement(detailPopupContainer, element, wContent, landscape);
						}
						detailPopupContainer.setOnClickListener(this);
						detailPopupContainer.setVisibility(View.GONE);
						if (detailContainer.findViewById(R.id.detailName) != null)
							detailContainer.findViewById(R.id.detailName).setOnClickListener(this);
						if (detailContainer.findViewById(R.id.commandDetailPopup) != null) {
							detailContainer.findViewById(R.id.commandDetailPopup).setOnClickListener(this);
							detailContainer.findViewById(R.id.commandDetailPopup).setVisibility(View.VISIBLE);
						}
					}
					// Kept hidden after it is built, so nothing shows until the wait below is
					// over.
					detailContainer.setVisibility(View.GONE);
					contentConsumed = true;
				}
				// While the splash runs this is skipped, and runSetupView calls again when it
				// ends.
				if (waitForAd == 0) {
					rootView.findViewById(R.id.detailWait).setVisibility(View.GONE);
					detailContainer.setVisibility(View.VISIBLE);
					getUiFactory().setAdvertBottom(detailContainer.findViewById(R.id.detailList), getActivityRoot());
					getUiFactory().setAdvertBottom(detailContainer.findViewById(R.id.detailImageContainer), getActivityRoot());
					getUiFactory().activateAd(getActivityRoot());
					loaded = true;
				}
			}
			mapper.logd("FragmentDetails.setupView <<< loaded waitForAd content requestSent contentConsumed",
				loaded, waitForAd, content != null, requestSent, contentConsumed);
		}
	}

	public void onKeyboardChange(boolean isVisible) {
		invalidateTextViews((ViewGroup) rootView);
	}

	private final Runnable runSetupView = new Runnable() {
		public void run() {
			mapper.logd("FragmentDetails.runSetupView loaded", loaded);
			// Marks the wait as over even when the details are already loaded, so a later save
			// records it as finished.
			waitForAd = 0;
			if (!loaded)
				setupView();
		}
	};

	private void setHeader(View headerView) {
		// Only an ActivityListing host is told the header height.
		if (getActivityRoot() instanceof ActivityListing && headerView != null)
			((ActivityListing)getActivityRoot()).setHeaderHeight(headerView);
	}

}
