package org.caldato.android.pollux.client;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.R;

public class ActivityAbout extends ActivityStart
{

  /**
   * Starts false and turns true on a refresh click; showEmptyUpdateMessages() returns it, so empty
   * update results are reported only after the user asked for them.
   */
  private boolean showEmptyUpdateMessages = false;
  /**
   * True once the update buttons are hidden; onConfigReady then leaves them hidden.
   */
  private boolean local = false;

  @Override
  protected void onResume()
  {
    super.onResume();
    findViewById(R.id.startDisclaimer).setVisibility(View.VISIBLE);
    buttonRow.setVisibility(View.VISIBLE);
    acceptButton.setVisibility(View.GONE);
    exitButton.setVisibility(View.GONE);
    setCopyright();
  }

  @Override
  protected void onStop()
  {
    // Records whether refresh was hidden, for example by handleUpdateReady, so that a later
    // onConfigReady does not bring the update buttons back.
    local = (refreshButton.getVisibility() == View.GONE);
    super.onStop();
  }

  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    if (v.getId() == refreshButton.getId())
    {
      showEmptyUpdateMessages = true;
    }
  }

  @Override
  public void onBackPressed()
  {
    finish();
  }

  @Override
  protected boolean showEmptyUpdateMessages()
  {
    return showEmptyUpdateMessages;
  }

  @Override
  protected boolean isConfigNeeded()
  {
    return true;
  }

  @Override
  protected boolean isRootActivity()
  {
    return false;
  }

  @Override
  protected void onConfigReady()
  {
    super.onConfigReady();
    getUiFactory().dontDoLater(this.doContinue);
    setCopyright();
    if (!local)
    {
      refreshButton.setVisibility(View.VISIBLE);
      refreshButton.setEnabled(true);
      if (m.getParameter("purchasable", false))
      {
        buyButton.setVisibility(View.VISIBLE);
        buyButton.setEnabled(true);
      }
      downloadButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void handleUpdateReady()
  {
    refreshButton.setVisibility(View.GONE);
    buyButton.setVisibility(View.GONE);
    downloadButton.setVisibility(View.GONE);
    restartButton.setVisibility(View.VISIBLE);
    restartButton.setEnabled(true);
    local = true;
  }

  private void setCopyright()
  {
    String copyright = getUiFactory().getLocalisedString(getConfigHolder().getConfig(), "copyright");
    if (!Common.isEmptyNull(copyright))
    {
      ((TextView) findViewById(R.id.startText)).setText(Html.fromHtml(copyright, getUiFactory(), null));
    }
    else
    {
      ((TextView) findViewById(R.id.startText)).setText(R.string.appCopyright);
    }
  }

}
