/*
 * Base for the tabbed screens that show search results beside or before item details. run() waits
 * for the config and calls doSearch, which builds a job from the subclass's setupIntent and stamps
 * it with the current uptime. processResult drops search and fetch answers whose stamp is not the
 * latest, so FragmentResults only sees the newest request, while "fetchDetail" answers go straight
 * to FragmentDetails. Once the config is ready, restoreState reapplies the saved tab and any
 * detail carried by the saved state or a pending intent. Subclasses supply the layout, title, lane
 * count and tab switching.
 */
package org.caldato.android.pollux.client;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.R;

/**
 * Base-Class for (tab-) activity with searchresults and details
 */
public abstract class ActivityListing
        extends ActivityRoot
        implements View.OnClickListener, Runnable {

    protected final static int HID = 0xFF002300;
    /**
     * Kept from onCreate until restoreState consumes it after the config is ready, and then
     * cleared.
     */
    private Bundle lastSavedState;
    /**
     * Uptime of the latest search or fetch job; answers carrying any other stamp are ignored.
     */
    private long lastIntentStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLastView(getStartModePref());
        setContentView(getLayoutId());
        // Calls super directly because this class's own setSubtitle override discards its
        // argument.
        super.setSubtitle(getScreenTitle());
        if (isTabletView()) {
            setTabs();
        }
        lastSavedState = savedInstanceState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUiFactory().activateAd(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isTablet", isTabletView());
        outState.putInt("tabIndex", getActualTabIndex());
        // The details fragment's state is saved only when the last lane, the detail lane, is
        // active.
        if (getActualTabIndex() == getLaneCount() - 1) {
            Bundle save = new Bundle();
            FragmentDetails fd = getFragmentDetails();
            if (fd != null) {
                fd.onSaveInstanceState(save);
                outState.putBundle("tabSave", save);
            }
        }
    }

    /**
     * Runnable start the Search
     */
    public void run() {
        // Polls every 500 ms until the config holder is ready.
        if (getConfigHolder().isReady()) {
            doSearch();
        }
        else {
            getUiFactory().doLater(this, 500);
        }
    }

    @Override
    protected void onConfigReady() {
        super.onConfigReady();
        FragmentDetails fd = getFragmentDetails();
        if (fd != null && fd.isAdded()) {
            fd.setupView();
        }
        restoreState();
    }

    public void onClick(View v) {
        // Each dialog button's tag holds its dialog, so the click can dismiss it.
        v.setPressed(false);
        if (v.getId() == R.id.commandExit) {
            finish(RESULT_CLOSE_ALL_KILL);
            ((AlertDialog) v.getTag()).dismiss();
        }
        else if (v.getId() == R.id.commandHide) {
            moveTaskToBack(true);
            ((AlertDialog) v.getTag()).dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentDetails fd = getFragmentDetails();
        if (fd == null || !fd.onBackPressed()) {
            // The exit mode comes from the user prefs, then from the "defaultExitMode" parameter,
            // then "hide"; "exit" closes everything, "hide" moves the task to the back, and any
            // other value asks through a dialog.
            String mode = getPrefsHolder().get("exitMode", m.getParameter("defaultExitMode", "hide"));
            if ("exit".equals(mode)) {
                finish(RESULT_CLOSE_ALL_KILL);
            }
            else if ("hide".equals(mode)) {
                moveTaskToBack(true);
            }
            else {
                AlertDialog ad = new AlertDialog.Builder(this).show();
                ad.setContentView(R.layout.d_exit);
                ad.findViewById(R.id.commandHide).setOnClickListener(ActivityListing.this);
                ad.findViewById(R.id.commandExit).setOnClickListener(ActivityListing.this);
                ad.findViewById(R.id.commandHide).setTag(ad);
                ad.findViewById(R.id.commandExit).setTag(ad);
            }
        }
    }

    @Override
    protected boolean hasMenu() {
        return true;
    }

    @Override
    protected boolean hasAdditionalMenu() {
        return true;
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }

    @Override
    protected void processResult(String action, Bundle b) {
        m.logd("ActivityListing.processResult", action);
        // Results that arrive before the config is ready are dropped.
        if (getConfigHolder().isReady()) {
            if ("fetchDetail".equals(action)) {
                FragmentDetails fd = getFragmentDetails();
                if (fd != null) {
                    fd.receivedFetch(b);
                }
            }
            else if (b.getLong("lastIntentStamp", -2) == lastIntentStamp) {
                if ("search".equals(action)) {
                    FragmentResults results = getFragmentResults();
                    if (results != null) {
                        results.receivedSearch(b.getIntArray("result"));
                        // External criteria are used once and then removed from the config; a
                        // "name:" search with exactly one hit opens that hit's detail.
                        String externalCriteria = getConfigHolder().getConfig().getString("criteria");
                        if (!Common.isEmptyNull(externalCriteria)) {
                            getConfigHolder().getConfig().remove("criteria");
                            if (externalCriteria.startsWith("name:") && results.getLastResultSize() == 1) {
                                // open detail of the single result
                                results.startDetail(-1, null);
                            }
                        }

                        // Without the flag the search is followed at once by a fetch.
                        if (b.getBoolean("immediateFetch", true)) {
                            doFetch();
                        }
                    }
                    else {
                        m.logi("Something strange is happening! SEARCH result received, but Results Fragment is null");
                    }
                }
                else if ("fetch".equals(action)) {
                    FragmentResults results = getFragmentResults();
                    if (results != null) {
                        results.receivedFetch(b);
                    }
                    else {
                        m.logi("Something strange is happening! FETCH result received, but Results Fragment is null");
                    }
                }
            }
        }
    }

    /**
     * Start Search after a short delay
     */
    protected void doDeferredSearch() {
        // Removing a pending run before posting a new one means repeated calls restart the 500 ms
        // delay.
        getUiFactory().dontDoLater(this);
        getUiFactory().doLater(this, 500);
    }

    protected final Runnable showDetail = new Runnable() {
        public void run() {
            // The last lane is always the detail lane.
            setActualTabIndex(getLaneCount() - 1);
        }
    };

    /**
     * Called after a search
     *
     * @param length -1 => no result size, 0 and greater => Resultsize
     */
    protected void onSearchComplete(int length) {
        // For example, length 3 shows the title, ": 3 " and the searchResultN text, while -1 shows
        // the title alone.
        super.setSubtitle(getScreenTitle() +
            (length > -1 ? (": " + getSearchResultText(length)) : ""));
    }

    @Override
    protected void setSubtitle(CharSequence name) {
        // ignore
    }

    protected CharSequence getSearchResultText(int length) {
        return length == 0 ? getResources().getString(R.string.searchResult0) :
            length == 1 ? getResources().getString(R.string.searchResult1) :
                (length + " " + getResources().getString(R.string.searchResultN));
    }

    /**
     * Create Search-Job and add to Work
     */
    protected void doSearch() {
        BundleBuilder bb = getBundleBuilder();
        setupIntent(bb);
        // An empty builder means the subclass supplied no criteria, so no search starts.
        if (!bb.isEmpty()) {
            FragmentResults results = getFragmentResults();
            if (results != null) {
                results.prepareSearch();
                // The stamp is taken just before the job is queued, so any earlier job's answer no
                // longer matches.
                lastIntentStamp = SystemClock.uptimeMillis();
                addJob("search",
                    bb
                        .put("lastIntentStamp", lastIntentStamp)
                        .build()
                );
            }
            else {
                m.logi("Something strange is happening! Wanted to search, but Results Fragment is null");
            }
        }
    }

    /**
     * Create Fetch-Job and add to work
     */
    protected void doFetch() {
        FragmentResults results = getFragmentResults();
        if (results != null) {
            // A null builder means there is nothing to fetch.
            BundleBuilder bb = results.prepareFetch();
            if (bb != null) {
                lastIntentStamp = SystemClock.uptimeMillis();
                addJob("fetch", bb.put("lastIntentStamp", lastIntentStamp).build());
            }
        }
        else {
            m.logi("Something strange is happening! Wanted to fetch, but Results Fragment is null");
        }
    }

    /**
     * Store what Activity was started by user.
     */
    protected void setLastView(String activityName) {
        getPrefsHolder().put("activeView", activityName);
    }

    protected FragmentResults getFragmentResults() {
        return (FragmentResults) getSupportFragmentManager().findFragmentById(R.id.fragResults);
    }

    protected FragmentDetails getFragmentDetails() {
        return (FragmentDetails) getSupportFragmentManager().findFragmentById(R.id.fragDetails);
    }

    private void restoreState() {
        int index = -1;
        int lastLane = getLaneCount() - 1;

        if (lastSavedState != null) {
            boolean actualTablet = isTabletView();
            boolean previousTablet = lastSavedState.getBoolean("isTablet", actualTablet);
            index = lastSavedState.getInt("tabIndex");
            // When the layout switches from tablet to phone while the detail lane was active, the
            // saved detail reopens on its own and the tab steps back one lane; the details
            // fragment is then detached from this screen.
            if (actualTablet != previousTablet) {
                if (!actualTablet) {
                    if (index == lastLane) {
                        Bundle save = lastSavedState.getBundle("tabSave");
                        if (save != null) {
                            startDetail(save);
                        }
                        index--;
                    }
                    FragmentDetails details = getFragmentDetails();
                    if (details != null) {
                        getSupportFragmentManager().beginTransaction().detach(details).commit();
                    }
                }
            }
            lastSavedState = null;
        }

        // A pending intent whose extras open a detail moves the view to the detail lane.
        if (getLastIntent(false) != null && startDetail(getLastIntent(true).getExtras())) {
            index = lastLane;
        }

        // Index 0 or -1 leaves the current tab unchanged.
        if (index > 0) {
            setActualTabIndex(index);
        }
    }

    protected abstract void setupIntent(BundleBuilder bb);

    protected abstract void setTabs();

    protected abstract int getLayoutId();

    protected abstract CharSequence getScreenTitle();

    protected abstract String getStartModePref();

    protected abstract void setHeaderHeight(View header);

    protected abstract int getLaneCount();

    /**
     * Lets a subclass post setHeaderHeight for a header view so it runs later instead of at once.
     */
    protected class SetHeaderSize
            implements Runnable {

        private final View headerView;

        public SetHeaderSize(View headerView) {
            this.headerView = headerView;
        }

        public void run() {
            setHeaderHeight(headerView);
        }
    }

    protected abstract int getActualTabIndex();

    protected abstract void setActualTabIndex(int index);

    protected abstract int getDetailTabSize();

}
