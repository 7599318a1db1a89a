// Stand-in for the host platform's API: a technical error; the flag tells whether the operation may be retried.
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException {
    private static final long serialVersionUID = 1L;
    private final boolean retryable;

    public TechnicalException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public TechnicalException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    public TechnicalException(Throwable cause, boolean retryable) {
        super(cause);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
