/*
 * Collects an install key, checks it with the server and moves on to the download or file-browser
 * screen. On start it skips ahead when Settings already holds an id and a known state. OK or Enter
 * validates the input, shows the shared progress dialog and runs InstallKeyTask in the background.
 * The task's State goes to onApiState, which hides that dialog and either navigates or shows an
 * alert.
 */
package com.norrolin.bcview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MainActivity extends AppCompatActivity {
    EditText txtInstallKey;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Config.setFilesDir(getFilesDir().getPath());

        txtInstallKey = findViewById(R.id.txtInstallKey);
        // Only the key-down of Enter submits; returning true consumes it, and every other key or
        // action returns false so the field handles it as usual.
        txtInstallKey.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            onOKButtonClicked(view);
                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        progressDialog = new ProgressDialog(this);

        try {
            // A stored id with any state other than Unknown skips the key screen; a first run with
            // no settings file leaves id null and stays here. Exceptions are only printed, so the
            // key screen stays shown.
            if (Settings.getId() == null || Settings.getState() == State.Unknown) {
                return;
            }
            goToNextActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onOKButtonClicked(View view) {

        //first check if device is connected to the internet
        if (!Util.isConnected(this)) {
            // Connectivity is checked before the key, so an offline device gets this alert without
            // a task being started.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Internet Connection");
            alertDialog.setMessage("Please make sure this device is connected to the internet.");
            alertDialog.show();

            return;
        }

        InstallKeyTask installKeyTask = new InstallKeyTask();

        String installKey = txtInstallKey.getText().toString().trim();

        if (installKey.isEmpty()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Install Key");
            alertDialog.setMessage("Please enter a valid install key.");
            alertDialog.show();

            return;
        }

        progressDialog.setTitle("Install Key");
        progressDialog.setMessage("Checking install key.");
        // Touches outside the dialog cannot close it; it stays until onApiState hides it or onStop
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        installKeyTask.execute(installKey);
    }

    //go to next activity
    public void goToNextActivity() {
        // A missing or empty data directory leads to the initial download, otherwise to the file
        // browser. finish() removes this screen, so Back does not return to key entry.
        File path = Config.getDataDir();

        Bundle bundle = new Bundle();
        bundle.putString("Id", Settings.getId());

        Intent intent;
        if (!path.exists() || path.listFiles().length <= 0) {
            intent = new Intent(this, InitialDownloadActivity.class);
        } else {
            intent = new Intent(this, FileBrowserActivity.class);
        }

        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Called on the UI thread from onPostExecute. Only Enabled navigates; every other state leaves
     * the key screen open for a retry, and Kill and Unknown fall to the generic alert.
     */
    public void onApiState(State status) {
        progressDialog.hide();

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        switch (status) {
            case Enabled:
                try {
                    goToNextActivity();
                } catch (Exception e) {
                    alertDialog.setTitle("Settings");
                    alertDialog.setMessage("Error loading settings.");
                    alertDialog.show();
                }

                break;
            case Disabled:
                alertDialog.setTitle("Install Key");
                alertDialog.setMessage("This install key has been disabled.");
                alertDialog.show();
                break;
            case Invalid:
                alertDialog.setTitle("Install Key");
                alertDialog.setMessage("Invalid install key. Please re-enter your install key and try again.");
                alertDialog.show();
                break;
            case Expired:
                alertDialog.setTitle("Install Key");
                alertDialog.setMessage("This install key has expired.");
                alertDialog.show();
                break;
            case ServerError:
                alertDialog.setTitle("Server Error");
                alertDialog.setMessage("Unable to complete installation due to server error.");
                alertDialog.show();
                break;
            case ConnectionError:
                alertDialog.setTitle("Connection Error");
                alertDialog.setMessage("Unable to connect to server to complete installation.");
                alertDialog.show();
                break;
            case CommunicationError:
                alertDialog.setTitle("Communication Error");
                alertDialog.setMessage("Unable to communicate to server to complete installation.");
                alertDialog.show();
                break;
            case NoInternet:
                alertDialog.setTitle("No Internet");
                alertDialog.setMessage("Please make sure you have a stable internet connection.");
                alertDialog.show();
                break;
            default:
                alertDialog.setTitle("Error");
                alertDialog.setMessage("An unknown error has occurred.");
                alertDialog.show();
                break;
        }
    }

    /**
     * A fresh instance is made for each submission, since an AsyncTask can be executed only once.
     */
    public class InstallKeyTask extends AsyncTask<String, Void, State> {

        InstallKeyTask() {
        }

        @Override
        protected State doInBackground(String... strings) {
            String installKey = strings[0];
            State state = Api.newInstall(MainActivity.this, installKey);

            //check if can't connect to web server
            if (state == State.ConnectionError) {
                //check if there's an internet connection
                try {
                    Socket socket = new Socket();
                    // When the install server is unreachable, a TCP connect to
                    // Config.internetCheckHost on port 53 (DNS) with a 1.5-second timeout
                    // separates the two cases. Success keeps ConnectionError, and any IOException
                    // turns it into NoInternet.
                    socket.connect(new InetSocketAddress(Config.internetCheckHost, 53), 1500);
                    socket.close();
                    //there is internet connection
                } catch (IOException e) {
                    state = State.NoInternet;
                }
            }

            return state;
        }

        @Override
        protected void onPostExecute(State state) {
            // Runs on the UI thread, so onApiState may touch dialogs and start activities.
            onApiState(state);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    public void onStop() {
        // Dismissing here keeps the dialog from outliving the activity, for example when
        // goToNextActivity finishes this screen.
        progressDialog.dismiss();
        super.onStop();
    }
}
