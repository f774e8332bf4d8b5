package org.caldato.android.core.simple;

import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Wrapper around Android Bundles, adding tree and list handling on top of them.
 */
public class WrappedBundle {
	/** An instance of the internal Bundle. */
	private final Bundle holder;

	/** Key of the list that records the key order, for keepKeyOrder. */
	private static final String KEYORDERELEMENT = "____keyOrder";

	/** Used to store the maximum index number for List handling. */
	private static final String MAXINDEXELEMENT = "____count!!";

	/** Used to identify self element of a node, for getXYZ(). */
	private static final String SELFELEMENT = "____selfElement";

	/**
	 * Indicates whether the original key order should be kept. Affects dump() and dumpLine().
	 */
	private boolean keepKeyOrder;

	/** Creates empty Wrapped Bundle. */
	public WrappedBundle() {
		holder = new Bundle();
	}

	/**
	 * Creates a Wrapped Bundle on top of input Bundle.
	 * 
	 * @param bundle java.Bundle instance
	 */
	public WrappedBundle(final Bundle bundle) {
		// A null bundle is replaced by an empty one, so holder is never null.
		holder = bundle != null ? bundle : new Bundle();
	}

	/**
	 * Creates a Wrapped Bundle on top of input Bundle and record key order flag too.
	 * 
	 * @param bundle java.Bundle instance
	 * @param keepKeyOrder true to keep the key order
	 */
	private WrappedBundle(final Bundle bundle, final boolean keepKeyOrder) {
		this(bundle);
		// Used for child wrappers and clones, which carry the flag of the wrapper they come from.
		this.keepKeyOrder = keepKeyOrder;
	}

	/**
	 * Creates a Wrapped Bundle on top of a cloned Bundle (from input).
	 * 
	 * @param source {@link WrappedBundle} instance
	 */
	public WrappedBundle(final WrappedBundle source) {
		// Clones the Bundle so that puts and removes on this root do not change the source's root.
		holder = (Bundle) source.holder.clone();
		keepKeyOrder = source.keepKeyOrder;
	}

	/**
	 * Indicates whether the original key order should be kept. Affects dump() and dumpLine().
	 * <p>
	 * Switch this feature ON or OFF on created empty/new WrappedBundle instances only, otherwise the recorded order
	 * may be incomplete.
	 * 
	 * @param keepKeyOrder true to enable key order preservance.
	 * @return this instance for chaining
	 */
	public WrappedBundle setKeepKeyOrder(final boolean keepKeyOrder) {
		this.keepKeyOrder = keepKeyOrder;
		return this;
	}

	/**
	 * Returns internal Bundle object. <code>!!! UNSAFE !!!</code>. Use {@link #clone()} to obtain safe copy.
	 * <p>
	 * Use it only and only if you fully understand to effects of direct Bundle manipulation.
	 * 
	 * @return the internal Bundle
	 */
	@Deprecated
	public Bundle getHolder() {
		return holder;
	}

	/**
	 * Creates a duplicate copy of this {@link WrappedBundle}.
	 * 
	 * @return a copy of this instance
	 */
	@Override
	public WrappedBundle clone() {
		return new WrappedBundle((Bundle) holder.clone(), this.keepKeyOrder);
	}

	/**
	 * Checks if an element exists. Don't use it checking a value to be not-null.
	 * 
	 * @param keysAndIndexes same as value returning methods
	 * @return true if the value is not-null
	 */
	public boolean hasKey(final Object... keysAndIndexes) {
		try {
			// A missing path and a null value both give false. An index below -1 still throws.
			return get(keysAndIndexes) != null;
		} catch (final InvalidTargetException ite) {
			return false;
		}
	}

	/**
	 * Returns a String value (or the text of an element node) and null on all errors.
	 * 
	 * @param keysAndIndexes the keys name(s) for value tree and/or indexes for list values
	 * @return String value or null
	 */
	public String getString(final Object... keysAndIndexes) {
		return (String) safeGet(null, String.class, keysAndIndexes);
	}

