/*
 * Opens a ZipDatabase whose files come from the application's assets. Version 0, an empty stream
 * and an empty name are fixed, and a cipher for version 0 is built from the "cipherKeys"
 * parameter. The status stays -2 unless setupDatabase finishes, in which case it becomes 0. Every
 * failure is only logged, never thrown to the caller.
 */
package org.caldato.android.pollux.manager.db;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

import org.caldato.android.pollux.manager.ResourceHolder;
import org.caldato.android.pollux.util.CipherUtil;

public class ZipDatabaseApk extends ZipDatabase {

    public ZipDatabaseApk(ResourceHolder resourceHolder) {
        super(resourceHolder);
        final long startTime = SystemClock.uptimeMillis();
        setStatus(-2);
        try {
            setVersion(0);
            setStream("");
            setName("");
            try {
                // A cipher failure is rethrown as an IOException so that the outer catch skips
                // database setup and the status stays -2.
                setCipher(CipherUtil.getCipher(m.getParameterStrict("cipherKeys"), 0));
            } catch (Exception e) {
                m.loge("ZipDatabaseExternal.setupExternalFields", e);
                throw new IOException("Cipher error");
            }
            setupDatabase(fetchDirectory());
            setStatus(0);
        } catch (Exception e) {
            m.loge("ZipDatabaseApk.<init>", e);
        }
        m.logd("ZipDatabaseApk.<init> in ", SystemClock.uptimeMillis() - startTime);
    }

    @Override
    protected InputStream getFileInternStream(String name) throws IOException {
        InputStream is = getApplicationContext().getAssets().open(name);
        if (getCipher() != null) {
            is = new CipherInputStream(is, getCipher());
        }
        return is;
    }

}
