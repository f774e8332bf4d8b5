/*
 * Provides the shared base for the app's activities: each screen gets the application's services,
 * a Handler that receives replies to jobs it queues on the executor, toasts styled from the theme,
 * a width-dependent options menu, and a way to show a detail view as a fragment or as a separate
 * activity. Closing works through positive result codes. finish stores the code and sets it as the
 * result, and each parent's onActivityResult finishes itself with the same code, so the code
 * climbs the stack until the root activity acts on it. Subclasses implement processResult and
 * override the boolean hooks to turn features on.
 */
package org.caldato.android.pollux.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.core.ui.ExtendedLinkMovementMethod;
import org.caldato.android.core.ui.ScreenLogger;
import org.caldato.android.core.ui.SmartToastProvider;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.manager.ConfigHolder;
import org.caldato.android.pollux.manager.DatabaseHolder;
import org.caldato.android.pollux.manager.Executor;
import org.caldato.android.pollux.manager.PrefsHolder;
import org.caldato.android.pollux.manager.ResourceHolder;
import org.caldato.android.pollux.manager.UIFactory;
import org.caldato.android.pollux.util.Mapper;

/**
 * Abstract base activity. Every ResourceHolder getter reads from the application object, so all
 * activities share the same holders. Subclasses must implement processResult, which is called for
 * every executor reply that arrives while the activity is still alive.
 */
public abstract class ActivityRoot extends SherlockFragmentActivity implements Handler.Callback, ResourceHolder, SmartToastProvider.ToastFormatter, PolluxConstants
{
   /**
    * Result codes passed to finish. They are all positive, unlike RESULT_OK (-1) and
    * RESULT_CANCELED (0), so onActivityResult treats any of them as an order for the parent to
    * close as well.
    */
   public static final int RESULT_CLOSE_ALL_KILL = 2;
   public static final int RESULT_CLOSE_ALL_RESTART = 3;
   public static final int RESULT_CLOSE_ALL_SEARCH = 5;
   public static final int RESULT_CLOSE_ALL_BROWSE = 4;
   public static final int RESULT_RESTART_ACTIVITY = 6;
   public static final int RESULT_CLOSE_ALL = 7;

   /**
    * Ids for the consecutive menu items from 65536 up. onOptionsItemSelected and
    * onPrepareOptionsMenu match items by these ids, so a subclass that adds its own items must not
    * reuse them.
    */
   protected final static int MENU_OVERFLOW = 65536;
   protected final static int MENU_BROWSE = 65537;
   protected final static int MENU_SEARCH = 65538;
   protected final static int MENU_SETTINGS = 65539;
   protected final static int MENU_LOCATION = 65540;
   protected final static int MENU_GUIDE = 65541;
   protected final static int MENU_ABOUT = 65542;
   protected final static int MENU_BUY = 65543;
   protected final static int MENU_EXIT = 65544;

   /**
    * The Handler is built with this activity as its callback on the thread that creates the
    * activity. Executor replies and toast work posted to it end up in handleMessage.
    */
   private final Handler handler = new Handler(this);

   /**
    * Kept so that onKeyUp can open the overflow submenu and onConfigReady can prune the menu after
    * the config becomes ready.
    */
   private Menu menu;
   /**
    * Becomes true once onPrepareOptionsMenu has removed the items the config does not support.
    * Pruning therefore happens only once per activity instance.
    */
   private boolean menuSet;
   /**
    * Points to whichever location item, on the action bar or in the overflow, was created last.
    * setupLocationMenu uses it to reveal the item later.
    */
   private MenuItem locationMenu;
   /**
    * Target that setupLocationMenu takes from a string prefixed with "spotmarker:". While it is
    * null, the location item stays hidden.
    */
   private String locationMenuAction;

   /**
    * Data intent from the latest onActivityResult. It is read through getLastIntent.
    */
   private Intent lastResult;
   /**
    * Code last given to finish. While it is nonzero, addJob drops every action except "stop", and
    * onDestroy reads it to decide whether the root restarts or stops.
    */
   private int activityResult;
   private boolean tabletView;
   /**
    * Set at the end of onDestroy. Executor replies that arrive later are logged and not processed.
    */
   private boolean destroyed;

   private ScreenLogger screenLogger;

