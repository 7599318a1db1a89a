// Replacement of the Maverick SSH library's KBIPrompt: one keyboard-interactive prompt relayed by Apache MINA SSHD's client.
package com.maverick.ssh2;

/** One prompt of a keyboard-interactive round, with the answer given to it. */
public class KBIPrompt {
    private final String prompt;
    private final boolean echo;
    private String response;

    KBIPrompt(String prompt, boolean echo) {
        this.prompt = prompt;
        this.echo = echo;
    }

    public String getPrompt() {
        return prompt;
    }

    /** @return whether the answer may be shown while typed */
    public boolean echo() {
        return echo;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
