/*
 * Provides the text analysis used for Lucene indexing and queries: the standard tokenizer and
 * filter, then ASCII folding, then lowercasing, so accented and capitalized forms match their
 * plain lowercase forms. runOnString applies only the ASCII folding to a whole string treated as
 * one term, and LuceneSearcher uses it to fold raw user input before building query syntax.
 */
package org.caldato.android.pollux.manager.db;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.Version;

/**
 * Filters {@link StandardTokenizer} with {@link StandardFilter},
 * {@link LowerCaseFilter} and {@link ASCIIFoldingFilter}.
 *
 */
public class PolluxAnalyzer extends Analyzer {

    protected int maxTokenLength = 255;
    protected final Version matchVersion;

    /** Builds an analyzer with the given version.
     * @param matchVersion Lucene version to match
     */
    public PolluxAnalyzer(Version matchVersion) {
        this.matchVersion = matchVersion;
    }

    /**
     * Set maximum allowed token length.  This
     * setting only takes effect the next time tokenStream
     * is called.
     */
    public void setMaxTokenLength(int length) {
        maxTokenLength = length;
    }

    /**
     * @see #setMaxTokenLength
     */
    public int getMaxTokenLength() {
        return maxTokenLength;
    }

    /**
     * A fresh chain is built for each call, so a changed maxTokenLength takes effect here. For
     * example, "Ärger" is folded to "Arger" and then lowercased to "arger".
     */
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        StandardTokenizer tokenStream = new StandardTokenizer(matchVersion, reader);
        tokenStream.setMaxTokenLength(maxTokenLength);
        TokenStream result = new StandardFilter(tokenStream);
        result = new ASCIIFoldingFilter(result);
        result = new LowerCaseFilter(result);
        return result;
    }

    /**
     * Wraps s in a throwaway stream whose incrementToken reports a token without changing it, so
     * the folding filter processes the preset term exactly once. No splitting or lowercasing
     * happens: "São Paulo" becomes "Sao Paulo", and "Mün" becomes "Mun". If an IOException occurs,
     * s is returned unchanged.
     */
    public static String runOnString(String s) {
        TokenStream t = new TokenStream() {
            @Override
            public boolean incrementToken() throws IOException {
                return true;
            }
        };
        t.addAttribute(TermAttribute.class);
        t.getAttribute(TermAttribute.class).setTermBuffer(s);
        // The term length is set explicitly to cover the whole string, so the folding filter reads
        // all of s.
        t.getAttribute(TermAttribute.class).setTermLength(s.length());
        t = new ASCIIFoldingFilter(t);
        try {
            t.incrementToken();
            s = t.getAttribute(TermAttribute.class).term();
            t.close();
        } catch (IOException ignore) {
            //no-op
        }
        return s;
    }
    
}
