/*
 * A season criterion on a circular 0–24 scale, where two units make one month. The search string
 * lists each covered index, wrapping past 24. The item is empty when start and end coincide modulo
 * 24. When both ends sit at 0, the range is preset from a preference, and that preset is
 * remembered as the default clear() compares against. Slider moves and the "now" command request a
 * deferred search.
 */
package org.caldato.android.pollux.client.si;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.caldato.android.core.view.AbstractRangeScaleView;
import org.caldato.android.core.view.RoundRangeScaleView;
import org.caldato.android.pollux.R;

public class SeasonSearchItem extends StandardSearchItem implements AbstractRangeScaleView.OnChangeListener {

	/**
	 * Restored positions, held until setupViewExtra creates the scale.
	 */
	private final int[] tempValues = new int[] { 0, 0 };
	private RoundRangeScaleView scale;
	private int defaultValueMin;
	private int defaultValueMax;

	@Override
	public boolean clear() {
		scale.setActuals(0, 0);
		reset();
		// Reports whether the cleared 0..0 range equals the remembered default.
		return getActualMin() == defaultValueMin && getActualMax() == defaultValueMax;
	}

	@Override
	public void saveState(Bundle state) {
		super.saveState(state);

		state.putInt(key + "Min", getActualMin());
		state.putInt(key + "Max", getActualMax());
		state.putInt(key + "MinDef", defaultValueMin);
		state.putInt(key + "MaxDef", defaultValueMax);
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);

