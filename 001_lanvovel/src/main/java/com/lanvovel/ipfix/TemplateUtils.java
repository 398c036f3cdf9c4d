/*
 * Computes an MD5 digest over a template record's field specifiers and formats a hex digest as a
 * list of "0x" byte literals.
 */
package com.lanvovel.ipfix;

import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Distinguishes set of fields uniquely.
 */
public class TemplateUtils {

    private TemplateUtils() {
    }

    public static byte[] fingerprint(TemplateRecord tmpl) {

        ByteArrayOutputStream buf = new ByteArrayOutputStream(tmpl.getFields().size() * 4);
        DataOutputStream out = new DataOutputStream(buf);

        try {
            for (FieldSpecifier f : tmpl.getFields()) {
                out.writeShort(f.getId());
                out.writeShort(f.getLength());
                // These are the same bytes IpfixWriter writes for a field specifier. The template
                // ID is left out, so records with equal fields in equal order share a fingerprint.
                if (f.getEnterpriseId() != 0) {
                    out.writeInt(f.getEnterpriseId());
                }
            }

            return MessageDigest.getInstance("md5").digest(buf.toByteArray());
        } catch (Exception e) {
            throw new IpfixException("Fingerprint calculation failed", e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public static String formatFingerprint(String fgp) {
        StringBuilder buf = new StringBuilder();
        // Reads the first 32 hex characters two at a time, giving 16 "0x" items. ii % 8 == 6 ends
        // every fourth item with a newline (ii = 6, 14, 22, 30), and only the last line has no
        // trailing comma. Shorter input throws from charAt.
        for (int ii = 0; ii < 32; ii += 2) {
            buf.append("0x").append(fgp.charAt(ii)).append(fgp.charAt(ii + 1));
            if (ii % 8 != 6) {
               buf.append(", ");
            } else {
                if (ii != 30) {
                    buf.append(",");
                }
                buf.append('\n');
            }
        }
        return buf.toString();
    }
}
