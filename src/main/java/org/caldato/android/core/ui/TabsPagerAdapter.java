/*
 * Keeps a TabHost and a ViewPager showing the same index, with this class serving as the pager's
 * adapter. Each addTab call appends a page view to the list and a TabHost tab, whose content is an
 * empty zero-size view, so the visible page always comes from the pager. Selecting a tab moves the
 * pager through onTabChanged, and swiping the pager selects the tab through onPageSelected. Pages
 * are identified by the hashCode of their view. The constructor wires all listeners, so the host
 * and pager should not be given other adapters or listeners afterwards.
 */
package org.caldato.android.core.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * class to simplify the job of handling a TabHost and a ViewPager which are dependent on each other
 */
public class TabsPagerAdapter extends PagerAdapter {

	/**
	 * the tab host which contains the different titles of the pages
	 */
	private final TabHost tabHost;
	/**
	 * the view pager which takes all the single pages
	 */
	private final ViewPager viewPager;
	/**
	 * list of views which should be displayed in the ViewPager
	 */
	private final List<View> views;
	/**
	 * object which holds the implementation of the interfaces for the OnTabChange/TabContentFactory and OnPageChange listeners
	 */
	private final InterfaceImplementator interfaceImplementator;
	/**
	 * listener which can be assigned by the user to be informed about the changed tabs
	 */
	private OnTabChangeListener onTabChangeListener;
	

	
	/**
	 * Initializes the tab host and view pager to be used together.
	 * 
	 * @param tabHost The tab host object
	 * @param viewPager The view pager object
	 */
	public TabsPagerAdapter(TabHost tabHost, ViewPager viewPager) {
		// Held so the inner listener class can reach both widgets when mirroring a change from one
		// to the other.
		this.tabHost = tabHost;
		this.viewPager = viewPager;
		views = new ArrayList<View>();
		// The single listener object must exist before the wiring below, since it is registered on
		// both widgets.
		interfaceImplementator = new InterfaceImplementator();
		
		// setup() is called before any tab is added, as TabHost requires when it is not hosted by
		// a TabActivity.
		tabHost.setup();
		tabHost.setOnTabChangedListener(interfaceImplementator);
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(interfaceImplementator);
		
	}
	
	/**
	 * Sets a listener for the tabs, to be informed about changed tabs.
	 * (Keep in mind, that the listener can be set before you add your tabs.)
	 * 
	 * @param listener The listener to be informed about changed tabs between different pages
	 * @return This object (useful for calls afterwards)
	 */
	public TabsPagerAdapter setOnTabChangeListener(OnTabChangeListener listener){
		// A user listener is kept separately, because the TabHost's own listener slot is taken by
		// interfaceImplementator.
		onTabChangeListener = listener;
		return this;
	}
	