	/**
	 * Returns a String value (or the text of an element node) or the specified default value.
	 * 
	 * @param def the default value to be returned
	 * @param keysAndIndexes the keys name(s) for value tree and/or indexes for list values
	 * @return String value or the default
	 */
	public String getStringWithDefault(final String def, final Object... keysAndIndexes) {
		return (String) safeGet(def, String.class, keysAndIndexes);
	}

	/**
	 * Returns a value of type Integer (also parsed from a string) and default on all errors.
	 * 
	 * @param def the default value to be returned
	 * @param keysAndIndexes the keys name(s) for value tree and/or indexes for list values
	 * @return integer value or the default
	 */
	public int getInt(final int def, final Object... keysAndIndexes) {
		return (Integer) safeGet(def, Integer.class, keysAndIndexes);
	}

	/**
	 * Returns a value of type Long (also parsed from a string) and default on all errors.
	 * 
	 * @param def the default value to be returned
	 * @param keysAndIndexes the keys name(s) for value tree and/or indexes for list values
	 * @return long value or the default
	 */
	public long getLong(final long def, final Object... keysAndIndexes) {
		return (Long) safeGet(def, Long.class, keysAndIndexes);
	}

	/**
	 * Returns a value of type Float (also parsed from a string) and default on all errors.
	 * 
	 * @param def the default value to be returned
	 * @param keysAndIndexes the keys name(s) for value tree and/or indexes for list values
	 * @return float value or the default
	 */
	public float getFloat(final float def, final Object... keysAndIndexes) {
		return (Float) safeGet(def, Float.class, keysAndIndexes);
	}

	/**
	 * Returns a value of type Double (also parsed from a string) and default on all errors.
	 * 
	 * @param def the default value to be returned
	 * @param keysAndIndexes the keys name(s) for value tree and/or indexes for list values
	 * @return double value or the default
	 */
	public double getDouble(final double def, final Object... keysAndIndexes) {
		return (Double) safeGet(def, Double.class, keysAndIndexes);
	}

	/**
	 * Returns a value of type Boolean (also converted from a string or number) and default on all errors.
	 * <p>
	 * Boolean strings recognized: yes, no, true, false, 1, 0, on, off, +, -
	 * 
	 * @param def the default value to be returned
	 * @param keysAndIndexes the keys name(s) for value tree and/or indexes for list values
	 * @return boolean value or the default
	 */
	public boolean getBoolean(final boolean def, final Object... keysAndIndexes) {
		return (Boolean) safeGet(def, Boolean.class, keysAndIndexes);
	}

	/**
	 * Returns byte array value stored under the specified key name.
	 * <p>
	 * This is actually reflecting the same method in {@link Bundle} without conversions support.
	 * 
	 * @param key the key name
	 * @return the byte array or null
	 */
	public byte[] getByteArray(final String key) {
		return holder.getByteArray(key);
	}

	/**
	 * Returns inner WrappedBundle stored under the specified keys path. Any value that was a node in the tree will be
	 * returned as an WrappedBundle.
	 * 
	 * @param keysAndIndexes the path of keys
	 * @return the inner Bundle according to the specified path
	 */
	public WrappedBundle getBundle(final Object... keysAndIndexes) {
		final Object value = safeGet(null, Bundle.class, keysAndIndexes);
		// The child wrapper inherits keepKeyOrder so that writes through it record key order as
		// well.
		return value != null ? new WrappedBundle((Bundle) value, this.keepKeyOrder) : null;
	}

	/**
	 * Returns a list of WrappedBundles available in a WrappedBundle.
	 * 
	 * @param keysAndIndexes the path to the node
	 * @return list of the bundles found, empty list if nothing is there, or null if the node holds no bundles
	 */
	public List<WrappedBundle> getBundles(final Object... keysAndIndexes) {
		Object value = null;
		try {
			value = get(keysAndIndexes);
		} catch (final InvalidTargetException ite) {
			// missing path is treated as no value
		}

		List<WrappedBundle> result = null;
		if (value == null) {
			// A missing path or null value yields an empty list, not null.
			result = Collections.emptyList();
		} else if (value instanceof Bundle) {
			result = Arrays.asList(new WrappedBundle((Bundle) value, this.keepKeyOrder));
		} else if (value instanceof List) {
			@SuppressWarnings("unchecked")
			final List<Object> t = (List<Object>) value;
			// Only a list whose first element is a Bundle is converted. A list of other values
			// yields null.
			if (t.get(0) instanceof Bundle) {
				result = new ArrayList<WrappedBundle>(t.size());
				for (final Object bundle : t) {
					result.add(new WrappedBundle((Bundle) bundle, this.keepKeyOrder));
				}
			}
		}

		return result;
	}

