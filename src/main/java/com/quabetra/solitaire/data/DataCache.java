/*
 * Base for caches kept as one XML file in the app's files directory. load reads the whole file and
 * parses it with the subclass's SAX handler, or calls loadDefaults when the file is missing, and
 * then calls setInstance. writeBytes replaces the file's content, and deleteCacheFile removes it,
 * so the next load starts from the defaults.
 */
package com.quabetra.solitaire.data;

import android.content.Context;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A cache kept in one file of the app's files directory. The subclass names the file and reads it
 * through the SAX handler it creates.
 */
public abstract class DataCache {

    protected abstract String getCacheName();

    protected abstract String getFileName();

    public abstract DefaultHandler createHandler();

    // Called after a load, so the loaded cache becomes the shared instance.
    protected void setInstance() {
    }

    // Called by load when the file does not exist yet.
    protected void loadDefaults() {
    }

    private File getFile() {
        return new File(QuabetraApp.getAppContext().getFilesDir(), getFileName());
    }

    public void load() {
        try {
            File file = getFile();
            if (file.exists()) {
                // The file is read into one array sized to its length, so parsing starts only
                // after the whole file is read.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                parseBytes(data);
            } else {
                loadDefaults();
            }
            // Reached after a parse error too, since parseBytes logs its own exceptions. It is not
            // reached when reading the file fails.
            setInstance();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    protected void parseBytes(byte[] data) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new ByteArrayInputStream(data), createHandler());
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    public void writeBytes(byte[] data) {
        // MODE_PRIVATE replaces any earlier content rather than appending to it.
        try (FileOutputStream out = QuabetraApp.getAppContext().openFileOutput(getFileName(), Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    public void deleteCacheFile() {
        getFile().delete();
    }
}
