/*
 * Cleans text before CrashHandler writes it to the local crash log. Exception messages and printed
 * traces can carry what the client sent or holds: the session token, passwords and reset codes (as
 * key=value or JSON "key":"value") and e-mail addresses. Their values are masked and the rest of
 * the text is kept; a null message becomes an empty string.
 */
package app.theme;

import java.util.regex.Pattern;

public final class LogSanitizer {

    private static final Pattern SECRET_VALUE = Pattern.compile(
            "(?i)\\b(token|password|new_?password|code)(\"?\\s*[:=]\\s*\"?)[^\"\\s,;&}\\]]+");
    // Starts only where a run of its characters starts (or where the last match ended), so each
    // run is scanned once and long words take linear time.
    private static final Pattern EMAIL = Pattern.compile(
            "(?:\\G|(?<![A-Za-z0-9._%+-]))[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    private LogSanitizer() {}

    public static String sanitize(String text) {
        if (text == null) return "";
        String masked = SECRET_VALUE.matcher(text).replaceAll("$1$2***");
        return EMAIL.matcher(masked).replaceAll("***");
    }
}