		tempValues[0] = state.getInt(key + "Min", 0);
		// Missing keys fall back to 0..24, the full circle.
		tempValues[1] = state.getInt(key + "Max", 24);
		defaultValueMin = state.getInt(key + "MinDef", 0);
		defaultValueMax = state.getInt(key + "MaxDef", 24);
	}

	@Override
	public String getSearchString() {
		final StringBuilder builder = new StringBuilder();

		int start = getActualMin();
		int end = getActualMax();
		// Example: start 22 and end 2 make end 26, giving "22 23 0 1 x". Ends equal modulo 24 give
		// an empty string.
		if (start % 24 != end % 24) {
			if ((end < start)) {
				end = end + 24;
			}

			for (int i = start; i < end; i++) {
				builder.append(i % 24).append(" ");
			}
			builder.append("x");
		}

		return builder.toString();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.commandSeasonNow) {
			v.setPressed(false);
			setSeasonValuesTo(true);
			updatePropertyRow();
			head.doDeferredSearch();
			return;
		}

		super.onClick(v);
	}

	@Override
	public void onChange(float start, float end) {
		updatePropertyRow();
		head.doDeferredSearch();
	}
	
	@Override
	protected void setupViewExtra() {
		propertyView.findViewById(R.id.commandSeasonNow).setOnClickListener(this);

		scale = (RoundRangeScaleView) propertyView.findViewById(R.id.itemScale);
		scale.setOnChangeListener(this);
		scale.setBounds(0, 24);
		scale.setFractions(0);
		scale.setStep(1);
		scale.setActuals(tempValues[0], tempValues[1]);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.p_criteria_item_season;
	}

	@Override
	protected String getValuesString() {
		return getSeasonText(getActualMin(), true) + " " + getSeasonText(getActualMax(), false);
	}

	protected boolean updatePropertyRowCustom(TextView vv) {
		int valueMin = getActualMin();
		int valueMax = getActualMax();

		// Both ends at 0 is the fresh and the cleared state. In that state the preference (or the
		// parameter default) chooses between a window around today and the full circle.
		if (valueMin + valueMax == 0) {
			setSeasonValuesTo(getPrefsHolder().get("searchSeason", m.getParameter("seasonSearch", false)));
			valueMin = getActualMin();
			valueMax = getActualMax();

			// memorize current value as a "default"
			defaultValueMin = valueMin;
			defaultValueMax = valueMax;
		}

		if (vv != null) {
			vv.setText(getSeasonText(valueMin, true) + " " + getSeasonText(valueMax, false));
			vv.setSelected(true);
		}

		return isEmpty();
	}

	@Override
	protected void updatePropertyRow() {
		super.updatePropertyRow();
		propertyView.findViewById(R.id.itemValues).setVisibility(isEmpty() && !isOpen() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void openClosePropertyDetails() {
		// GONE here means the details are about to open, so the scale is sized first.
		final boolean firstOpen = details.getVisibility() == View.GONE;

		if (firstOpen) {
			setSize.run();
		}

		super.openClosePropertyDetails();

		if (isOpen()) {
			final TextView vv = ((TextView) propertyView.findViewById(R.id.itemValues));
			vv.setText(getValuesString());
			vv.setSelected(true);
		}

		propertyView.findViewById(R.id.itemValues).setVisibility(isEmpty() && !isOpen() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected boolean onRowCheck(ViewGroup details) {
		final boolean changed = isEmpty();
		// 0 and 24 coincide modulo 24, so this empties the range. Passing null makes the custom
		// update skip writing text.
		scale.setActuals(0, scale.getMax());
		updatePropertyRowCustom(null);
		return changed;
	}

	@Override
	protected void setCheck(View item, boolean check, boolean category) {
		super.setCheck(item, check, category);
		setRowColor(item.findViewById(R.id.itemDetails), check, category);
	}

	/**
	 * Gives the scale a height of half the scroll view's width. While that width is still 0 (not
	 * yet measured), it retries every 100 ms, and scheduling failures are ignored.
	 */
	private final Runnable setSize = new Runnable() {
		public void run() {
			final int width = head.getScrollView().getWidth();
			if (width != 0) {
				scale.getLayoutParams().height = width / 2;
				scale.invalidate();
			} else {
				try {
					getUiFactory().doLater(this, 100);
				} catch (Exception ignore) {
				}
			}
		}
	};

	private CharSequence getSeasonText(int idx, boolean start) {

		StringBuilder sb = new StringBuilder();
		// An end value names the unit before it, so end indexes step back one. For example, end 0
		// becomes 23, which is months[11]. idx / 2 picks the month, and parity picks the string
		// pair.
		idx = (idx + 24 - (start ? 0 : 1)) % 24;

		if (start) {
			sb.append(head.getText(idx % 2 == 0 ? R.string.searchSeasonEvenFromB : R.string.searchSeasonOddFromB));
		} else {
			sb.append(head.getText(idx % 2 == 0 ? R.string.searchSeasonEvenToB : R.string.searchSeasonOddToB));
		}
		sb.append(' ');
		sb.append(getApplicationContext().getResources().getStringArray(R.array.months)[idx / 2]);
		sb.append(' ');
		if (start) {
			sb.append(head.getText(idx % 2 == 0 ? R.string.searchSeasonEvenFromE : R.string.searchSeasonOddFromE));
		} else {
			sb.append(head.getText(idx % 2 == 0 ? R.string.searchSeasonEvenToE : R.string.searchSeasonOddToE));
		}

		return sb.toString().trim();
	}

	private void setSeasonValuesTo(boolean check) {
		if (check) {
			final Calendar dateTime = Calendar.getInstance();

			// Example: the 20th of March gives 2*2 + 20/16 + 24 = 29, so the range is 3..7. The
			// added 24 keeps season - 2 non-negative.
			final int season = dateTime.get(Calendar.MONTH) * 2 + dateTime.get(Calendar.DAY_OF_MONTH) / 16 + 24;

			scale.setActuals((season - 2) % 24, (season + 2) % 24);
		} else {
			// 0 and 24 coincide modulo 24, so this leaves the item empty.
			scale.setActuals(0, 24);
		}
	}

	private boolean isEmpty() {
		final int start = getActualMin();
		final int end = getActualMax();
		if (start % 24 == end % 24) {
			return true;
		}
		return false;
	}

	private int getActualMin() {
		return Math.round(scale.getActualMin());
	}

	private int getActualMax() {
		return Math.round(scale.getActualMax());
	}
}
