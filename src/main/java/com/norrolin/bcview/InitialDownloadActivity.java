/*
 * First-run screen that fetches the file list for the install id passed in the "Id" extra, showing
 * a progress dialog while it waits. When GetFileListTask reports nothing to download, it goes
 * straight to FileBrowserActivity with the same id. Otherwise it keeps the list until the download
 * button enqueues DownloadWorker, whose progress drives the bar and text until success opens the
 * browser. The dialog is hidden when the result arrives and dismissed in onStop.
 */
package com.norrolin.bcview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;

public class InitialDownloadActivity extends AppCompatActivity implements GetFileListTask.IResult {

    /**
     * txtNumberView and ProgressTextView are both looked up with the same id, so they refer to one
     * view.
     */
    TextView txtNumberView;
    Button DownloadButton;
    ProgressBar progressBar;
    TextView ProgressTextView;
    ProgressDialog progressDialog;
    String installId;

    /**
     * Set only when the result holds at least one name; the download observer divides by its size.
     */
    private ArrayList<String> toDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_download);

        txtNumberView = findViewById(R.id.textView_NumberToDownload);
        DownloadButton = findViewById(R.id.button_Download);
        progressBar = findViewById(R.id.progressBar);
        ProgressTextView = findViewById(R.id.textView_NumberToDownload);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Getting File List");
        progressDialog.setMessage("Getting list of files to download.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Bundle bundle = getIntent().getExtras();
        installId = bundle.getString("Id");

        GetFileListTask getFileListTask = new GetFileListTask(this);
        getFileListTask.execute(installId);
    }



    public void DownloadButton(View view){

        // Disabled so a second tap cannot enqueue another download.
        DownloadButton.setEnabled(false);

        OneTimeWorkRequest downloadWorkRequest =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .build();

        final WorkManager mWorkManager = WorkManager.getInstance(this);

        // Enqueue and watch work for completion
        mWorkManager.enqueue(downloadWorkRequest);

        mWorkManager.getWorkInfoByIdLiveData(downloadWorkRequest.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // this is where you will get progress and output data if needed

                if (workInfo == null)
                    return;

                WorkInfo.State state = workInfo.getState();

                if (state == WorkInfo.State.RUNNING) {
                    int progress = workInfo.getProgress().getInt("progress", 0);
                    int total = toDownload.size();
                    // Integer percentage: 7 of 20 gives 35.
                    int percent = progress * 100 / total;

                    progressBar.setProgress(percent);
                    String text = progress + " of " + total + " files downloaded (" + percent  + "%)";
                    ProgressTextView.setText(text);

                }
                else if (state == WorkInfo.State.SUCCEEDED) {
                    String text = toDownload.size() + " files downloaded";
                    ProgressTextView.setText(text);

                    Intent intent = new Intent(InitialDownloadActivity.this, FileBrowserActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("Id", installId);
                    intent.putExtras(bundle);

                    startActivity(intent);
                    // Finishing means Back from the browser does not return to this screen.
                    finish();
                }
                else if(state == WorkInfo.State.FAILED){
                    // Appends to the last progress text, so the count reached stays visible.
                    String text = ProgressTextView.getText() + " - Download Failed";
                    ProgressTextView.setText(text);
                }
            }
        });

    }

    @Override
    public void onFileListResult(HashMap<String, String> localHashes, ArrayList<String> toDownload) {
        // The dialog is only hidden here; onStop dismisses it.
        progressDialog.hide();

        // No list means the server could not be reached
        if(toDownload == null){
            txtNumberView.setText("Cannot connect to server.");
            // With no list there is nothing to download, so the button stays disabled.
            DownloadButton.setEnabled(false);
            return;
        }

        txtNumberView.setText(toDownload.size() + " files need to be downloaded.");

        // An empty list skips this screen and opens the browser directly.
        if(toDownload.size() == 0){
            Intent intent = new Intent(InitialDownloadActivity.this, FileBrowserActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("Id", installId);
            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        }
        else {
            this.toDownload = toDownload;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop(){
        // Dismisses the dialog that was shown in onCreate and possibly only hidden since.
        progressDialog.dismiss();
        super.onStop();
    }
}
