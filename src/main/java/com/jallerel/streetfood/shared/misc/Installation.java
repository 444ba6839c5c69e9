/*
 * Returns one id string per installation and caches it in a static field. The first call writes a
 * fresh random UUID to a file in the app's files directory if that file is absent, then reads the
 * file back. Later calls return the cached string without touching the file.
 */
package com.jallerel.streetfood.shared.misc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * This installation's id: a random UUID made on first use and kept in the app's private storage.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String id;

    /**
     * Synchronized on the class, so concurrent first calls cannot both write the file or both set
     * the field.
     */
    public synchronized static String id(Context context) {
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                }
                FileInputStream in = new FileInputStream(installation);
                byte[] bytes = new byte[(int) installation.length()];
                int read = in.read(bytes);
                in.close();
                id = new String(bytes, 0, read, "UTF-8");
            } catch (IOException e) {
                // Wrapped as unchecked so callers need no try block; id stays null, so the next
                // call tries the file again.
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
