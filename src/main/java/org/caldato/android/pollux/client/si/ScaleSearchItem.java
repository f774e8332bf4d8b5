/*
 * A search criterion backed by a linear range slider. setup reads a numeric offset and a search
 * number pattern from the property config. setupViewExtra sets the scale's bounds from config,
 * chooses its fractions and display format, and applies any restored range. Each slider change
 * refreshes the row and starts a search. The item counts as empty while the chosen range still
 * equals the full bounds. restoreState has to run before setupViewExtra, because restored values
 * wait in tempValues until the scale exists.
 */
package org.caldato.android.pollux.client.si;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.core.view.AbstractRangeScaleView;
import org.caldato.android.core.view.LinearRangeScaleView;
import org.caldato.android.pollux.R;

public class ScaleSearchItem extends StandardSearchItem implements AbstractRangeScaleView.OnChangeListener {

	/**
	 * Restored range, held until the scale view is built. The defaults are wide enough that the
	 * clamping in setupViewExtra falls back to the scale bounds.
	 */
	private final float[] tempValues = new float[] { Integer.MIN_VALUE, Integer.MAX_VALUE };
	private DecimalFormat searchFormat;
	private DecimalFormat displayFormat;
	private LinearRangeScaleView scale;
	private float delta;

	public void setup(WrappedBundle config, SearchItemHead head) {
		super.setup(config, head);

		// The first character of the config text is dropped before parsing. delta is added only to
		// values in the search string, never to displayed values.
		delta = Float.parseFloat(getConfigHolder().getConfig().getString("property", key, "sid2", "text").substring(1));
		searchFormat = new DecimalFormat(getConfigHolder().getConfig().getString("property", key, "sid3", "text").substring(1));
		searchFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		// Capping the maximum fraction digits at the pattern's minimum fixes the digit count. US
		// symbols keep '.' as the separator whatever the app locale is.
		searchFormat.setMaximumFractionDigits(searchFormat.getMinimumFractionDigits());
		searchFormat.setGroupingUsed(false);

		displayFormat = new DecimalFormat();
		displayFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(getPolluxApplication().getLocale()));

	}

	@Override
	public boolean clear() {
		// onRowCheck reports whether the range was already full, then widens it to full. Negating
		// that gives true only when clear actually undid a narrowed range.
		boolean changed = !onRowCheck((ViewGroup) propertyView.findViewById(R.id.itemDetails));
		reset();
		return changed;
	}

	@Override
	public void saveState(Bundle state) {
		super.saveState(state);
		state.putFloat(key + "Min", scale.getActualMin());
		state.putFloat(key + "Max", scale.getActualMax());
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);
		tempValues[0] = state.getFloat(key + "Min", Integer.MIN_VALUE);
		tempValues[1] = state.getFloat(key + "Max", Integer.MAX_VALUE);
	}

	@Override
	public String getSearchString() {
		if (isEmpty())
			return null;

		StringBuilder builder = new StringBuilder();
		// Example: bounds 0..10, chosen 2..5, delta 1 and pattern "0" give -1/3/6/11-.
		builder.append('-').append(searchFormat.format(scale.getMin() + delta)).append('/');
		builder.append(searchFormat.format(scale.getActualMin() + delta)).append('/');
		builder.append(searchFormat.format(scale.getActualMax() + delta)).append('/');
		builder.append(searchFormat.format(scale.getMax() + delta)).append('-');
		return builder.toString();
	}

	@Override
	public void onChange(float start, float end) {
		updatePropertyRow();
		doSearch();
	}

	@Override
	protected void setupViewExtra() {
		scale = (LinearRangeScaleView) propertyView.findViewById(R.id.itemScale);
		scale.setFlat().setOnChangeListener(this);

		// A configured fraction count overrides auto fractions. halfFractions is honoured only
		// together with it.
		if (config.getString("fractions") != null) {
			scale.setFractions(Integer.parseInt(config.getString("fractions")));
			if (config.getBoolean(false, "halfFractions")) {
				scale.setHalfFraction(true);
			}
		} else {
			scale.setAutoFractions();
		}

		final float min = Float.parseFloat(getConfigHolder().getConfig().getString("property", key, "sid0", "text").substring(1));
		final float max = Float.parseFloat(getConfigHolder().getConfig().getString("property", key, "sid1", "text").substring(1));
		float minFinal = min;
		float maxFinal = max;
		// Config min and max can only widen the range taken from the property, never narrow it.
		if (config.getString("min") != null) {
			minFinal = Math.min(minFinal, Float.parseFloat(config.getString("min")));
		}
		if (config.getString("max") != null) {
			maxFinal = Math.max(maxFinal, Float.parseFloat(config.getString("max")));
		}
		scale.setBounds(minFinal, maxFinal);
		// Bounds are read back from the scale, so the clamping below uses what the scale actually
		// holds.
		minFinal = scale.getMin();
		maxFinal = scale.getMax();

		if (config.getString("format") != null) {
			displayFormat = new DecimalFormat(config.getString("format"));
			displayFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(getPolluxApplication().getLocale()));
		} else {
			// Without a pattern, the shown digits follow the scale's fractions, plus one for half
			// fractions. For example, fractions 1 with halves shows two decimals. A negative sum
			// is clamped to zero.
			displayFormat.setMinimumFractionDigits(Math.max(scale.getFractions() + (scale.isHalfFraction() ? 1 : 0), 0));
			displayFormat.setMaximumFractionDigits(Math.max(scale.getFractions() + (scale.isHalfFraction() ? 1 : 0), 0));
		}

		if (config.getString("step") != null) {
			scale.setStep(Float.parseFloat(config.getString("step")));
		}

		// Restored values are clamped into the bounds. When nothing was restored, this selects the
		// full range, which means empty.
		scale.setActuals(Math.max(tempValues[0], minFinal), Math.min(tempValues[1], maxFinal));
	}

	protected int getLayoutId() {
		return R.layout.p_criteria_item_scale;
	}

	@Override
	protected boolean onRowCheck(ViewGroup details) {
		final boolean changed = isEmpty();
		// Returns whether the range was already full before resetting it to the bounds.
		scale.setActuals(scale.getMin(), scale.getMax());
		return changed;
	}

	@Override
	protected boolean updatePropertyRowCustom(TextView vv) {
		if (isOpen() || !isEmpty()) {
			vv.setText(getValuesString());
			vv.setSelected(true);
		}

		// true tells the base class the row has no active value.
		return isEmpty();
	}

	@Override
	protected void updatePropertyRow() {
		super.updatePropertyRow();
		propertyView.findViewById(R.id.itemValues).setVisibility(isEmpty() && !isOpen() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void openClosePropertyDetails() {
		super.openClosePropertyDetails();

		if (isOpen()) {
			final TextView vv = ((TextView) propertyView.findViewById(R.id.itemValues));
			vv.setText(getValuesString());
			vv.setSelected(true);
		}
		propertyView.findViewById(R.id.itemValues).setVisibility(isEmpty() && !isOpen() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected String getValuesString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(displayFormat.format(scale.getActualMin()));
		// Example: 2.5 to 2.5 shows "2.5", while 2.5 to 7 shows "2.5 - 7".
		if (scale.getActualMin() != scale.getActualMax()) {
			builder.append(" - ").append(displayFormat.format(scale.getActualMax()));
		}
		return builder.toString();
	}

	@Override
	protected void setCheck(View item, boolean check, boolean category) {
		super.setCheck(item, check, category);
		setRowColor(item.findViewById(R.id.itemDetails), check, category);
	}

	private boolean isEmpty() {
		// Before setupViewExtra has run, the scale is null and the item counts as empty.
		return scale == null || (scale.getMin() == scale.getActualMin() && scale.getMax() == scale.getActualMax());
	}
}
