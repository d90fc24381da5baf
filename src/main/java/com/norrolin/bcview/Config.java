package com.norrolin.bcview;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Where BC View keeps its files, and the addresses it talks to. Downloaded files live in the data
 * dir; the app's own files (settings, hashes, recent list, to-download list, level order) beside it.
 */
public class Config {
    public static final String KEY = "BCView!Settings#";
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // The company's server; -Dbcview.server=URL points the app at another one.
    static String serverUrl = System.getProperty("bcview.server", "http://127.0.0.1:8080/");
    // MainActivity's internet check connects to this host's DNS port.
    static String internetCheckHost = System.getProperty("bcview.internetCheckHost", "8.8.8.8");

    private static String filesDir;

    public static void setFilesDir(String path) {
        filesDir = path;
    }

    public static File getDataDir() {
        return new File(filesDir, "data");
    }

    public static File getAnswerKeysDir() {
        return new File(getDataDir(), "AnswerKeys");
    }

    public static File getHashFile() {
        return new File(filesDir, "hashes.txt");
    }

    public static File getRecentFile() {
        return new File(filesDir, "recent.txt");
    }

    public static File getSettingsFile() {
        return new File(filesDir, "settings.txt");
    }

    public static File getToDownloadFile() {
        return new File(filesDir, "todownload.txt");
    }

    public static File getLevelOrderFile() {
        return new File(filesDir, "levelorder.txt");
    }
}
