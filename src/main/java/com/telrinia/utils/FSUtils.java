package com.telrinia.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File system helpers for the index creator
 *
 */
public class FSUtils
{
    /**
     * Empties dir, going into its subfolders when recursive is true; dir itself stays.
     */
    public static void removeFiles(File dir, boolean recursive)
    {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                if (recursive) {
                    removeFiles(f, true);
                    f.delete();
                }
            } else {
                f.delete();
            }
        }
    }

    /**
     * Copies the bytes of one file to another.
     */
    public static void copyFile(File from, File to) throws IOException
    {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
