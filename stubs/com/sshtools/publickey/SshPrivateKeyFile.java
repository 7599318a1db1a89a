// Replacement of the Maverick SSH library's SshPrivateKeyFile: decodes the key with Apache MINA SSHD's key loaders.
package com.sshtools.publickey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

import com.maverick.ssh.components.SshKeyPair;

/** A private key text, made by {@link SshPrivateKeyFileFactory#parse}. */
public class SshPrivateKeyFile {
    private static final String ENCRYPTED_PKCS8_BEGIN = "-----BEGIN ENCRYPTED PRIVATE KEY-----";
    private static final String ENCRYPTED_PKCS8_END = "-----END ENCRYPTED PRIVATE KEY-----";

    private final byte[] data;

    SshPrivateKeyFile(byte[] data) {
        this.data = data;
    }

    /**
     * Decodes the key.
     *
     * @param passphrase the passphrase of an encrypted key; ignored for an unencrypted one
     * @throws InvalidPassphraseException if the key is encrypted and cannot be decrypted with the passphrase
     * @throws IOException if the key cannot be read
     */
    public SshKeyPair toKeyPair(String passphrase) throws IOException, InvalidPassphraseException {
        byte[] text = data;
        String pem = new String(data, StandardCharsets.US_ASCII);
        if (pem.contains(ENCRYPTED_PKCS8_BEGIN)) {
            text = decryptPkcs8(pem, passphrase);
        }
        AtomicBoolean encrypted = new AtomicBoolean();
        FilePasswordProvider passwords = (session, resource, retryIndex) -> {
            encrypted.set(true);
            return passphrase;
        };
        KeyPair pair;
        try (InputStream in = new ByteArrayInputStream(text)) {
            Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("private key"),
                    in, passwords);
            Iterator<KeyPair> it = pairs == null ? null : pairs.iterator();
            pair = it != null && it.hasNext() ? it.next() : null;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            if (encrypted.get()) {
                throw new InvalidPassphraseException("The passphrase does not decrypt the private key", e);
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Cannot read the private key: " + e.getMessage(), e);
        }
        if (pair == null || pair.getPrivate() == null || pair.getPublic() == null) {
            throw new IOException("No private key found");
        }
        PublicKey publicKey = pair.getPublic();
        return new SshKeyPair(pair.getPrivate(), () -> publicKey);
    }

    /**
     * MINA reads encrypted PKCS#8 only with BouncyCastle, so it is decrypted here with the JDK and
     * handed to MINA as an unencrypted PKCS#8 text.
     */
    private static byte[] decryptPkcs8(String pem, String passphrase) throws IOException, InvalidPassphraseException {
        int start = pem.indexOf(ENCRYPTED_PKCS8_BEGIN) + ENCRYPTED_PKCS8_BEGIN.length();
        int end = pem.indexOf(ENCRYPTED_PKCS8_END, start);
        if (end < 0) {
            throw new IOException("Incomplete encrypted PKCS#8 private key");
        }
        EncryptedPrivateKeyInfo info;
        try {
            info = new EncryptedPrivateKeyInfo(Base64.getMimeDecoder().decode(pem.substring(start, end)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid encrypted PKCS#8 private key", e);
        }
        byte[] der;
        try {
            String algorithm = info.getAlgName();
            if ("PBES2".equals(algorithm) || "1.2.840.113549.1.5.13".equals(algorithm)) {
                algorithm = info.getAlgParameters().toString(); // e.g. PBEWithHmacSHA256AndAES_256
            }
            if (passphrase == null || passphrase.isEmpty()) {
                throw new InvalidPassphraseException("The private key is encrypted and no passphrase was given", null);
            }
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(passphrase.toCharArray())),
                    info.getAlgParameters());
            der = info.getKeySpec(cipher).getEncoded();
        } catch (InvalidKeySpecException e) {
            throw new InvalidPassphraseException("The passphrase does not decrypt the private key", e);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt the PKCS#8 private key: " + e.getMessage(), e);
        }
        String plain = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END PRIVATE KEY-----\n";
        return plain.getBytes(StandardCharsets.US_ASCII);
    }
}
