/*
 * Abstract database over a packed archive of numbered entries. Subclasses open archive files
 * through getFileInternStream, set version, name, stream and cipher, and pass the directory bundle
 * (usually read with fetchDirectory) to setupDatabase. setupDatabase indexes the entries by id,
 * reshapes the config and creates the default searcher, so it must run before search, getEntry or
 * any sort. Queries go to LuceneSearcher instances and are ordered by EntryComparator or
 * stringComparator. Details, thumbnails and media are read from the "1/", "2/" and "3/" files;
 * non-local media are downloaded through SplittedInputStream, which copies them into a cache file
 * tracked by a preference flag.
 */
package org.caldato.android.pollux.manager.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.manager.ResourceAdapter;
import org.caldato.android.pollux.manager.ResourceHolder;

/**
 * Subclasses supply getFileInternStream and call setVersion before setupDatabase, because
 * checkLegacySettings and the remote cache directory both read version.
 */
public abstract class ZipDatabase extends ResourceAdapter implements PolluxConstants {

    /**
     * Directory bundle stored by setupDatabase; its "element" list is removed and its properties,
     * localisation, guide and campaign are reshaped in place.
     */
    private WrappedBundle config;
    /**
     * Entries keyed by their "id" value; getEntry and EntryComparator read from here.
     */
    private SparseArray<WrappedBundle> list;
    /**
     * Full id arrays already sorted for an order string, used only by empty searches so each order
     * is sorted once.
     */
    private final Map<String, int[]> orderedAllIds = new HashMap<String, int[]>();
    /**
     * Searchers by criterium: the null key holds the full-text searcher made in setupDatabase,
     * other keys are made lazily by searchPredictive, and close closes and drops all of them.
     */
    private final Map<String, LuceneSearcher> searchers = new HashMap<String, LuceneSearcher>();
    /**
     * Read once at construction; passed to every searcher and, when true, drops the default
     * secondary order from non-empty searches.
     */
    protected final boolean fuzzySearch = m.getParameter("fuzzySearch", false);
    /**
     * Locale-specific collator; both comparators feed it strings already lowercased and trimmed.
     */
    protected final Collator collator = Collator.getInstance(getPolluxApplication().getLocale());
    /**
     * Becomes DATABASE_MISSING on close; other values come from subclasses through setStatus.
     */
    private int status;
    private int version;
    private String name;
    private String stream;
    /**
     * When non-null, streams from the "remote" location are decrypted through it; fetchDirectory
     * sets it to null when the directory cannot be read with it.
     */
    private Cipher cipher;
    /**
     * Caches the raw location per tag plus picIndex, so entry details are not reloaded for each
     * media fetch.
     */
    private final Map<String, String> mediaLocations = new HashMap<String, String>();
    /**
     * Semicolon-separated base locations for "remote" media.
     */
    private String remoteLocations;
    /**
     * Ids in directory order; resort sorts this list in place, so its order follows the last
     * empty-search order used.
     */
    private List<Integer> allIds;
    /**
     * Orders predictive results case-insensitively after trimming, with null after any string; for
     * example null against "Apple" gives 1, so null sorts last, and both null give 0. Any
     * exception is logged and counts as equal.
     */
    private final Comparator<String> stringComparator = new Comparator<String>() {

        @Override
        public int compare(String o1, String o2) {
            int result = 0;
            try {
                if (o1 != null || o2 != null) {
                    String s1 = o1 != null ? o1.toLowerCase(getPolluxApplication().getLocale()).trim() : null;
                    String s2 = o2 != null ? o2.toLowerCase(getPolluxApplication().getLocale()).trim() : null;
                    if (s1 == null) {
                        result = s2 == null ? 0 : 1;

                    } else if (s2 == null) {
                        result = -1;

                    } else {
                        result = collator.compare(s1, s2);
                    }
                }

            } catch (Exception e) {
                m.loge("ZipDatabase.resort error", e);
            }
            return result;
        }
    };

    public ZipDatabase(final ResourceHolder resourceHolder) {
        super(resourceHolder);

    }

