/*
 * Shows a search property as a list of value rows with checkboxes and turns the checked rows into
 * a search string. Rows are built once from the property's configured value bundles and sorted by
 * compare unless noSort is set. Each box click goes through onNonRowCheck, which moves the value
 * id between selectedValues and unselectedValues and redraws the row through setThreeStateBox.
 * With negative search enabled a row cycles through plus, minus and clear; otherwise it just
 * toggles. saveState and restoreState carry both id lists, and getSearchString and getValuesString
 * render them for the query and the summary row.
 */
package org.caldato.android.pollux.client.si;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.R;

/**
 * Implements Comparator so onFirstOpen can sort this item's own value bundles with it.
 */
public class CheckingSearchItem extends StandardSearchItem implements Comparator<WrappedBundle> {

    protected final ArrayList<Integer> selectedValues = new ArrayList<>(); // ids of values searched for
    protected final ArrayList<Integer> unselectedValues = new ArrayList<>(); // ids of values excluded by negative search

    /**
     * Sorts by order number when both have one, otherwise by localised text.
     */
    public int compare(WrappedBundle lhs, WrappedBundle rhs) {
        String lOrder = getUiFactory().getLocalisedString(lhs, "order");
        String rOrder = getUiFactory().getLocalisedString(rhs, "order");

        int compareTo;

        // Order values are compared as numbers only when both are present and parse: "2" against
        // "10" gives -1, where text order would put "10" first. A tie, a missing order or a parse
        // failure falls through to the text comparison.
        if (!Common.isEmptyNull(lOrder) && !Common.isEmptyNull(rOrder)) {
            try {
                Integer lNumber = Integer.valueOf(lOrder);
                Integer rNumber = Integer.valueOf(rOrder);
                compareTo = lNumber.compareTo(rNumber);
                if (compareTo != 0) {
                    return compareTo;
                }
            } catch (Exception e) {
                // error when parsing a number, maybe some nnn-nnn order number
                // eat up, sort by name
            }
        }

        // Texts are normalised and lowercased in the app locale, then compared with that locale's
        // Collator, so letter case does not decide the order.
        lOrder = Common.normText(getUiFactory().getLocalisedStringWithLegacy(lhs, "text")).toLowerCase(getPolluxApplication().getLocale());
        rOrder = Common.normText(getUiFactory().getLocalisedStringWithLegacy(rhs, "text")).toLowerCase(getPolluxApplication().getLocale());
        compareTo = Collator.getInstance(getPolluxApplication().getLocale()).compare(lOrder, rOrder);

        return compareTo;
    }

    @Override
    public boolean clear() {
        // onRowCheck returns true when nothing was selected, so cleared is true only if at least
        // one value was set before the rows were reset.
        boolean cleared = !onRowCheck((ViewGroup) propertyView.findViewById(R.id.itemDetails));
        reset();
        return cleared;
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);

