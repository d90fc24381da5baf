package com.norrolin.bcview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.HashMap;

/**
 * Downloads the files of the to-download file into the data dir. Before each file, progress
 * "progress" is the number of files done; each downloaded file's hash goes into the hash file.
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        HashMap<String, String> toDownload = Api.readHashFile(Config.getToDownloadFile());
        HashMap<String, String> hashes = Api.readHashFile(Config.getHashFile());

        int done = 0;
        try {
            for (String filename : toDownload.keySet()) {
                setProgressAsync(new Data.Builder().putInt("progress", done++).build()).get();

                File file = Api.downloadFile(Settings.getId(), filename);
                if (file == null)
                    return Result.failure();

                hashes.put(filename, Util.calculateMD5(file));
                Api.writeHashFile(hashes);
            }
        } catch (Exception e) {
            return Result.failure();
        }

        Api.writeToDownloadFile(new HashMap<>());
        return Result.success();
    }
}