	/**
	 * Adds an entire Bundle to the WrappedBundle under the specified key name.
	 * 
	 * @param key the target key of the map
	 * @param value the value to put
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle setBundle(final String key, final Bundle value) {
		WrappedBundle r = this;
		if (value == null) {
			// A null value removes the key instead of storing null.
			r = remove(key);
		} else {
			this.holder.putBundle(key, value);
			putKeyOrder(this.holder, key);
		}

		return r;
	}

	/**
	 * Adds an entire Bundle to the WrappedBundle under the specified key name.
	 * 
	 * @param key the target key of the map
	 * @param value the WrappedBundle to put as the value
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle setBundle(final String key, final WrappedBundle value) {
		WrappedBundle r = this;
		if (value == null) {
			r = remove(key);
		} else {
			this.holder.putBundle(key, value.holder);
			putKeyOrder(this.holder, key);
		}

		return r;
	}

	/**
	 * Adds a String value to the WrappedBundle under the specified key name, overriding the previous value. If the value
	 * is null, the previous value is removed.
	 * 
	 * @param key the target key of the map
	 * @param value the value to put
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle setString(final String key, final String value) {
		setString(this.holder, key, value);
		return this;
	}

	/**
	 * Adds a byte array as a value to the WrappedBundle under the specified key name, overriding the previous value.
	 * 
	 * @param key the target key of the map
	 * @param bytes the value to put
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle setByteArray(final String key, final byte[] bytes) {
		this.holder.putByteArray(key, bytes);
		putKeyOrder(this.holder, key);
		return this;
	}

	/**
	 * Removes the specified key from the bundle tree.
	 * 
	 * @param key the name of the element to remove
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle remove(final String key) {
		final Object value = getObjectOrList(this.holder, key);
		if (value instanceof List) {
			// A list is stored as key_0 to key_N plus the count key. All of them are removed so
			// that getObjectOrList no longer finds it.
			final int maxIndex = this.holder.getInt(MAXINDEXELEMENT + key, -1);
			if (maxIndex > -1) {
				for (int i = 0; i <= maxIndex; i++) {
					holder.remove(key + "_" + i);
				}
				holder.remove(MAXINDEXELEMENT + key);
			}
		} else {
			this.holder.remove(key);
		}
		removeKeyOrder(this.holder, key);
		return this;
	}

	/**
	 * Copies all keys of a Bundle into the current one, overwriting existing keys of the same name.
	 * 
	 * @param newBundle the bundle to put
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle putAll(final Bundle newBundle) {
		this.holder.putAll(newBundle);
		return this;
	}

	/**
	 * Copies keys of another Wrapped Bundle into current.
	 * 
	 * @param newBundle the bundle to put
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle putAll(final WrappedBundle newBundle) {
		this.holder.putAll(newBundle.holder);
		return this;
	}

	/**
	 * Adds a Bundle to a list of Bundles at the specified key element.
	 * 
	 * @param key the path to the field to expand
	 * @param newBundle the data to insert
	 * @return this WrappedBundle object to chain calls
	 */
	public WrappedBundle addBundle(final String key, final WrappedBundle newBundle) {
		addNewBundle(this.holder, key).putAll(newBundle.holder);
		return this;
	}

	/**
	 * Creates a new Bundle at the specified key element. The goal is to insert directly into the new Bundle, as in a
	 * "toplevel".
	 * 
	 * @param key the path to the field to expand
	 * @return the newly created and chained element
	 */
	public WrappedBundle addNewBundle(final String key) {
		// The wrapper holds the Bundle that addNewBundle put into the tree and inherits
		// keepKeyOrder.
		return new WrappedBundle(addNewBundle(this.holder, key), this.keepKeyOrder);
	}

