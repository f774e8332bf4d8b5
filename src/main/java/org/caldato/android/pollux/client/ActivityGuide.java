/*
 * Shows the guide as HTML in a full-screen web view built in code. Once the config is ready it
 * queues a fetchBinary job for the guide stream. The result carries a token that is used to get
 * the fetched bytes from the config holder; those bytes are decoded as UTF-8 and loaded with zoom
 * enabled.
 */
package org.caldato.android.pollux.client;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.caldato.android.pollux.R;

public class ActivityGuide extends ActivityRoot
{

  private WebView view;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    layout.setOrientation(LinearLayout.VERTICAL);
    view = new WebView(this);
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    view.setBackgroundColor(getResources().getColor(R.color.back_dark));
    layout.addView(view);
    setContentView(layout);
    setSubtitle(getResources().getString(R.string.menuGuide));
  }

  @Override
  protected void onConfigReady()
  {
    super.onConfigReady();
    // The job result comes back through processResult under the same action name.
    addJob("fetchBinary", getBundleBuilder().put("id", STREAMTYPE_GUIDE).build());
  }

  @Override
  protected synchronized void processResult(String action, Bundle data)
  {
    if ("fetchBinary".equals(action))
    {
      try
      {
        // Load
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setSupportZoom(true);
        // A missing token is passed on as -1. A read or decoding failure is logged and leaves the
        // view without content.
        view.loadDataWithBaseURL("",
            new String(getConfigHolder().getFetchedBytes(data.getLong("token", -1L)), "UTF-8"), "text/html",
            "UTF-8", "");
      }
      catch (IOException e)
      {
        m.loge("ActivityGuide.processResult HTML error", e);
      }
    }
  }

}
