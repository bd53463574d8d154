package com.ralvono.common.utils;

import java.io.File;

public class FileUtil {

    /**
     * Creates the folder (and its parents) if it does not exist.
     */
    public static boolean initDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes the folder with everything inside.
     */
    public static boolean deleteFolder(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
