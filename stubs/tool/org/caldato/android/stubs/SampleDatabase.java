/*
 * SampleDatabase: a build tool, not app code. It writes the binary files of the sample "zip database"
 * (read by ZipDatabaseApk) into src/main/assets, beside the hand-written text files 0f, 1/NNNNN and g:
 *   i          the main Lucene index (a zip of the index files), one document per row of
 *              stubs/tool/sampledb.tsv: "id" stored and not analyzed; "<k>Min"/"<k>Max" not analyzed,
 *              plus the delta sid2 and formatted with the pattern sid3 of property k (as ScaleSearchItem
 *              does); every other column stored and analyzed with the app's PolluxAnalyzer
 *   i<key>     a lookup index for each propertyElement type="lookup" of 0f, one document per value
 *   1f         the icon sprite sheet: tiles of iconSize/2 px, iconRowsize per row, one colour each
 *   2/NNNNNp   thumbnails (120x90) and 3/NNNNNp full pictures (640x480), p = 0..pc-1 of each element
 *              of 0f: a colour per picture, a white circle (p=0), square (p=1) or triangle, and one
 *              white mark per unit of the id
 *   3/adN      campaign images for mediaInfo id N (no campaign in 0f; tests bring one): 3/ad0, 3/ad1
 *              portrait banners (320x50), 3/ad2, 3/ad3 portrait splashes (400x500), a colour each
 *              with a white circle
 * stubs/tool is a test source root, so this sees lucene-core and the app's classes. Run it from the
 * project root (the optional argument is the project root):
 *   mvn -q -o -B test-compile exec:java -Dexec.mainClass=org.caldato.android.stubs.SampleDatabase -Dexec.classpathScope=test
 * The output is deterministic except for the version stamp Lucene writes into segments_N.
 */
