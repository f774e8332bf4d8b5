/*
 * Turns a list of checkable values into a chapter list. Value rows are always built headless, and
 * a tap on one replaces the whole selection with that value and runs the search through head. A
 * tap on the item's own row keeps the open and close behaviour of CheckingSearchItem.
 */
package org.caldato.android.pollux.client.si;

import android.view.View;
import android.view.ViewGroup;

import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.R;

/**
 * Search item of type "chapter": the values of the property are rows without check box, like a
 * table of contents. A tap on a row selects that single value, searches and shows the results.
 */
public class ChapterSearchItem extends CheckingSearchItem {

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.itemRow) { // holder click - open/close
			super.onClick(v);
		} else { // value row click
			// The value id is read from the tag of the row's itemBox view, the same tag
			// selectValue uses to match rows.
			selectValue((Integer) v.findViewById(R.id.itemBox).getTag());
		}
	}

	/**
	 * Value rows are headless: no check box and no indent.
	 */
	@Override
	protected void addPropertyValueRow(ViewGroup parent, WrappedBundle bundle, boolean headless) {
		// The headless argument of the caller is ignored here, so every value row is built
		// headless.
		super.addPropertyValueRow(parent, bundle, true);
	}

	/**
	 * Makes valueId the only selected value, marks its row, then searches and switches to the
	 * results.
	 */
	private void selectValue(Integer valueId) {
		m.logd("ChapterSearchItem.selectValue", key, valueId);
		// Both sets are emptied so that valueId is the only value left in the selection.
		selectedValues.clear();
		unselectedValues.clear();
		selectedValues.add(valueId);
		for (int i = 0; i < details.getChildCount(); i++) {
			View row = details.getChildAt(i);
			// Only the row whose tag equals valueId is marked; all the other rows are unmarked.
			setCheckSafe(row, valueId.equals(row.findViewById(R.id.itemBox).getTag()), false);
		}
		updatePropertyRow();
		head.doSearchAndShow();
	}

}
