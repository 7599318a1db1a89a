// Replacement of the Maverick SSH library's LicenseManager: the SSH work is handed on to Apache MINA SSHD, and no licence is ever accepted here.
package com.maverick.ssh;

/** Licence installation. No licence is valid for this replacement, so every one is refused. */
public final class LicenseManager {
    private LicenseManager() {
    }

    /**
     * Always refuses the licence.
     *
     * @throws SshException always, with reason {@link SshException#LICENSE_REFUSED}
     */
    public static void addLicense(String license) throws SshException {
        throw new SshException("The licence cannot be installed: no licence is valid for this SSH library",
                SshException.LICENSE_REFUSED);
    }
}