   /**
    * lastHeight is the content height at the previous layout pass, and startupHeight is the first
    * nonzero height seen. Comparing the two detects the soft keyboard.
    */
   private int lastHeight;
   private int startupHeight;

   protected Mapper m;
   protected SmartToastProvider smartToastProvider;

   @Override
   public Mapper getMapper()
   {
      return getPolluxApplication().getMapper();
   }

   @Override
   public PolluxApplication getPolluxApplication()
   {
      return (PolluxApplication) super.getApplication();
   }

   @Override
   public PrefsHolder getPrefsHolder()
   {
      return getPolluxApplication().getPrefsHolder();
   }

   @Override
   public UIFactory getUiFactory()
   {
      return getPolluxApplication().getUiFactory();
   }

   @Override
   public Executor getExecutor()
   {
      return getPolluxApplication().getExecutor();
   }

   @Override
   public ConfigHolder getConfigHolder()
   {
      return getPolluxApplication().getConfigHolder();
   }

   @Override
   public DatabaseHolder getDatabaseHolder()
   {
      return getPolluxApplication().getDatabaseHolder();
   }

   @Override
   public BundleBuilder getBundleBuilder()
   {
      return getPolluxApplication().getBundleBuilder();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Assigned before super.onCreate, so the field is already set for anything the superclass
      // call triggers.
      m = getPolluxApplication().getMapper();
      super.onCreate(savedInstanceState);

      // Only non-root activities show the up arrow. A tap on it arrives as android.R.id.home in
      // onOptionsItemSelected and simply finishes the activity.
      if (!isRootActivity() && getSupportActionBar() != null)
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      tabletView = getUiFactory().isTabletView();

      // The formatter is this activity, so every toast passes through formatToast, and replies go
      // to the shared handler.
      smartToastProvider = new SmartToastProvider(this, this.handler).setToastFormatter(this).setRootView(findViewById(android.R.id.content));

      this.m.logi(this.getClass().getSimpleName(), ".onCreate<<");
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Created at most once per instance, and only when the "debugLog" preference is on. It is
      // attached only if the content view is a FrameLayout.
      if (this.getPrefsHolder().get("debugLog", false) && this.screenLogger == null)
      {
         this.screenLogger = new ScreenLogger(this);

         View v = findViewById(android.R.id.content);
         if (v instanceof FrameLayout)
         {
            View container = this.screenLogger.getContainer();
            ((FrameLayout) v).addView(container);

            ((FrameLayout.LayoutParams) container.getLayoutParams()).height = (int) (this.getResources().getDisplayMetrics().heightPixels / 2.3f);
            ((FrameLayout.LayoutParams) container.getLayoutParams()).width = FrameLayout.LayoutParams.FILL_PARENT;
            ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;

            this.m.logi(this.getClass().getSimpleName(), ".onStart - ScreenLogger added");
         }
      }

      this.m.logi(this.getClass().getSimpleName(), ".onStart<<");
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Logging starts on resume and stops again in onPause.
      if (this.screenLogger != null)
         this.screenLogger.start();
      getUiFactory().scaleElement(findViewById(android.R.id.content));

      // checkConfiguration either calls onConfigReady at once or queues a "setup" job. The reply
      // to that job triggers onConfigReady from handleMessage.
      if (isConfigNeeded())
         checkConfiguration();

      // In onResume the height is often still 0 before the first layout. In that case the listener
      // takes the first measured height as startupHeight. Once startupHeight is nonzero, later
      // resumes register no further listener.
      if (this.startupHeight == 0)
      {
         final View content = findViewById(android.R.id.content);
         this.startupHeight = content.getHeight();
         content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
         {
            @Override
            public void onGlobalLayout()
            {
               int contentHeight = findViewById(android.R.id.content).getHeight();
               if (startupHeight == 0)
                  startupHeight = contentHeight;
               // Because lastHeight starts at 0, the first layout reports onKeyboardChange(false)
               // once. Example: with a startup height of 1000, a drop to 600 reports true and a
               // return to 1000 reports false.
               if (lastHeight != contentHeight)
               {
                  m.logd("ActivityRoot.onGlobalLayout", startupHeight, lastHeight, contentHeight);
                  // content shrunk below its startup height: the soft keyboard is shown
                  onKeyboardChange(contentHeight < startupHeight);
               }

               lastHeight = contentHeight;
            }
         });
      }