    public int getStatus() {
        return status;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getStream() {
        return stream;
    }

    public WrappedBundle getConfig() {
        return config;
    }

    /**
     * Afterwards search has no default searcher until setupDatabase runs again; predictive
     * searchers are rebuilt on demand.
     */
    public void close() {
        m.logd("ZipDatabase.close");
        for (final LuceneSearcher searcher : searchers.values()) {
            searcher.close();
        }
        this.searchers.clear();
        this.status = DATABASE_MISSING;
    }

    /**
     * Each filter key and value becomes a query clause; results are ordered by the criterium
     * passed through Common.normText, then by the config "order" with '/' turned into ','. A
     * config order of "year/title" thus becomes "year,title" after the criterium.
     */
    public int[] search(final Bundle filters, final String criterium) {
        final long start = SystemClock.uptimeMillis();
        try {
            m.logd("ZipDatabase.search");
            // The default searcher is stored under the null key by setupDatabase.
            final LuceneSearcher searcher = searchers.get(null);
            final StringBuilder q = new StringBuilder();
            for (final String k : filters.keySet()) {
                searcher.addCriteriaToQuery(q, k, filters.getString(k));
            }
            // Clauses are joined with " AND "; the trailing separator is cut using its length of
            // 5.
            if (q.toString().endsWith(" AND ")) {
                q.setLength(q.length() - 5);
            }
            final String defaultOrder = getUiFactory().getLocalisedString(config, "order").replace('/', ',');

            // With no clauses every id matches, so the list sorted for this order is cached and
            // the same array is handed to every caller asking for that order.
            if (q.length() == 0) {
                // Empty search should be fast !

                m.logd("ZipDatabase.search empty query");
                final String order = Common.normText(criterium) + "," + defaultOrder;

                int[] ids = orderedAllIds.get(order);
                if (ids == null) {

                    // resort sorts allIds itself before copying it into the array.
                    ids = resort(allIds, order);
                    orderedAllIds.put(order, ids);
                }
                return ids;
            } else {

                // Fuzzy search gets no secondary sort criterium
                return resort(Arrays.asList(searcher.search(q.toString())), Common
                        .normText(criterium)
                        + ","
                        + (fuzzySearch ? "" : defaultOrder));
            }

        } finally {
            m.logd("ZipDatabase.search in", SystemClock.uptimeMillis() - start);
        }

    }

    /**
     * One searcher per key is built on first use and kept until close; the returned array is
     * sorted in place with stringComparator.
     */
    public String[] searchPredictive(final String key, final String searchStr, final boolean uri) {
        final long begin = SystemClock.uptimeMillis();
        try {
            m.logd("ZipDatabase.searchPredictive");
            LuceneSearcher searcher = searchers.get(key);
            if (searcher == null) {
                searcher = setupSearcher(key);
                searchers.put(key, searcher);
            }
            final String[] result = searcher.searchPredictive(key, searchStr, uri);
            Arrays.sort(result, stringComparator);
            return result;

        } finally {
            m.logd("ZipDatabase.searchPredictive in", SystemClock.uptimeMillis() - begin);
        }
    }

    /**
     * Returns a clone so callers cannot change the stored entry; an unknown id makes list.get
     * return null and the clone call throw.
     */
    public WrappedBundle getEntry(final int id) {
        return list.get(id).clone();
    }

    /**
     * Details live in the archive file "1/" followed by the id passed through Common.lPad to five
     * characters with "0"; any failure is logged and yields null.
     */
    public WrappedBundle getDetails(final int id) {
        final long start = SystemClock.uptimeMillis();
        try {
            return new WrappedBundle().load(getFileInternStream("1/" + Common.lPad(id, 5, "0")));

        } catch (final Exception e) {
            m.loge("ZipDatabase.getDetails", e);
            return null;

        } finally {
            m.logd("ZipDatabase.getDetails in", SystemClock.uptimeMillis() - start);
        }
    }

    /**
     * The thumbnail file is "2/" plus the padded id plus picIndex, read whole into memory;
     * failures are logged and yield null.
     */
    public byte[] fetchThumb(final int id, final int picIndex) {
        final long start = SystemClock.uptimeMillis();
        try {
            return convertToBytes(getFileInternStream("2/" + Common.lPad(id, 5, "0") + picIndex));

        } catch (final Exception e) {
            m.loge("ZipDatabase.fetchThumb", e);
            return null;

        } finally {
            m.logd("ZipDatabase.fetchThumb", id, picIndex, SystemClock.uptimeMillis() - start);
        }
    }

    /**
     * Decodes an image, retrying on OutOfMemoryError with inSampleSize 1, 2, 4, 8 and 16, then
     * scales it down to the display's maximal dimension. The stream is fetched again on each
     * attempt because decoding consumes it.
     */
    public Bitmap fetchBitmap(final int id, final int picIndex, final boolean silent) {
        final long start = SystemClock.uptimeMillis();

        try {
            // Adopting size to current display size
            final int maxDimension = getUiFactory().getMaximalBitmapDimension();

            Bitmap result = null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (true) {
                try {

                    final InputStream is = fetchStream(id, picIndex, silent);
                    if (is == null) {
                        if (!silent) {
                            m.loge("ZipDatabase.fetchBitmap Inputstream not found", id, picIndex);
                        }
                        return null;
                    }

                    try {
                        result = BitmapFactory.decodeStream(is, null, options);

                    } finally {
                        is.close();
                    }

                    if (result != null) {
                        if (result.getWidth() > maxDimension || result.getHeight() > maxDimension) {
                            m.logd("ZipDatabase.fetchBitmap Bitmap is bigger than maxDimension", maxDimension, result.getWidth(), result.getHeight());
                            // For example maxDimension 1024 and a 2048x1536 bitmap give a scale of
                            // 0.5 and a 1024x768 result, keeping the aspect ratio.
                            final float newScale = (float) maxDimension / Math.max(result.getWidth(), result.getHeight());
                            result = Bitmap.createScaledBitmap(result, (int) (newScale * result.getWidth()), (int) (newScale * result.getHeight()), true);
                        }
                        m.logd("ZipDatabase.fetchBitmap Bitmap size", result.getWidth(), result.getHeight());
                    }
                    return result;

                } catch (final OutOfMemoryError e) {
                    m.logd("ZipDatabase.fetchBitmap Bitmap do not fit in memory downsampling by 2", m.memInfo());
                    // After a failure at 16 the sample size becomes 32, which ends the retries.
                    options.inSampleSize *= 2;
                    if (options.inSampleSize > 16) {
                        m.loge("ZipDatabase.fetchBitmap Bitmap cannot load, final downsample 32");
                        // Returns whatever result last held: a decoded but unscaled bitmap if only
                        // the scaling ran out of memory, otherwise null.
                        return result;
                    }
                }
            }

        } catch (final Exception e) {
            m.loge("ZipDatabase.fetchBitmap", e);
            return null;

        } finally {
            m.logd("ZipDatabase.fetchBitmap", id, picIndex, SystemClock.uptimeMillis() - start);
            m.logd("ZipDatabase.fetchBitmap", m.memInfo());
        }
    }

    /**
     * Resolves an archive file name and a location for the id. "local" reads from the archive; any
     * other location goes to getRemoteFile, either as "remote" or as a full location. Any
     * exception is turned into null, and logged unless silent.
     */
    public InputStream fetchStream(final int id, final int picIndex, final boolean silent) {
        final long start = SystemClock.uptimeMillis();
        try {
            String file = null;
            String location = null;
            switch (id) {
                case STREAMTYPE_GUIDE:
                    // The guide
                    if (!config.hasKey("guide")) {
                        return null;
                    }

                    // Tries the localised guide for "android" plus the running SDK level, then
                    // each lower level down to 1; with level 21 that is android21, android20 and
                    // so on to android1, then "android", then "overall".
                    for (int i = Build.VERSION.SDK_INT; i > 0; i--) {
                        file = (getUiFactory().getLocalisedString(config, "guide", "android" + i));
                        if (file != null) {
                            break;
                        }
                    }

                    if (file == null) {
                        file = getUiFactory().getLocalisedString(config, "guide", "android");
                    }

                    if (file == null) {
                        file = getUiFactory().getLocalisedString(config, "guide", "overall");
                    }
                    if (file == null) {
                        return null;
                    }

                    // The guide is always read from the archive.
                    location = "local";
                    break;

                // Sprites prefer the file named picIndex+1 with an "f" suffix and fall back to the
                // plain name only when that file is missing.
                case STREAMTYPE_SPRITE:
                    try {
                        return getFileInternStream(String.valueOf(picIndex + 1) + "f");

                    } catch (final FileNotFoundException e) {
                        return getFileInternStream(String.valueOf(picIndex + 1));

                    }

                default:
                    // Advertisements use the tag "ad" instead of the padded id, so they share the
                    // "3/" prefix with entry media.
                    file = "3/" + (id == STREAMTYPE_ADVERTISEMENT ? "ad" : Common.lPad(id, 5, "0")) + picIndex;
                    location = getMediaLocation(id, picIndex);
                    break;
            }

            if ("local".equals(location)) {
                return getFileInternStream(file);

            } else {
                return getRemoteFile(file, location);
            }
        } catch (final Exception e) {
            if (!silent) {
                m.loge("ZipDatabase.fetchStream", e);
            }
            return null;

        } finally {
            m.logd("ZipDatabase.fetchStream", id, picIndex, SystemClock.uptimeMillis() - start);
        }
    }

    /**
     * null is ignored, so the locations read from preferences by setVersion stay in use.
     */
    public void setRemoteLocations(final String uri) {
        if (uri != null) {
            remoteLocations = uri;
        }
    }

    /**
     * A null or "{}" source is ignored; otherwise the new campaign is merged with the current one
     * by rearrangeCampaign, and a parse failure is logged and leaves the config unchanged.
     */
    public void setCampaign(final String source) {
        if (source != null && !"{}".equals(source.trim())) {
            try {
                config.setBundle("campaign", rearrangeCampaign(new WrappedBundle().load(source), config.getBundle("campaign")));

            } catch (final Exception e) {
                m.loge("ZipDatabase.setCampaign error on insert", e);
            }
        }
    }

    /**
     * Each searcher receives this database, the mapper and the fuzzy flag.
     */
    private LuceneSearcher setupSearcher(final String criterium) {
        return new LuceneSearcher(criterium, this, getMapper(), fuzzySearch);
    }

    protected void setStatus(final int status) {
        this.status = status;
    }

    /**
     * The remote locations stored for this version are read back here, once the subclass knows the
     * version.
     */
    protected void setVersion(final int version) {
        this.version = version;
        // Reads the preference "locationsFor" plus the version; when it is absent, remoteLocations
        // becomes null and "remote" media yield a null stream.
        remoteLocations = getPrefsHolder().get("locationsFor" + version, null);
    }

    protected void setName(final String name) {
        this.name = name;
    }

    protected void setStream(final String stream) {
        this.stream = stream;
    }

    protected Cipher getCipher() {
        return cipher;
    }

    protected void setCipher(final Cipher cipher) {
        this.cipher = cipher;
    }

    /**
     * Entries are pulled out first, then the config is reshaped and legacy settings applied, and
     * the null-key searcher that search relies on is built last.
     */
    protected void setupDatabase(final WrappedBundle config) throws IOException {

        final long begin = SystemClock.uptimeMillis();
        try {

            this.config = config;

            fetchElements();

            adjustConfig();

            searchers.put(null, setupSearcher(null));

            // With the "dumpConfig" parameter the reshaped config is logged line by line.
            if (m.getParameter("dumpConfig", false)) {
                for (final String line : config.dump().split("\n")) {
                    m.logd(line);
                }
            }
        } finally {
            m.logd("ZipDatabase.setupDatabase", SystemClock.uptimeMillis() - begin);
        }
    }

    /**
     * Reads the directory file, preferring "0f" and using "0" only when "0f" is missing. If
     * reading fails with an IOException, the cipher is cleared and the file is opened and read
     * again without it, so later reads are unencrypted too.
     */
    protected WrappedBundle fetchDirectory() throws IOException {
        final long begin = SystemClock.uptimeMillis();
        try {
            String data;
            InputStream is;
            try {
                is = getFileInternStream("0f");

            } catch (final FileNotFoundException e) {
                is = getFileInternStream("0");
            }
            try {
                data = new String(convertToBytes(is), "UTF-8");

            } catch (final IOException e) {
                m.logd("ZipDatabase.fetchDirectory Database is probably not encrypted, switching cipher off");
                // Seems not to be encrypted!
                setCipher(null);
                try {
                    is = getFileInternStream("0f");

                } catch (final FileNotFoundException ee) {
                    is = getFileInternStream("0");
                }

                data = new String(convertToBytes(is), "UTF-8");

            }

            // Key order is kept only when dumping, so the dump follows the file order.
            return new WrappedBundle().setKeepKeyOrder(m.getParameter("dumpConfig", false)).load(data);

        } finally {
            m.logd("ZipDatabase.fetchDirectory", SystemClock.uptimeMillis() - begin);
        }
    }

    /**
     * Reads the stream to its end into memory and closes it even when copying fails.
     */
    private byte[] convertToBytes(final InputStream is) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Common.copy(is, baos);
        } finally {
            is.close();
        }
        return baos.toByteArray();
    }

    /**
     * Sorts the given list in place, so it must accept element replacement, and returns it as an
     * int array; the order is split on ',' into sort keys.
     */
    private int[] resort(final List<Integer> ids, final String order) {
        final long begin = SystemClock.uptimeMillis();
        try {
            final String[] keys = order.split(",");
            Collections.sort(ids, new EntryComparator(keys));

            final int[] result = new int[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                result[i] = ids.get(i);
            }
            return result;

        } finally {
            m.logd("ZipDatabase.resort in", SystemClock.uptimeMillis() - begin);
        }

    }

    /**
     * Elements whose "id" is missing or negative, defaulting to -1, are skipped; a repeated id
     * overwrites the earlier entry in list but appears twice in allIds.
     */
    private void fetchElements() {
        list = new SparseArray<WrappedBundle>();
        final List<WrappedBundle> elements = config.getBundles("element");
        allIds = new ArrayList<Integer>(elements.size());
        m.logd("ZipDatabase.fetchElements elements.size:", elements.size());
        for (final WrappedBundle e : elements) {
            final int id = e.getInt(-1, "id");
            if (id > -1) {
                list.put(id, e);
                allIds.add(id);
            }
        }
        // The raw list is removed once each element is held in list.
        config.remove("element");
        m.logd("ZipDatabase.fetchElements allIds.size:", allIds.size());
    }

    /**
     * The campaign is rearranged with no previous one, so only its mediaInfo index is built;
     * legacy settings run last so they can override reshaped values.
     */
    private void adjustConfig() {
        rearrangeProperties();
        rearrangeLocalisation();
        rearrangeGuides();
        config.setBundle("campaign", rearrangeCampaign(config.getBundle("campaign"), null));
        checkLegacySettings();
    }

    /**
     * Replaces the "property" list with a bundle keyed by each property's "key", and indexes each
     * value inside its property as "sid" plus its sid. A property "genre" with a value of sid "7"
     * is then reachable as property, genre, sid7. The picIds of values that have both picId and
     * color are joined with "|" into "coloredIcons", without duplicates and in no fixed order.
     */
    private void rearrangeProperties() {
        final Set<String> iconPicIds = new HashSet<String>();
        final WrappedBundle result = new WrappedBundle();
        for (final WrappedBundle prop : config.getBundles("property")) {

            for (final WrappedBundle val : prop.getBundles("value")) {
                prop.setBundle("sid" + val.getString("sid"), val);
                if (val.hasKey("picId") && val.hasKey("color")) {
                    iconPicIds.add(val.getString("picId"));
                }
            }
            result.setBundle(prop.getString("key"), prop);
        }
        config.remove("property");
        config.setBundle("property", result);
        if (!iconPicIds.isEmpty()) {
            config.setString("coloredIcons", Common.unsplit(iconPicIds.toArray(), "|"));
        }


    }

    /**
     * Each localisation string bundle is keyed by its "name", and the original list is dropped.
     */
    private void rearrangeLocalisation() {
        final WrappedBundle local = config.getBundle("localisation");
        if (local != null) {
            for (final WrappedBundle s : local.getBundles("string")) {
                local.setBundle(s.getString("name"), s);
            }
            local.remove("string");
        }
    }

    /**
     * A guide given as a plain string and not as a bundle becomes a bundle whose "overall" entry
     * is "local/" plus that string; an empty string leaves the config untouched.
     */
    private void rearrangeGuides() {
        final String oldGuideUrl = config.getString("guide");
        WrappedBundle newGuide = config.getBundle("guide");
        if (newGuide == null && !Common.isEmptyNull(oldGuideUrl)) {
            config.setBundle("guide", new Bundle());
            config.getBundle("guide").setString("overall", "local/" + oldGuideUrl);
        }
    }

    /**
     * Each mediaInfo element is also indexed under "mediaInfo" + id. With a previous campaign,
     * splashTimeout, firstBanner and repeatBanner keep the previous values where set, and its
     * mediaInfo elements with ids the new one lacks are added. A null or empty campaign leaves the
     * previous one in place.
     */
    private WrappedBundle rearrangeCampaign(final WrappedBundle campaign, final WrappedBundle last) {
        final WrappedBundle result;
        if (campaign != null && !campaign.isEmpty()) {
            result = campaign;

            // Keep a collection for easy access to list elements
            for (final WrappedBundle p : campaign.getBundles("mediaInfo")) {
                campaign.setBundle("mediaInfo" + p.getString("id"), p);
            }

            if (last != null) {
                // Selective update from the last campaign
                campaign.setString("splashTimeout", last.getStringWithDefault(campaign.getString("splashTimeout"), "splashTimeout"));
                campaign.setString("firstBanner", last.getStringWithDefault(campaign.getString("firstBanner"), "firstBanner"));
                campaign.setString("repeatBanner", last.getStringWithDefault(campaign.getString("repeatBanner"), "repeatBanner"));

                // Previous mediaInfo entries missing from the new campaign are added both to the
                // index and to the list, so a later merge sees them as well; new ids 1 and 2 with
                // previous ids 2 and 3 give 1, 2 and 3, keeping the new entry for 2.
                for (final WrappedBundle p : last.getBundles("mediaInfo")) {
                    if (!campaign.hasKey("mediaInfo" + p.getString("id"))) {
                        campaign.setBundle("mediaInfo" + p.getString("id"), p);
                        campaign.addBundle("mediaInfo", p);
                    }
                }
            }
        } else {
            result = last;
        }

        return result;
    }

    /**
     * Only settings starting with 'C' are applied, with the rest of the string as path=value; any
     * other prefix is ignored.
     */
    private void checkLegacySettings() {
        for (final String setting : m.getLegacySettings(version)) {
            switch (setting.charAt(0)) {
                case 'C':
                    // Just the Config
                    setLegacyConfig(setting.substring(1));
                    break;
            }
        }
    }

    /**
     * Applies "a.b.c=value" by walking config along dot-separated segments and setting the last
     * segment to value. A numeric segment of -2 or above selects a list element, -2 appending a
     * new one first. A "(key:value)" segment picks the list element with that key value or creates
     * it. Other segments descend into a bundle, create it when absent, and fail when a plain value
     * is in the way. Any failure, such as a missing '=', is logged and the setting is skipped.
     */
    private void setLegacyConfig(final String setting) {
        int i = -3;
        WrappedBundle bundle = config;
        try {
            final String[] path = setting.substring(0, setting.indexOf('=')).split("\\.");
            final String val = setting.substring(setting.indexOf('=') + 1);
            for (i = 0; i < path.length; i++) {
                if (i == path.length - 1) {
                    bundle.setString(path[i], val);
                    break;
                } else {
                    int index = -3;
                    if (i + 1 < path.length) {
                        try {
                            index = Integer.valueOf(path[i + 1]);

                        } catch (final Exception e) {
                            // Ignore
                        }
                    }
                    if (index < -2) {
                        if (path[i + 1].indexOf(':') > -1) {
                            // Selector of the form (key:value) picks or creates the matching list element
                            final String selector = (i + 1) < path.length ? path[i + 1] : "";
                            final String ck = selector.substring(1, selector.indexOf(':'));
                            final String cv = selector.substring(selector.indexOf(':') + 1, selector.length() - 1);
                            WrappedBundle match = null;
                            for (final WrappedBundle e : bundle.getBundles(path[i])) {
                                if (cv.equals(e.getString(ck))) {
                                    match = e;
                                    break;
                                }
                            }
                            if (match == null) {
                                match = bundle.addNewBundle(path[i]);
                                match.setString(ck, cv);
                            }
                            bundle = match;
                            // Skips the selector segment, which has already been consumed.
                            i++;

                        } else if (bundle.getBundle(path[i]) != null) {
                            bundle = bundle.getBundle(path[i]);

                        } else if (bundle.hasKey(path[i])) {
                            throw new IllegalArgumentException("value found excepted bundle" + path[i]);

                        } else {
                            bundle.setBundle(path[i], new Bundle());
                            bundle = bundle.getBundle(path[i]);
                        }
                    } else {

                        if (index == -2) {
                            bundle.addNewBundle(path[i]);
                            index = -1;
                        }
                        bundle = bundle.getBundle(path[i], index);
                        if (bundle == null) {
                            throw new IllegalArgumentException("list cannot be addressed");
                        }
                        // Skips the index segment, which has already been consumed.
                        i++;
                    }
                }
            }
            m.logd("ZipDatabase.setLegacyConfig handled legacy setting", setting);
        } catch (final Exception e) {
            m.loge("ZipDatabase.setLegacyConfig Unable to handle legacy setting", setting, e);

        }
    }

    /**
     * Location comes from the campaign's "mediaInfo" plus picIndex for advertisements, or from the
     * entry details' mediaInfo list at picIndex otherwise, defaulting to "local". The raw value is
     * cached and then normalised with "local" as fallback.
     */
    private String getMediaLocation(final int id, final int picIndex) {
        String tag = id == STREAMTYPE_ADVERTISEMENT ? "ad" : Common.lPad(id, 5, "0");

        String location = mediaLocations.get(tag + picIndex);
        if (location == null) {
            if (id == STREAMTYPE_ADVERTISEMENT) {
                location = config.getStringWithDefault("local", "campaign",
                        "mediaInfo" + String.valueOf(picIndex), "location");
            } else {
                location = getDetails(id).getStringWithDefault("local", "mediaInfo",
                        picIndex, "location");

            }
            mediaLocations.put(tag + picIndex, location);
        }
        return Common.normText(location, "local");

    }

    private InputStream getRemoteFile(final String file, final String location) throws IOException {
        InputStream is;

        // The cache file lives under external storage in the package's folder in "cache" plus
        // version, named after the file with '/' replaced by 'x', so "3/abc" becomes "3xabc".
        final File cacheFile = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + getApplicationContext().getPackageName() + "/cache" + version + "/" + file.replace('/', 'x'));

        if (cacheFile.exists()) {
            // An existing file is served only when its flag says it was completed; otherwise it is
            // deleted and its flag dropped, and it is downloaded again.
            if (getPrefsHolder().get("cachedFileFor" + cacheFile.getName(), false)) {
                return new FileInputStream(cacheFile);

            } else if (cacheFile.delete()) {
                getPrefsHolder().remove("cachedFileFor" + cacheFile.getName());
            }
        } else if (!cacheFile.getParentFile().exists()) {
            // mkdir creates only the last directory level.
            cacheFile.getParentFile().mkdir();

        }

        // The flag is raised before downloading. SplittedInputStream.close clears it and deletes
        // the file when the cache could not be written whole.
        getPrefsHolder().put("cachedFileFor" + cacheFile.getName(), true);

        Cipher aCipher = cipher;
        // For "remote", the file path is appended to each base location and the list is rejoined
        // with ';', so "b1;b2" with "3/x" gives "b1/3/x;b2/3/x". Any other location is used as
        // given and read without the cipher.
        if ("remote".equals(location)) {
            if (remoteLocations == null) {
                return null;
            }
            final String[] urls = remoteLocations.split(";");
            for (int i = 0; i < urls.length; i++) {
                urls[i] = urls[i] + "/" + file;
            }
            is = new SplittedInputStream(cacheFile, Common.unsplit(urls, ";"));

        } else {
            aCipher = null;
            is = new SplittedInputStream(cacheFile, location);
        }
        // Then we use a kind of splitter stream

        return aCipher != null ? new CipherInputStream(is, aCipher) : is;
    }

    /**
     * Opens a named file of the archive; callers rely on FileNotFoundException to fall back from
     * "0f" to "0" and between sprite names.
     */
    protected abstract InputStream getFileInternStream(String file) throws IOException;

    // Inner classes ************************************************************

    public class SplittedInputStream extends InputStream {

        /**
         * Copies the network bytes into this cache file as they are read.
         */
        private final File cachedFile;
        private final InputStream is;
        /**
         * Null when the cache file could not be opened or a write failed; reading from the network
         * continues either way.
         */
        private OutputStream os;

        public SplittedInputStream(final File cachedFile, final String url) throws IOException {
            super();
            this.cachedFile = cachedFile;
            is = getPolluxApplication().getHttpClientUtil().getFile(url, 0L);
            try {
                os = new FileOutputStream(cachedFile);

            } catch (final IOException e) {
                m.logd("SplittedInputStream.<init> cacheFile cannot be opened");
            }
        }

        @Override
        public int read() throws IOException {
            final int result = is.read();
            // End of stream (-1) is not written; the first write failure drops os for good.
            if (os != null && result > -1) {
                try {
                    os.write(result);

                } catch (final Exception e) {
                    m.logd("SplittedInputStream.read cacheFile cannot be written");
                    os = null;
                }
            }
            return result;
        }

        @Override
        public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
            final int count = is.read(buffer, byteOffset, byteCount);
            // Only the count actually read is copied to the cache.
            if (os != null && count > -1) {
                try {
                    os.write(buffer, byteOffset, count);

                } catch (final Exception e) {
                    m.logd("SplittedInputStream.read cacheFile cannot be written");
                    os = null;
                }
            }

            return count;
        }

        /**
         * A null os means writing the cache failed, so the cache file is incomplete and both the
         * file and its "cachedFileFor" flag are removed. The "XX" exception only routes that case
         * into the cleanup and is swallowed. Otherwise the bytes the reader left unread are copied
         * to the cache too, so a kept file is whole; a real failure of that copy or of os.close
         * also cleans up but is rethrown. The network stream is closed in every case.
         */
        @Override
        public void close() throws IOException {
            try {
                if (os == null) {
                    // Sign to indicate that this file is not complete
                    throw new IOException("XX");

                } else {
                    try {
                        Common.copy(is, os);
                    } finally {
                        os.close();
                    }
                }
            } catch (final IOException e) {

                // Removing the flag makes getRemoteFile download the file again next time.
                cachedFile.delete();
                getPrefsHolder().remove("cachedFileFor" + cachedFile.getName());
                if (!"XX".equals(e.getMessage())) {
                    throw e;
                }
            } finally {
                is.close();
            }

        }
    }

    /**
     * Orders entry ids by their string values for the sort keys, each key tried in its
     * language-specific form before its neutral form.
     */
    private final class EntryComparator implements Comparator<Integer> {

        private final String[] keys;

        /**
         * Maps firstly language dependent attributes before neutral ones
         */
        private EntryComparator(final String[] ks) {
            // Sort keys "title" and "year" with language "de" become "title-de", "title",
            // "year-de", "year".
            keys = new String[ks.length * 2];
            final String automaticLanguageCode = "-" + getPolluxApplication().getLocale().getLanguage().toLowerCase();
            for (int i = 0; i < ks.length; i++) {
                keys[i * 2] = ks[i] + automaticLanguageCode;
                keys[i * 2 + 1] = ks[i];
            }
        }

        /**
         * For each key, pairs missing on both sides are skipped, a missing value sorts after a
         * present one, and the first non-zero collator result decides; an exception, such as from
         * an id absent from list, is logged and returns the result so far.
         */
        @Override
        public int compare(final Integer i1, final Integer i2) {

            final WrappedBundle f1 = list.get(i1);
            final WrappedBundle f2 = list.get(i2);

            int result = 0;
            try {
                for (final String k : keys) {
                    if (Common.isEmptyNull(k)) {
                        continue;
                    }
                    String s1 = f1.getString(k);
                    String s2 = f2.getString(k);

                    if (s1 == null && s2 == null) {
                        continue;

                    } else {
                        s1 = s1 != null ? s1.toLowerCase(getPolluxApplication().getLocale()).trim() : null;
                        s2 = s2 != null ? s2.toLowerCase(getPolluxApplication().getLocale()).trim() : null;

                        if (s1 == null) {
                            result = s2 == null ? 0 : 1;

                        } else if (s2 == null) {
                            result = -1;

                        } else {
                            result = collator.compare(s1, s2);
                        }
                    }

                    if (result != 0) {
                        return result;
                    }
                }
            } catch (final Exception e) {
                m.loge("ZipDatabase.resort error", e);
                return result;
            }

            return result;
        }

    }
}
