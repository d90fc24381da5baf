/*
 * Keeps up to 15 recently opened files in memory, newest first, loaded from Config's recent file
 * when the class is first used. Each line holds a path and a page separated by a tab. add changes
 * only the list; save rewrites the whole file in list order.
 */
package com.norrolin.bcview;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class RecentFiles {
    static ArrayList<BCFile> files;

    static {
        files = new ArrayList<>(15);

        File recentFile = Config.getRecentFile();

        try {
            if (recentFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(recentFile))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split("\t");

                        // Lines without exactly one tab are skipped, and a page that is not a
                        // number falls back to 0.
                        if (parts.length == 2) {
                            int page;
                            try {
                                page = Integer.parseInt(parts[1]);
                            } catch (NumberFormatException e) {
                                page = 0;
                            }

                            files.add(new BCFile(parts[0], page, true));
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list itself, so callers' changes appear in it and in the next save.
     */
    public static ArrayList<BCFile> getList() {
        return files;
    }

    public static boolean save() {
        File recentFile = Config.getRecentFile();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(recentFile, false))) {
            for (BCFile file : files) {
                writer.write(file.getPath());
                writer.write("\t");
                writer.write(String.valueOf(file.getPage()));
                writer.newLine();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void add(BCFile file) {
        // The last entry is dropped only when the list is full and the file is new; re-adding a
        // listed file just moves it, so the list stays at 15. Matching uses BCFile's equals.
        if (files.size() >= 15 && !files.contains(file)) {
            //remove last
            files.remove(files.size() - 1);
        }

        //if file is already in list, remove it
        int index = files.indexOf(file);
        if (index >= 0) {
            files.remove(index);
        }

        // A fresh copy is stored, so later setPage calls on the caller's object leave the listed
        // entry unchanged.
        file = new BCFile(file.getPath(), file.getPage(), true);
        files.add(0, file);
    }
}
