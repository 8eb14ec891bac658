/*
 * String helpers for building file paths and names. None of them inserts separators or dots, so
 * callers pass those inside the parts.
 */
package app.common.util.text;

public class PathUtils {

    public static StringBuilder newPathBuilder(String root) {
        // The builder starts out holding root, so later appends extend it directly.
        return new StringBuilder(root);
    }

    /**
     * Joins the parts as given, separators included by the caller.
     */
    public static String joinPath(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Parts are appended raw: joinPath("out", "/", "scan.txt") gives "out/scan.txt", and
            // no parts give "".
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The file name for a base name and an extension, or null when there is no base name.
     */
    public static String findFileName(String name, String extension) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // The extension must carry its own dot: ("scan", ".jpg") gives "scan.jpg".
        return name + extension;
    }
}
