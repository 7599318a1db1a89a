// Replacement of the Maverick SSH library's SshPrivateKeyFileFactory: recognises private key texts with Apache MINA SSHD's key loaders.
package com.sshtools.publickey;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.util.io.IoUtils;
import org.apache.sshd.common.util.security.SecurityUtils;

/** Reads private key files. */
public final class SshPrivateKeyFileFactory {
    private SshPrivateKeyFileFactory() {
    }

    /**
     * @param data an OpenSSH or PEM (PKCS#1 / PKCS#8) private key text
     * @throws IOException if the data is no private key format MINA can read
     */
    public static SshPrivateKeyFile parse(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("No private key data");
        }
        List<String> lines = IoUtils.readAllLines(new StringReader(new String(data, StandardCharsets.UTF_8)));
        boolean known;
        try {
            known = SecurityUtils.getKeyPairResourceParser()
                    .canExtractKeyPairs(NamedResource.ofName("private key"), lines);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read the private key: " + e.getMessage(), e);
        }
        if (!known) {
            throw new IOException("Unsupported private key format");
        }
        return new SshPrivateKeyFile(data.clone());
    }
}
