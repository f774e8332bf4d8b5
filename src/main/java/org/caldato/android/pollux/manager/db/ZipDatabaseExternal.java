/*
 * Opens a ZipDatabase from a zip file on storage that carries a trailer in its last 128 bytes. The
 * first 96 bytes of the trailer hold Base64 metadata (version, stream, name), and the last 32 hold
 * an encrypted device tag. The constructor sets status -1 if the file is missing. Otherwise it
 * reads the trailer, opens the zip and reads the directory, and checks the tag unless the
 * directory marks the database "free". Unless onlyVersion is set, it then loads the database
 * (status 0) or rejects it as too old (status -3). Any exception leaves the status at -2.
 */
package org.caldato.android.pollux.manager.db;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.CipherInputStream;

import org.caldato.android.core.net.Base64;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.manager.ResourceHolder;
import org.caldato.android.pollux.util.CipherUtil;

public class ZipDatabaseExternal extends ZipDatabase {

    /**
     * Remains null when the file does not exist; otherwise it backs both getFileInternStream and
     * LuceneSearcher's legacy index loading.
     */
    private ZipFile rawFile;
    
    public ZipDatabaseExternal(ResourceHolder resourceHolder, File dbFile, boolean onlyVersion) {
        super(resourceHolder);
        final long startTime = SystemClock.uptimeMillis();
        setStatus(-2);
        try {
            if (dbFile.exists()) {
                setupExternalFields(dbFile);
                rawFile = new ZipFile(dbFile);
                WrappedBundle directory = fetchDirectory();
                // The directory's "ver" value is used only when the trailer gave no version.
                if (getVersion() == 0) {
                    setVersion(directory.getInt(0, "ver"));
                }
                if (!directory.getBoolean(false, "free")) {
                    check(dbFile, getPrefsHolder().getDeviceId());
                }
                // With onlyVersion set, loading stops after the version and tag check, and the
                // status stays -2.
                if (!onlyVersion) {
                    final int minimumDbVersion = m.getParameter("minimumDbVersion", 0);
                    m.logd("ZipDatabaseExternal.<init> Minimum DB version is", minimumDbVersion);
                    // Version 0 (unknown) is always loaded; otherwise the version must be strictly
                    // greater than the minimum. For example, with a minimum of 5, version 5 gets
                    // status -3 and version 6 is loaded.
                    if (getVersion() == 0 || getVersion() > minimumDbVersion) {
                        setupDatabase(directory);
                        setStatus(0);
                    } else {
                        setStatus(-3);
                    }
                }
            } else {
                setStatus(-1);
            }
        } catch (Exception e) {
            m.loge("ZipDatabaseExternal.<init>", e);
        }
        m.logd("ZipDatabaseExternal.<init> in ", SystemClock.uptimeMillis() - startTime);
    }
    
    protected ZipFile getRawFile() {
        return rawFile;
    }

    @Override
    protected InputStream getFileInternStream(String name) throws IOException {
        // A missing entry raises FileNotFoundException, which LuceneSearcher.setupDirectory treats
        // as "no zipped index".
        ZipEntry entry = rawFile.getEntry(name);
        if (entry == null) {
            throw new FileNotFoundException(name);
        }
        InputStream is = rawFile.getInputStream(entry);
        if (getCipher() != null) {
            is = new CipherInputStream(is, getCipher());
        }
        return is;
    }

    /**
     * @param dbFile
     * @throws IOException
     */
    private void setupExternalFields(File dbFile) throws IOException {
        // Reads the 96 Base64 bytes that start 128 bytes before the end of the file. The decoded
        // text is split by position: characters 0–3 give the version (for example "0012" gives
        // 12), characters 4–13 give the stream, and the rest gives the name, with the last two
        // trimmed. Any decode or parse failure resets all three fields to 0 and empty strings. The
        // cipher is then chosen by the resulting version.
        FileInputStream fis = new FileInputStream(dbFile);
        fis.skip(dbFile.length()-128);
        byte[] fn = new byte[96];
        fis.read(fn);
        fis.close();
        try {
            String fns = Base64.decodeBase64(fn);
            setVersion(Integer.parseInt(fns.substring(0, 4)));
            setStream(fns.substring(4, 14).trim());
            setName(fns.substring(14).trim());
        } catch (Exception e) {
            m.loge("ZipDatabaseExternal.setupExternalFields version/stream/name not found", e);
            setVersion(0);
            setStream("");
            setName("");
        }
        m.logd("ZipDatabaseExternal.setupExternalFields version/stream/name", getVersion(), getStream(), getName());
        try {
            setCipher(CipherUtil.getCipher(m.getParameterStrict("cipherKeys"), getVersion()));
        } catch (Exception e) {
            m.loge("ZipDatabaseExternal.setupExternalFields", e);
            throw new IOException("Cipher error");
        }
    }

    /**
     * @param dbFile
     * @param tag
     * @throws IOException
     */
    private void check(File dbFile, String tag) throws IOException {
        // Decrypts the last 32 bytes of the file with the same keys and version. The text must
        // start with the device tag or with the fixed marker, or an IOException is thrown that
        // aborts the constructor with status -2. A null tag always requires the marker.
        FileInputStream fis = new FileInputStream(dbFile);
        try {
            fis.skip(dbFile.length()-32);
            byte[] chk = new byte[32];
            fis.read(chk);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                CipherUtil.decrypt(chk, m.getParameterStrict("cipherKeys"), getVersion(), baos);
            } catch (Exception e) {
                m.loge("ZipDatabaseExternal.check", e);
                throw new IOException("Cipher error");
            }
            String s = new String(baos.toByteArray()).trim();
            if (tag == null || !s.startsWith(tag)) {
                if (!s.startsWith("784a4f4b455221212178")) {
                    m.loge("ZipDatabaseExternal.check Collision:", s, "<>", tag);
                    throw new IOException("Database not issued for device!");
                }
            }
        } finally {
            fis.close();
        }
    }
    
}
