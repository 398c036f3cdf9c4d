/*
 * Downloads the enterprise-number registry text and writes it to PEN.csv in the working directory
 * as rows of number and organization name. main takes the source location from a single argument
 * or falls back to the registry address. read builds a one-off UrlAgent whose readWatchList
 * override does the parsing, and hands it a FileWriter that the try block closes after the agent
 * returns.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.UrlAgent;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.regex.Pattern;

public class PrivateEnterpriseNumbersAgent {
    private final String url;

    public PrivateEnterpriseNumbersAgent(String url) {
        this.url = url;
    }

    public static void main(String[] args) throws IOException {
        String url;
        if (args.length == 1) {
            url = args[0];
        } else {
            url = "https://www.iana.org/assignments/enterprise-numbers.txt";
        }

        new PrivateEnterpriseNumbersAgent(url).read();
    }

    public void read() throws IOException {
        IAgent agent = new UrlAgent(0, 0, 0, url) {
            @Override
            public String getName() {
                return "";
            }

            @Override
            public String getDefaultCronExpr() {
                return "";
            }

            @Override
            protected void readWatchList(URLConnection connection, Writer out) throws IOException {
                try (BufferedReader reader = getBufferedReader(connection)) {
                    String line;

                    Pattern penPattern = Pattern.compile("\\d+");
                    Pattern orgPattern = Pattern.compile(" {2}[^ ].*");

                    boolean organization = false;
                    long pen = 0;

                    CSVWriter writer = new CSVWriter(out);

                    // A line of digits alone starts a record; only the following lines that begin
                    // with exactly two spaces then a non-space are written. The first other line
                    // ends the record and is not itself checked for digits. Example: "42", "
                    // Example Org", "    contact" yields one row 42,Example Org.
                    while ((line = reader.readLine()) != null) {
                        if (organization) {
                            if (orgPattern.matcher(line).matches()) {
                                // Passing false writes fields without forced quoting.
                                writer.writeNext(new String[] { Long.toString(pen), line.trim() }, false);
                            } else {
                                organization = false;
                            }
                        } else if (penPattern.matcher(line).matches()) {
                            pen = Long.parseLong(line);
                            organization = true;
                        }
                    }
                    // The CSVWriter is only flushed, not closed, so the underlying writer stays
                    // open until the caller's try block closes it.
                    writer.flush();
                }
            }
        };

        try (Writer out = new FileWriter("PEN.csv")) {
            agent.readWatchList(out);
        }
    }
}
