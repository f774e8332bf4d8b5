/*
 * Replaces a ListPreference dialog's content with app-supplied layouts when both layout ids are
 * set, and keeps the stock dialog otherwise. showDialog lets the superclass build and show the
 * dialog, then swaps its content view and wires one Adapter as list adapter, row-click listener
 * and button1 listener. A row tap records its index in clickedDialogEntryIndex, reports
 * BUTTON_POSITIVE and dismisses; onDialogClosed then stores the matching entry value if the change
 * listener accepts it. The optional callback may restyle each row and the dialog.
 */
package org.caldato.android.core.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * ListPreference with a custom dialog layout ({@code dialogLayoutId} attribute) and
 * a custom dialog list item layout ({@code dialogItemLayoutId} attribute).
 * <br/> Layouts SHOULD comply with the following rules:
 * <ul>
 * 	  <li> Dialog layout MUST HAVE android.R.id.title TextView, android.R.id.list ListView and android.R.id.button1 view</li>
 * 	  <li> Item layout MUST HAVE an android.R.id.checkbox RadioButton</li>
 * 	  <li> Item layout MUST HAVE an android.R.id.text1 TextView</li>
 * </ul>
 */
public class StyledListPreference extends ListPreference {

    /**
     * formatListItem runs once per inflated row, and formatDialog once per dialog after its views
     * are wired.
     */
    public interface StyledListPreferenceCallback {
        void formatListItem(View listItem);

        void formatDialog(Dialog dialog);
    }

    private class Adapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

        /**
         * Rows and their radio buttons are cached per adapter, and showDialog makes a new Adapter
         * each time, so every dialog starts from the current value. The arrays are sized from
         * getEntries() at construction, so entries must be set before the dialog opens.
         */
        private final View[] items = new View[StyledListPreference.this.getEntries().length];
        private final RadioButton[] rbs = new RadioButton[StyledListPreference.this.getEntries().length];

        @Override
        public int getCount() {
            return StyledListPreference.this.getEntries().length;
        }

        @Override
        public Object getItem(int position) {
            return StyledListPreference.this.getEntries()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is ignored: each row is inflated once and reused, so its radio state
            // persists while scrolling.
            if (items[position] == null) {
                items[position] = ((LayoutInflater) StyledListPreference.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(dialogItemLayoutId, parent, false);

                ((TextView) items[position].findViewById(android.R.id.text1)).setText(StyledListPreference.this.getEntries()[position]);
                // The text and the radio button are made non-focusable, and the radio
                // non-clickable, so taps reach the ListView as item clicks.
                items[position].findViewById(android.R.id.text1).setFocusable(false);
                items[position].findViewById(android.R.id.text1).setFocusableInTouchMode(false);
                rbs[position] = ((RadioButton) items[position].findViewById(android.R.id.checkbox));
                String value = StyledListPreference.this.getValue();
                // Checked when the entry value at this position equals the current value; a null
                // value leaves every row unchecked.
                rbs[position].setChecked(value != null && value.equals(StyledListPreference.this.getEntryValues()[position]));
                rbs[position].setFocusable(false);
                rbs[position].setFocusableInTouchMode(false);
                rbs[position].setClickable(false);
                if (styledListPreferenceCallback != null) {
                    styledListPreferenceCallback.formatListItem(items[position]);
                }
            }
            return items[position];
        }

        @Override
        public void onClick(View v) {
            // Only dismisses the dialog; unlike a row tap, it reports no positive click.
            v.setPressed(false);
            StyledListPreference.this.getDialog().dismiss();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clickedDialogEntryIndex = position;
            for (int i = 0; i < rbs.length; i++) {
                // Rows that were never shown have no radio button yet.
                if (rbs[i] != null) {
                    rbs[i].setChecked(i == clickedDialogEntryIndex);
                }
            }
            // Reporting BUTTON_POSITIVE before dismissing makes onDialogClosed receive a positive
            // result.
            StyledListPreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            getDialog().dismiss();
        }
    }

    /**
     * Index of the last tapped row; it starts at 0 and is read only on the custom dialog path.
     */
    private int clickedDialogEntryIndex;

    private int dialogLayoutId;
    private int dialogItemLayoutId;
    private StyledListPreferenceCallback styledListPreferenceCallback;

    public StyledListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read as resource ids from attributes with an empty namespace, and 0 when absent, which
        // keeps the stock dialog. The one-argument constructor leaves both at 0 unless the setters
        // run before the dialog opens.
        dialogLayoutId = attrs.getAttributeResourceValue("", "dialogLayoutId", 0);
        dialogItemLayoutId = attrs.getAttributeResourceValue("", "dialogItemLayoutId", 0);
    }

    public StyledListPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        // Custom content is installed only after the superclass has built and shown its dialog,
        // replacing that dialog's content view.
        super.showDialog(state);
        if (dialogLayoutId != 0 && dialogItemLayoutId != 0) {
            getDialog().setContentView(dialogLayoutId);
            ((TextView) getDialog().findViewById(android.R.id.title)).setText(getTitle());
            Adapter adapter = new Adapter();
            ListView lv = ((ListView) getDialog().findViewById(android.R.id.list));
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(adapter);
            getDialog().findViewById(android.R.id.button1).setOnClickListener(adapter);
            if (styledListPreferenceCallback != null) {
                styledListPreferenceCallback.formatDialog(getDialog());
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (dialogLayoutId == 0 || dialogItemLayoutId == 0) {
            // The stock dialog keeps the tapped index in ListPreference itself.
            super.onDialogClosed(positiveResult);
        } else if (positiveResult && clickedDialogEntryIndex >= 0 && getEntryValues() != null) {
            // The tapped index selects the entry value directly; for example, tapping row 2 stores
            // getEntryValues()[2].
            String value = getEntryValues()[clickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    public int getDialogLayoutId() {
        return dialogLayoutId;
    }

    public void setDialogLayoutId(int dialogLayoutId) {
        this.dialogLayoutId = dialogLayoutId;
    }

    public int getDialogItemLayoutId() {
        return dialogItemLayoutId;
    }

    public void setDialogItemLayoutId(int dialogItemLayoutId) {
        this.dialogItemLayoutId = dialogItemLayoutId;
    }

    public void setCallback(StyledListPreferenceCallback styledListPreferenceCallback) {
        this.styledListPreferenceCallback = styledListPreferenceCallback;
    }

}
