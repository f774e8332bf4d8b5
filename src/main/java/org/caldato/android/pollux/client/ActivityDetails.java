/*
 * On phones it shows the details of one item. It takes the item id and name from intent extras or,
 * failing that, from a link host such as 12.name, and hands them to the details fragment along
 * with optional content and token extras. On tablets it shows nothing itself: in onResume it
 * returns the saved fragment state, or the link's id and name, in a result intent and finishes.
 * Fetched details and back presses go to the fragment.
 */
package org.caldato.android.pollux.client;

import android.content.Intent;
import android.os.Bundle;

import org.caldato.android.pollux.R;

public class ActivityDetails extends ActivityRoot
{
  private Bundle lastSavedState;

  @Override
  protected void onCreate(Bundle state)
  {
    super.onCreate(state);
    lastSavedState = state;
    if (!isTabletView())
    {
      int id = getIntent().getIntExtra("id",-1);
      String name = getIntent().getStringExtra("name");
      if (id == -1){
        // Try to read id and name from a link host of the form 123.name
        try{
          
          String host = getIntent().getData().getHost();
          // A host "42.Rome" gives id 42 and name "Rome", and a host "42" gives id 42 and no name;
          // a non-numeric host leaves id at -1.
          id = Integer.parseInt(host.indexOf('.')>-1 ? host.substring(0,host.indexOf('.')) : host);
          name = host.indexOf('.')>-1 ? host.substring(host.indexOf('.')+1) : null;
        }catch(Exception e){}
      }
      if (id == -1)
      {
        finish();
      }
      setContentView(R.layout.ac_details);
      getFragment().init(id,name,getIntent().getBundleExtra("content"),getIntent().getBooleanExtra("token",false));
      if (name != null){
        setSubtitle(name);
      }
    }

  }

  private FragmentDetails getFragment()
  {
    return (FragmentDetails) getSupportFragmentManager().findFragmentById(R.id.fragDetails);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (getFragment() != null && !isTabletView())
    {
      Bundle save = new Bundle();
      getFragment().onSaveInstanceState(save);
      // The fragment's state is nested under tabSave so that onResume can pass it on if the
      // activity is recreated on a tablet.
      outState.putBundle("tabSave", save);
    }
  }

  @Override
  protected void onResume()
  {
    // On tablets this activity never shows details itself. It passes the saved state or the link's
    // id and name back through finish(RESULT_CLOSE_ALL, i).
    if (isTabletView() && getLastIntent(false) == null)
    {
      Intent i = getIntent();
      // The fragment state saved from a phone layout takes priority; only without it does the link
      // host supply the id and name.
      Bundle save = lastSavedState != null ? lastSavedState.getBundle("tabSave"): null;
      if (save == null)
  {
    // Try to read id and name from a link host of the form 123.name
    try{
      
      String host = getIntent().getData().getHost();
      int id = Integer.parseInt(host.indexOf('.')>-1 ? host.substring(0,host.indexOf('.')) : host);
      String name = host.indexOf('.')>-1 ? host.substring(host.indexOf('.')+1) : null;
      save = new Bundle();
      save.putInt("id", id);
      if (name != null){
        save.putString("name", name);
      }
    }catch(Exception e){}
  }
      if (save != null)
      i.putExtras(save);
      finish(RESULT_CLOSE_ALL, i);
    }
    super.onResume();
  }

  @Override
  protected void onConfigReady()
  {
    super.onConfigReady();
    if (!isTabletView())
    {
      getFragment().setupView();
    }
  }

  @Override
  protected void processResult(String action, Bundle data)
  {
    if ("fetchDetail".equals(action))
    {
      getFragment().receivedFetch(data);
    }
  }

  @Override
  protected boolean hasMenu()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // The fragment may handle back itself; the activity handles it only otherwise.
    if (!getFragment().onBackPressed())
    {
      super.onBackPressed();
    }
  }

}
