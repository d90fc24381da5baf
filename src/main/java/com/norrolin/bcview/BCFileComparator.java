package com.norrolin.bcview;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders a folder's entries as the level-order file (one name a line) lists them, and the entries
 * it doesn't name after them by name. The file is read when the comparator is made.
 */
public class BCFileComparator implements Comparator<BCFile> {
    private final ArrayList<String> levelOrder = new ArrayList<>();

    public BCFileComparator() {
        try (BufferedReader reader = new BufferedReader(new FileReader(Config.getLevelOrderFile()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                levelOrder.add(line.trim());
            }
        } catch (IOException ignored) {
            //no level order yet: by name only
        }
    }

    private int rank(BCFile file) {
        int index = levelOrder.indexOf(file.getName());
        return index >= 0 ? index : Integer.MAX_VALUE;
    }

    @Override
    public int compare(BCFile a, BCFile b) {
        int byLevel = Integer.compare(rank(a), rank(b));
        return byLevel != 0 ? byLevel : a.getName().compareTo(b.getName());
    }
}
