/*
 * Provides a search property entered as free text, with a list of predictive suggestions below the
 * field. Typing fires the inner adapter's onTextChanged, which schedules run 100 ms later to ask
 * the head for predictions for the field's current text, and setElements fills or hides the list.
 * Picking a suggestion, pressing Done or tapping the open row all go through setText. setText
 * stores selectedText, hides the list, runs doSearch, refreshes the summary row and closes the
 * details. The progSet flag keeps setText's own writes to the box from starting another
 * prediction.
 */
package org.caldato.android.pollux.client.si;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.R;

/**
 * An item with a text box that offers a list of predictive matches for the typed text.
 */
public class LookupSearchItem extends StandardSearchItem implements SearchItemHead.PredictiveSet, View.OnFocusChangeListener {

    /**
     * The committed text; what is typed in the box counts for the search only after setText stores
     * it.
     */
    private String selectedText;
    private EditText edit;
    private ListView list;
    /**
     * Set when the suggestion list is taller than a quarter of the scroll view; the ad is then
     * hidden while the details are open.
     */
    private boolean hideAd;

    private final InterfaceImplementer implementer = new InterfaceImplementer();
    /**
     * True only while setText writes into the box, so onTextChanged does not schedule a prediction
     * for that write.
     */
    private boolean progSet;

