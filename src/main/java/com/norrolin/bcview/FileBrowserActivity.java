/*
 * Shows the answer-key folders in four linked list columns, plus a list of recently opened files,
 * and opens any entry that is not a folder in PDFViewerActivity. onCreate reads the install id,
 * applies the stored API state, loads the stored hashes and recent files, and fills the first
 * column from the answer-keys directory. Each column's folder click fills the next column. An
 * install-key check runs at once and an update check runs three seconds later on the main thread;
 * onResume repeats them once an hour or four hours have passed. An update check runs
 * GetFileListTask, and its onFileListResult offers to enqueue DownloadWorker, reporting progress
 * in txtStatus.
 */
package com.norrolin.bcview;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FileBrowserActivity extends AppCompatActivity implements GetFileListTask.IResult {

    ListView listView1;
    ListView listView2;
    ListView listView3;
    ListView listView4;
    ListView recentListView;
    ArrayAdapter<BCFile> adapterRecent;

    TextView txtStatus;

    BCFile rootFile;
    ArrayAdapter<BCFile> adapter1;
    ArrayAdapter<BCFile> adapter2;
    ArrayAdapter<BCFile> adapter3;
    ArrayAdapter<BCFile> adapter4;
    String installId;
    /**
     * Map of relative data-file path to hash, loaded in onCreate and replaced as a whole by
     * HashAllFilesTask from its background thread.
     */
    HashMap<String, String> hashes;
    ArrayList<BCFile> recents;

    /**
     * Names returned by the last successful file-list check; the download observer indexes into
     * the list it was given.
     */
    ArrayList<String> toDownload;

    /**
     * Position of the folder last chosen in the third column, or -1 when none is chosen; a
     * second-column click reuses it to keep the fourth column open.
     */
    int selectedItem3 = -1;
    /**
     * Both check times start at creation, so the first onResume right after onCreate does not
     * trigger a second check.
     */
    Date lastInstallCheck = new Date();
    Date lastUpdateCheck = new Date();

    BCFileComparator bcFileComparator = new BCFileComparator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("1.4.2");


        Bundle extras = getIntent().getExtras();
        // Assumes the launching intent carries extras with an "Id" string, as
        // InitialDownloadActivity supplies; without extras this line throws.
        installId = extras.getString("Id");

        // Applies the stored state before the network check so the overlay is correct at once;
        // InstallKeyCheckTask later overwrites it.
        onApiState(Settings.getState());

        hashes = Api.readHashFile(Config.getHashFile());

        recents = RecentFiles.getList();

        listView1 = findViewById(R.id.list1);
        listView2 = findViewById(R.id.list2);
        listView3 = findViewById(R.id.list3);
        listView4 = findViewById(R.id.list4);
        recentListView = findViewById(R.id.listRecent);
        txtStatus = findViewById(R.id.txtStatus);

        // The adapter is backed directly by the recents list, so removing from recents and calling
        // notifyDataSetChanged updates the column.
        adapterRecent = new ArrayAdapter<>(this, R.layout.foldertext, recents);
        recentListView.setAdapter(adapterRecent);
        recentListView.setOnItemClickListener((parent, view, position, id) -> {
            BCFile file = adapterRecent.getItem(position);
            // A recent entry whose file no longer exists is removed on click instead of opened;
            // the list is only saved later in onActivityResult.
            if(file.exists())
                OpenPDF(file);
            else{
                recents.remove(position);
                adapterRecent.notifyDataSetChanged();
            }
        });

        // Creates the root directory if needed so that listFiles has a directory to read.
        rootFile = new BCFile(Config.getAnswerKeysDir().getPath());
        if(!rootFile.exists())
            rootFile.mkdirs();

        BCFile[] dirContents = rootFile.listFiles();

        adapter1 = new ArrayAdapter<>(this, R.layout.foldertext);
        adapter2 = new ArrayAdapter<>(this, R.layout.foldertext);
        adapter3 = new ArrayAdapter<>(this, R.layout.foldertext);
        adapter4 = new ArrayAdapter<>(this, R.layout.foldertext);
        listView1.setAdapter(adapter1);
        listView2.setAdapter(adapter2);
        listView3.setAdapter(adapter3);
        listView4.setAdapter(adapter4);


        // list the directory contents
        adapter1.addAll(dirContents);

        // Register the click listeners with the list views

        listView1.setOnItemClickListener((parent, view, position, id) -> {

            BCFile folder = OnClickHandler(parent, position);
            if (folder != null) {
                // Choosing a top-level folder resets every deeper column and forgets the
                // third-column selection before the second column is filled.
                selectedItem3 = -1;
                adapter2.clear();
                adapter3.clear();
                adapter4.clear();
                listView2.setAdapter(adapter2);

                BCFile[] subContents = folder.listFiles();
                Arrays.sort(subContents, bcFileComparator);
                adapter2.addAll(subContents);
            }
        });

        listView2.setOnItemClickListener((parent, view, position, id) -> {

            BCFile folder = OnClickHandler(parent, position);
            if (folder != null) {
                BCFile[] subContents = folder.listFiles();
                Arrays.sort(subContents, bcFileComparator);

                // The fourth column is always emptied first, then either refilled from the
                // matching folder or left empty.
                adapter4.clear();

                // Compares the remembered third-column entry with the same position in the newly
                // chosen folder. If the names still match and it is a folder, the fourth column is
                // refilled with its sorted contents; otherwise the fourth column stays empty and
                // nothing is remembered. The comparison reads adapter3, so it must run before
                // adapter3 is cleared and refilled below.
                if (selectedItem3 >= 0 && subContents.length > selectedItem3 && subContents[selectedItem3].isDirectory() && subContents[selectedItem3].getName().equals(adapter3.getItem(selectedItem3).getName())) {
                    listView4.setAdapter(adapter4);
                    BCFile[] subContents4 = subContents[selectedItem3].listFiles();
                    Arrays.sort(subContents4, bcFileComparator);
                    adapter4.addAll(subContents4);
                } else {
                    selectedItem3 = -1;
                    listView3.setAdapter(adapter3);
                }

                adapter3.clear();
                adapter3.addAll(subContents);
            }
        });

        listView3.setOnItemClickListener((parent, view, position, id) -> {

            BCFile folder = OnClickHandler(parent, position);
            if (folder != null) {
                // Remembers which third-column position was opened so a later second-column click
                // can try the same position in the new folder.
                selectedItem3 = position;
                adapter4.clear();
                listView4.setAdapter(adapter4);
                BCFile[] subContents = folder.listFiles();
                Arrays.sort(subContents, bcFileComparator);
                adapter4.addAll(subContents);
            } else {
                // Clicking a file in the third column opens it and clears the remembered folder
                // position.
                selectedItem3 = -1;
            }
        });

        // The fourth column only opens files; a folder clicked here is returned and ignored.
        listView4.setOnItemClickListener((parent, view, position, id) -> OnClickHandler(parent, position));

        // The Handler is created on the main thread, so the runnable posted from the Timer's
        // background thread runs checkForUpdates where views can be touched.
        final Handler handler = new Handler();
        checkInstallKey();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> checkForUpdates());
            }
        };

        Timer timer = new Timer();
        // Runs once after 3000 ms; the Timer does not repeat.
        timer.schedule(timerTask, 3000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.checkForCorruptedFiles:
                checkForCorruptedFiles();
                return true;
            case R.id.checkForUpdates:
                checkForUpdates();
                return true;
            case R.id.enterInstallKey:
                gotoEnterInstallKey();
                return true;
            case R.id.openAboutDialog:
                openAboutDialog();
                return true;
        }


        // Menu ids not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public void gotoEnterInstallKey(){
        // Resets the stored state to Unknown before MainActivity starts; this activity is not
        // finished and stays on the back stack.
        Settings.setState(State.Unknown);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void checkInstallKey(){
        // The expiration check runs synchronously, and the timestamp marks when the network check
        // started, not when it finished.
        Settings.checkExpiration();
        lastInstallCheck = new Date();
        new InstallKeyCheckTask().execute();
    }

    public void checkForUpdates(){

        // Outside the Enabled state nothing runs and lastUpdateCheck is left unchanged, so every
        // later resume more than four hours after the last check tries again.
        if(Settings.getState() == State.Enabled) {
            lastUpdateCheck = new Date();

            txtStatus.setText("Checking for new files...");
            new GetFileListTask(this).execute(installId);
        }
    }

    public void checkForCorruptedFiles(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Check for Corrupted Files");
        alertDialog.setMessage("Are you sure you want to check all files? This may take awhile.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes", (dialogInterface, i) -> {
            txtStatus.setText("Checking all files...");
            new HashAllFilesTask().execute();
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) -> {
            alertDialog.hide();
        });

        alertDialog.show();
    }


    /**
     * Receives the result of GetFileListTask: null means the server list could not be fetched, an
     * empty list means nothing differs, and otherwise the user is asked whether to download.
     */
    @Override
    public void onFileListResult(HashMap<String, String> localHashes, ArrayList<String> toDownload) {
        // A fresh comparator is made on every result, before either early return.
        bcFileComparator = new BCFileComparator();

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("File Updates Available");

        if (toDownload == null) {
            txtStatus.setText("Cannot connect to server.");
            return;
        }

        // Stored before the empty check so the field always holds the latest non-null result.
        this.toDownload = toDownload;
        if (toDownload.size() <= 0) {
            txtStatus.setText("All files are up to date");
            return;
        }

        String message = toDownload.size() == 1 ? "1 file needs to be updated" : toDownload.size() + " files need to be updated";
        txtStatus.setText(message);


        alertDialog.setMessage(message + ". Download the updates?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialogInterface, i) -> {
            alertDialog.dismiss();

            // The request carries no input data; the list is not passed to the worker through
            // WorkManager.
            OneTimeWorkRequest downloadWorkRequest =
                    new OneTimeWorkRequest.Builder(DownloadWorker.class)
                            .build();

            WorkManager mWorkManager = WorkManager.getInstance(this);

            mWorkManager.enqueue(downloadWorkRequest);

            mWorkManager.getWorkInfoByIdLiveData(downloadWorkRequest.getId()).observe(this, new Observer<WorkInfo>() {
                @Override
                public void onChanged(WorkInfo workInfo) {
                    // this is where you will get progress and output data if needed

                    if (workInfo == null)
                        return;

                    WorkInfo.State state = workInfo.getState();

                    if (state == WorkInfo.State.RUNNING) {
                        // The worker's "progress" value, defaulting to 0, is used both as a count
                        // and as an index into the list. For example, progress 3 of 12 shows the
                        // name at index 3 padded to 24 characters and "3/12 (25.0%)".
                        int progress = workInfo.getProgress().getInt("progress", 0);
                        int total = toDownload.size();

                        String text = String.format("Updating %-24s  %4d/%d (%4.1f%%)", Util.getFilenameWithoutExt(toDownload.get(progress)), progress, total, 100.0f * progress / total);

                        txtStatus.setText(text);
                    }
                    else if (state.isFinished()) {
                        if(state == WorkInfo.State.SUCCEEDED){
                            try {

                                // The count is read before the list is cleared on the next lines.
                                String endText = toDownload.size() == 1 ? toDownload.size() + " file updated" : toDownload.size() + " files updated";
                                txtStatus.setText(endText);
                                toDownload.clear();

                                // The first column is rebuilt only when the number of top-level
                                // entries changed, for example when a download created a new
                                // top-level folder.
                                BCFile[] dirContents = rootFile.listFiles();
                                if (adapter1.getCount() != dirContents.length) {
                                    adapter1.clear();
                                    adapter1.addAll(dirContents);
                                    listView1.setAdapter(adapter1);
                                }

                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        else if(state == WorkInfo.State.FAILED){
                            txtStatus.setText("Unable to download files");
                        }
                    }
                }
            });

        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) -> {

            alertDialog.dismiss();
            // Declining empties the list; the files stay listed in the download file that
            // GetFileListTask wrote.
            toDownload.clear();
        });

        alertDialog.show();

    }

    /**
     * Shows the main layout only for Enabled and covers it with a message overlay for Disabled,
     * Invalid and Expired; any other state just updates the status text and leaves visibility
     * unchanged.
     */
    public void onApiState(State state){

        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        LinearLayout overlayLayout = findViewById(R.id.layoutOverlay);
        TextView txtOverlayMessage = findViewById(R.id.txtOverlayMessage);

        TextView txtApiMessage = findViewById(R.id.txtApiMessage);

        switch (state){
            case Enabled:
                mainLayout.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.INVISIBLE);
                break;
            case Disabled:
                mainLayout.setVisibility(View.INVISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);
                txtOverlayMessage.setText("This installation has been disabled.");
                txtApiMessage.setText("Status: " + state);
                break;
            case Invalid:
                mainLayout.setVisibility(View.INVISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);
                txtOverlayMessage.setText("Invalid installation.");
                txtApiMessage.setText("Status: " + state);
                break;
            case Expired:
                mainLayout.setVisibility(View.INVISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);
                txtOverlayMessage.setText("This installation is expired. Please connect to the internet to validate installation.");
                txtApiMessage.setText("Status: " + state);
                break;
            default:
                txtApiMessage.setText("Status: " + state);
                break;
        }
    }

    /**
     * Returns the clicked entry when it is a directory; otherwise opens it as a PDF and returns
     * null, which the column listeners read as "do not expand".
     */
    private BCFile OnClickHandler(AdapterView<?> parent, int position){
        BCFile file = (BCFile)parent.getItemAtPosition(position);

        if(!file.isDirectory()){
            OpenPDF(file);
            file = null;
        }

        return file;
    }

    /**
     * Passes the path and the stored page number; request code 0 makes onActivityResult run when
     * the viewer returns.
     */
    public void OpenPDF(BCFile bcFile){
        Intent intent = new Intent(this, PDFViewerActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("filePath", bcFile.getPath());
        bundle.putInt("pageNumber", bcFile.getPage());
        intent.putExtras(bundle);

        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RecentFiles.save();
        adapterRecent.notifyDataSetChanged();
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onResume(){

        Date now = new Date();

        long diffInMS = now.getTime() - lastInstallCheck.getTime();

        // Thresholds are 3,600,000 ms (one hour) for the install check and 14,400,000 ms (four
        // hours) for the update check, measured from when each check last started.
        if(diffInMS > 1000 * 60 * 60)
            checkInstallKey();


        diffInMS = now.getTime() - lastUpdateCheck.getTime();
        if(diffInMS > 1000 * 60 * 60 * 4)
            checkForUpdates();


        super.onResume();
    }

    public void onChangeInstallKey(View view){
        gotoEnterInstallKey();
    }

    public void onCheckInstallation(View view){
        TextView txtApiMessage = findViewById(R.id.txtApiMessage);

        // This placeholder text is replaced when InstallKeyCheckTask calls onApiState.
        txtApiMessage.setText("Checking installation...");
        checkInstallKey();
    }

    public void openAboutDialog(){
        // The pattern gives month and day without leading zeros and a 12-hour time with AM or PM.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm a");
        String id = Settings.getId();
        String date = dateFormat.format(Settings.getLastCheckedDate());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("About");
        builder.setMessage("BC View v1.4.2\nId: " + id + "\nLast Checked: " + date + "\nCopyright \u00a9 2019-2024 Sample Tutoring Group");
        builder.create();
        builder.show();
    }

    /**
     * Rehashes every file under the data directory off the main thread and replaces the hash map
     * with the result, dropping entries for files that are gone.
     */
    private class HashAllFilesTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            ArrayList<File> dataFiles = Util.getFiles(Config.getDataDir());
            int rootDirLength = Config.getDataDir().getPath().length();
            int total = dataFiles.size();

            HashMap<String, String> newHashes = new HashMap<>(hashes.size());
            int i = 0;
            for (File dataFile : dataFiles) {
                // Removes the data-directory path and one separator to get the relative key. For
                // example, a data directory "/x/data" of length 7 turns "/x/data/a/b.pdf" into
                // "a/b.pdf".
                String filename = dataFile.getPath().substring(rootDirLength + 1);
                String hash = Util.calculateMD5(dataFile);
                newHashes.put(filename, hash);

                publishProgress(++i, total);
            }

            hashes = newHashes;

            return i;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Integer percentage: 5 of 40 shows 12%. It is only published from inside the loop, so
            // the total is never zero here.
            String text = String.format("Checking files: %4d/%d (%d%%)", values[0], values[1], values[0] * 100 / values[1]);
            txtStatus.setText(text);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {

            // The new hashes are written before checkForUpdates, so GetFileListTask, which reads
            // the hash file, compares against them.
            Api.writeHashFile(hashes);

            txtStatus.setText(result + " files checked");
            checkForUpdates();
        }
    }

    /**
     * Checks the install id on a background thread and applies the returned state on the main
     * thread.
     */
    private class InstallKeyCheckTask extends AsyncTask<String, Void, State> {
        @Override
        protected State doInBackground(String... strings) {
            // With no settings file the result is Invalid without calling the API.
            if (!Config.getSettingsFile().exists()) {
                return State.Invalid;
            }

            String id = Settings.getId();
            return Api.checkInstall(FileBrowserActivity.this, id);
        }

        @Override
        protected void onPostExecute(State result) {
            System.out.println("State: " + result);
            onApiState(result);
        }
    }
}