package org.caldato.android.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.caldato.android.pollux.manager.db.PolluxAnalyzer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SampleDatabase {

    /** Fixed zip entry time, so the zips do not change from run to run. */
    private static final long ZIP_TIME = 1262304000000L;

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".");
        File assets = new File(root, "src/main/assets");
        File dirFile = new File(assets, "0f");
        if (dirFile.length() % 16 == 0) {
            System.err.println("warning: the length of 0f is a multiple of 16; add a byte");
        }
        Element db = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dirFile).getDocumentElement();
        List<String> lines = Files.readAllLines(new File(root, "stubs/tool/sampledb.tsv").toPath(), StandardCharsets.UTF_8);
        String[] head = lines.get(0).split("\t");

        // main index
        List<Document> docs = new ArrayList<Document>();
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split("\t");
            Document doc = new Document();
            for (int c = 0; c < head.length; c++) {
                String k = head[c];
                if ("id".equals(k)) {
                    doc.add(new Field(k, row[c], Field.Store.YES, Field.Index.NOT_ANALYZED));
                } else if (k.endsWith("Min") || k.endsWith("Max")) {
                    doc.add(new Field(k, scaleValue(db, k.substring(0, k.length() - 3), row[c]), Field.Store.YES, Field.Index.NOT_ANALYZED));
                } else {
                    doc.add(new Field(k, row[c], Field.Store.YES, Field.Index.ANALYZED));
                }
            }
            docs.add(doc);
        }
        writeIndex(new File(assets, "i"), docs);

        // lookup indexes: one document per distinct value of the column
        for (Element pe : children(child(db, "search"), "propertyElement")) {
            if ("lookup".equals(pe.getAttribute("type"))) {
                String key = pe.getAttribute("key");
                int c = Arrays.asList(head).indexOf(key);
                Set<String> values = new LinkedHashSet<String>();
                for (String line : lines.subList(1, lines.size())) {
                    values.add(line.split("\t")[c]);
                }
                docs.clear();
                for (String v : values) {
                    Document doc = new Document();
                    doc.add(new Field(key, v, Field.Store.YES, Field.Index.ANALYZED));
                    docs.add(doc);
                }
                writeIndex(new File(assets, "i" + key), docs);
            }
        }

        // sprite sheet: two rows of iconRowsize tiles
        int tile = Integer.parseInt(db.getAttribute("iconSize")) / 2;
        int rowSize = Integer.parseInt(db.getAttribute("iconRowsize"));
        Color[] colors = { Color.RED, Color.BLUE, Color.YELLOW, Color.PINK, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.GRAY };
        BufferedImage sprite = new BufferedImage(tile * rowSize, tile * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sprite.createGraphics();
        for (int t = 0; t < rowSize * 2; t++) {
            g.setColor(colors[t % colors.length]);
            g.fillRect((t % rowSize) * tile, (t / rowSize) * tile, tile, tile);
        }
        g.dispose();
        ImageIO.write(sprite, "png", new File(assets, "1f"));

        // thumbnails and pictures
        new File(assets, "2").mkdirs();
        new File(assets, "3").mkdirs();
        for (Element e : children(db, "element")) {
            int id = Integer.parseInt(e.getAttribute("id"));
            int pc = Integer.parseInt(e.getAttribute("pc"));
            String name = String.format("%05d", id);
            for (int p = 0; p < pc; p++) {
                ImageIO.write(picture(120, 90, id, p), "png", new File(assets, "2/" + name + p));
                ImageIO.write(picture(640, 480, id, p), "png", new File(assets, "3/" + name + p));
            }
        }
        // campaign images, in the aspect ratios WrappedAdBitmap accepts for portrait slots
        Color[] adColors = { Color.ORANGE, Color.CYAN, Color.MAGENTA, Color.GREEN };
        for (int n = 0; n < adColors.length; n++) {
            ImageIO.write(ad(n < 2 ? 320 : 400, n < 2 ? 50 : 500, adColors[n]), "png", new File(assets, "3/ad" + n));
        }
        System.out.println("sample database written to " + assets);
    }

    /**
     * Zips every file under assetsDir, named by its path relative to assetsDir, into out: the same
     * database as a single file, as ZipDatabaseExternal reads it (no trailer).
     */
    public static void zipDatabase(File assetsDir, File out) throws IOException {
        List<File> files = new ArrayList<File>();
        listFiles(assetsDir, files);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
        for (File f : files) {
            addEntry(zip, assetsDir.toURI().relativize(f.toURI()).getPath(), f);
        }
        zip.close();
    }

    /** (value + delta) in the property's pattern, like ScaleSearchItem.getSearchString. */
    private static String scaleValue(Element db, String key, String value) {
        String delta = null;
        String pattern = null;
        for (Element prop : children(db, "property")) {
            if (key.equals(prop.getAttribute("key"))) {
                for (Element v : children(prop, "value")) {
                    if ("2".equals(v.getAttribute("sid"))) {
                        delta = v.getAttribute("text").substring(1);
                    } else if ("3".equals(v.getAttribute("sid"))) {
                        pattern = v.getAttribute("text").substring(1);
                    }
                }
            }
        }
        DecimalFormat f = new DecimalFormat(pattern);
        f.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        f.setMaximumFractionDigits(f.getMinimumFractionDigits());
        f.setGroupingUsed(false);
        return f.format(Float.parseFloat(value) + Float.parseFloat(delta));
    }

    /** Writes the documents with a fresh index in a temporary directory and zips its files at the zip root. */
    private static void writeIndex(File out, List<Document> docs) throws IOException {
        File tmp = Files.createTempDirectory("sampledb").toFile();
        FSDirectory dir = FSDirectory.open(tmp);
        IndexWriter w = new IndexWriter(dir, new PolluxAnalyzer(Version.LUCENE_30), true, IndexWriter.MaxFieldLength.UNLIMITED);
        for (Document d : docs) {
            w.addDocument(d);
        }
        w.optimize();
        w.close();
        dir.close();
        List<File> files = new ArrayList<File>();
        listFiles(tmp, files);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
        for (File f : files) {
            if (!"write.lock".equals(f.getName())) {
                addEntry(zip, f.getName(), f);
            }
        }
        zip.close();
        for (File f : files) {
            f.delete();
        }
        tmp.delete();
    }

    private static void addEntry(ZipOutputStream zip, String name, File f) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ZIP_TIME);
        zip.putNextEntry(entry);
        InputStream in = new FileInputStream(f);
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            zip.write(buf, 0, n);
        }
        in.close();
        zip.closeEntry();
    }

    /** All files below dir, sorted by path. */
    private static void listFiles(File dir, List<File> files) {
        File[] list = dir.listFiles();
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                listFiles(f, files);
            } else {
                files.add(f);
            }
        }
    }

    private static BufferedImage picture(int w, int h, int id, int p) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(((id * 3 + p) * 0.137f) % 1f, 0.6f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int s = h / 2;
        if (p == 0) {
            g.fillOval((w - s) / 2, (h - s) / 2, s, s);
        } else if (p == 1) {
            g.fillRect((w - s) / 2, (h - s) / 2, s, s);
        } else {
            g.fillPolygon(new int[] { w / 2, (w - s) / 2, (w + s) / 2 }, new int[] { (h - s) / 2, (h + s) / 2, (h + s) / 2 }, 3);
        }
        int m = h / 12;
        for (int i = 0; i < id; i++) {
            g.fillRect(m + i * 2 * m, m / 2, m, m);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage ad(int w, int h, Color color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int s = Math.min(w, h) / 2;
        g.fillOval((w - s) / 2, (h - s) / 2, s, s);
        g.dispose();
        return img;
    }

    private static Element child(Element parent, String name) {
        return children(parent, name).get(0);
    }

    /** Direct child elements of that name. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
