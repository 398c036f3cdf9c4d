package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A peer's certificate can be pinned in a trust store of its own, named after the peer's uuid in
 * the peers folder beside the controller's trust store. It has the controller trust store's type
 * and password.
 */
public final class PeerTruststores {

    private static final Log log = LogFactory.getLog(PeerTruststores.class);

    private PeerTruststores() {
    }

    /**
     * @return the peer's pinned trust store where its file exists, otherwise the controller's
     */
    public static X509Configuration forPeer(X509Configuration trust, String peersDir, String peerUuid) {
        File pinned = new File(peersDir, peerUuid);
        if (!pinned.isFile()) {
            return trust;
        }
        return new X509Configuration(pinned.getPath(),
                trust != null ? trust.getKeystoreType() : null,
                trust != null && trust.getKeystorePass() != null ? new String(trust.getKeystorePass()) : null,
                null,
                trust != null ? trust.getAlgorithm() : null);
    }

    public static void deletePeerTruststore(String peersDir, String peerUuid) {
        File pinned = new File(peersDir, peerUuid);
        try {
            if (Files.deleteIfExists(pinned.toPath())) {
                log.info("Peer truststore deleted: " + pinned);
            }
        } catch (IOException e) {
            log.warn("Peer truststore delete failed: " + pinned, e);
        }
    }

    /**
     * The error's message; a TLS failure also says where the peer's certificate can be pinned.
     */
    public static String errorMessage(Throwable error, String peersDir, String peerUuid, String peerName) {
        String msg = error.getMessage() != null ? error.getMessage() : error.toString();
        for (Throwable t = error; t != null && t != t.getCause(); t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                return msg + " (TLS connection to the peer " + peerName + " failed, its certificate can be pinned in "
                        + new File(peersDir, peerUuid).getPath() + ")";
            }
        }
        return msg;
    }
}
