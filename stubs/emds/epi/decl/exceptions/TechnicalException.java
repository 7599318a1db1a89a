// Stand-in for the host platform's API: a technical error; the flag tells whether a retry may help (the stand-in does not retry).
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException {
    private static final long serialVersionUID = 1L;
    public TechnicalException(String message, boolean retryable) {
        super(message);
    }

    public TechnicalException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
    }

    public TechnicalException(Throwable cause, boolean retryable) {
        super(cause);
    }
}
