/*
 * Loads a Lucene index that is stored inside a ZipDatabase into memory and runs query strings
 * against it, returning stored field values of the matching documents. The constructor copies the
 * index files through setupDirectory and addToDirectory into a RAMDirectory and then opens a
 * read-only searcher on it. search takes a ready Lucene query, while searchPredictive builds one
 * with addCriteriaToQuery, which hands each criterion to the property, text or range builder by
 * its prefix character. All builders append to one shared StringBuilder, and fuzzySearch decides
 * whether clauses are joined by " AND " or left to the parser's OR default. close releases the
 * searcher and then the directory.
 */
package org.caldato.android.pollux.manager.db;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexFileNameFilter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.caldato.android.core.simple.Common;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.util.Mapper;

public class LuceneSearcher implements PolluxConstants {

    /**
     * In-memory copy of the index files; it is filled once in the constructor and closed after the
     * searcher in close.
     */
    private final Directory directory;
    private final IndexSearcher isearcher;
    private final Analyzer analyzer;
    private final Mapper m;
    /**
     * When true, the builders append nothing after a clause, so adjacent clauses are ORed by the
     * parser's default operator; when false, each clause ends with " AND ", which callers must
     * trim from the final clause.
     */
    private final boolean fuzzySearch;

    /**
     * Any IOException while building the analyzer, the directory or the searcher is logged and
     * turned into an unchecked IllegalArgumentException, so a half-built searcher is never
     * returned.
     */
    public LuceneSearcher(String realName, ZipDatabase db, Mapper mapper, boolean fuzzy) {
        m = mapper;
        fuzzySearch = fuzzy;
        try {
            analyzer = new PolluxAnalyzer(Version.LUCENE_30);
            directory = setupDirectory(realName, db);
            isearcher = new IndexSearcher(directory, true);
        } catch (IOException ioe) {
            m.loge("LuceneSearcher.<init>", ioe);
            throw new IllegalArgumentException();
        }
    }

    public void close() {
        try {
            isearcher.close();
            directory.close();
        } catch (IOException ioe) {
            m.loge("LuceneSearcher.close", ioe);
        }
    }
    
    /**
     * Unqualified terms search the "name" field, and leading wildcards such as "*ana" are allowed.
     * At most 10000 hits are returned, best score first, and each hit's stored "id" is parsed with
     * Integer.valueOf, which is not caught here if the value is not numeric. A parse or I/O error
     * yields an empty array rather than an exception.
     */
    public Integer[] search(String query) {
        m.logd("LuceneSearcher.search: ", query);
        try {
            QueryParser qp = new QueryParser(Version.LUCENE_30, "name", analyzer);
            qp.setAllowLeadingWildcard(true);
            qp.setDefaultOperator(QueryParser.Operator.OR);
            Query q = qp.parse(query);
            ScoreDoc[] hits = isearcher.search(q, null, 10000).scoreDocs;
            Integer[] ret = new Integer[hits.length];
            for (int i = 0; i < ret.length; i++) {
                Document hitDoc = isearcher.doc(hits[i].doc);
                ret[i] = Integer.valueOf(hitDoc.get("id"));
            }
            m.logd("LuceneSearcher.search hitcount:", ret.length);
            return ret;
        } catch (IOException ioe) {
            m.loge("LuceneSearcher.search", ioe);
        } catch (ParseException pe) {
            m.loge("LuceneSearcher.search", pe);
        }
        return new Integer[0];
    }

    /**
     * Searches one field with a prefix match on the folded user input. For example, key "city" and
     * qry "Mün" fold to "Mun*", which the property builder turns into "(city:Mun*)". Input
     * containing spaces gives several ORed values, and only the last of them gets the '*'. The
     * stored value of key is returned for up to 10 hits, or for up to 10000 when longList is set.
     */
    public String[] searchPredictive(String key, String qry, boolean longList) {
        try {
            StringBuilder query = new StringBuilder();
            addCriteriaToQuery(query, "+"+key, PolluxAnalyzer.runOnString(qry)+"*");
            // In non-fuzzy mode the property builder leaves a trailing " AND " that would make the
            // query unparseable.
            if (query.toString().endsWith(" AND ")) {
                query.setLength(query.length()-5);
            }
            m.logd("LuceneSearcher.searchPredictive: ", query.toString());
            QueryParser qp = new QueryParser(Version.LUCENE_30, "name", analyzer);
            qp.setAllowLeadingWildcard(true);
            qp.setDefaultOperator(QueryParser.Operator.OR);
            Query q = qp.parse(query.toString());
            ScoreDoc[] hits = isearcher.search(q, null, longList ? 10000 : 10).scoreDocs;
            String[] ret = new String[hits.length];
            for (int i = 0; i < ret.length; i++) {
                Document hitDoc = isearcher.doc(hits[i].doc);
                ret[i] = hitDoc.get(key);
            }
            m.logd("LuceneSearcher.searchPredictive hitcount:", ret.length);
            return ret;
        } catch (IOException ioe) {
            m.loge("LuceneSearcher.searchPredictive", ioe);
        } catch (ParseException pe) {
            m.loge("LuceneSearcher.searchPredictive", pe);
        }
        return new String[0];
    }

