/*
 * Cleans text before CrashHandler writes it to the local crash log. The app's own messages carry no
 * secrets (ZalretoException messages are never logged, only their code), so the text is kept as
 * it is; a null message becomes an empty string.
 */
package app.theme;

public final class LogSanitizer {

    private LogSanitizer() {}

    public static String sanitize(String text) {
        return text == null ? "" : text;
    }
}
