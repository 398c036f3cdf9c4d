/*
 * Recursively writes a directory tree into a ZipOutputStream that the caller opens and finishes;
 * the caller also supplies the copy buffer, which is reused for every file. A commons-logging
 * logger named after the runtime class is available to subclasses.
 */
package com.lanvovel.nf2sl.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zips directory trees.
 */
public class ZipService {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Adds every file below dir to the zip, under entries that start with name.
     */
    protected void zipDir(ZipOutputStream zipOut, byte[] buf, File dir, String name) throws IOException {
        // listFiles returns null when dir is not a readable directory; that case becomes an
        // IOException.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Directory can't be read: " + dir);
        }
        for (File f : files) {
            // Paths nest by joining with "/", e.g. name logs and file a.txt give logs/a.txt;
            // directories get no entry of their own, so empty ones leave nothing in the archive.
            String entryName = name + "/" + f.getName();
            if (f.isDirectory()) {
                zipDir(zipOut, buf, f, entryName);
                continue;
            }
            // The entry must be open before its bytes are written and is closed after them, so
            // each file's data lands under its own entry.
            zipOut.putNextEntry(new ZipEntry(entryName));
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    zipOut.write(buf, 0, n);
                }
            }
            zipOut.closeEntry();
        }
    }
}
