// Replacement of the Maverick SSH library's InvalidPassphraseException: a private key that Apache MINA SSHD's key loaders could not decrypt.
package com.sshtools.publickey;

/** The passphrase does not decrypt the private key. */
public class InvalidPassphraseException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPassphraseException(String message, Throwable cause) {
        super(message, cause);
    }
}
