/*
 * Base for a criterion shown as a row with a checkbox, a title, a values line and collapsible
 * details. setupView inflates the row and adds the subclass layout to the details. It then calls
 * setupViewExtra and updatePropertyRow, and reopens the details if they were saved open.
 * Subclasses supply onRowCheck and updatePropertyRowCustom. A change on the row checkbox runs
 * onRowCheck, may toggle the details, refreshes the row and requests a deferred search. The inSet
 * flag mutes that listener while the code itself sets the checkbox.
 */
package org.caldato.android.pollux.client.si;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.caldato.android.pollux.R;

public abstract class StandardSearchItem extends AbstractSearchItem implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Marks the row's own checkbox, so onCheckedChanged can tell it apart from other checkboxes
	 * that report to this listener.
	 */
	private static final Object THISTAG = new Object();
	/**
	 * Added to the head's unique id to form the row view's id.
	 */
	protected static final int HID = 0xFF001200;
	protected ViewGroup details;
	private boolean open;
	private boolean inSet;
	private final Handler handler = new Handler();

	@Override
	public void saveState(Bundle state) {
		state.putBoolean(key + "mode", open);
	}

	@Override
	public void restoreState(Bundle state) {
		open = state.getBoolean(key + "mode", false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.itemRow) { // holder click - open/close
			openClosePropertyDetails();
		} else { // checkbox click
			final CheckBox box = (CheckBox) v.findViewById(R.id.itemBox);
			// inSet is false here, so box.setChecked fires onCheckedChanged and a search.
			setCheck(v, !box.isChecked(), false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (inSet) {
			return;
		}

		if (buttonView.getTag() != THISTAG) {
			onNonRowCheck(buttonView, isChecked);
		} else {
			// Details toggle when onRowCheck reports the item was already empty, which opens them,
			// or when they are visible, which closes them.
			if (onRowCheck(details) || details.getVisibility() == View.VISIBLE) {
				openClosePropertyDetails();
			}
		}

		updatePropertyRow();
		doSearch();
	}

	@Override
	protected void setupView(ViewGroup parent) {
		m.logd("StandardSearchItem.setup:", key, ",", title);

		final int id = head.getUniqueId();

		propertyView = head.inflate(R.layout.p_criteria_item_std, parent);
		propertyView.setId(HID + id);

		propertyView.findViewById(R.id.itemRow).setOnClickListener(this);
		details = (ViewGroup) propertyView.findViewById(R.id.itemDetails);

		int layoutId = getLayoutId();
		if (layoutId != -1) {
			details.addView(head.inflate(layoutId, details));
		}

		final TextView name = ((TextView) propertyView.findViewById(R.id.itemName));
		name.setText(Html.fromHtml(title));

		final CheckBox checkBox = (CheckBox) propertyView.findViewById(R.id.itemBox);
		checkBox.setTag(THISTAG);
		checkBox.setOnCheckedChangeListener(this);

		if (getConfigHolder().getConfig().getBoolean(false, "search", "hideIcon")) {
			propertyView.findViewById(R.id.itemImage).setVisibility(View.GONE);
			((LinearLayout.LayoutParams) propertyView.findViewById(R.id.itemTexts).getLayoutParams()).leftMargin = 5;
		}

		else {
			// A ClassCastException from the icon lookup is swallowed, leaving the image as
			// inflated.
			try {
				getUiFactory().guessIcon(propertyView.findViewById(R.id.itemImage),
						getConfigHolder().getConfig().getInt(-1, "property", key, "picId"), null);
			} catch (ClassCastException e) {
			}
		}

		propertyView.findViewById(R.id.itemPaddingImage).setVisibility(View.GONE);

		setupViewExtra();

		updatePropertyRow();

		// inSet is raised while restored details reopen, so checkbox changes made meanwhile do not
		// trigger onCheckedChanged work.
		if (open) {
			inSet = true;
			openClosePropertyDetails();
			inSet = false;
		}
	}

	protected void setupViewExtra() {
	};

	protected void onFirstOpen(ViewGroup details) {
	};

	protected abstract boolean onRowCheck(ViewGroup details);

	protected abstract boolean updatePropertyRowCustom(TextView vv);

	protected int getLayoutId() {
		return -1;
	}

	protected void updatePropertyRow() {
		m.logd("StandardSearchItem.updatePropertyRow:", key);

		final TextView nv = ((TextView) propertyView.findViewById(R.id.itemName));
		final TextView vv = ((TextView) propertyView.findViewById(R.id.itemValues));

		// false from the subclass means a value is active: the values line is shown, the name is
		// italic and the row is checked.
		if (!updatePropertyRowCustom(vv)) {
			vv.setVisibility(View.VISIBLE);
			nv.setTypeface(nv.getTypeface(), Typeface.BOLD_ITALIC);
			setCheckSafe(propertyView, true, true);
		} else {
			vv.setVisibility(View.GONE);
			nv.setTypeface(nv.getTypeface(), Typeface.BOLD);
			setCheckSafe(propertyView, false, true);
		}
	}

	protected void reset() {
		m.logd("StandardSearchItem.reset", key);

		updatePropertyRow();

		if (open) {
			openClosePropertyDetails();
		}
	}

	protected void openClosePropertyDetails() {
		m.logd("StandardSearchItem.openClosePropertyDetails", key);

		// onFirstOpen runs only when no subclass layout was added to the details.
		if (details.getChildCount() == 0) {
			onFirstOpen(details);
		}

		if (details.getVisibility() == View.GONE) {
			open = true;
			details.setVisibility(View.VISIBLE);
			scrollProper();
		} else {
			open = false;
			details.setVisibility(View.GONE);
		}
	}

	@Override
	public void scrollProper() {
		// The delay lets layout settle before row positions are read.
		handler.postDelayed(new ScrollRight(), 150);
		head.setLastSearchItem(this);
	}

	private final class ScrollRight implements Runnable {
		public void run() {
			final int scrollY = ((ScrollView) propertyView.getParent().getParent()).getScrollY();

			// Scrolls only when the row's top lies more than half the scroll view's height below
			// the current scroll position. The row's grandparent must be a ScrollView.
			if (propertyView.getTop() > scrollY + getItemsMaximumDerogation()) {
				((ScrollView) propertyView.getParent().getParent()).scrollTo(0, propertyView.getTop());
			}
		}
	}

	@Override
	public void receivedFocus() {
		showKeyboard(null);
	}

	protected void onNonRowCheck(CompoundButton buttonView, boolean isChecked) {
	};

	/**
	 * Without inSet, setCheck's box change would fire onCheckedChanged and start a search.
	 */
	protected void setCheckSafe(View item, boolean check, boolean category) {
		inSet = true;
		setCheck(item, check, category);
		inSet = false;
	}

	protected void setCheck(View item, boolean check, boolean category) {
		setRowColor(item.findViewById(R.id.itemRow), check, category);
		final CheckBox box = (CheckBox) item.findViewById(R.id.itemBox);
		if (box != null) {
			box.setChecked(check);
		}
	}

	protected void setRowColor(View item, boolean check, boolean category) {
		if (category) {
			item.setBackgroundResource(check ? R.color.is_category_selected : R.color.is_category);
		} else {
			item.setBackgroundResource(check ? R.color.is_value_selected : R.color.is_value);
		}
	}

	protected void doSearch() {
		head.doDeferredSearch();
	}

	protected boolean isOpen() {
		return open;
	}

	protected void showKeyboard(View view) {
		m.logd("StandardSearchItem.showKeyboard", view != null);
		final InputMethodManager inputMgr = ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE));
		if (view != null) {
			inputMgr.showSoftInput(view, 0);
		} else {
			// A null view hides the keyboard instead of showing it.
			inputMgr.hideSoftInputFromWindow(details.getWindowToken(), 0);
		}
	}

	protected int getItemsMaximumDerogation() {
		return ((ScrollView) propertyView.getParent().getParent()).getHeight() / 2;
	}

}
