/*
 * Static helpers: a network check, a Base64 MD5 of a file, filename parsing, a recursive file
 * listing and bottom-up removal of empty folders.
 */
package com.norrolin.bcview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Util {
    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public static String calculateMD5(File updateFile) {
        // Returns null when MD5 is unavailable or the file cannot be opened, but a read error is
        // thrown as a RuntimeException.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while( (read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            return Base64.encodeToString(md5sum,Base64.NO_WRAP);
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getFilename(String path) {
        File f = new File(path);
        return f.getName();
    }

    public static String getFilenameWithoutExt(String filename) {
        int indexSlash = filename.lastIndexOf("/");
        int indexDot = filename.lastIndexOf(".");

        // Strips only when a dot follows the last slash and is not the first character: "/a/b.pdf"
        // gives "b", while "/a/notes" comes back whole.
        if (indexDot > 0 && indexDot > indexSlash) {
            indexSlash++;
            filename = filename.substring(indexSlash, indexDot);
        }

        return filename;
    }

    public static ArrayList<File> getFiles(File directory) {
        // Returns null for a missing path or a plain file; otherwise it returns every file beneath
        // it, depth first, with folders left out.
        if (directory.exists() && directory.isDirectory()) {
            return getFilesHelper(directory);
        } else {
            return null;
        }
    }

    private static ArrayList<File> getFilesHelper(File directory) {
        File files[] = directory.listFiles();
        ArrayList<File> flist = new ArrayList<>();
        if (files == null) {
            return flist;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                flist.addAll(getFilesHelper(f));
            } else {
                flist.add(f);
            }
        }

        return flist;
    }

    /**
     * Returns the total bytes beneath directory, handling children first so that a folder whose
     * subfolders were removed can go too. delete succeeds only on a truly empty folder, so a
     * folder holding only zero-length files stays.
     */
    public static long deleteEmptyFolders(File directory) {
        File[] files = directory.listFiles();
        long size = 0;

        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? deleteEmptyFolders(file) : file.length();
            }

            if (size == 0) {
                directory.delete();
            }
        }

        return size;
    }
}
