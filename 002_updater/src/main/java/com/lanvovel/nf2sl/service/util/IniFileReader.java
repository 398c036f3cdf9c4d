package com.lanvovel.nf2sl.service.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads an INI file: "[section]" lines open a section, "key=value" lines fill it, and lines
 * starting with '#' or ';' are comments. Keys before the first section go to the section "".
 */
public class IniFileReader implements AutoCloseable {

    private final BufferedReader reader;

    public IniFileReader(Reader reader) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    public Map<String, Properties> read() throws IOException {
        Map<String, Properties> sections = new LinkedHashMap<>();
        Properties section = null;
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[")) {
                if (!line.endsWith("]")) {
                    throw new IOException("Line " + lineNo + ": unclosed section name");
                }
                section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new Properties());
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IOException("Line " + lineNo + ": key=value expected");
            }
            if (section == null) {
                section = sections.computeIfAbsent("", k -> new Properties());
            }
            section.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return sections;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