        // note negation - only if there is something
        if (!selectedValues.isEmpty()) {
            state.putIntegerArrayList(key + "value", selectedValues);
        }
        if (!unselectedValues.isEmpty()) {
            state.putIntegerArrayList(key + "value2", unselectedValues);
        }
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);

        // Empty lists are not written by saveState, and a list is replaced here only when its key
        // is present, so restoring a state without that key leaves the list as it was.
        if (state.containsKey(key + "value")) {
            selectedValues.clear();
            selectedValues.addAll(state.getIntegerArrayList(key + "value"));
        }

        if (state.containsKey(key + "value2")) {
            unselectedValues.clear();
            unselectedValues.addAll(state.getIntegerArrayList(key + "value2"));
        }
    }

    @Override
    public String getSearchString() {
        StringBuilder sb = new StringBuilder();

        // Selected ids are joined by spaces, then a ';', then the excluded ids: selected [3, 7]
        // and unselected [9] give "3 7;9", only selected [5] gives "5;", and only excluded [9]
        // gives ";9".
        for (Integer id : selectedValues) {
            sb.append(id).append(" ");
        }

        // may leave only separator - should be changed
        sb.setLength(sb.length() > 0 ? sb.length() - 1 : 0);
        sb.append(';');

        for (Integer id : unselectedValues) {
            sb.append(id).append(" ");
        }

        // The ';' is always present, so charAt stays in range; this drops the trailing space left
        // by the second loop.
        sb.setLength(sb.charAt(sb.length() - 1) == ' ' ? sb.length() - 1 : sb.length());

        // With both lists empty only ";" remains, length 1, so null means no criterion from this
        // item.
        return sb.length() < 2 ? null : sb.toString();
    }

    @Override
    protected String getValuesString() {
        // Builds the summary: selected value names joined by ", ", then, if any are excluded, the
        // searchCheckNot text alone, or a space and searchCheckButNot after the selected names,
        // followed by the excluded names.
        StringBuilder sb = new StringBuilder();
        for (Integer id : selectedValues) {
            // Names are looked up in the config under property, key, "sid" plus the id, text, the
            // same sid that addPropertyValueRow stores as the box tag.
            sb.append(getUiFactory().getLocalisedStringWithLegacy(getConfigHolder().getConfig(), //
                    "property", key, "sid" + id, "text")) //
                    .append(", ");
        }
        if (sb.length() > 0) sb.setLength(sb.length() - 2);

        if (!unselectedValues.isEmpty()) {
            if (this.selectedValues.isEmpty()) {
                sb.append(getApplicationContext().getText(R.string.searchCheckNot)).append(' ');
            } else {
                sb.append(' ').append(getApplicationContext().getText(R.string.searchCheckButNot)).append(' ');
            }
            for (Integer id : unselectedValues) {
                sb.append(getUiFactory().getLocalisedStringWithLegacy(getConfigHolder().getConfig(), //
                        "property", key, "sid" + id, "text")) //
                        .append(", ");
            }
            if (sb.length() > 0) sb.setLength(sb.length() - 2);
        }

        return sb.toString();
    }

    @Override
    protected void onNonRowCheck(CompoundButton buttonView, boolean isChecked) {
        // The box tag holds the value's sid, set in addPropertyValueRow.
        Integer id = (Integer) buttonView.getTag();
        View row = getRow(buttonView);
        // A row without the -1 tag is clear or positive: checking adds the id, unchecking removes
        // it and, with negative search on, moves it to unselectedValues and shows the minus box,
        // so the row still counts as checked for its colour. A tagged, negative row is removed
        // from both lists and cleared, which closes the plus, minus, clear cycle.
        if (row.getTag(-1) == null) {
            if (isChecked) {
                selectedValues.add(id);
            } else {
                // id is an Integer, so this removes by value, not by index.
                selectedValues.remove(id);

                if (isNegativeSearchEnabled()) {
                    unselectedValues.add(id);
                    setThreeStateBox(row, false, false);
                    isChecked = true;
                }
            }
        } else {
            selectedValues.remove(id);
            unselectedValues.remove(id);
            setThreeStateBox(row, true, false);
            isChecked = false;
        }

        // Positive and negative rows both get the selected background.
        int backgroundRes = isChecked ? R.color.is_value_selected : R.color.is_value;
        ((View) buttonView.getParent()).setBackgroundResource(backgroundRes);
    }

    @Override
    protected boolean updatePropertyRowCustom(TextView tv) {
        if (selectedValues.isEmpty() && unselectedValues.isEmpty()) {
            return true;
        }
        tv.setText(getValuesString());
        tv.setSelected(true);
        return false;
    }

    @Override
    protected void onFirstOpen(ViewGroup details) {
        // value rows are created only once
        if (details.getChildCount() == 0) {
            // The details group keeps its children, so rows are built only on the first open;
            // sorting uses this class's compare.
            List<WrappedBundle> values = getConfigHolder().getConfig().getBundles("property", key, "value");
            if (!getConfigHolder().getConfig().getBoolean(false, "property", key, "noSort")) {
                Collections.sort(values, this);
            }
            for (WrappedBundle row : values) {
                addPropertyValueRow(details, row, false);
            }
        }
    }

    @Override
    protected boolean onRowCheck(ViewGroup details) {
        // Resets every row to clear and empties both lists; returns true if nothing had been
        // selected, which clear inverts.
        boolean ret = selectedValues.isEmpty() && unselectedValues.isEmpty();
        for (int i = 0; i < details.getChildCount(); i++) {
            setThreeStateBox(details.getChildAt(i), true, false);
        }
        selectedValues.clear();
        unselectedValues.clear();
        return ret;
    }

    protected void addPropertyValueRow(ViewGroup parent, WrappedBundle bundle, boolean headless) {

        // A bundle without sid gets -1.
        int valueId = bundle.getInt(-1, "sid");
        String title = getUiFactory().getLocalisedStringWithLegacy(bundle, "text");

        m.logd("CheckingSearchItem.addPropertyValueRow", key, ",", valueId, ",", title);

        // Each row gets a unique view id offset by HID.
        int index = head.getUniqueId();
        View item = head.inflate(R.layout.p_criteria_item_std, parent);
        item.setId(HID + index);

        item.setOnClickListener(this);
        item.setPadding(item.getPaddingLeft(), item.getPaddingBottom(), item.getPaddingRight(), item.getPaddingTop());

        CheckBox box = ((CheckBox) item.findViewById(R.id.itemBox));
        box.setTag(valueId);
        box.setOnCheckedChangeListener(this);
        // The box is hidden here and shown below only for rows that are not headless; headless
        // rows also get an icon scale of 0.75 instead of 1.
        box.setVisibility(View.GONE);
        if (isNegativeSearchEnabled()) {
            box.setButtonDrawable(R.drawable.widget_checkbox_plus);
        }

        TextView name = ((TextView) item.findViewById(R.id.itemName));
        name.setText(title);
        name.setSelected(true);

        boolean hideIcon = getConfigHolder().getConfig().getBoolean(false, "search", "hideIcon");
        if (hideIcon) {
            item.findViewById(R.id.itemImage).setVisibility(View.GONE);
        } else {
            getUiFactory().guessIcon(item.findViewById(R.id.itemImage), bundle.getInt(-1, "picId"), bundle.getString("color"), //
                    headless ? "0.75*" : "1*");
        }
        item.findViewById(R.id.itemValues).setVisibility(View.GONE);

        if (!headless) {
            getUiFactory().guessIcon(item.findViewById(R.id.itemPaddingImage), "indent", hideIcon ? "2*" : "1*");
            box.setVisibility(View.VISIBLE);
        }

        // The initial box state comes from the id lists, so rows built after restoreState show the
        // restored choices.
        if (!selectedValues.isEmpty() && selectedValues.contains(valueId)) {
            setThreeStateBox(item, false, true);
        } else if (!unselectedValues.isEmpty() && unselectedValues.contains(valueId)) {
            setThreeStateBox(item, false, false);
        } else {
            setThreeStateBox(item, true, false);
        }

        parent.addView(item);
    }

    /**
     * Walks up from the box to the ancestor with id itemRow and returns that ancestor's parent,
     * the view that carries the -1 tag; returns null if no ancestor has that id.
     */
    private View getRow(CompoundButton buttonView) {
        View v = buttonView;
        do {
            v = (View) v.getParent();
            if (v == null) {
                return null;
            }
        } while (v.getId() != R.id.itemRow);
        v = (View) v.getParent(); // the view holding the row
        return v;
    }

    /**
     * clear takes precedence over positive. The plus drawable is used for positive or clear and
     * minus for negative; only the negative state sets the -1 tag, and the box ends up checked for
     * both positive and negative.
     */
    private void setThreeStateBox(View row, boolean clear, boolean positive) {
        if (isNegativeSearchEnabled()) {
            CheckBox box = ((CheckBox) row.findViewById(R.id.itemBox));
            if (box != null) box.setButtonDrawable(positive | clear ? R.drawable.widget_checkbox_plus : R.drawable.widget_checkbox_minus);
        }
        // the tag marks a row in the negative state
        row.setTag(-1, !positive & !clear ? row : null);
        setCheckSafe(row, !clear, false);
    }

    private boolean isNegativeSearchEnabled() {
        // A stored searchNegative preference overrides the searchNegative parameter, which serves
        // only as the default.
        return getPrefsHolder().get("searchNegative", m.getParameter("searchNegative", false));
    }
}