    /**
     * The first character of key picks the kind of criterion ('+' property, '~' text, '=' range),
     * and the rest of key is the field name. A null or empty key or value, a trimmed key shorter
     * than two characters, or an unknown prefix appends nothing. Repeated calls accumulate clauses
     * in the same builder.
     */
    public void addCriteriaToQuery(StringBuilder query, String key, String value) {
        m.logd("LuceneSearcher.addCriteriaToQuery:", key, "=", value);
        if (Common.isEmptyNull(key) || Common.isEmptyNull(value) || key.trim().length() < 2) {
            return;
        }
        switch (key.charAt(0)) {
            case '+' :
                addPropertyCriteriaToQuery(query, key.substring(1), value);
                break;
            case '~' :
                addTextCriteriaToQuery(query, key.substring(1), value);
                break;
            case '=' :
                addRangeCriteriaToQuery(query, key.substring(1), value);
                break;
            default :
                m.logi("LuceneSearcher.addCriteriaToQuery Invalid criteria prefix", key);
        }
    }

    /**
     * Expects value as four '/'-separated numbers a/b/c/d with a ≤ b ≤ c ≤ d, and matches
     * documents whose keyMin lies in [a, c] and whose keyMax lies in [b, d]. For example, key
     * "price" with "1/2/3/4" appends "(priceMin:[1 TO 3] AND priceMax:[2 TO 4])". The numbers are
     * parsed only for validation, and the original strings go into the query. A bad count, a
     * non-number or a decreasing value is logged and appends nothing.
     */
    private void addRangeCriteriaToQuery(StringBuilder query, String key, String value) {
        try {
            String[] parts = value.split("\\/");
            if (parts.length != 4) {
                throw new NumberFormatException("not enough parts");
            }
            float[] n = new float[4];
            for (int i = 0; i < n.length; i++) {
                n[i] = Float.parseFloat(parts[i]);
                if (i > 0 && n[i] < n[i-1]) {
                    throw new NumberFormatException("start > end");
                }
            }
            query.append('(');
            query.append(key).append("Min:").append('[').append(parts[0]).append(" TO ").append(parts[2]).append(']');
            query.append(" AND ");
            query.append(key).append("Max:").append('[').append(parts[1]).append(" TO ").append(parts[3]).append(']');
            query.append(')');
            query.append(fuzzySearch ? "" : " AND ");
        } catch (Exception e) {
            m.logi("LuceneSearcher.addRangeCriteriaToQuery Range check error", e.getMessage(), value);
        }
    }

    /**
     * Turns free text into prefix matches that all must hit the field. Words are split on space,
     * tab or newline and ASCII-folded. Every character other than a letter, a digit or '*' becomes
     * the single-character wildcard '?', and trailing wildcards are collapsed into one '*'. For
     * example, "O'Brien st." gives "((f:O?Brien*) AND (f:st*))". Words that end up empty, such as
     * "--" or the gap from a double space, are dropped. The words are ANDed whatever fuzzySearch
     * is.
     */
    private void addTextCriteriaToQuery(StringBuilder query, String key, String value) {
        StringBuilder token = new StringBuilder();
        List<String> tokens = new LinkedList<String>();
        for (String v : Arrays.asList(value.split("[ \\n\\t]"))) {
            token.setLength(0);
            token.append(PolluxAnalyzer.runOnString(v));
            for (int i = 0; i < token.length(); i++) {
                if (!Character.isLetterOrDigit(token.charAt(i)) && token.charAt(i) != '*') {
                    token.setCharAt(i, '?');
                }
            }
            //remove '*' and '?' from end
            while (token.length() > 0 &&
                    (token.charAt(token.length()-1) == '?' || token.charAt(token.length()-1) == '*')) {
                token.setLength(token.length()-1);
            }
            if (token.length() != 0) {
                token.append("*");
                tokens.add(token.toString());
            }
        }
        if (!tokens.isEmpty()) {
            if (tokens.size() > 1) {
                query.append('(');
            }
            for (String v : tokens) {
                query.append('(').append(key).append(':').append(v).append(')');
                query.append(" AND ");
            }
            // The loop always leaves exactly one " AND " after the last token, and that one is
            // removed here so the outer parenthesis closes cleanly.
            if (query.toString().endsWith(" AND ")) {
                query.setLength(query.length()-5);
            }
            if (tokens.size() > 1) {
                query.append(')');
            }
            query.append(fuzzySearch ? "" : " AND ");
        }
    }

