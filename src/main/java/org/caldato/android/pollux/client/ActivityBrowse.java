/*
 * Hosts the browse screen: a browse fragment and, on tablets, a detail pane placed side by side in
 * a lane layout. After the config loads, it sets up the location menu from localised text and
 * initialises the browse fragment, which also fills outgoing intents and receives keyboard
 * changes. On wide screens the two lanes get minimum widths and weights. The header heights of the
 * browse fragment and a second header view are made equal, with retries while the browse view is
 * not yet laid out.
 */
package org.caldato.android.pollux.client;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.view.LaneLayout;
import org.caldato.android.pollux.R;

public class ActivityBrowse extends ActivityListing
{

  /**
   * Set only on tablets; when it is null the tab index reads as 0 and setting it does nothing.
   */
  private LaneLayout laneLayout;
  
  @Override
  protected void onCreate(Bundle state)
  {
    super.onCreate(state);
    
    if (isTabletView()){
      this.laneLayout = (LaneLayout) this.findViewById(R.id.laneHolder);
    }
  
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Keeps the soft keyboard hidden when the screen comes back.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  protected void onConfigReady()
  {
    super.onConfigReady();
    setupLocationMenu(getUiFactory().getLocalisedString(getConfigHolder().getConfig(), "browse", "location"), null);
    getFragmentBrowse().init();
  }

  @Override
  protected int getLayoutId()
  {
    return isTabletView() ? R.layout.ac_browse_wide : R.layout.ac_browse;
  }

  @Override
  protected void setTabs()
  {
    // The browse lane gets at least a third of the screen width or 320dp, whichever is larger,
    // with weight 1; the detail lane gets getDetailTabSize() with weight 2. On a 1200px screen at
    // density 2 the browse minimum is max(400, 640) = 640.
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    float density = getResources().getDisplayMetrics().density;
    {
      ((LaneLayout.LayoutParams) findViewById(R.id.browseContainer).getLayoutParams()).minSize = (int) Math.max(screenWidth / 3.0, 320 * density);
      ((LaneLayout.LayoutParams) findViewById(R.id.browseContainer).getLayoutParams()).weight = 1;
      ((LaneLayout.LayoutParams) findViewById(R.id.fragDetails).getLayoutParams()).minSize = getDetailTabSize();
      ((LaneLayout.LayoutParams) findViewById(R.id.fragDetails).getLayoutParams()).weight = 2;
    }
    findViewById(R.id.fragDetails).setOnClickListener(this);
  }

  @Override
  protected int getDetailTabSize()
  {
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    float density = getResources().getDisplayMetrics().density;

    // The detail width is the larger of half the screen (at least 480dp) and the space the browse
    // lane minimum leaves, minus 4px. For 1200px at density 2: dts = max(600, 960) = 960, rms =
    // 1200 - 640 = 560, so the result is 956.
    int dts = (int) Math.max(screenWidth / 2.0, 480 * density);
    int rms = (screenWidth) - (int) Math.max(screenWidth / 3.0, 320 * density);

    return (Math.max(dts, rms)) - 4;

  }

  @Override
  protected int getOwnMenuCommand()
  {
    return MENU_BROWSE;
  }

  @Override
  protected String getStartModePref()
  {
    return "browse";
  }

  @Override
  protected CharSequence getScreenTitle()
  {
    return getText(R.string.screenBrowse);
  }

  @Override
  protected void setHeaderHeight(View headerView)
  {
    if (headerView != null)
    {

      // A height of 0 means the browse view has not been measured yet.
      int localHeight = (getFragmentBrowse() == null) ? 0 : getFragmentBrowse().getView().getHeight();
      int remoteHeight = headerView.getHeight();

      Integer loop = null;

      if (localHeight == 0)
      {
        // Retry later until the local header has been laid out
        loop = (Integer) headerView.getTag(-99);
        // Attempts are counted in the header view's tag under key -99. The first three retries run
        // at once and later ones after 500 ms; after ten tries the counter is cleared and the
        // heights stay as they are.
        loop = (loop == null) ? 0 : (loop + 1);
        headerView.setTag(-99, loop);
        if (loop < 10)
        {
          getUiFactory().doLater(new SetHeaderSize(headerView), (loop < 3) ? 0 : 500);
        }
        else
        {
          headerView.setTag(-99, null);
        }
      }
      else
      {
        // The shorter header is stretched to the height of the taller one; equal heights need no
        // change.
        if (localHeight < remoteHeight)
        {
          getFragmentBrowse().getView().getLayoutParams().height = remoteHeight;
        }
        else if (remoteHeight < localHeight)
        {
          headerView.getLayoutParams().height = localHeight;
        }
        // Clears the counter so a later call starts again from zero.
        headerView.setTag(-99, null);
      }
      m.logd("ActivityBrowse.setHeader", localHeight, remoteHeight, loop);
    }

  }

  @Override
  protected void setupIntent(BundleBuilder bb)
  {
    getFragmentBrowse().setupIntent(bb);
  }
  
  @Override
  protected int getActualTabIndex()
  {
    return laneLayout == null ? 0 : laneLayout.getActualLaneIndex();
  }

  @Override
  protected void setActualTabIndex(int index)
  {
    if (this.laneLayout != null){
      laneLayout.setActualLaneIndex(index);
    }
  }

  @Override
  protected int getLaneCount()
  {
    // One lane for browse and one for details.
    return 2;
  }

  @Override
  protected void onKeyboardChange(boolean isVisible)
  {
    // Passes the keyboard state to each of the three fragments that is currently attached and
    // skips any that are absent.
    if (getFragmentBrowse() != null)
    {
      getFragmentBrowse().onKeyboardChange(isVisible);
    }
    if (getFragmentDetails() != null)
    {
      getFragmentDetails().onKeyboardChange(isVisible);
    }
    if (getFragmentResults() != null)
    {
      getFragmentResults().onKeyboardChange(isVisible);
    }

  }
  private FragmentBrowse getFragmentBrowse()
  {
    return (FragmentBrowse) getSupportFragmentManager().findFragmentById(R.id.fragBrowse);
  }

}
