/*
 * Compares the server's file list for an install id with the locally stored hashes and brings the
 * data directory into line in the background. Server entries that are missing locally or have a
 * different hash go into a download map. Local entries absent from the server list are renamed to
 * a pending download with the same hash, or else deleted. It then saves the hash map and the
 * download list, removes empty folders under the answer-keys directory, and calls
 * Api.downloadLevelOrder. onPostExecute passes the caller the download names, or null when the
 * server list could not be fetched.
 */
package com.norrolin.bcview;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetFileListTask extends AsyncTask<String, Void, Boolean> {

    private HashMap<String, String> localHashes;
    private HashMap<String, String> toDownload;
    private ArrayList<String> toDelete;
    private HashMap<String, String> toMove;
    private IResult fileListUpdate;

    public interface IResult{
        void onFileListResult(HashMap<String, String> localHashes, ArrayList<String> toDownload);
    }

    public GetFileListTask(IResult fileListUpdate){
        this.fileListUpdate = fileListUpdate;
        toDownload = new HashMap<>();
        toDelete = new ArrayList<>();
        toMove = new HashMap<>();
    }

    @Override
    protected Boolean doInBackground(String... id) {
        String installId = id[0];

        LinkedHashMap<String, String> installHashes = Api.getFileList(installId);
        // Local hashes are read before the null check so that a failed result still passes them to
        // the caller.
        localHashes = Api.readHashFile(Config.getHashFile());

        if(installHashes == null){
            return false;
        }

        File rootDir = Config.getDataDir();

        int newFileCount = 0;
        for (Map.Entry<String, String> entry : installHashes.entrySet()) {
            String filename = entry.getKey();
            String hash = entry.getValue();

            // Server names whose resolved path falls outside the data directory are skipped
            // entirely.
            if (!isInsideDir(rootDir, new File(rootDir, filename))) {
                continue;
            }

            boolean isNewFile = !localHashes.containsKey(filename);

            if (isNewFile) {
                newFileCount++;
                toDownload.put(filename, hash);
            } else {
                String localHash = localHashes.get(filename);
                if (!hash.equals(localHash)) {
                    toDownload.put(filename, hash);
                }
            }
        }

        // Some local files are no longer in the install list: move or delete them
        if(localHashes.size() + newFileCount > installHashes.size()) {
            // Runs only when local plus new entries outnumber server entries, which means some
            // local entries are no longer listed. For example, 10 local plus 2 new against 11 on
            // the server gives 12 > 11.
            for (Map.Entry<String, String> localFileEntry : localHashes.entrySet()) {
                String localFilename = localFileEntry.getKey();
                String localHash = localFileEntry.getValue();

                boolean isFileForMove = !installHashes.containsKey(localFilename);
                boolean toDeleteFile = isFileForMove;

                if(isFileForMove) {
                    // A stale local file whose hash equals a pending download is moved to that
                    // path instead of being downloaded again; the first match in HashMap order is
                    // used.
                    for (Map.Entry<String, String> downloadFileEntry : toDownload.entrySet()) {
                        String downloadHash = downloadFileEntry.getValue();
                        if (localHash.equals(downloadHash)) {
                            String downloadFile = downloadFileEntry.getKey();
                            toMove.put(localFilename, downloadFile);
                            toDeleteFile = false;
                            break;
                        }
                    }

                    if(toDeleteFile){
                        toDelete.add(localFilename);
                    }
                }
            }
        }

        HashSet<File> parentFolders = new HashSet<>();

        if(toDelete.size() > 0){
            for (String filename : toDelete) {
                File fileToDelete = new File(rootDir, filename);

                if(isInsideDir(rootDir, fileToDelete) && fileToDelete.exists())
                    fileToDelete.delete();

                // The hash entry is dropped even when the file did not exist.
                localHashes.remove(filename);

                parentFolders.add(fileToDelete.getParentFile());
            }
        }

        for (Map.Entry<String, String> moveFileEntry : toMove.entrySet()) {
            String moveFromFilename = moveFileEntry.getKey();
            String moveToFilename = moveFileEntry.getValue();

            File moveFromFile = new File(rootDir, moveFromFilename);
            File moveToFile = new File(rootDir, moveToFilename);
            if(isInsideDir(rootDir, moveFromFile) && isInsideDir(rootDir, moveToFile) && moveFromFile.exists()){
                File moveToDir = moveToFile.getParentFile();
                if(!moveToDir.exists())
                    moveToDir.mkdirs();

                // An existing file at the destination is deleted first so the rename can take its
                // place.
                if(moveToFile.exists()) {
                    moveToFile.delete();
                }

                // Only a successful rename removes the download and copies the hash to the new
                // name.
                if(moveFromFile.renameTo(moveToFile)) {

                    toDownload.remove(moveToFilename);
                    localHashes.put(moveToFilename, localHashes.get(moveFromFilename));
                }

            }

            // The source's hash entry is removed whether or not the move happened.
            localHashes.remove(moveFromFilename);
        }

        Api.writeHashFile(localHashes);
        Api.writeToDownloadFile(toDownload);

        Util.deleteEmptyFolders(Config.getAnswerKeysDir());

        Api.downloadLevelOrder(installId);

        return true;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a sibling such as "/x/data2" from matching "/x/data". An IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if(result) {
            // The names come from the HashMap's keys, so they are in hash order, not server order.
            ArrayList<String> toDownloadArray = new ArrayList<>(toDownload.keySet());
            fileListUpdate.onFileListResult(localHashes, toDownloadArray);
        }
        else {
            fileListUpdate.onFileListResult(localHashes, null);
        }
    }
}