    /**
     * Value has the form "yes values;no values", each list separated by spaces. For example, "red
     * blue;green" on key "c" gives "(c:red c:blue -c:green)", where the yes values are ORed by the
     * parser and the no values are excluded. If only no values are given, "c:*" supplies a
     * positive clause, because a purely negative Lucene boolean query matches nothing. If both
     * lists are empty, nothing is appended.
     */
    private void addPropertyCriteriaToQuery(StringBuilder query, String key, String value) {
        String[] parts = value.split(";");
        String[] yesValues = (parts.length > 0 && parts[0].trim().length() != 0) ?
                parts[0].split(" ") : null;
        String[] noValues = (parts.length > 1 && parts[1].trim().length() != 0) ?
                parts[1].split(" ") : null;
        if (yesValues != null || noValues != null) {
            query.append('(');
            if (yesValues == null) {
                query.append(key).append(":* ");
            } else {
                for (String v : yesValues) {
                    query.append(key).append(':').append(v).append(' ');
                }
            }
            if (noValues != null) {
                for (String v : noValues) {
                    query.append('-').append(key).append(':').append(v).append(' ');
                }
            }
            // Drops the separator space left after the last value so the group ends in ")"
            // directly.
            if (query.charAt(query.length()-1) == ' ') {
                query.setLength(query.length()-1);
            }
            query.append(')');
            query.append(fuzzySearch ? "" : " AND ");
        }
    }

    /**
     * Collects index files into a new RAMDirectory from two possible sources. A legacy database
     * (external with no realName) has its files under "index/" in the raw zip, and these are
     * copied with that six-character prefix removed. In every case, a nested zip named "i" plus
     * the normalized realName is then read through the database's own stream, which may be
     * decrypted, and each of its entries is copied. If that nested zip is missing, the result is
     * only logged, and the directory keeps whatever the legacy pass added, possibly nothing.
     */
    private RAMDirectory setupDirectory(String realName, ZipDatabase db) throws IOException {
        m.logd("LuceneSearcher.setupDirectory", realName);
        RAMDirectory dir = new RAMDirectory();
        IndexFileNameFilter fileNameFilter = IndexFileNameFilter.getFilter();
        if (db instanceof ZipDatabaseExternal && realName == null) {
            m.logd("LuceneSearcher.setupDirectory legacy search");
            ZipFile dbFile = ((ZipDatabaseExternal) db).getRawFile();
            Enumeration<? extends ZipEntry> e = dbFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().startsWith("index/")) {
                    InputStream in = dbFile.getInputStream(entry);
                    addToDirectory(dir, fileNameFilter, in, entry.getName().substring(6));
                    in.close();
                }
            }
        }
        try {
            ZipInputStream in = new ZipInputStream(db.getFileInternStream("i"+Common.normText(realName)));
            try {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    addToDirectory(dir, fileNameFilter, in, entry.getName());
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException ignore) {
            m.logi("LuceneSearcher.setupDirectory zipped index directory not found", realName);
        }
        return dir;
    }

    /**
     * Copies one stream into a directory file of the same name in 16 KB chunks until read returns
     * no more bytes. Names that Lucene's index file filter rejects are skipped without reading the
     * stream, and getNextEntry in the caller then moves past them.
     */
    private void addToDirectory(RAMDirectory dir, IndexFileNameFilter fileNameFilter, InputStream in, String name) throws IOException {
        if (fileNameFilter.accept(null, name)) {
            m.logd("LuceneSearcher.addToDirectory", name);
            IndexOutput fOut = dir.createOutput(name);
            byte[] buf = new byte[16384];
            for (int bufLen = in.read(buf); bufLen > 0; bufLen = in.read(buf)) {
                fOut.writeBytes(buf, bufLen);
            }
            fOut.flush();
            fOut.close();
        }
    }
    
}