	/**
	 * Prints the content of the bundle.
	 * 
	 * @return the content of bundle (multi line)
	 */
	public String dump() {
		final StringBuilder sb = new StringBuilder();
		dump(this.holder, true, sb, "");
		return sb.toString();
	}

	/**
	 * Prints the content of the bundle in one single line.
	 * 
	 * @return the content of bundle (single line)
	 */
	public String dumpLine() {
		final StringBuilder sb = new StringBuilder();
		dump(this.holder, false, sb, "");
		// Line breaks inside values are replaced as well.
		return sb.toString().replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Obtains all keys stored in the current bundle, including the internal ones.
	 * 
	 * @return unmodifiable set of root keys in this bundle
	 */
	public Set<String> getKeys() {
		// The set also holds internal keys, such as the count key and the indexed entries of lists
		// and the key order list.
		return Collections.unmodifiableSet(this.holder.keySet());
	}

	/**
	 * Checks if current Bundle is empty.
	 * 
	 * @return true if the Bundle is empty
	 */
	public boolean isEmpty() {
		return this.holder.isEmpty();
	}

	/**
	 * Reads a Bundle information from an input String (content). The format (XML or JSON) is detected from the first
	 * non-blank character.
	 * 
	 * @param content the input source in STRING representation to parse
	 * @return this Bundle object to chain calls
	 * @throws IllegalArgumentException in case the content cannot be identified correctly
	 * @throws IOException on parse errors
	 */
	public WrappedBundle load(final String content) throws IOException {
		// Only the first non-blank char decides the format. Empty or blank content makes charAt(0)
		// throw StringIndexOutOfBoundsException, not the IllegalArgumentException of the default
		// branch.
		switch (content.trim().charAt(0)) {
		case '<':
			try {
				final DocumentBuilderFactory domFactory = newDocumentBuilderFactory();
				final DocumentBuilder builder = domFactory.newDocumentBuilder();
				loadXml(this.holder, builder.parse(new ByteArrayInputStream(content.getBytes("UTF-8")))
						.getDocumentElement());
			} catch (final SAXException e) {
				throw new IOException("SAX: " + e.getMessage());
			} catch (final ParserConfigurationException e) {
				throw new IOException("PCE: " + e.getMessage());
			}
			break;

		case '{':
			try {
				loadJson(this.holder, new JSONObject(content));
			} catch (final JSONException e) {
				throw new IOException(e.getMessage());
			}
			break;

		default:
			throw new IllegalArgumentException("Invalid format");
		}

		return this;
	}

	/**
	 * Reads a Bundle information from an input stream (content). The format (XML or JSON) is detected from the first
	 * few characters.
	 * 
	 * @param stream the content to parse
	 * @return this Bundle object to chain calls
	 * @throws IllegalArgumentException in case the content cannot be identified correctly
	 * @throws IOException on read or parse errors
	 */
	public WrappedBundle load(InputStream stream) throws IOException {
		if (stream.markSupported() == false) {
			// Peeking at the first bytes needs mark/reset. When the stream lacks it, the buffered
			// wrapper supplies it.
			stream = new BufferedInputStream(stream, 16);
		}

		// The mark limit of 6 matches the most bytes the loop reads: one read, then up to five
		// more while index runs from 1 to 5. reset then hands the whole stream, including those
		// bytes, to the parser.
		stream.mark(6);
		int index = 0;
		char firstChar;
		do {
			// Bytes are cast straight to char, so detection looks past at most five leading bytes
			// such as whitespace. End of stream reads -1, which as a char is neither '<' nor '{',
			// so a short stream ends in the default branch.
			firstChar = (char) stream.read();
		} while (firstChar != '<' && firstChar != '{' && ++index <= 5);
		stream.reset();

		switch (firstChar) {
		case '<':
			try {
				DocumentBuilderFactory domFactory = newDocumentBuilderFactory();
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				loadXml(this.holder, builder.parse(stream).getDocumentElement());
			} catch (final SAXException e) {
				throw new IOException("SAX: " + e.getMessage());
			} catch (final ParserConfigurationException e) {
				throw new IOException("PCE: " + e.getMessage());
			}
			break;

		case '{':
			try {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Common.copy(stream, baos);
				loadJson(this.holder, new JSONObject(new String(baos.toByteArray(), "UTF-8")));
			} catch (final JSONException e) {
				throw new IOException(e.getMessage());
			}
			break;

		default:
			throw new IllegalArgumentException("Invalid format");
		}

		return this;
	}

	/**
	 * Creates a DOM factory that does not load external entities or DTDs, where the parser supports it.
	 * 
	 * @return the factory
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Turns off loading of external entities and external DTDs. A parser that rejects a
		// feature throws ParserConfigurationException. That feature is then skipped and the rest
		// are still tried.
		for (final String feature : new String[] { "http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" }) {
			try {
				domFactory.setFeature(feature, false);
			} catch (final ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
		return domFactory;
	}

	/**
	 * Print a bundle (and its inner structure) into Stringbuilder target.
	 * 
	 * @param holderBundle the bundle to dump
	 * @param linefeed true if each new key is on new Line
	 * @param sb the target to write the information
	 * @param prefix the prefix chars
	 */
	private void dump(final Bundle holderBundle, final boolean linefeed, final StringBuilder sb, final String prefix) {
		// When key order is kept, the recorded list gives the order and holds only the base names
		// of lists. Otherwise keys come from the Bundle in no set order, and the flat list entries
		// must be folded back by hand.
		Collection<String> keys = holderBundle.getStringArrayList(KEYORDERELEMENT);
		if (keys == null) {
			// Copied into a new set because the loop below removes entries, and that must not
			// touch the Bundle's own key set.
			keys = new HashSet<String>(holderBundle.keySet());

			final Set<String> handledBundles = new HashSet<String>();
			Iterator<String> i;
			for (i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				// A count key marks a list. Its base name is dumped once as a whole list, and
				// "key_" is recorded so the indexed entries are skipped in the second pass.
				// Removing the count key from the set keeps it out of the output.
				if (key.startsWith(MAXINDEXELEMENT) == true) {
					key = key.substring(MAXINDEXELEMENT.length());
					handledBundles.add(key + "_");
					dumpKey(key, holderBundle, linefeed, sb, prefix);
					i.remove();
				}
			}

			x: for (i = keys.iterator(); i.hasNext();) {
				final String key = i.next();
				for (final String handledKey : handledBundles) {
					if (key.startsWith(handledKey)) {
						continue x;
					}
				}

				dumpKey(key, holderBundle, linefeed, sb, prefix);
			}
		} else {
			for (final String key : keys) {
				dumpKey(key, holderBundle, linefeed, sb, prefix);
			}
		}
	}

	/**
	 * Dump just one key.
	 * 
	 * @param key
	 * @param holderBundle
	 * @param linefeed
	 * @param sb
	 * @param prefix
	 */
	private void dumpKey(final String key, final Bundle holderBundle, final boolean linefeed, final StringBuilder sb,
			final String prefix) {
		final Object value = getObjectOrList(holderBundle, key);
		if (value instanceof List) {
			final Object[] source = ((List<?>) value).toArray();
			for (int i = 0; i < source.length; i++) {
				if (source[i] instanceof Bundle) {
					dump((Bundle) source[i], linefeed, sb, prefix + "." + key + "(" + i + ")");
				} else {
					sb.append(prefix).append('.').append(key).append('(').append(i).append(')').append('=');
					// Only list items show byte arrays as <binary>. A single byte array value
					// prints through append(Object).
					sb.append(source[i] instanceof byte[] ? "<binary>" : source[i]);
					sb.append(linefeed ? '\n' : " | ");
				}
			}
		} else if (value instanceof Bundle) {
			dump((Bundle) value, linefeed, sb, prefix + "." + key);
		} else {
			sb.append(prefix).append('.').append(key).append('=').append(value);
			sb.append(linefeed ? '\n' : " | ");
		}
	}

	/**
	 * Reads parsed the JSON and stored the content into the given Bundle.
	 * 
	 * @param holderBundle the target bundle
	 * @param dict a JSON Dictionary
	 */
	private void loadJson(final Bundle holderBundle, final JSONObject dict) throws JSONException {
		Object value;
		for (final Iterator<?> i = dict.keys(); i.hasNext();) {
			final String key = (String) i.next();
			value = dict.get(key);
			if (value instanceof JSONArray) {
				final JSONArray list = (JSONArray) value;
				for (int j = 0; j < list.length(); j++) {
					// JSON objects, also those inside arrays, become child Bundles through
					// addNewBundle, so an array of objects becomes an indexed list.
					if (list.get(j) instanceof JSONObject) {
						loadJson(addNewBundle(holderBundle, key), (JSONObject) list.get(j));
					} else {
						// simple array items are joined with '|'
						final String item = list.get(j).toString().trim();
						if (item.length() > 0) {
							final String oValue = holderBundle.getString(key);
							if (oValue == null) {
								setString(holderBundle, key, item);
							} else {
								setString(holderBundle, key, oValue + '|' + item);
							}
						}
					}
				}
			} else if (value instanceof JSONObject) {
				loadJson(addNewBundle(holderBundle, key), (JSONObject) value);
			} else {
				// Numbers, booleans and JSON null are stored as their trimmed string text.
				setString(holderBundle, key, value.toString().trim());
			}
		}
	}

	/**
	 * Reads parsed DOM the XML and stored the content into the given Bundle.
	 * 
	 * @param holderBundle the target bundle
	 * @param element the DOM element to parse
	 */
	private void loadXml(final Bundle holderBundle, final Node element) {
		final NamedNodeMap attributes = element.getAttributes();
		if (attributes != null) {
			for (int j = 0; j < attributes.getLength(); j++) {
				// Attributes become string values of the element's Bundle, next to its child
				// elements.
				setString(holderBundle, attributes.item(j).getNodeName(), attributes.item(j).getNodeValue().trim());
			}
		}

		final NodeList children = element.getChildNodes();
		final StringBuilder sb = new StringBuilder();
		for (int j = 0; j < children.getLength(); j++) {
			if (children.item(j).getNodeType() == Node.TEXT_NODE) {
				// Whitespace-only text nodes are dropped. Other text nodes are appended untrimmed,
				// and the joined text is trimmed once. Example: "a " and "b" give "a b".
				if (children.item(j).getNodeValue().trim().length() != 0) {
					sb.append(children.item(j).getNodeValue());
				}
			} else if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
				// Child elements go through addNewBundle, so repeated sibling names become an
				// indexed list.
				loadXml(addNewBundle(holderBundle, children.item(j).getNodeName()), children.item(j));
			}
		}

		final String text = sb.toString().trim();
		if (text.length() > 0) {
			setString(holderBundle, SELFELEMENT, text);
		}
	}

