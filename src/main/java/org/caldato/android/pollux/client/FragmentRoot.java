/*
 * Gives the fragments of an ActivityRoot short paths to the application's shared helpers. Every
 * getter goes through getActivity() to the PolluxApplication. onAttach also makes a ViewSetuper
 * for the attaching activity, and the two inflate helpers build layouts without attaching them.
 */
package org.caldato.android.pollux.client;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.caldato.android.core.simple.BundleBuilder;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.manager.ConfigHolder;
import org.caldato.android.pollux.manager.PrefsHolder;
import org.caldato.android.pollux.manager.UIFactory;
import org.caldato.android.pollux.util.Mapper;
import org.caldato.android.pollux.util.ViewSetuper;

/**
 * Base of the fragments living in an ActivityRoot: resource getters, scaled inflating and the
 * ViewSetuper of the hosting activity.
 */
public abstract class FragmentRoot extends Fragment {

	/**
	 * Builds configured elements into views; made for the activity the fragment is attached to.
	 */
	protected ViewSetuper viewSetuper;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Made again on each attach, so after recreation it refers to the new activity and not the
		// destroyed one.
		viewSetuper = new ViewSetuper((ActivityRoot) activity);
	}

	protected ActivityRoot getActivityRoot() {
		return (ActivityRoot) getActivity();
	}

	public PolluxApplication getPolluxApplication() {
		// getActivity() is null before onAttach and after detach, so this and every getter built
		// on it work only while the fragment is attached.
		return (PolluxApplication) getActivity().getApplication();
	}

	protected Mapper getMapper() {
		return getPolluxApplication().getMapper();
	}

	protected UIFactory getUiFactory() {
		return getPolluxApplication().getUiFactory();
	}

	protected PrefsHolder getPrefsHolder() {
		return getPolluxApplication().getPrefsHolder();
	}

	protected ConfigHolder getConfigHolder() {
		return getPolluxApplication().getConfigHolder();
	}

	protected BundleBuilder getBundleBuilder() {
		return getPolluxApplication().getBundleBuilder();
	}

	/**
	 * Inflates the layout without attaching it to the container, then scales its texts.
	 */
	protected View inflate(LayoutInflater inflater, int layoutId, ViewGroup container) {
		// With attachToRoot false the container only supplies layout parameters, and the caller
		// adds the view itself.
		return getUiFactory().scaleElement(inflater.inflate(layoutId, container, false));
	}

	/**
	 * Inflates a scaled view that is not attached to the parent: callers add it themselves.
	 */
	public View inflate(int layoutId, ViewGroup parent) {
		return getActivityRoot().inflate(layoutId, parent, false);
	}

	/**
	 * Lets every TextView under root measure and draw again, e.g. after the soft keyboard resized
	 * the content.
	 */
	protected void invalidateTextViews(ViewGroup root) {
		// Before onCreateView has run, rootView is null and this does nothing.
		if (root == null)
			return;
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			// Groups are searched recursively but not invalidated themselves; only TextViews get
			// requestLayout and invalidate.
			if (child instanceof ViewGroup) {
				invalidateTextViews((ViewGroup) child);
			} else if (child instanceof TextView) {
				child.requestLayout();
				child.invalidate();
			}
		}
	}

}