    @Override
    public boolean clear() {
        // onRowCheck returns whether the item was already empty, so cleared is true only if text
        // had been set.
        boolean cleared = !onRowCheck(null);
        reset();
        return cleared;
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        state.putString(key, selectedText);
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);
        // A missing key gives null, which isEmpty treats as no text.
        this.selectedText = state.getString(key);
    }

    @Override
    public String getSearchString() {
        // Prefixes '~' and turns hyphens into spaces, so "new-york" gives "~new york"; returns
        // null before the views exist or when there is no text.
        return isEmpty() || Common.isEmptyNull(selectedText) ? null : "~" + selectedText.replace('-', ' ');
    }

    @Override
    public void onClick(View v) {
        m.logd("LookupSearchItem.onClick", v);

        String text = edit.getText().toString();
        // The clear button only empties the box; the resulting text change hides the list, but
        // selectedText stays until something is committed.
        if (v.getId() == R.id.commandClear) {
            if (text.length() > 0) {
                edit.setText(null);
            }
        } else if (v.getId() == R.id.itemRow && isOpen()) {
            // Tapping the open row commits whatever is typed; an empty box commits null, which
            // clears the criterion.
            if (text.length() <= 0) text = null;
            setText(text);
        } else {
            super.onClick(v);
        }
    }

    public void setElements(String[] elements) {
        if (elements == null) {
            implementer.elements = new String[0];
            list.setVisibility(View.GONE);
        } else {
            // null hides the list; an empty array shows a single "____" row, which getView renders
            // as the no-results text and onItemClick ignores.
            if (elements.length == 0) {
                // placeholder shown as the "no results" row
                implementer.elements = new String[] {"____"};
            } else {
                implementer.elements = elements;
            }
            list.setVisibility(View.VISIBLE);
        }
        implementer.notifyDataSetChanged();
    }

    @Override
    protected void setupViewExtra() {
        edit = (EditText) propertyView.findViewById(R.id.itemText);
        edit.setOnFocusChangeListener(this);
        edit.addTextChangedListener(implementer);
        edit.setOnEditorActionListener(implementer);

        list = (ListView) propertyView.findViewById(R.id.itemLookupList);
        list.setOnItemClickListener(implementer);
        list.setAdapter(implementer);
        // The list is sized to five suggestion rows, measured with a throwaway view from
        // createTextView.
        list.getLayoutParams().height = measureHeight(implementer.createTextView()) * 5;
        // onTouch keeps the outer scroll view from taking the gesture so the list can scroll on
        // its own.
        list.setOnTouchListener(implementer);

        View textContainer = propertyView.findViewById(R.id.itemTextContainer);
        View paddingIcon = propertyView.findViewById(R.id.itemDetailPaddingImage);
        // The shorter of the padding icon and the text container gets a top margin of half the
        // height difference to centre them: an icon of 48 and text of 32 give the text a margin of
        // 8.
        textContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        boolean hideIcon = getConfigHolder().getConfig().getBoolean(false, "search", "hideIcon");
        getUiFactory().guessIcon(paddingIcon, "indent", hideIcon ? "2*" : "1*");
        if (paddingIcon.getLayoutParams().height > textContainer.getMeasuredHeight()) {
            ((ViewGroup.MarginLayoutParams) textContainer.getLayoutParams()).topMargin = (paddingIcon.getLayoutParams().height - textContainer.getMeasuredHeight()) / 2;
        } else if (paddingIcon.getLayoutParams().height < textContainer.getMeasuredHeight()) {
            ((ViewGroup.MarginLayoutParams) paddingIcon.getLayoutParams()).topMargin = (textContainer.getMeasuredHeight() - paddingIcon.getLayoutParams().height) / 2;
        }
        paddingIcon.setVisibility(View.VISIBLE);

        propertyView.findViewById(R.id.commandClear).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.p_criteria_item_lookup;
    }

    @Override
    protected boolean onRowCheck(ViewGroup details) {
        // Emptiness is read before setText(null), so the result reflects the state before
        // clearing.
        boolean ret = isEmpty();
        setText(null);
        return ret;
    }

    @Override
    protected boolean updatePropertyRowCustom(TextView tv) {
        if (isEmpty()) {
            return true;
        }
        tv.setText(getValuesString());
        tv.setSelected(true);
        return false;
    }

    @Override
    protected void openClosePropertyDetails() {
        // Computed before super toggles the state: a list height of 200 against a scroll view of
        // 700 gives 800 > 700, so the ad is hidden while open.
        hideAd = (list.getLayoutParams().height * 4) > head.getScrollView().getHeight();

        super.openClosePropertyDetails();
        if (isOpen()) {
            edit.requestFocus();
            // Trailing '*' characters are stripped from selectedText itself before it goes back
            // into the box, so "abc**" becomes "abc"; this setText is not guarded by progSet, so
            // it starts a prediction.
            while (selectedText != null && selectedText.length() > 0 && selectedText.charAt(selectedText.length() - 1) == '*')
                selectedText = selectedText.substring(0, selectedText.length() - 1);
            edit.setText(selectedText);
            // Selecting all the text lets typing replace the old value at once.
            Selection.setSelection(edit.getText(), 0, edit.length());
        } else {
            showKeyboard(null);
        }

        if (hideAd) head.setAdVisible(!isOpen());
    }

    @Override
    protected void setCheck(View item, boolean selected, boolean category) {
        super.setCheck(item, selected, category);
        setRowColor(details, selected, category);
    }

    @Override
    protected int getItemsMaximumDerogation() {
        return 0;
    }

    public void receivedFocus() {
        showKeyboard(edit);
    }

    @Override
    protected String getValuesString() {
        return selectedText;
    }

    private void setText(String text) {
        // progSet brackets the box change so the watcher schedules no predictive search for text
        // set by code.
        progSet = true;
        this.edit.setText(text);
        Selection.setSelection(edit.getText(), 0, edit.length());
        progSet = false;
        this.selectedText = text;
        setElements(null);
        doSearch(); // may perform complicated task of setting properties, cannot be done in other way
        updatePropertyRow();
        // openClosePropertyDetails toggles, so calling it while open closes the details.
        if (isOpen()) openClosePropertyDetails();
    }

    private boolean isEmpty() {
        // Also true before setupViewExtra has found the edit box.
        return edit == null || Common.isEmptyNull(selectedText);
    }

    private int measureHeight(TextView textView) {
        // A sample line of letters and digits gives the height of one suggestion row.
        textView.setText("_abcdefghijklmnopqrstuvwxyzABCDEFGEHIJKLMENOPQRSTUVWXYZ0123456789");
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredHeight();
    }

    /* (non-Javadoc) @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean) */
    public void onFocusChange(View v, boolean hasFocus) {
        m.logd("LookupSearchItem.onFocusChange", hasFocus);
        if (hasFocus) {
            // Registers this item with the head as the last one focused.
            head.setLastSearchItem(this);
        }
    }

    private class InterfaceImplementer extends BaseAdapter
            implements TextWatcher, AdapterView.OnItemClickListener, Runnable, View.OnTouchListener, TextView.OnEditorActionListener {

        private String[] elements = new String[0];

        /* (non-Javadoc) @see android.text.TextWatcher#afterTextChanged(android.text.Editable) */
        public void afterTextChanged(Editable s) {
        }

        /* (non-Javadoc) @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int) */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /* (non-Javadoc) @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int) */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!progSet) {
                // Every edit made by the user schedules run 100 ms later.
                getUiFactory().doLater(this, 100);
            }
        }

        public void run() {
            // Reads the box at run time instead of the changed text, so the delayed call uses the
            // latest content; an empty box hides the list instead of searching.
            String text = edit.getText().toString(); // not s
            if (text.length() > 0) {
                head.doSearchPredictive(LookupSearchItem.this, key, text, false);
            } else {
                list.setVisibility(View.GONE);
            }
        }

        /* (non-Javadoc) @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long) */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The no-results row carries the "____" tag and cannot be picked.
            if (!"____".equals(view.getTag())) {
                setText((String) list.getAdapter().getItem(position));
            }
        }

        /* (non-Javadoc) @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup) */
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;

            if (convertView == null) {
                textView = createTextView();
            } else {
                textView = (TextView) convertView;
            }
            // Views are recycled, so real rows reset the tag to null; otherwise a reused
            // no-results view would keep blocking clicks.
            if ("____".equals(elements[position])) {
                textView.setText(R.string.searchResult0);
                textView.setTag("____");
            } else {
                textView.setText(elements[position]);
                textView.setTag(null);
            }
            return textView;
        }

        /**
         * WARNING: also used to measure list element height even when no elements!
         */
        private TextView createTextView() {
            TextView textView = new TextView(list.getContext());
            textView.setTextAppearance(textView.getContext(), R.style.textPredictive);
            getUiFactory().scaleElement(textView);
            float density = textView.getContext().getResources().getDisplayMetrics().density;
            // Padding is 2 dp converted to pixels, so a density of 1.5 gives 3.
            int pad = (int) (2 * density);
            textView.setPadding(pad, pad, pad, pad);
            return textView;
        }

        /* (non-Javadoc) @see android.widget.Adapter#getItemId(int) */
        public long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc) @see android.widget.Adapter#getItem(int) */
        public Object getItem(int position) {
            return elements[position];
        }

        /* (non-Javadoc) @see android.widget.Adapter#getCount() */
        public int getCount() {
            return elements.length;
        }

        /* (non-Javadoc) @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent) */
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the list still handles the touch itself.
            head.getScrollView().requestDisallowInterceptTouchEvent(true);
            return false;
        }

        /* (non-Javadoc) @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent) */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Only Done with non-empty text commits, while returning true reports every editor
            // action as handled.
            if (EditorInfo.IME_ACTION_DONE == actionId && edit.getText().length() > 0) {
                setText(edit.getText().toString());
            }

            return true;
        }

    }
}