	/**
	 * Sets (or removes key on null value) a String value to the specified bundle holder.
	 * 
	 * @param holderBundle
	 * @param key
	 * @param value
	 */
	private void setString(final Bundle holderBundle, final String key, final String value) {
		// A null value removes both the value and its key order entry.
		if (value == null) {
			holderBundle.remove(key);
			removeKeyOrder(holderBundle, key);
		} else {
			holderBundle.putString(key, value);
			putKeyOrder(holderBundle, key);
		}
	}

	/**
	 * Adds and returns a new Bundle under the specified key:<br/>
	 * A) if the key does not exist, the new Bundle is stored under it<br/>
	 * B) if the key holds a single Bundle, it is converted into an indexed list holding the previous and the new
	 * Bundle<br/>
	 * C) if the key already holds a list, the new Bundle is appended to it
	 * 
	 * @param holderBundle
	 * @param key
	 * @return the new Bundle
	 */
	private Bundle addNewBundle(final Bundle holderBundle, final String key) {
		// Lists of bundles are stored flat, as key_0 to key_N plus an int under MAXINDEXELEMENT +
		// key that holds N. The first add stores a plain Bundle under key. The second add moves
		// that Bundle to key_0, puts the new one at key_1 and sets the count to 1. A third add
		// goes to key_2 with count 2. The returned Bundle is the same instance that was put under
		// the key, so callers fill it in place.
		final Bundle newBundle = new Bundle();
		int maxIndex = holderBundle.getInt(MAXINDEXELEMENT + key, -1);
		if (maxIndex == -1) {
			final Bundle previousBundle = holderBundle.getBundle(key);
			if (previousBundle == null) {
				holderBundle.putBundle(key, newBundle);
				putKeyOrder(holderBundle, key);
			} else {
				// The plain key must go, because getObjectOrList builds the list only when
				// holderBundle.get(key) is null. Only the base key stays in the key order record,
				// and dumpKey expands it through getObjectOrList.
				holderBundle.remove(key);
				holderBundle.putBundle(key + "_0", previousBundle);
				holderBundle.putBundle(key + "_1", newBundle);
				holderBundle.putInt(MAXINDEXELEMENT + key, 1);
			}
		} else {
			holderBundle.putInt(MAXINDEXELEMENT + key, ++maxIndex);
			holderBundle.putBundle(key + "_" + maxIndex, newBundle);
		}
		return newBundle;
	}

