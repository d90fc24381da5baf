package com.norrolin.bcview;

import java.io.File;

/** A file or folder of the answer keys, with the page it was last read at. */
public class BCFile extends File {
    private int page;
    private final boolean recent;

    public BCFile(String path) {
        this(path, 0, false);
    }

    public BCFile(String path, int page, boolean recent) {
        super(path);
        this.page = page;
        this.recent = recent;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public BCFile[] listFiles() {
        File[] files = super.listFiles();
        if (files == null)
            return null;

        BCFile[] bcFiles = new BCFile[files.length];
        for (int i = 0; i < files.length; i++) {
            bcFiles[i] = new BCFile(files[i].getPath());
        }
        return bcFiles;
    }

    // The lists show the name without its extension; a recent entry also shows the folders it lies
    // in under the answer keys, so that files of different folders are told apart.
    @Override
    public String toString() {
        String name = Util.getFilenameWithoutExt(getName());
        if (!recent)
            return name;

        String path = getPath();
        return path.substring(Config.getAnswerKeysDir().getPath().length() + 1, path.length() - getName().length()) + name;
    }
}
