/*
 * Builds the app's configuration at startup. It sets defaults, then loads properties from a raw
 * resource, an XML resource and a file under Android/data for the package, in that order. After
 * that it decides debug mode and fills in derived values.
 */
package org.caldato.android.pollux.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.caldato.android.core.simple.AbstractMapper;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.R;

public class Mapper extends AbstractMapper implements PolluxConstants {
    public Mapper(final Context context, final boolean forceDebug) {
        super(context, "caldato.pollux");

        // set defaults
        getProperties().setProperty("urls", "https://config-provider.example/;https://mirror.example/app/");
        // load resource/xml
        loadResProperties(context, R.raw.pollux);
        loadResXml(context, R.xml.pollux);
        loadFileProperties(context, "Android/data/" + context.getPackageName() + "/config");
        // init debug
        setDebug("Android/data/" + context.getPackageName(), getParameter("debug", false) || forceDebug
                || new File(Environment.getExternalStorageDirectory(), "Android/.polluxDebug").exists());
        // read heap
        if (getParameter("heapSize") == null) {
            // Stores the VM's maximum heap in megabytes, e.g. 268435456 bytes >>> 20 = 256.
            getProperties().setProperty("heapSize", String.valueOf(Runtime.getRuntime().maxMemory() >>> 20));
        }
        // dump
        if (getParameter("dumpConfig", false)) {
            dumpProperties();
        }
        // Publishes the final debug flag as a JVM system property, so code reading system
        // properties sees the same setting.
        System.setProperty("LaneLayoutDebug", Boolean.toString(isDebug()));
    }
}
