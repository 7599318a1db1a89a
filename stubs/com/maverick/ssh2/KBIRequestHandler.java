// Replacement of the Maverick SSH library's KBIRequestHandler: answers keyboard-interactive prompts relayed by Apache MINA SSHD's client.
package com.maverick.ssh2;

/** Answers the prompts of a keyboard-interactive authentication round. */
public interface KBIRequestHandler {
    /**
     * @param name the name the server gave the round (may be empty)
     * @param instruction the server's instruction (may be empty)
     * @param prompts the prompts; set a response on each
     * @return true when answered, false to cancel the authentication
     */
    boolean showPrompts(String name, String instruction, KBIPrompt[] prompts);
}
