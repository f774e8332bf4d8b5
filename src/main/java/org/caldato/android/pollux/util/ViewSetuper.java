/*
 * Binds detail-screen UI elements to data using configuration bundles. setupElement skips elements
 * meant for the other orientation or disabled in the current language, and looks up an existing
 * view by the configured name. It then hands off on the "type" key to the list, image, overlay or
 * text builder, and finally attaches an action click. List builders call back into setupElement
 * for each child entry, writing the loop index into data under "i", so data and child configs are
 * changed across calls. The same instance also handles taps on images and links inside HTML text
 * views.
 */
package org.caldato.android.pollux.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.core.ui.ExtendedLinkMovementMethod;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.ActivityRoot;
import org.caldato.android.pollux.manager.UIFactory;

public class ViewSetuper implements PolluxConstants, ExtendedLinkMovementMethod.OnImageClickListener,
        ExtendedLinkMovementMethod.OnLinkClickListener {

    private final ActivityRoot activity;

    public ViewSetuper(ActivityRoot activity) {
        this.activity = activity;
    }

    // ----- OnImageClickListener / OnLinkClickListener

    @Override
    public boolean onImageClick(ImageSpan v, ExtendedLinkMovementMethod.TouchPoint touch) {
        String id = v.getSource();
        // Image sources look like "prop/<propName>/<sid>[:suffix]". For example, "prop/color/3:x"
        // gives id "color/3:x", sid "3" and propName "color", and the toast text comes from
        // property.color.sid3.text in the global config. The method returns true only when a toast
        // was shown.
        if (id.startsWith("prop/")) {
            id = id.substring(id.indexOf('/') + 1);
            String sid = id.substring(id.indexOf('/') + 1);
            String propName = id.substring(0, id.indexOf('/'));
            if (sid.indexOf(':') > -1) {
                sid = sid.substring(0, sid.indexOf(':'));
            }
            String text = getUiFactory().getLocalisedString(activity.getConfigHolder().getConfig(), "property", propName, "sid" + sid, "text");
            if (text != null) {
                activity.showToast(text, touch);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLinkClick(URLSpan link, ExtendedLinkMovementMethod.TouchPoint touch) {
        // detail-link?
        Uri uri = Uri.parse(link.getURL());
        // Links whose scheme is the package name plus ".detail" open a detail screen. Host
        // "12.section" gives id 12 and the extra "section", while host "12" passes null. A
        // non-numeric id throws and is caught, returning false so the link falls back to default
        // handling.
        if ((activity.getPackageName() + ".detail").equals(uri.getScheme())) {
            try {
                String s = uri.getHost();
                int id = Integer.parseInt(s.indexOf('.') > -1 ? s.substring(0, s.indexOf('.')) : s);
                s = (s.indexOf('.') > -1 ? s.substring(s.indexOf('.') + 1) : null);
                activity.startDetail(id, s);
            } catch (Exception ex) {
                // invalid link, not handled
                return false;
            }
        } else {
            // Any other link is opened with ACTION_VIEW, tagged with the app's package name under
            // the browser application-id extra.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("com.android.browser.application_id", activity.getPackageName());
            try {
                activity.startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ex) {
                // no app opens this link, e.g. a relative one: the tap does nothing
            }
        }
        // The tap counts as handled even when no activity could open the link.
        return true;
    }

    // ----- setupElement

    /**
     * Shows an UI element.
     */
    public View setupElement(final View content, final WrappedBundle config, final WrappedBundle data, boolean detailViewLandscape) {
        // check config
        if (detailViewLandscape && "portrait".equals(config.getString("orientation"))
                || !detailViewLandscape && "landscape".equals(config.getString("orientation"))) {
            // An element bound to one orientation is skipped in the other, while config without
            // "orientation" shows in both.
            return null;
        }
        if (!getUiFactory().isConfigEnabledInCurrentLanguage(config)) {
            return null;
        }

        // setup view
        View view = null;
        // The "name" key is mapped to a layout id, searched within content when given, otherwise
        // in the whole activity. If there is no name or no match, view stays null: the image,
        // overlay and text builders then create a fresh view, and lists return null.
        String guessId = config.getString("name");
        if (!Common.isEmptyNull(guessId)) {
            if (content != null) {
                view = content.findViewById(activity.getMapper().guessId(guessId));
            } else {
                view = activity.findViewById(activity.getMapper().guessId(guessId));
            }
        }

        // A missing or unknown type falls back to the text builder.
        String type = config.getString("type");
        if ("list".equals(type)) {
            view = setupElementList(content, config, data, detailViewLandscape, view);
        } else if ("image".equals(type)) {
            view = setupElementImage(content, config, data, view);
        } else if ("overlay".equals(type)) {
            view = setupElementOverlay(content, config, data, view);
        } else {
            view = setupElementText(content, config, data, view);
        }

        // setup onclick
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // Only a visible result gets the action click, and its target may contain placeholders
            // resolved against data.
            String actionView = getUiFactory().resolveString(getUiFactory().getLocalisedString(config, "actionView"), data).toString();
            if (!Common.isEmptyNull(actionView)) {
                view.setOnClickListener(new ActionClick(actionView));
            }
        }
        return view;
    }

    /**
     * A list needs an existing ViewGroup from the layout, so a null view shows nothing.
     */
    private View setupElementList(final View content, final WrappedBundle config, final WrappedBundle data, boolean detailViewLandscape, View view) {
        if (view == null) {
            return null;
        }

        // how often should data be repeated?
        int repeat = 1;
        try {
            // "repeat" is resolved against data, so it may be a placeholder. A missing or
            // non-numeric value keeps 1.
            repeat = Integer.parseInt(getUiFactory().resolveString(config.getString("repeat"), data).toString());
        } catch (Exception ex) {
            // silently ignore
        }

        // add each element multiple times
        List<View> views = new ArrayList<View>();
        for (WrappedBundle rawEntry : config.getBundles("element")) {
            // The entry is rebuilt while its "j" key is set. In "multiple" mode the overlay
            // builder advances j after each "|"-separated sid and removes it once past the end, so
            // "a|b" yields two views and then stops.
            do {
                setupElementListEntry(content, config, rawEntry, data, detailViewLandscape, view, repeat, views);
            } while (rawEntry.getInt(-1, "j") != -1);
        }

        // show elements
        for (View v : views) {
            ((ViewGroup) view).addView(v);
        }

        // An empty list hides the container and any ancestors left with no visible child.
        setParentsVisibility(view, !views.isEmpty());
        if (view.getParent() instanceof ScrollView) {
            ((View) view.getParent()).setVisibility(views.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // return parent view for rendering
        return views.isEmpty() ? null : view;
    }

    private void setupElementListEntry(View content, WrappedBundle config, WrappedBundle rawEntry, WrappedBundle data, boolean detailViewLandscape,
                    View view, int repeat, List<View> views) {
        // inherit config if applicable
        if (!rawEntry.hasKey("html") && config.hasKey("html")) {
            // Child entries without their own "html" flag inherit the list's, so their text
            // renders the same way.
            rawEntry.setString("html", config.getString("html"));
        }

        // "distance" is in dp (default 2) and converted to pixels, so 2 dp at density 1.5 gives 3
        // px.
        int distance = Math.round(config.getInt(2, "distance") * activity.getResources().getDisplayMetrics().density);
        // Each pass writes the index into data under "i" for "{i}" placeholders. The last index
        // stays in data after the loop.
        for (int i = 0; i < repeat; i++) {
            // add possible index-variable
            data.setString("i", String.valueOf(i));

            // initialize element
            View v = setupElement(content, rawEntry, data, detailViewLandscape);
            if (v != null) {
                // add margin layout parameters, if possible
                if (!views.isEmpty()) {
                    // The margin goes on the previous view, so spacing appears only between items
                    // and the last one gets none.
                    View previousView = views.get(views.size() - 1);
                    if (view instanceof LinearLayout && previousView.getLayoutParams() != null) {
                        // The params are copied into LinearLayout params so a margin can be set:
                        // bottom for vertical lists, right for horizontal ones.
                        previousView.setLayoutParams(new LinearLayout.LayoutParams(previousView.getLayoutParams()));
                        if (((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL) {
                            ((LinearLayout.LayoutParams) previousView.getLayoutParams()).bottomMargin = distance;
                        } else {
                            ((LinearLayout.LayoutParams) previousView.getLayoutParams()).rightMargin = distance;
                        }
                    }
                }

                views.add(v);
            }
        }
    }

    private View setupElementImage(View content, final WrappedBundle config, final WrappedBundle data, View view) {
        if (view == null) {
            view = new ImageView(activity);
        }
        ImageView imageView = (ImageView) view;
        String propName = getUiFactory().getStringWithLegacy(config, "value");
        // "{i}" is replaced by the current list index, so repeated entries read keys like "pic0"
        // and "pic1".
        if (propName.indexOf("{i}") > -1) {
            propName = propName.replace("{i}", data.getString("i"));
        }

        boolean ready = false;

        byte[] pic = data.getByteArray(propName);
        String empty = config.getString("empty");
        if (pic != null) {
            try {
                // The picture is decoded from bytes in data. An OutOfMemoryError from a too-large
                // image falls back to the "empty" icon, or hides the view if no fallback is set.
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(pic, 0, pic.length));
                getUiFactory().setSize(imageView, config.getStringWithDefault("2*", "size"));
                ready = true;
            } catch (OutOfMemoryError ex) {
                // out of memory -> show fallback icon
                if (!Common.isEmptyNull(empty)) {
                    getUiFactory().guessIcon(imageView, empty, config.getStringWithDefault("2*", "size"));
                    ready = true;
                }
            }
        } else if (!Common.isEmptyNull(empty)) {
            // show fallback icon
            getUiFactory().guessIcon(imageView, empty, config.getStringWithDefault("2*", "size"));
            ready = true;
        }

        setParentsVisibility(view, ready);

        // When nothing could be shown, the view is hidden and null is returned, so lists leave it
        // out.
        return !ready ? null : view;
    }

    private View setupElementOverlay(View content, final WrappedBundle config, final WrappedBundle data, View view) {
        if (view == null) {
            view = new ImageView(activity);
        }
        String propName = getUiFactory().getStringWithLegacy(config, "value");

        String sid;
        int j = -1;
        // In "multiple" mode the property holds "|"-separated sids, and "j" in config (default 0)
        // picks one. Writing j+1 back is what drives the list loop. An index past the end or a
        // missing property removes "j" and returns null.
        if (config.getBoolean(false, "multiple")) {
            j = config.getInt(0, "j");
            try {
                sid = data.getString(propName).split("\\|")[j];
            } catch (Exception ex) {
                config.remove("j");
                return null;
            }
            config.setString("j", String.valueOf(j + 1));
        } else {
            // A single sid is read from data key "<propName>Id", with the property's "id" entry as
            // the default.
            sid = data.getStringWithDefault(data.getString(propName, "id"), propName + "Id");
        }
        // The icon id and color come from the global config under property.<propName>.sid<sid>,
        // and -1 means no icon.
        int picId = activity.getConfigHolder().getConfig().getInt(-1, "property", propName, "sid" + sid, "picId");

        ImageView imageView = (ImageView) view;
        String empty = config.getString("empty");
        boolean ready = false;
        if (picId != -1) {
            String color = activity.getConfigHolder().getConfig().getString("property", propName, "sid" + sid, "color");
            getUiFactory().guessIcon(imageView, picId, color, config.getStringWithDefault("1*", "size"));
            ready = true;
        } else if (!Common.isEmptyNull(empty)) {
            // show fallback icon
            getUiFactory().guessIcon(imageView, empty, config.getStringWithDefault("1*", "size"));
            ready = true;
        }

        if (ready) {
            // try loading prop text
            String text = null;
            // In multiple mode each sid's text comes from the global config; otherwise it comes
            // from the localized text in data. The config "default" is the last fallback.
            if (j != -1) {
                try {
                    text = getUiFactory().getLocalisedString(activity.getConfigHolder().getConfig(), "property", propName, "sid" + sid, "text");
                } catch (Exception ex) {
                    // silently ignore
                }
            } else {
                text = getUiFactory().getLocalisedStringWithLegacy(data, propName, "text");
            }
            if (Common.isEmptyNull(text)) {
                // otherwise get default text
                text = getUiFactory().getLocalisedString(config, "default");
            }

            if (!Common.isEmptyNull(text)) {
                // The tooltip text is trimmed and shown as a toast on tap.
                imageView.setOnClickListener(new ToastClick(text.trim()));
            }
        }

        setParentsVisibility(view, ready);

        return !ready ? null : view;
    }

    private View setupElementText(View content, final WrappedBundle config, final WrappedBundle data, View view) {
        if (view == null) {
            // A newly created TextView gets the detail text style and the UI scaling.
            view = new TextView(activity);
            ((TextView) view).setTextAppearance(activity, R.style.textDetail);
            activity.getUiFactory().scaleElement(view);
        }
        boolean html = config.getBoolean(false, "html");
        // The value is resolved against data, optionally as HTML, with the configured
        // "replacements".
        CharSequence text = getUiFactory().resolveString(
                        getUiFactory().getLocalisedStringWithLegacy(config, "value"),
                        data,
                        html,
                        config.getString("replacements"));
        // Empty text hides the view and returns null, so no action click is attached and lists
        // skip it.
        if (Common.isEmptyNull(text)) {
            view.setVisibility(View.GONE);
            view = null;
        } else {
            view.setVisibility(View.VISIBLE);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(text);

                // check for click
                if (html) {
                    // HTML text routes image and link taps back to onImageClick and onLinkClick.
                    textView.setMovementMethod(new ExtendedLinkMovementMethod(activity, content).setOnImageClickListener(this).setOnLinkClickListener(this));
                } else if (content != null) {
                    // Plain text inside a content block forwards its taps to that block.
                    textView.setOnClickListener(new ViewClick(content));
                }

                // enable marquee
                if (textView.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                    // A marquee only scrolls while the view is selected.
                    textView.setSelected(true);
                }
            }
            getUiFactory().setSize(view, config.getString("size"));
        }
        return view;
    }

    /**
     * Walks up the ancestors. When ready, every ancestor ViewGroup is made visible up to the root.
     * Otherwise each ancestor is hidden only if none of its children is visible, and the walk
     * stops at the first one that still has one; a hidden image beside visible text leaves their
     * row shown.
     */
    private void setParentsVisibility(View view, boolean ready) {
        view.setVisibility(ready ? View.VISIBLE : View.GONE);
        ViewParent parent;
        while ((parent = view.getParent()) instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            if (ready) {
                parentGroup.setVisibility(View.VISIBLE);
                view = (View) parent;
                continue;
            } else {
                ready = false;
                for (int i = 0; i < parentGroup.getChildCount(); i++) {
                    if (parentGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                        // at least one visible child element
                        ready = true;
                        break;
                    }
                }
                if (!ready) {
                    parentGroup.setVisibility(View.GONE);
                    view = (View) parent;
                    continue;
                }
            }
            break;
        }
    }

    // ----- Click Listeners

    private class ToastClick implements View.OnClickListener {
        private final String text;

        public ToastClick(String text) {
            this.text = text;
        }

        @Override
        public void onClick(View v) {
            activity.showToast(text, v);
        }
    }

    /**
     * Lets a tap on text trigger the click listener of the surrounding content view.
     */
    private class ViewClick implements View.OnClickListener {
        private final View view;

        public ViewClick(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            view.performClick();
        }
    }

    private class ActionClick implements View.OnClickListener {
        private final String actionView;

        public ActionClick(String actionView) {
            this.actionView = actionView;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The 11-character "spotmarker:" prefix is stripped and the rest goes to the factory,
            // and nothing starts if it returns no intent. Other targets open as an ACTION_VIEW
            // URI.
            if (actionView.startsWith("spotmarker:")) {
                intent = activity.getUiFactory().createSpotmarkerIntent(actionView.substring(11));
                if (intent != null) {
                    activity.startActivity(intent);
                }
            } else {
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(actionView));
                activity.startActivityForResult(intent, 0);
            }
        }
    }

    // ----- Helper

    private UIFactory getUiFactory() {
        // Fetched from the activity on each call rather than cached.
        return activity.getUiFactory();
    }

}
