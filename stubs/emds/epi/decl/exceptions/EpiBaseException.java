// Stand-in for the host platform's API: the checked base exception of the platform.
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public EpiBaseException(String message) {
        super(message);
    }

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public EpiBaseException(Throwable cause) {
        super(cause);
    }
}
