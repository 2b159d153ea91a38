/*
 * Checked exception pairing a message and optional cause with an integer code; every constructor
 * delegates to Exception, then sets the code.
 */
package app.errors;

public class CodedException extends Exception
{
    // -1 when no code was given
    private int code;

    public CodedException(final String message) {
        super(message);
        this.code = -1;
    }

    public CodedException(final String message, final int code) {
        super(message);
        this.code = code;
    }

    public CodedException(final String message, final Throwable cause) {
        super(message, cause);
        this.code = -1;
    }

    public CodedException(final String message, final Throwable cause, final int code) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Exception derives the message from the cause's toString, or null when the cause is null.
     */
    public CodedException(final Throwable cause) {
        super(cause);
        this.code = -1;
    }
}
