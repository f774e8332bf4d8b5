/*
 * Turns template strings into text through a small marker language and, on request, into HTML with
 * links and images. resolveString treats the text before each unescaped marker as its argument:
 * '@' gives a localised content value, '~' gives localised config text, '#' gives literal text,
 * '?' picks one of two branches and '%' calls one of this class's own methods found by reflection.
 * Bracketed arguments are resolved recursively. For HTML, a replacements string is parsed into
 * extras that rewrite link and image markup before Html.fromHtml builds the result.
 */
package org.caldato.android.pollux.util;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.manager.ResourceHolder;

public class ResolveStringEvals implements PolluxConstants {
    private final ResourceHolder resourceHolder;
    private final Mapper mapper;
    private final Html.ImageGetter imageGetter;

    public ResolveStringEvals(ResourceHolder resourceHolder, Html.ImageGetter imageGetter) {
        this.resourceHolder = resourceHolder;
        this.mapper = resourceHolder.getMapper();
        this.imageGetter = imageGetter;
    }

    /**
     * -1 means there is no method of that name; otherwise it is the number of bracket groups
     * resolveString must read.
     */
    public int getParameterCount(String eval) {
        Method m = getMethod(eval);
        return m == null ? -1 : m.getParameterTypes().length;
    }

    /**
     * Searches only methods declared in this class, private ones included, and returns the first
     * match by name without checking argument types.
     */
    private Method getMethod(String eval) {
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.getName().equals(eval)) {
                return m;
            }
        }
        mapper.logd("ResolveStringEvals.getMethod eval not found", eval);
        return null;
    }


    /**
     * Arguments are normalised with Common.normText, and the result is cast to String. An unknown
     * name, a wrong argument count, a non-String result or an exception thrown by the method is
     * logged and yields an empty string.
     */
    public String invoke(String eval, CharSequence[] params) {
        Method m = getMethod(eval);
        if (m != null) {

            Object[] normParam = new Object[params.length];
            for (int i = 0; i < normParam.length; i++) {
                normParam[i] = Common.normText(params[i]);
            }
            try {
                return (String) m.invoke(this, normParam);
            } catch (ClassCastException e) {
                mapper.logd("ResolveStringEvals.invoke", eval, e);
            } catch (IllegalArgumentException e) {
                mapper.logd("ResolveStringEvals.invoke", eval, e);
            } catch (IllegalAccessException e) {
                mapper.logd("ResolveStringEvals.invoke", eval, e);
            } catch (InvocationTargetException e) {
                mapper.logd("ResolveStringEvals.invoke", eval, e);
            }
        }
        return "";
    }

    /**
     * debug logic
     */
    public String debug(String ifTrue, String ifFalse) {
        return mapper.isDebug() ? ifTrue : ifFalse;
    }

    /**
     * E.g. '5' gives '4'; input that does not parse is returned unchanged.
     */
    public String minusOne(String num) {
        try {
            num = String.valueOf(Integer.parseInt(num) - 1);
        } catch (Exception e) {
            mapper.logd("ResolveStringEvals.minusOne", num, e);
        }
        return num;
    }

    /**
     * Returns 'ok' if either of two packages is installed, checked in order, and an empty string
     * otherwise.
     */
    public String spotmarker() {
        try {
            resourceHolder.getApplicationContext().getPackageManager()
                    .getApplicationInfo("info.tsumuji.spotmarker3", 0);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                resourceHolder.getApplicationContext().getPackageManager()
                        .getApplicationInfo("info.tsumuji.spotmarker2", 0);

            } catch (PackageManager.NameNotFoundException ee) {
                return "";
            }
        }
        return "ok";
    }

    /**
     * Used by the default detail URL 'detailUri%$2#', which resolves to this prefix followed by
     * '$2'.
     */
    public String detailUri() {
        return resourceHolder.getApplicationContext().getPackageName() + ".detail://";
    }

    public String imageUri() {
        return resourceHolder.getApplicationContext().getPackageName() + ".image://";
    }

    /**
     * main resolving string method
     */
    public CharSequence resolveString(String pattern, WrappedBundle content, final boolean html, final String replacements) {
        // A null content is replaced by an empty bundle so that lookups below need no null checks.
        if (pattern == null) {
            return "";
        }
        if (content == null) {
            content = new WrappedBundle();
        }
        StringBuilder sb = new StringBuilder();
        // j marks where the current token starts; each unescaped marker consumes pattern[j..i) and
        // moves j past itself. Text after the last marker is never appended, so literal text must
        // end with '#'. A backslash before a marker keeps the marker inside the token until the
        // unescape step.
        for (int i = 0, j = 0; i < pattern.length(); i++) {
            String key;
            switch (pattern.charAt(i)) {
                case '@':
                    // The token is a key passed with content to the UI factory's localised lookup,
                    // e.g. 'title@'.
                    if (pattern.charAt(i - 1) != '\\') {
                        sb.append(Common.normText(resourceHolder.getUiFactory().getLocalisedString(content, pattern.substring(j, i))));
                        j = i + 1;
                    }
                    break;
                case '~':
                    if (pattern.charAt(i - 1) != '\\') {
                        sb.append(localise(pattern.substring(j, i)));
                        j = i + 1;
                    }
                    break;
                case '?':
                    if (pattern.charAt(i - 1) != '\\') {
                        // Only the key's presence is tested. Two bracket groups follow, e.g.
                        // 'name?(has #)(none#)': the first is resolved when the key exists, the
                        // second otherwise.
                        boolean condition = content.hasKey(pattern.substring(j, i));
                        boolean firstFound = false;
                        j = i + 1;
                        // depth of unescaped brackets
                        int depth = 0;
                        // depth returns to 0 at the ')' that closes a group; the inner text from j
                        // + 1 to k is resolved, and j then points at the next group.
                        for (int k = i + 1; k < pattern.length(); k++) {
                            if (pattern.charAt(k) == '(' && pattern.charAt(k - 1) != '\\') {
                                depth++;
                            }
                            if (pattern.charAt(k) == ')' && pattern.charAt(k - 1) != '\\') {
                                depth--;
                            }
                            if (depth == 0) {
                                if (firstFound) {
                                    if (!condition) {
                                        sb.append(resolveString(pattern.substring(j + 1, k), content, false, null));
                                    }
                                    j = k + 1;
                                    break;
                                } else {
                                    firstFound = true;
                                    if (condition) {
                                        sb.append(resolveString(pattern.substring(j + 1, k), content, false, null));
                                    }
                                    j = k + 1;
                                }
                            }
                        }
                        i = j;
                    }
                    break;
                case '#':
                    if (pattern.charAt(i - 1) != '\\') {
                        sb.append(pattern.substring(j, i));
                        j = i + 1;
                    }
                    break;
                case '%':
                    if (pattern.charAt(i - 1) != '\\') {
                        key = pattern.substring(j, i);
                        // The token is a method name, and its parameter count tells how many
                        // bracket groups to read, e.g. 'debug%(on#)(off#)' resolves both groups
                        // and calls debug. An unknown name appends nothing.
                        int pc = getParameterCount(key);
                        j = i + 1;
                        if (pc > -1) {
                            CharSequence[] param = new CharSequence[pc];
                            // A method without parameters reads no groups, so 'imageUri%' is a
                            // complete call.
                            if (pc > 0) {
                                int paramIndex = 0;
                                // depth of unescaped brackets
                                int depth = 0;
                                for (int k = i + 1; k < pattern.length(); k++) {
                                    if (pattern.charAt(k) == '(' && pattern.charAt(k - 1) != '\\') {
                                        depth++;
                                    }
                                    if (pattern.charAt(k) == ')' && pattern.charAt(k - 1) != '\\') {
                                        depth--;
                                    }
                                    if (depth == 0) {
                                        param[paramIndex++] = resolveString(pattern.substring(j + 1, k), content, false, null);
                                        j = k + 1;
                                        if (paramIndex == pc) {
                                            break;
                                        }
                                    }
                                }
                                i = j;
                            }
                            sb.append(invoke(key, param));
                        }
                    }
                    break;
            }
        }
        // unescape
        pattern = sb.toString().replace("\\(", "(").replace("\\)", ")").replace("\\?", "?").
                replace("\\#", "#").replace("\\@", "@").replace("\\%", "%").replace("\\~", "~");

        if (html) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                // move brackets inside <i> tags
                pattern = pattern.replace("(<i>", "<i>(").replace("</i>)", ")</i>");
            }
            if (!Common.isEmptyNull(replacements)) {
                for (WrappedBundle extra : extractParams(replacements)) {
                    // Each extra gets the current biggerLinks preference, default false, as text
                    // so that getBoolean can read it later.
                    extra.setString("biggerLinks", String.valueOf(resourceHolder.getPrefsHolder().get("biggerLinks", false)));

                    // detail links
                    if (("detailLink").equals(extra.getString("name"))) {
                        // Default form '{label|123}': group 1 is the label and group 2 the digits.
                        pattern = handleExtraLink(content, pattern, extra, "\\{([^\\}]+)\\|([0-9]+)\\}", "detailUri%$2#");
                    }
                    // image links
                    if (("imageLink").equals(extra.getString("name"))) {
                        // Default form '{label|i123}': group 2 holds only the digits after 'i'.
                        pattern = handleExtraLink(content, pattern, extra, "\\{([^\\}]+)\\|i([0-9]+)\\}", "imageUri%id@:#pc@/$2#");
                    }
                    // map links
                    if (("mapLink").equals(extra.getString("name"))) {
                        // Default form '{label|l...}': group 2 keeps its leading 'l'. The '\?' is
                        // not taken as a marker and is unescaped to '?'.
                        pattern = handleExtraLink(content, pattern, extra, "\\{([^\\}]+)\\|(l[^\\}]+)\\}", "geo:0,0\\?q=$2#postFix@");
                    }
                    // replace with prop images
                    if (("propertyImage").equals(extra.getString("name"))) {
                        pattern = handleExtraImage(content, pattern, extra);
                    }
                }
            }
            return Html.fromHtml(pattern, imageGetter, null);
        } else {
            return pattern;
        }
    }

    /**
     * A missing entry is shown as '<key>'.
     */
    private String localise(String key) {
        String result = resourceHolder.getUiFactory().getLocalisedString(resourceHolder.getConfigHolder().getConfig(), "localisation", key, "text");
        if (result == null) {
            result = "<" + key + ">";
        }
        return result;
    }


    /**
     * With a separator, val is split into entries, each passed to replaceEntry; the label up to
     * the first ':' and the tags right after it are copied as they are. Without a separator, every
     * match of the regex (from the extra or stdPattern) is replaced by an anchor built from the
     * resolved url and link, in which '$1' and '$2' act as group references.
     */
    private String handleExtraLink(WrappedBundle content, String val, WrappedBundle extra, String stdPattern, String stdUrl) {
        String pattern;
        String url = Common.normText(extra.getString("url"), stdUrl);
        String orig = val;
        String link = Common.normText(extra.getString("link"), "$1#");
        StringBuilder separatedValues = new StringBuilder();
        String sep = Common.emptyNull(extra.getString("separator"));
        if (sep != null) {
            StringBuilder value = new StringBuilder();
            StringBuilder fullValue = new StringBuilder();
            {
                // label handling
                if (extra.getBoolean(true, "checkLabel") && val.indexOf(':') > -1) {
                    separatedValues.append(val.substring(0, val.indexOf(':') + 1));
                    val = val.substring(val.indexOf(':') + 1);
                    // Leading tags after the label, such as '<b>', are copied so that they are
                    // neither split nor linked.
                    while (val.startsWith("<") && val.indexOf('>') > 0) {
                        separatedValues.append(val.substring(0, val.indexOf('>') + 1));
                        val = val.substring(val.indexOf('>') + 1);
                    }
                    separatedValues.append(' ');
                }
            }
            // inEscape is true inside a '<...>' tag: tag characters go into fullValue but not
            // value, and separators inside a tag do not split.
            boolean inEscape = false;
            for (char c : val.toCharArray()) {
                // E.g. with separator ',' the text 'a, b' becomes entries 'a' and 'b' joined by ',
                // '.
                if (!inEscape && sep.indexOf(c) > -1) {
                    replaceEntry(content, extra, url, value.toString().trim(), fullValue.toString().trim(), separatedValues);
                    value.setLength(0);
                    fullValue.setLength(0);
                    separatedValues.append(c).append(' ');
                } else {
                    fullValue.append(c);
                    if (c == '<') {
                        inEscape = true;
                    }
                    if (!inEscape) {
                        value.append(c);
                    }
                    if (c == '>') {
                        inEscape = false;
                    }
                }
            }
            // The last entry has no trailing separator, so it is handled here; an entry made only
            // of tags has an empty value and is not appended.
            if (value.length() > 0) {
                replaceEntry(content, extra, url, value.toString().trim(), fullValue.toString().trim(), separatedValues);
            }
            orig = separatedValues.toString();
        } else {
            // non separator handling
            separatedValues.append("<a href=\"").append(resolveString(url, content, false, null)).append("\"><u>");
            if (extra.getBoolean(false, "biggerLinks")) {
                separatedValues.append("<big>");
            }
            separatedValues.append(resolveString(link, content, false, null));
            if (extra.getBoolean(false, "biggerLinks")) {
                separatedValues.append("</big>");
            }
            separatedValues.append("</u></a>");
            pattern = Common.normText(extra.getString("pattern"), stdPattern);
            orig = val.replaceAll(pattern, separatedValues.toString());
        }
        return orig;
    }

    /**
     * Treats the whole text as a '|'-separated list of values. For property 'p', no size and
     * 'a|b', the result is '<img src="prop/p/a" /> <img src="prop/p/b" /> <img src="empty" />'; a
     * size adds ':size' to each source.
     */
    private String handleExtraImage(WrappedBundle content, String val, WrappedBundle extra) {
        if (Common.isEmptyNull(val)) {
            return "";
        }
        String property = extra.getString("property");
        String size = extra.getString("size");
        StringBuilder result = new StringBuilder();
        for (String s : val.split("\\|")) {
            result.append("<img src=\"prop/").append(property).append('/').append(s);
            if (size != null) {
                result.append(':').append(size);
            }
            result.append("\" /> ");
        }
        // always append empty picture
        result.append("<img src=\"empty\" />");
        return result.toString().trim();
    }

    /**
     * Parses 'name;key=value;' entries joined by '|', e.g. 'detailLink;separator=,;|imageLink;'
     * gives bundles named detailLink and imageLink. Every value, the last one included, must end
     * with ';', and the '|' must follow a ';', since j moves on only one place to skip it.
     */
    private List<WrappedBundle> extractParams(String extras) {
        if (Common.isEmptyNull(extras)) {
            return Collections.emptyList();
        }
        List<WrappedBundle> result = new ArrayList<>();
        WrappedBundle actual = new WrappedBundle();
        StringBuilder sb = new StringBuilder();

        boolean escape = false;
        String key = "name";
        for (int i = 0, j = 0; i < extras.length(); i++) {
            if (escape) {
                sb.append(extras.charAt(i));
                escape = false;
                continue;
            }
            switch (extras.charAt(i)) {
                // The next character skips the switch and is not a delimiter; because values are
                // taken by substring, it keeps its backslash.
                case '\\':
                    escape = true;
                    break;
                case '|':
                    actual = new WrappedBundle();
                    key = "name";
                    j++;
                    break;
                case '=':
                    key = extras.substring(j, i);
                    j = i + 1;
                    break;
                case ';':
                    // A bundle joins the result at its first ';', when its name is set, and later
                    // values fill the same object.
                    if (actual.isEmpty()) {
                        result.add(actual);
                    }
                    actual.setString(key, extras.substring(j, i));
                    j = i + 1;
                    break;
                default:
                    sb.append(extras.charAt(i));
                    break;
            }
        }
        return result;
    }

    private void replaceEntry(WrappedBundle content, WrappedBundle extra, String urlPattern, String val, String fullValue, StringBuilder result) {
        WrappedBundle bContent = new WrappedBundle(extra);
        bContent.putAll(content);

        String image = extra.getString("image");
        String emptyImage = extra.getString("empty");
        String condition = extra.getString("condition");
        boolean check = Common.isEmptyNull(condition);
        if (!check) {
            check = checkExtra(val, bContent, condition);
        }

        // quoteReplacement keeps any '$' or backslash in the entry text literal.
        String url = ((String) resolveString(urlPattern, bContent, false, null)).replaceAll("\\$[0-9]+", Matcher.quoteReplacement(val));

        if (image == null) {
            // Text already starting with an anchor, or an entry that fails the condition, is kept
            // as it is.
            if (!fullValue.startsWith("<a href=") && check) {
                result.append("<a href=\"").append(url).append("\"><u>");
                if (extra.getBoolean(false, "biggerLinks")) {
                    result.append("<big>");
                }
                result.append(val);
                if (extra.getBoolean(false, "biggerLinks")) {
                    result.append("</big>");
                }
                result.append("</u></a>");
            } else {
                result.append(fullValue);
            }
        } else {
            // With an image the text is always kept. It is followed by a linked image when the
            // condition holds, or otherwise by the empty image if one is set.
            result.append(fullValue);
            if (check) {
                result.append(' ');
                result.append("<a href=\"").append(url).append("\"><img src=\"").append(image).append("\" /></a>");
            } else if (emptyImage != null) {
                result.append("<img src=\"").append(emptyImage).append("\" />");
            }
        }
    }

    /**
     * A plain condition names a key whose value must equal value, trimmed and ignoring case. The
     * form 'list?/sub' checks sub against each bundle under list, merged into content, and returns
     * true at the first match. If none matches, the whole condition is then used as a key. An
     * empty condition is true.
     */
    private boolean checkExtra(String value, WrappedBundle content, String condition) {
        boolean result = true;
        if (!Common.isEmptyNull(condition)) {
            if (condition.indexOf('/') != -1) {
                String before = condition.substring(0, condition.indexOf('/'));
                String after = condition.substring(condition.indexOf('/') + 1);
                if (before.endsWith("?")) {
                    before = before.substring(0, before.length() - 1);
                    for (WrappedBundle b : content.getBundles(before)) {
                        content.putAll(b);
                        if (checkExtra(value, content, after)) {
                            return result;
                        }
                    }
                }
            }
            // direct value comparison
            String val = content.getString(condition);
            if (val != null && val.trim().equalsIgnoreCase(value.trim())) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
