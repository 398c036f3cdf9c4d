/*
 * Defines certificate storage by alias: listing, saving certificates read from a stream with
 * progress reported to a two-string callback, and deleting. The save and delete operations may
 * fail with security or I/O errors.
 */
package com.lanvovel.updater.client;

import com.lanvovel.nf2sl.web.entity.CertificateInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

public interface ICertificateManager {

    List<CertificateInfo> listCertificates() throws KeyStoreException;

    Collection<CertificateInfo> saveCertificate(String alias, InputStream certificateData,
            BiConsumer<String, String> progressListener) throws GeneralSecurityException, IOException;

    void deleteCertificate(String alias) throws GeneralSecurityException, IOException;
}