      this.m.logi(this.getClass().getSimpleName(), ".onResume<<");
   }

   /**
    * Hook that does nothing by default. It is called on the UI thread whenever the content height
    * changes between layout passes.
    */
   protected void onKeyboardChange(boolean visible)
   {
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      if (this.screenLogger != null)
         this.screenLogger.stop();
      this.m.logi(this.getClass().getSimpleName(), ".onPause<<");
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // Runs every time the activity becomes invisible, not only when it finishes.
      getUiFactory().deactivateAd(this);
      this.m.logi(this.getClass().getSimpleName(), ".onStop<<");
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Runs after the superclass teardown and before destroyed is set. This lets a root activity
      // still schedule a restart and queue the "stop" job.
      checkActivityResult();
      this.destroyed = true;
      this.m.logi(this.getClass().getSimpleName(), ".onDestroy<<");
   }

   @Override
   protected void onSaveInstanceState(final Bundle outState)
   {
      this.m.logd(this.getClass().getSimpleName(), ".onSaveInstanceState");
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      this.m.logd(this.getClass().getSimpleName(), ".onActivityResult", resultCode);
      // A positive code closes this activity too, with the same code. Example: a child finishing
      // with 5 (RESULT_CLOSE_ALL_SEARCH) makes each parent call finish(5) until the root starts
      // the search activity and then finishes itself. The data is still stored afterwards.
      if (resultCode > 0)
         finish(resultCode, data);

      this.lastResult = data;
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      boolean result = false;
      this.m.logd(this.getClass().getSimpleName(), ".onCreateOptionsMenu", hasMenu());
      // Without hasMenu the method returns false and nothing is built, so menu stays null and the
      // menu key falls through to the default handling.
      if (hasMenu())
      {
         this.menu = menu;
         // Width in density-independent pixels. For example, 1280 px at density 2.0 gives 640 dp:
         // that is at least 600, so browse and search go on the action bar, and below 960, so they
         // show no text and the location item goes into the overflow.
         int width = Math.round(getApplicationContext().getResources().getDisplayMetrics().widthPixels
            / getApplicationContext().getResources().getDisplayMetrics().density);
         if (width >= 600)
         {
            int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
            if (width >= 960)
               flags |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;

            // getOwnMenuCommand leaves out the command that leads to the current screen. The
            // default of -1 matches no id, so nothing is left out.
            if (getOwnMenuCommand() != MENU_BROWSE)
               menu.add(Menu.NONE, MENU_BROWSE, Menu.NONE, R.string.menuBrowse).setIcon(R.drawable.ic_action_browse).setShowAsAction(flags);
            if (getOwnMenuCommand() != MENU_SEARCH)
               menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menuSearch).setIcon(R.drawable.ic_action_search).setShowAsAction(flags);
            if (width >= 960)
            {
               this.locationMenu = menu.add(Menu.NONE, MENU_LOCATION, Menu.NONE, R.string.menuSpot).setIcon(R.drawable.ic_action_spot).setShowAsActionFlags(
                  MenuItem.SHOW_AS_ACTION_ALWAYS);
               // Hidden until setupLocationMenu supplies a target. If setupLocationMenu ran before
               // the menu was built, the item is created visible.
               if (this.locationMenuAction == null)
                  this.locationMenu.setVisible(false);
               if (this.m.getParameter("purchasable", false) && hasAdditionalMenu())
                  menu.add(Menu.NONE, MENU_BUY, Menu.NONE, R.string.menuBuy).setIcon(R.drawable.ic_action_buy).setShowAsActionFlags(
                     MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
         }

         // The overflow submenu is always present and always on the bar. Items that did not fit
         // the width tiers above are placed in it.
         SubMenu sm = menu.addSubMenu(Menu.NONE, MENU_OVERFLOW, Menu.NONE, R.string.appName).setIcon(R.drawable.ic_action_menu);
         sm.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         if (width < 600)
         {
            if (getOwnMenuCommand() != MENU_BROWSE)
               sm.add(Menu.NONE, MENU_BROWSE, Menu.NONE, R.string.menuBrowse).setIcon(R.drawable.ic_action_browse);
            if (getOwnMenuCommand() != MENU_SEARCH)
               sm.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menuSearch).setIcon(R.drawable.ic_action_search);
         }
         if (hasAdditionalMenu())
            sm.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menuSettings).setIcon(R.drawable.ic_action_prefs);
         if (width < 960)
         {
            this.locationMenu = sm.add(Menu.NONE, MENU_LOCATION, Menu.NONE, R.string.menuSpot).setIcon(R.drawable.ic_action_spot).setShowAsActionFlags(
               MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (this.locationMenuAction == null)
               this.locationMenu.setVisible(false);
         }
         if (hasAdditionalMenu())
            sm.add(Menu.NONE, MENU_GUIDE, Menu.NONE, R.string.menuGuide).setIcon(R.drawable.ic_action_guide);
         sm.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menuAbout).setIcon(R.drawable.ic_action_about);
         // Buy goes into the overflow only below 960 dp, because at 960 dp or more it was already
         // placed on the bar. It also needs the "purchasable" parameter and hasAdditionalMenu.
         if (width < 960 && this.m.getParameter("purchasable", false) && hasAdditionalMenu())
            sm.add(Menu.NONE, MENU_BUY, Menu.NONE, R.string.menuBuy).setIcon(R.drawable.ic_action_buy);
         sm.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menuExit).setIcon(R.drawable.ic_action_exit);

         result = true;
      }
      return result;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event)
   {
      boolean handled = true;
      // The hardware menu key opens the overflow submenu and counts as handled. Any other key, or
      // no menu built, goes to the default handling.
      if (keyCode == KeyEvent.KEYCODE_MENU && this.menu != null)
      {
         this.m.logd(this.getClass().getSimpleName(), ".onKeyUp", keyCode);
         this.menu.performIdentifierAction(MENU_OVERFLOW, 0);
      }
      else
         handled = super.onKeyUp(keyCode, event);
      return handled;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      this.m.logd(this.getClass().getSimpleName(), ".onPrepareOptionsMenu", hasMenu(), this.menuSet);
      boolean hasMenu;
      // Until the config is ready, the full unpruned menu is shown if hasMenu allows it. Once the
      // config is ready, items for features the config lacks are removed a single time, and the
      // result depends on menuSet.
      if (!getConfigHolder().isReady())
         hasMenu = hasMenu();
      else
      {
         boolean menuAvailable = hasMenu();
         if (!this.menuSet & menuAvailable)
         {
            if (!getConfigHolder().getConfig().hasKey("browse"))
            {
               // Each item is removed both from the bar and from the overflow, because depending
               // on the width tier it may have been added to either place.
               menu.removeItem(MENU_BROWSE);
               menu.findItem(MENU_OVERFLOW).getSubMenu().removeItem(MENU_BROWSE);
            }
            if (!getConfigHolder().getConfig().hasKey("search"))
            {
               menu.removeItem(MENU_SEARCH);
               menu.findItem(MENU_OVERFLOW).getSubMenu().removeItem(MENU_SEARCH);
            }
            if (!getConfigHolder().getConfig().hasKey("guide"))
               menu.findItem(MENU_OVERFLOW).getSubMenu().removeItem(MENU_GUIDE);
            // Buy is removed unless the config's "free" value is true. The false passed to
            // getBoolean is used when the key is absent.
            if (!getConfigHolder().getConfig().getBoolean(false, "free"))
            {
               menu.removeItem(MENU_BUY);
               menu.findItem(MENU_OVERFLOW).getSubMenu().removeItem(MENU_BUY);
            }

            this.menuSet = true;
         }
         hasMenu = this.menuSet;
      }
      return hasMenu;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      // About, guide, settings and buy start activities whose class names come from parameters,
      // with the built-in classes as defaults. Search and browse close the stack with their codes
      // so the root can open the target.
      Intent myIntent = new Intent();
      if (item.getItemId() == MENU_EXIT)
         finish(RESULT_CLOSE_ALL_KILL);
      else if (item.getItemId() == MENU_ABOUT)
      {
         myIntent.setClassName(getPackageName(), this.m.getParameter("activityAbout", ActivityAbout.class.getName()));
         startActivityForResult(myIntent, 0);
      }
      else if (item.getItemId() == MENU_GUIDE)
      {
         myIntent.setClassName(getPackageName(), this.m.getParameter("activityGuide", ActivityGuide.class.getName()));
         startActivityForResult(myIntent, 0);
      }
      else if (item.getItemId() == MENU_SETTINGS)
      {
         myIntent.setClassName(getPackageName(), this.m.getParameter("activitySettings", ActivitySettings.class.getName()));
         startActivityForResult(myIntent, 0);
      }
      else if (item.getItemId() == MENU_BUY)
      {
         myIntent.setClassName(getPackageName(), this.m.getParameter("activityBuy", ActivityBuy.class.getName()));
         startActivityForResult(myIntent, 0);
      }
      else if (item.getItemId() == MENU_LOCATION)
      {
         // If no intent can be built for the stored target, a toast is shown instead.
         myIntent = getUiFactory().createSpotmarkerIntent(this.locationMenuAction);
         if (myIntent != null)
            startActivity(myIntent);
         else
            showToast(getText(R.string.alertSpotmarker));
      }
      else if (item.getItemId() == MENU_SEARCH)
         finish(RESULT_CLOSE_ALL_SEARCH);
      else if (item.getItemId() == MENU_BROWSE)
         finish(RESULT_CLOSE_ALL_BROWSE);
      else if (item.getItemId() == android.R.id.home)
         finish();
      else
         handled = false;
      return handled;
   }

   @Override
   public boolean handleMessage(Message msg)
   {
      Bundle data = msg.getData();
      final String action = data.getString("action");
      // After onDestroy, messages are marked with arg1 -1 and skipped. The method still returns
      // true, so the message counts as handled either way.
      if (this.destroyed)
      {
         this.m.loge(this.getClass().getSimpleName(), ".handleMessage on destroyed activity", action);
         msg.arg1 = -1;
      }
      else
      {
         this.m.logd(this.getClass().getSimpleName(), ".handleMessage result", action);
         // The status defaults to -1, so a reply without one matches neither DATABASE_OK nor
         // DATABASE_RESTART.
         if ("setup".equals(action) && data.getInt("status", -1) == DATABASE_OK)
         {
            this.m.logd(this.getClass().getSimpleName(), ".handleMessage setup ready");
            onConfigReady();
         }
         if ("status".equals(action) && data.getInt("status", -1) == DATABASE_RESTART)
         {
            this.m.logd(this.getClass().getSimpleName(), ".handleMessage Database gone, restart!");
            // On a root activity, KILL makes onDestroy queue the "stop" job.
            finish(RESULT_CLOSE_ALL_KILL);
         }
         if (data.getBoolean("updateReady", false))
         {
            showToast(getResources().getString(R.string.aboutUpdateReady));
         }
         // Every reply reaches processResult, including the "setup" and "status" replies handled
         // above.
         processResult(action, msg.getData());
      }

      return true;
   }

   @Override
   public void formatToast(TextView toast)
   {
      toast.setTextAppearance(getPolluxApplication(), R.style.textParent);

      TypedValue tv = new TypedValue();
      // A nonzero resourceId means the theme attribute points to a resource. Otherwise tv.data
      // holds the literal color. If the attribute is missing, a fixed color is used.
      if (getTheme().obtainStyledAttributes(new int[] { R.attr.toastTextColor }).getValue(0, tv))
      {
         if (tv.resourceId != 0)
            toast.setTextColor(getResources().getColor(tv.resourceId));
         else
            toast.setTextColor(tv.data);
      }
      else
         toast.setTextColor(getResources().getColor(R.color.back_dark));

      if (getTheme().obtainStyledAttributes(new int[] { R.attr.toastFrameBackground }).getValue(0, tv))
      {
         if (tv.resourceId != 0)
            toast.setBackgroundResource(tv.resourceId);
         else
            toast.setBackgroundColor(tv.data);
      }
      else
      {
         toast.setBackgroundColor(getResources().getColor(R.color.front_light));

         // Padding is added only with the fallback background. It is 4 dp, for example 6 px at
         // density 1.5.
         int px = (int) (4 * getResources().getDisplayMetrics().density);
         toast.setPadding(px, px, px, px);
      }

      getUiFactory().scaleElement(toast);
   }

   protected abstract void processResult(String action, Bundle result);

   protected void addJob(String action, Bundle data)
   {
      this.m.logd(this.getClass().getSimpleName(), ".addJob", action);
      // Once finish has set a nonzero code, the closing activity queues no new work. "stop" is
      // exempt so that checkActivityResult can still stop the executor.
      if (this.activityResult != 0 && !"stop".equals(action))
         this.m.logd(this.getClass().getSimpleName(), ".addJob in result we don't add jobs");
      else
         getExecutor().addJob(action, data, this.handler);
   }

   /**
    * Unpacks the keys "id", "name", "content" and "token". It returns false only for a null
    * bundle.
    */
   public boolean startDetail(Bundle bundle)
   {
      boolean handled = false;
      if (bundle != null)
      {
         startDetail(bundle.getInt("id"), bundle.getString("name"), bundle.getBundle("content"), bundle.getBoolean("token", false));
         handled = true;
      }
      return handled;
   }

   public void startDetail(int id, String name)
   {
      startDetail(id, name, null, false);
   }

   public void finish(int resultCode)
   {
      finish(resultCode, null);
   }

   public void finish(int resultCode, Intent data)
   {
      this.m.logd(this.getClass().getSimpleName(), ".finish", resultCode, data);

      // Only a root activity acts on BROWSE and SEARCH: it starts the target activity and then
      // still reaches setResult and finish below. CLOSE_ALL resets the code to 0 and returns, so
      // the root stays open and addJob works again.
      this.activityResult = resultCode;
      if (isRootActivity())
      {
         Intent myIntent = new Intent();
         switch (this.activityResult)
         {
         case RESULT_CLOSE_ALL_BROWSE:
            myIntent.setClassName(getPackageName(), this.m.getParameter("activityBrowse", ActivityBrowse.class.getName()));
            startActivityForResult(myIntent, 0);
            break;
         case RESULT_CLOSE_ALL_SEARCH:
            myIntent.setClassName(getPackageName(), this.m.getParameter("activitySearch", ActivitySearch.class.getName()));
            startActivityForResult(myIntent, 0);
            break;
         case RESULT_CLOSE_ALL:
         {
            this.activityResult = 0;
            return;
         }
         }
      }

      if (this.activityResult == RESULT_RESTART_ACTIVITY)
      {
         // Activities finishing with RESULT_RESTART_ACTIVITY do not call setResult. Newer
         // platforms recreate the activity in place. Older ones finish and start the same intent
         // again.
         if (Build.VERSION.SDK_INT > 11)
            recreate();
         else
         {
            Intent myIntent = getIntent();
            finish();
            startActivityForResult(myIntent, 0);
         }
      }
      else
      {
         // Any other code, including 0, becomes this activity's result. A positive code then makes
         // the parent close as well.
         setResult(resultCode, data);
         finish();
      }
   }

   /**
    * Passing clear=true makes the next call return null until a new result arrives.
    */
   protected Intent getLastIntent(boolean clear)
   {
      Intent intent = this.lastResult;
      if (clear)
         this.lastResult = null;
      return intent;
   }

   protected String getApplicationVersion()
   {
      // If the package cannot be found, the default "0.0" is returned, and the version code method
      // below returns 0.
      String version = "0.0";
      try
      {
         version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }

      return version;
   }

   protected int getApplicationVersionCode()
   {
      int versionCode = 0;
      try
      {
         versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }

      return versionCode;
   }

   protected void setupLocationMenu(String key, WrappedBundle data)
   {
      if (getUiFactory().isSpotmarkerEnabled())
      {
         // The resolved text must start with "spotmarker:". substring(11) removes that
         // 11-character prefix, so "spotmarker:abc" gives "abc". If the spotmarker feature is off,
         // nothing changes.
         String s = getUiFactory().resolveString(key, data).toString();
         if (s.startsWith("spotmarker:"))
         {
            this.locationMenuAction = s.substring(11);
            if (this.locationMenu != null)
               this.locationMenu.setVisible(true);
         }
      }
   }

   protected void setSubtitle(CharSequence text)
   {
      if (getSupportActionBar() != null)
         getSupportActionBar().setSubtitle(text);
   }

   protected void setTitleProgress(boolean visible)
   {
      if (getSupportActionBar() != null)
      {
         // Sets the progress to 10000, the end value of window progress, and then only toggles the
         // indeterminate spinner.
         setSupportProgress(10000);
         setSupportProgressBarIndeterminateVisibility(visible);
      }
   }

   protected void checkConfiguration()
   {
      if (getConfigHolder().isReady())
         onConfigReady();
      else
         addJob("setup", null);
   }

   protected void onConfigReady()
   {
      // Prunes the existing menu if that was not done yet. A subclass that overrides this method
      // should call super so the pruning still happens.
      if (hasMenu() && !this.menuSet)
         if (this.menu != null)
            onPrepareOptionsMenu(this.menu);
   }

   /**
    * The default hooks are: config always needed, no own command (-1), no menu, no additional
    * items, not root. Subclasses override them to turn features on.
    */
   protected boolean isConfigNeeded()
   {
      return true;
   }

   protected int getOwnMenuCommand()
   {
      return -1;
   }

   protected boolean hasMenu()
   {
      return false;
   }

   protected boolean hasAdditionalMenu()
   {
      return false;
   }

   protected boolean isRootActivity()
   {
      return false;
   }

   protected View inflate(int rsc, ViewGroup root, boolean attachToRoot)
   {
      // Inflated views pass through the same scaling as the content in onResume.
      return getUiFactory().scaleElement(getLayoutInflater().inflate(rsc, root, attachToRoot));
   }

   protected void hideKeyboard()
   {
      InputMethodManager inputMgr = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
      // The decor view's window token selects this window's input focus for hiding the keyboard.
      inputMgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
   }

   public boolean isTabletView()
   {
      return this.tabletView;
   }

   public void showToast(CharSequence message)
   {
      this.smartToastProvider.showToast(message);
   }

   public void showToast(CharSequence message, View onView)
   {
      this.smartToastProvider.showToast(message, onView);
   }

   public void showToast(CharSequence message, ExtendedLinkMovementMethod.TouchPoint touchPoint)
   {
      this.smartToastProvider.showToast(message, touchPoint);
   }

   private void startDetail(int id, String name, Bundle content, boolean adWaitDone)
   {
      hideKeyboard();
      try
      {
         // In tablet view the detail fragment replaces the fragDetails container. If the activity
         // is an ActivityListing, its showDetail runs 100 ms later through doLater.
         if (isTabletView())
         {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragDetails, new FragmentDetails().init(id, name, content, adWaitDone).setSelfStart())
               .commit();
            if (this instanceof ActivityListing)
               getUiFactory().doLater(((ActivityListing) this).showDetail, 100);
         }
         else
         {
            // On phones the details activity opens with the same four values as extras, under the
            // keys that startDetail(Bundle) reads.
            Intent intent = new Intent().addCategory(Intent.CATEGORY_DEFAULT).setAction(android.content.Intent.ACTION_VIEW);
            intent.setClassName(getPackageName(), this.m.getParameter("activityDetails", ActivityDetails.class.getName()));
            intent.putExtra("id", id);
            intent.putExtra("name", name);
            intent.putExtra("content", content);
            intent.putExtra("token", adWaitDone);
            startActivityForResult(intent, 0);
         }
      }
      catch (Exception e)
      {
         // Any failure is logged and swallowed, so the caller gets no error.
         this.m.loge(this.getClass().getSimpleName(), ".startDetail WTF", e);
      }
   }

   private void checkActivityResult()
   {
      // Only a root activity acts here, and only for RESTART and KILL. Other codes do nothing.
      if (isRootActivity())
         switch (this.activityResult)
         {
         case RESULT_CLOSE_ALL_RESTART:
         {
            this.m.logd(this.getClass().getSimpleName(), ".checkActivityResult restart");

            // schedule the start activity to be launched again shortly after this process stops
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(getPackageName(), this.m.getParameter("activityStart", ActivityStart.class.getName())));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME fires 1000 ms after now and is not a wakeup alarm. The start
            // activity opens in a new task with the activities above it cleared.
            mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, PendingIntent.getActivity(this, 0, intent, 0));
         }
         // falls through: a restart also stops the executor
         case RESULT_CLOSE_ALL_KILL:
         {
            // Reaches the executor even though activityResult is nonzero, because addJob exempts
            // "stop". The reply arrives after destroyed is set, so handleMessage skips it.
            addJob("stop", null);
            this.m.logd(this.getClass().getSimpleName(), ".checkActivityResult kill");
         }
         }
   }
}