	/**
	 * Records a key in the ordering store, if applicable. If it exists it won't be appended.
	 * 
	 * @param key the key name
	 */
	private void putKeyOrder(final Bundle holderBundle, final String key) {
		if (this.keepKeyOrder) {
			// The list is changed after putStringArrayList, so the recorded order relies on the
			// Bundle handing back the same list instance. The contains check keeps one entry per
			// key, so overwriting a value keeps its first position.
			ArrayList<String> keyOrder = holderBundle.getStringArrayList(KEYORDERELEMENT);
			if (keyOrder == null) {
				keyOrder = new ArrayList<String>();
				holderBundle.putStringArrayList(KEYORDERELEMENT, keyOrder);
			}

			if (keyOrder.contains(key) == false) {
				keyOrder.add(key);
			}
		}
	}

	/**
	 * Erases the order record of a key, if the setKeepKeyOrder is active.
	 * 
	 * @param key
	 */
	private void removeKeyOrder(final Bundle holderBundle, final String key) {
		if (this.keepKeyOrder) {
			final ArrayList<String> keyOrder = holderBundle.getStringArrayList(KEYORDERELEMENT);
			if (keyOrder != null) {
				keyOrder.remove(key);
			}
		}
	}

	/**
	 * Looks up a value, converts it to the desired class where possible and falls back to the default.
	 * 
	 * @param def the default value
	 * @param dClass the desired return class
	 * @param keysAndIndexes
	 * @return the converted value or the default
	 */
	private Object safeGet(final Object def, final Class<?> dClass, final Object[] keysAndIndexes) {
		Object value = null;
		try {
			value = get(keysAndIndexes);
		} catch (final InvalidTargetException ite) {
			// missing path is treated as no value
		}

		// Numeric strings are parsed without trimming, so " 5" falls back to the default. The
		// Boolean branch below trims and lowercases.
		if (dClass == Integer.class && value instanceof CharSequence) {
			try {
				value = Integer.parseInt(((CharSequence) value).toString());
			} catch (final Exception e) {
				value = null;
			}
		}

		if (dClass == Long.class && value instanceof CharSequence) {
			try {
				value = Long.parseLong(((CharSequence) value).toString());
			} catch (final Exception e) {
				value = null;
			}
		}

		if (dClass == Float.class && value instanceof CharSequence) {
			try {
				value = Float.parseFloat(((CharSequence) value).toString());
			} catch (final Exception e) {
				value = null;
			}
		}

		if (dClass == Double.class && value instanceof CharSequence) {
			try {
				value = Double.parseDouble(((CharSequence) value).toString());
			} catch (final Exception e) {
				value = null;
			}
		}

		if (dClass == Boolean.class && value instanceof CharSequence) {
			final String v = ((CharSequence) value).toString().trim().toLowerCase();
			if (v.equals("yes") || v.equals("true") || v.equals("1") || v.equals("on") || v.equals("+")) {
				value = true;
			} else if (v.equals("no") || v.equals("false") || v.equals("0") || v.equals("off") || v.equals("-")) {
				value = false;
			} else {
				value = null;
			}
		}

		// intValue truncates, so 1 and 1.7 give true, while 2 or -1 give false.
		if (dClass == Boolean.class && value instanceof Number) {
			value = ((Number) value).intValue() == 1 ? true : false;
		}

		// An XML element node is stored as a Bundle, and its text lives under SELFELEMENT.
		if (dClass == String.class && value instanceof Bundle) // text content of an element node
		{
			value = ((Bundle) value).get(SELFELEMENT);
		}

		// The class must match exactly. A stored Integer asked for as Long gives the default, and
		// so does a Bundle without SELFELEMENT asked for as String. The primitive getters pass a
		// boxed def, so their unboxing casts never see null.
		return value != null && value.getClass() == dClass ? value : def;
	}

