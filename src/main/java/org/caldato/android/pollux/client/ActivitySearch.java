/*
 * Drives the search screen, showing criteria, results and details fragments either as two
 * swipeable tabs on phones or as lanes on tablets. onCreate picks the mode, and later calls such
 * as setActualTabIndex, getActualTabIndex and onBackPressed branch on whether tabsAdapter or
 * laneLayout was set. New criteria pass through setupIntent, which marks results dirty so the next
 * switch to the results tab runs doFetch. When a search completes, the result count is written
 * into the results tab label and a color highlight is played on it.
 */
package org.caldato.android.pollux.client;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.ui.TabsPagerAdapter;
import org.caldato.android.core.ui.TextColorHighlighter;
import org.caldato.android.core.view.LaneLayout;
import org.caldato.android.pollux.R;

public class ActivitySearch extends ActivityListing implements
        TabHost.OnTabChangeListener {
    private TabsPagerAdapter tabsAdapter;
    /**
     * Starts true so the first visit to the results tab fetches; onTabChanged clears it and
     * setupIntent sets it again whenever criteria produce intent data.
     */
    private boolean dirtyResults = true;
    /**
     * Set only on phones, by getTabIndicator for the results tab; null on tablets, and briefly
     * nulled by onResume to suppress the animation.
     */
    private TextColorHighlighter textColorHighlighter;
    private LaneLayout laneLayout;
    /**
     * Results tab label; when null, as on tablets, onSearchComplete falls back to the superclass
     * display.
     */
    private TextView highlightedView;
    private View clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones get a TabHost plus ViewPager with criteria tab "C" added first at index 0 and
        // results tab "R" at index 1, which setActualTabIndex(0) and onBackPressed rely on;
        // tablets use the lane layout and leave tabsAdapter null.
        if (!isTabletView()) {
            tabsAdapter = new TabsPagerAdapter((TabHost) findViewById(android.R.id.tabhost), //
                    (ViewPager) findViewById(R.id.pager));
            tabsAdapter.addTab("C",
                    getTabIndicator(R.string.searchSetup, true),
                    findViewById(R.id.fragCriteria));
            tabsAdapter.addTab("R",
                    getTabIndicator(R.string.searchResult, false),
                    findViewById(R.id.fragResults));
            tabsAdapter.setOnTabChangeListener(this);
        } else {
            laneLayout = (LaneLayout) findViewById(R.id.laneHolder);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentResults fragmentResults = getFragmentResults();
        if (fragmentResults != null) {
            // Refresh the result count without triggering the highlight animation
            final TextColorHighlighter copy = textColorHighlighter;
            textColorHighlighter = null;
            onSearchComplete(fragmentResults.getLastResultSize());
            textColorHighlighter = copy;
        } else {
            m.logi("Something strange is happening! Wanted to resume, but Results Fragment is null");
        }
    }

    @Override
    public void onTabChanged(String tagId) {
        hideKeyboard();
        // Only switching to the results tab with stale criteria fetches; the flag is cleared first
        // so further tab switches don't refetch until setupIntent marks it dirty again.
        if ("R".endsWith(tagId) && dirtyResults) {
            dirtyResults = false;
            doFetch();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commandSearchClear) {
            // An unselected clear button just returns to the criteria tab; a selected one clears
            // the criteria and searches again only when clear() returns true.
            if (!v.isSelected()) {
                setActualTabIndex(0);
            } else {
                if (getFragmentCriteria().clear()) {
                    doSearch();
                }
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        // On phones, Back from the results tab returns to the criteria tab instead of leaving the
        // activity.
        if (tabsAdapter != null && getActualTabIndex() == 1) {
            setActualTabIndex(0);
        } else {
            super.onBackPressed();
        }
    }

    public void doSearchAndShow() {
        setActualTabIndex(1);
        super.doSearch();
    }

    public void initFinished() {
        m.logd("ActivitySearch.initFinished");
        // clearButton is null on tablets because no tab indicators are built there.
        if (getFragmentCriteria().isOnlyOneProperty() && clearButton != null) {
            clearButton.setVisibility(View.GONE);
        }

        // Tablets and phones on the criteria tab run a full search; phones already showing the
        // results tab only fetch.
        if (tabsAdapter == null) {
            doSearch();
        } else if (getActualTabIndex() == 1) {
            doFetch();
        } else {
            doSearch();
        }
    }

    @Override
    protected void onSearchComplete(int length) {
        m.logd("ActivitySearch.onSearchComplete", length);
        if (highlightedView != null) {
            // A negative length means no count, so the plain result label is shown and the
            // highlight below is skipped.
            CharSequence s = length < 0 ? getText(R.string.searchResult)
                    : getSearchResultText(length);
            highlightedView.setText(s);
        } else {
            super.onSearchComplete(length);
        }
        if (textColorHighlighter != null && length >= 0) {
            textColorHighlighter.start();
        }
    }

    @Override
    protected void processResult(String action, Bundle data) {
        if (("searchPredictive").equals(action)) {
            getFragmentCriteria().predictiveSearchReceived(data);
        } else {
            super.processResult(action, data);
        }
    }

    @Override
    protected void onKeyboardChange(boolean mode) {
        if (getFragmentCriteria() != null) {
            getFragmentCriteria().onKeyboardChange(mode);
        }
        if (getFragmentDetails() != null) {
            getFragmentDetails().onKeyboardChange(mode);
        }
        if (getFragmentResults() != null) {
            getFragmentResults().onKeyboardChange(mode);
        }
    }

    @Override
    protected int getOwnMenuCommand() {
        return MENU_SEARCH;
    }

    @Override
    protected void onConfigReady() {
        super.onConfigReady();
        getFragmentCriteria().init();
        setupLocationMenu(getUiFactory().getLocalisedString(
                getConfigHolder().getConfig(), "search", "location"), null);
    }

    @Override
    protected int getLayoutId() {
        return isTabletView() ? R.layout.ac_search_wide : R.layout.ac_search;
    }

    @Override
    protected void setTabs() {
        // Criteria and results lanes get at least a third of the screen or 320dp, whichever is
        // wider; 1080px at density 3 gives max(360, 960) = 960px. They take weight 2 against the
        // details lane's 3.
        final int screenSize = getResources().getDisplayMetrics().widthPixels;
        final float density = getResources().getDisplayMetrics().density;
        final double width = Math.max(screenSize / 3d, 320 * density);
        ((LaneLayout.LayoutParams) findViewById(R.id.fragCriteria)
                .getLayoutParams()).minSize = (int) width;
        ((LaneLayout.LayoutParams) findViewById(R.id.fragCriteria)
                .getLayoutParams()).weight = 2;
        ((LaneLayout.LayoutParams) findViewById(R.id.fragResults)
                .getLayoutParams()).minSize = (int) width;
        ((LaneLayout.LayoutParams) findViewById(R.id.fragResults)
                .getLayoutParams()).weight = 2;
        ((LaneLayout.LayoutParams) findViewById(R.id.fragDetails)
                .getLayoutParams()).minSize = getDetailTabSize();
        ((LaneLayout.LayoutParams) findViewById(R.id.fragDetails)
                .getLayoutParams()).weight = 3;
        findViewById(R.id.fragDetails).setOnClickListener(this);
    }

    @Override
    protected int getDetailTabSize() {
        final int screenSize = getResources().getDisplayMetrics().widthPixels;
        final float density = getResources().getDisplayMetrics().density;
        // At least half the screen or 480dp; 1080px at density 3 gives max(540, 1440) = 1440px.
        return (int) Math.max(screenSize / 2d, 480 * density);
    }

    @Override
    protected String getStartModePref() {
        return "search";
    }

    @Override
    protected void setupIntent(BundleBuilder bb) {
        FragmentCriteria fragmentCriteria = getFragmentCriteria();
        // Only when the criteria wrote intent data: immediateFetch is true on tablets or while the
        // results tab shows, and results are marked dirty for the next results tab switch.
        if (fragmentCriteria != null && fragmentCriteria.setupIntent(bb)) {
            bb.put("immediateFetch", isTabletView() || getActualTabIndex() == 1);
            dirtyResults = true;
        }
    }

    @Override
    protected CharSequence getScreenTitle() {
        return getText(R.string.screenSearch);
    }

    @Override
    protected int getLaneCount() {
        return 3;
    }

    @Override
    protected void setHeaderHeight(View headerView) {
    }

    @Override
    protected void setActualTabIndex(int index) {
        if (tabsAdapter != null) {
            tabsAdapter.setCurrentTab(index);
        }
        if (laneLayout != null) {
            laneLayout.setActualLaneIndex(index);
        }
    }

    @Override
    protected int getActualTabIndex() {
        // Yields -1 when neither tabs nor lanes were set up.
        return tabsAdapter != null ? tabsAdapter.getCurrentTab()
                : laneLayout != null ? laneLayout.getActualLaneIndex() : -1;
    }

    private FragmentCriteria getFragmentCriteria() {
        return (FragmentCriteria) getSupportFragmentManager()
                .findFragmentById(R.id.fragCriteria);
    }

    /**
     * The criteria indicator keeps its clear button, wired to onClick and saved in clearButton;
     * the results indicator hides it, and its label becomes highlightedView with a color
     * highlighter.
     */
    private View getTabIndicator(int textId, boolean withClear) {
        View tabIndicator = getLayoutInflater().inflate(
                R.layout.p_search_tab, null, false);
        TextView tv = ((TextView) tabIndicator
                .findViewById(R.id.searchIndicatorText));
        tv.setText(textId);
        if (withClear) {
            tabIndicator.findViewById(R.id.commandSearchClear).setOnClickListener(this);
            clearButton = tabIndicator.findViewById(R.id.commandSearchClear);
        } else {
            tabIndicator.findViewById(R.id.commandSearchClear).setVisibility(
                    View.GONE);
            textColorHighlighter = getUiFactory()
                    .makeTextColorHighlighter(tv);
            highlightedView = tv;
        }
        return tabIndicator;
    }
}
