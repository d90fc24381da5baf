/*
 * Wraps the app's HTTP calls and its tab-separated list files. Every request is Config.serverUrl
 * with a query appended, and the query's values are percent-encoded. Settings requests hand the
 * JSON body to Settings.load and save the result when an id came back. The server's file list is
 * parsed the same way as the local hash and to-download files, into insertion-ordered maps, and
 * downloads stream the response body into a file. Failures come back as a State, null or false
 * rather than as exceptions.
 */
package com.norrolin.bcview;

import android.content.Context;
import android.net.Uri;
import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the company's server at Config.serverUrl, and keeps the hash and to-download files:
 * one "name TAB hash" a line, names relative to the data dir, as the server lists its files.
 */
public class Api {

    public static State newInstall(Context context, String installKey) {
        return loadSettings("install?key=" + encode(installKey));
    }

    public static State checkInstall(Context context, String id) {
        return loadSettings("check?id=" + encode(id));
    }

    // The server answers with the install's settings as JSON (id, iv, pw, status); a refused key
    // brings no install to save.
    private static State loadSettings(String query) {
        try {
            // No request is sent until getResponseCode(), so an unreachable server throws there
            // and ends as ConnectionError.
            HttpURLConnection connection = connect(query);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return State.ServerError;

            if (!Settings.load(new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))))
                return State.CommunicationError;
        } catch (IOException e) {
            return State.ConnectionError;
        }

        if (Settings.getId() != null)
            Settings.save();
        return Settings.getState();
    }

    /** The server's files, name to hash, in its order; null when the list can't be had. */
    public static LinkedHashMap<String, String> getFileList(String installId) {
        try {
            HttpURLConnection connection = connect("list?id=" + encode(installId));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            return readEntries(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    public static void downloadLevelOrder(String installId) {
        download("levels?id=" + encode(installId), Config.getLevelOrderFile());
    }

    /** Downloads one of the server's files into the data dir; null when it fails. */
    public static File downloadFile(String installId, String filename) {
        File file = new File(Config.getDataDir(), filename);
        // Names may hold folders, such as AnswerKeys/Level 1/Key.pdf, so the folders under the
        // data dir are made first.
        file.getParentFile().mkdirs();
        return download("file?id=" + encode(installId) + "&name=" + encode(filename), file) ? file : null;
    }

    private static boolean download(String query, File file) {
        try {
            HttpURLConnection connection = connect(query);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until the stream ends; try-with-resources closes both
                // streams before true is returned.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpURLConnection connect(String query) throws IOException {
        // The query is appended as is, so serverUrl must end with a slash.
        return (HttpURLConnection) new URL(Config.serverUrl + query).openConnection();
    }

    private static String encode(String value) {
        // Uri.encode escapes every character but letters, digits and _-!.~'()*, so a folder slash
        // is sent escaped: "AnswerKeys/a b.pdf" becomes "AnswerKeys%2Fa%20b.pdf".
        return Uri.encode(value);
    }

    /** A missing file reads as empty. */
    public static HashMap<String, String> readHashFile(File file) {
        try {
            // For a missing file, FileReader throws FileNotFoundException, which is an
            // IOException.
            return readEntries(new FileReader(file));
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    private static LinkedHashMap<String, String> readEntries(Reader in) throws IOException {
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(in)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty parts, so "name\t" gives one part and is skipped, and
                // so is "a\tb\tc" with three parts; a repeated name keeps its first position but
                // takes the last hash.
                String[] parts = line.split("\t");
                if (parts.length == 2)
                    entries.put(parts[0], parts[1]);
            }
        }
        return entries;
    }

    public static boolean writeHashFile(Map<String, String> hashes) {
        return writeEntries(Config.getHashFile(), hashes);
    }

    public static boolean writeToDownloadFile(Map<String, String> toDownload) {
        return writeEntries(Config.getToDownloadFile(), toDownload);
    }

    private static boolean writeEntries(File file, Map<String, String> entries) {
        // Passing false truncates the file, so the map replaces the whole list; names and hashes
        // must hold no tab or line break to read back the same.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                writer.write(entry.getKey() + "\t" + entry.getValue());
                writer.newLine();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