	/**
	 * Returns value (object or List) addressed by keysAndIndexes.
	 * <p>
	 * Throws an exception if the path cannot be followed.
	 * 
	 * @param keysAndIndexes keys to go deep in the bundle
	 * @return the value corresponding the keys
	 */
	private Object get(final Object[] keysAndIndexes) {
		// Walks the path one step at a time. A string selects a key of the current Bundle, and a
		// number selects an element of the current List. A null step means SELFELEMENT, the text
		// of an XML element. Example: ("item", 1, "name") reads item_1 and then its name key.
		Object value = null;
		Object target = this.holder;
		StringBuilder path = new StringBuilder();
		for (final Object keyOrIndex : keysAndIndexes) {
			// Checked at the start of a step, so a null reached by the last step is returned as
			// null and nothing is thrown.
			if (target == null) {
				throw new InvalidTargetException(path.append(" ?null").toString());
			}

			Object k = keyOrIndex;
			if (k == null) {
				k = SELFELEMENT;
			}

			if (k instanceof CharSequence) {
				value = k;
				path.append('.').append(value);
				if ((target instanceof Bundle) == false) {
					throw new InvalidTargetException(path.append(" ?notmap").toString());
				}
				target = getObjectOrList((Bundle) target, value.toString());
			} else if (k instanceof Number) {
				value = ((Number) k).intValue();
				path.append('(').append(k).append(')');
				// -1 addresses the last element. Anything below -1 throws
				// IndexOutOfBoundsException, which hasKey, safeGet and getBundles do not catch.
				// intValue truncates, so 1.9 reads index 1.
				if ((int) value < -1) {
					throw new IndexOutOfBoundsException(path.append(" index is negative").toString());
				}
				if (target instanceof List<?>) {
					@SuppressWarnings("unchecked")
					final List<Object> v = (List<Object>) target;
					if ((int) value >= v.size()) {
						throw new InvalidTargetException(path.append(" ?outOf").append(v.size()).toString());
					} else {
						if ((int) value == -1) {
							value = v.size() - 1;
						}

						target = v.get((Integer) value);
					}
				} else if ((int) value != 0 && (int) value != -1) {
					throw new InvalidTargetException(path.append(" ?outOf1").toString());
				}
			} else {
				throw new IllegalArgumentException(path.append('-').append(keyOrIndex)
						.append(" is not number or string").toString());
			}
		}

		return target;
	}

	/**
	 * Obtains an object or a list of objects (simple objects or bundles) from the addressed field of the bundle.
	 * 
	 * @param holderBundle the java Bundle to read out
	 * @param key the key name
	 * @return the object addressed or a list of bundles if more than one exist with the specified key name
	 */
	private Object getObjectOrList(final Bundle holderBundle, final String key) {
		// A direct value under key wins over the indexed form. Missing indexes are skipped, so the
		// list can have fewer than maxIndex + 1 elements.
		Object result = holderBundle.get(key);
		if (result == null) {
			final int maxIndex = holderBundle.getInt(MAXINDEXELEMENT + key, -1);
			if (maxIndex > -1) {
				final List<Object> list = new ArrayList<Object>(maxIndex);
				for (int i = 0; i <= maxIndex; i++) {
					result = holderBundle.get(key + "_" + i);
					if (result != null) {
						list.add(result);
					}
				}

				result = list;
			}
		}

		return result;
	}

	@Override
	public String toString() {
		return this.holder.toString();
	}

	/** Missing Path in a safeGet() call. */
	private static class InvalidTargetException extends RuntimeException {
		private static final long serialVersionUID = -4127865546327324500L;

		public InvalidTargetException(final String message) {
			super(message);
		}
	}

}
