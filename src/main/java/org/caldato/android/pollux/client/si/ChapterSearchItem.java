package org.caldato.android.pollux.client.si;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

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
			selectValue((Integer) v.findViewById(R.id.itemBox).getTag());
		}
	}

	/**
	 * Value rows are created once, headless, in the configured (or sorted) order.
	 */
	@Override
	protected void onFirstOpen(ViewGroup details) {
		if (details.getChildCount() == 0) {
			List<WrappedBundle> values = getConfigHolder().getConfig().getBundles("property", key, "value");
			if (!getConfigHolder().getConfig().getBoolean(false, "property", key, "noSort")) {
				Collections.sort(values, this);
			}
			for (WrappedBundle row : values) {
				addPropertyValueRow(details, row, true);
			}
		}
	}

	/**
	 * Makes valueId the only selected value, marks its row, then searches and switches to the
	 * results.
	 */
	private void selectValue(Integer valueId) {
		m.logd("ChapterSearchItem.selectValue", key, valueId);
		selectedValues.clear();
		unselectedValues.clear();
		selectedValues.add(valueId);
		for (int i = 0; i < details.getChildCount(); i++) {
			View row = details.getChildAt(i);
			setCheckSafe(row, valueId.equals(row.findViewById(R.id.itemBox).getTag()), false);
		}
		updatePropertyRow();
		head.doSearchAndShow();
	}

}
