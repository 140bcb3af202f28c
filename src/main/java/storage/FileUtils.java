package storage;

import java.io.File;

/**
 * File system helpers.
 */
public final class FileUtils {

    /**
     * Deletes the directory with everything in it. True when nothing is left under that path,
     * which includes a path that never existed.
     */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
