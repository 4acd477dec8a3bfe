/*
 * Unchecked exception for theme errors, offering message, message-with-cause and cause-only
 * constructors.
 */
package app.error;

public final class ThemeException extends RuntimeException {
    public ThemeException(String msg) {
        super(msg);
    }

    public ThemeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ThemeException(Throwable cause) {
        super(cause);
    }
}