	/**
	 * Adds a tab and a view to the whole system.
	 * @param id The unique tag / id for this tab
	 * @param tab The view which should be displayed on the tab
	 * @param view The view to be included to the larger view pager
	 * @return This object (useful for calls afterwards)
	 */
	public TabsPagerAdapter addTab(String id, View tab, View view){
		// A view can have only one parent, and instantiateItem will add it to the pager, so it is
		// detached from any previous parent first.
		if(view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
		views.add(view);
		// The pager count is updated before the tab is added, because adding the first tab makes
		// the TabHost select it, which calls onTabChanged and then setCurrentItem on the pager.
		notifyDataSetChanged();
		tabHost.addTab(tabHost.newTabSpec(id).setIndicator(tab).setContent(interfaceImplementator));
		return this;
	}
	
	/**
	 * Adds a tab and a view to the whole system.
	 * @param id The unique tag / id for this tab
	 * @param name The text of the tab
	 * @param view The view to be included to the larger view pager
	 * @return This object (useful for calls afterwards)
	 */
	public TabsPagerAdapter addTab(String id, String name, View view){
		if(view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
		views.add(view);
		notifyDataSetChanged();
		// Apart from using a text indicator, this matches the other addTab; page index and tab
		// index stay aligned because both are appended in the same call.
		tabHost.addTab(tabHost.newTabSpec(id).setIndicator(name).setContent(interfaceImplementator));
		return this;
	}
	
	/**
	 * Defines which tab is open.
	 * @param number The number of the tab, which should be opened - based on zero (Tab nr 0 is at the leftmost position)
	 */
	public void setCurrentTab(int number){
		// The pager follows through onTabChanged, so both widgets change together.
		tabHost.setCurrentTab(number);
	}

	/**
	 * Returns the number of the current visible tab, e.g. for the activities onSaveInstanceState() and onRestoreInstanceState()
	 * @return The number of the current visible tab, which can be used to restore the state
	 */
	public int getCurrentTab(){
		return tabHost.getCurrentTab();
	}
	
	/**
	 * Determines based on the code of the tag and the hash code of the view, if it is the same view.
	 * @param view The view to be used for the page
	 * @param code The code which has been returned by putting the view in the ViewPager
	 * @return True if it is the same object or false otherwise
	 */
	@Override
	public boolean isViewFromObject(View view, Object code) {
        // The key returned by instantiateItem is the view's hashCode boxed as an Integer, so a
        // page matches when the hash codes are equal.
        return ((Integer)code).intValue() == view.hashCode();
    }
	
	/**
	 * Adds the view of a tab to the pager and returns its hash code to be used as tag
	 * @param pager The view pager, where the tab should be put into
	 * @param tabIndex The number of the tab to be added to the pager
	 * @return hashCode of the tab
	 */
	@Override
	public Object instantiateItem(ViewGroup pager, int tabIndex){
        View actualView = views.get(tabIndex);
        pager.addView(actualView);
        // The int is autoboxed to Integer, which isViewFromObject unboxes again.
        return actualView.hashCode();
    }
	
	/**
	 * Removes a tab from the pager view
	 * @param pager The view pager, from which the tab should be put out from
	 * @param tabIndex The number of the tab to be removed from the pager
	 * @param tabCode The code returned by {@link #instantiateItem(ViewGroup, int)}
	 */
	@Override
	public void destroyItem(ViewGroup pager, int tabIndex, Object tabCode){
		// The view is found by its position, and tabCode is not read.
		View actualView = views.get(tabIndex);
        pager.removeView(actualView);
    }
	
	/**
	 * Returns the amount of tabs used by this adapter
	 * @return number of tabs
	 */
	@Override
	public int getCount() {
		return views.size();
	}
	
	/**
	 * Little class which just implements three interfaces, to avoid the listing of these methods in the code of TabsPagerAdapter
	 */
	private class InterfaceImplementator implements TabContentFactory, OnTabChangeListener, OnPageChangeListener{

		 
		public View createTabContent(String tag) {
            // Tab content is a zero-size placeholder, so the TabHost's own content area shows
            // nothing and the pager holds the real pages.
            View fakeView = new View(tabHost.getContext());
            fakeView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            return fakeView;
        }

		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		
		@Override
		public void onPageSelected(int position) {
			TabWidget tabWidget = tabHost.getTabWidget();
            int oldFocusability = tabWidget.getDescendantFocusability();
            // Descendant focus is blocked while the tab changes, so a swipe-driven tab switch does
            // not pull focus into the tab indicators; the old setting is restored right after.
            tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            tabHost.setCurrentTab(position);
            tabWidget.setDescendantFocusability(oldFocusability);
		}

		
		@Override
		public void onPageScrollStateChanged(int state) {}

		
		@Override
		public void onTabChanged(String tabId) {
			// This moves the pager to the selected tab. The resulting onPageSelected asks the
			// TabHost for the tab it already shows, which ends the round trip.
			viewPager.setCurrentItem(tabHost.getCurrentTab());
			if(onTabChangeListener != null) onTabChangeListener.onTabChanged(tabId);
		}
		
	}
}
