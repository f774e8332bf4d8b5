/*
 * Builds the preferences screen from an XML resource, adds a language list sorted by display name,
 * and restyles the list and its dialogs for a dark background. onCreate records the scale and
 * language values after the language preference may have reset an unknown stored language; finish
 * compares them with the current values and, if either changed, applies the language and returns
 * RESULT_RESTART_ACTIVITY. The activity itself is the comparator for sorting language entries and
 * the callback that sizes list dialogs.
 */
package org.caldato.android.pollux.client;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.caldato.android.core.view.StyledListPreference;
import org.caldato.android.pollux.PolluxApplication;
import org.caldato.android.pollux.R;

public class ActivitySettings extends SherlockPreferenceActivity
        implements Comparator<String[]>, StyledListPreference.StyledListPreferenceCallback {
    /**
     * Snapshots taken in onCreate and compared in finish.
     */
    private String originalScale;
    private String originalLang;
    private Collator collator;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The collator follows the app locale, so language names sort by its rules.
        collator = Collator.getInstance(getPolluxApplication().getLocale());
        addPreferencesFromResource(R.xml.preferences);

        // Runs before originalLang is read, so a stored language that isn't offered is already
        // reset and won't count as a change in finish.
        addLanguagePreference(getPreferenceScreen());

        setStyle(getPreferenceScreen());

        getSupportActionBar().setSubtitle(R.string.screenSettings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        originalScale = getPolluxApplication().getPrefsHolder().get("scale",
                "1.0");
        originalLang = getPolluxApplication().getPrefsHolder().get("language", "");

        getWindow().getDecorView().findViewById(android.R.id.content)
                .setBackgroundResource(R.color.back_dark);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setSelector(R.drawable.widget_selector);
        getListView().setDivider(
                getResources().getDrawable(R.drawable.xfc_widget_divider));

        getListView().setScrollbarFadingEnabled(true);
        View v = getListView();
        // Walks up from the list view to the content view, clearing each background so the dark
        // content background set above shows through.
        while (v.getId() != android.R.id.content && v.getParent() != null) {
            v.setBackgroundColor(Color.TRANSPARENT);
            v = (View) v.getParent();
        }
        // Padding applies only when the list sits directly in the content view. Above screen size
        // 480 the top and bottom get 12dp and landscape sides grow sixfold: at density 2 in
        // landscape that is 24px vertical and 144px sides; smaller screens get 24px sides and no
        // vertical padding.
        if (getListView().getParent() == findViewById(android.R.id.content)) {
            View content = findViewById(android.R.id.content);
            int screenSize = getPolluxApplication().getUiFactory().getScreenSize();
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int scrollBarFix = screenSize > 480 ? (int) (12 * getResources().getDisplayMetrics().density) : 0;
            int fixMultiplier = screenSize > 480 && landscape ? 6 : 1;
            int padding = (int) (12 * getResources().getDisplayMetrics().density * fixMultiplier);
            content.setPadding(padding, scrollBarFix, padding, scrollBarFix);
        }
    }

    @Override
    protected void onStop() {
        getPolluxApplication().getPrefsHolder().restart();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        // Only the home/up item is handled; finish then decides the result code.
        if (itemId == android.R.id.home) {
            finish();
            result = true;
        }
        return result;
    }

    @Override
    public void finish() {
        boolean changedRes = false;
        // RESULT_RESTART_ACTIVITY is set only if scale or language changed since onCreate. A
        // language change is also applied before closing.
        if (!originalScale.equals(getPolluxApplication().getPrefsHolder().get("scale", "1.0"))) {
            changedRes = true;
        }
        if (!originalLang.equals(getPolluxApplication().getPrefsHolder().get("language", ""))) {
            getPolluxApplication().updateLanguage();
            changedRes = true;
        }
        if (changedRes) {
            setResult(ActivityRoot.RESULT_RESTART_ACTIVITY);
        }
        super.finish();
    }

    @Override
    public int compare(String[] lhs, String[] rhs) {
        // Entries are [display name, value] pairs; only names are compared, lowercased in the app
        // locale.
        return collator
                .compare(lhs[0].toLowerCase(getPolluxApplication().getLocale()),
                        rhs[0].toLowerCase(getPolluxApplication().getLocale()));
    }

    @Override
    public void formatDialog(Dialog dlg) {
        // Called by StyledListPreference for dialogs of lists registered in setStyle; widens the
        // dialog content to the adjusted screen size.
        dlg.findViewById(android.R.id.content).getLayoutParams().width = getPolluxApplication().getUiFactory().getAdjustedScreenSize();
    }

    @Override
    public void formatListItem(View item) {
    }

    private PolluxApplication getPolluxApplication() {
        return (PolluxApplication) getApplication();
    }

    private void setStyle(PreferenceScreen gr) {
        // Only direct children of the screen are visited; members of nested groups are not
        // restyled.
        for (int i = 0; i < gr.getPreferenceCount(); i++) {
            Preference pref = gr.getPreference(i);
            // Styled lists get the custom dialog and item layouts, no widget layout, and this
            // activity as callback; every preference then gets the shared item layout.
            if (pref instanceof StyledListPreference) {
                ((StyledListPreference) pref)
                        .setDialogLayoutId(R.layout.d_list);
                ((StyledListPreference) pref)
                        .setDialogItemLayoutId(R.layout.d_listitem);
                ((StyledListPreference) pref).setWidgetLayoutResource(0);
                ((StyledListPreference) pref).setCallback(this);
            }
            pref.setLayoutResource(R.layout.p_pref_item);
        }
    }

    private void addLanguagePreference(PreferenceScreen group) {
        List<String[]> entries = getPolluxApplication().getEnabledLanguages();
        if (entries != null) {
            // Sorting happens before the default entry is inserted at index 0, so the default
            // stays first whatever its name.
            Collections.sort(entries, this);
            entries.add(0, new String[]{getText(R.string.preferencesLanguageDefault).toString(),
                    ""});
            StyledListPreference pref = new StyledListPreference(this);
            // The stored language, or the default entry's value if the stored one isn't offered.
            pref.setDefaultValue(setCurrentLanguage(entries));
            pref.setPersistent(true);
            pref.setTitle(R.string.preferencesLanguage);
            pref.setSummary(R.string.preferencesLanguageDesc);
            pref.setKey("language");
            // Values come from column 1 and names from column 0 in the same order, so each name
            // lines up with its value.
            pref.setEntryValues(convEntries(entries, 1));
            pref.setEntries(convEntries(entries, 0));
            pref.setDialogTitle(R.string.preferencesLanguage);
            group.addPreference(pref);
        }
    }

    /**
     * Returns the stored language if it is among the entries, otherwise resets it to the default.
     */
    private String setCurrentLanguage(List<String[]> entries) {
        String lang = getPolluxApplication().getPrefsHolder().get("language", "");
        boolean found = false;
        for (String[] entry : entries) {
            if (entry[1].equals(lang)) {
                found = true;
                break;
            }
        }
        // The reset value is also written back, so the stored and shown values agree.
        if (!found) {
            lang = "";
            getPolluxApplication().getPrefsHolder().put("language", lang);
        }
        return lang;
    }

    private String[] convEntries(List<String[]> entries, int i) {
        String[] ev = new String[entries.size()];
        int j = 0;
        for (String[] entry : entries) {
            ev[j++] = entry[i];
        }
        return ev;
    }

    @TargetApi(11)
    public class PF extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            addLanguagePreference(getPreferenceScreen());

        }
    }
}
