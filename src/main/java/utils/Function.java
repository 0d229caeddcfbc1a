package utils;

import java.io.File;

/**
 * String and file helpers used by the screens.
 */
public class Function {

    public static String[] Split(String str, String delimiter) {
        return Globarvar.Split(str, delimiter);
    }

    /**
     * Deletes a file, or a folder with everything under it.
     */
    public void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
}
