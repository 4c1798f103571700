/*
 * Downloads a file from a URL to a fixed file named my.apk while a progress dialog is shown, then
 * reports the saved path and a success flag through a Complete callback. onPreExecute builds and
 * shows the dialog on the activity from WinTools. doInBackground picks a target directory based on
 * the Android version, deletes any old file, copies the stream in 1 KB chunks and publishes
 * percent progress. onPostExecute dismisses the dialog and either reports success or shows an
 * error alert whose button or cancel reports failure. Background exceptions are stored in a field
 * rather than thrown, and the result string is always null, so success is judged only by that
 * field.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.ProgressDialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileFromURL extends AsyncTask<String, String,String> {
    public interface Complete{
        public void onComplete(String path, boolean result);
    }
    private final static String TAG = DownloadFileFromURL.class.getSimpleName();
    /**
     * Set by doInBackground when any step throws. onPostExecute checks it to choose between the
     * error alert and the success callback.
     */
    private Exception last = null;
    private ProgressDialog pDialog;
    /**
     * Built up in doInBackground and passed to every callback. It is still null if the failure
     * happens before a directory is chosen, so the callback can receive a null path.
     */
    private String filePath;
    private final Complete mLoader;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(WinTools.getActivity());
        pDialog.setTitle(WinTools.getActivity().getString(R.string.message_loading));
        pDialog.show();
        pDialog.setOnCancelListener(dialogInterface -> {
            if (pDialog != null) pDialog.dismiss();
            cancel(true);
        });
        // Cancelling the dialog cancels the task and reports failure at once, with whatever path
        // has been set so far.
        pDialog.setOnCancelListener(dialogInterface -> {
            cancel(true);
            if(mLoader!=null) mLoader.onComplete(filePath, false);
        });
    }

    public DownloadFileFromURL(Complete loader){
        mLoader = loader;
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            f_url[0] = f_url[0].replace(".dev2.", ".");
            URL url = new URL(f_url[0]);

            Log.i(TAG, "File:" + url);
            // This connection is used only to read the content length. The bytes themselves come
            // from a second stream opened on the same URL.
            URLConnection conection = FirebasePerfUrlConnection.instrument(url.openConnection());
            conection.connect();
            // this will be useful so that you can show a tipical 0-100%
            // progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url), 8192);

            // Output stream
            if(Build.VERSION.SDK_INT <=Build.VERSION_CODES.M) {
                // On Android 6.0 and below, the app cache directory is tried first. Only when that
                // is not a directory does the code fall back to the public Downloads folder,
                // trying mkdir, then mkdirs, and finally "/tmp/".
                filePath = "" + WinTools.getActivity().getCacheDir();
                if (!(new File(filePath)).isDirectory()) {
                    filePath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS) + "";
                    Log.i(TAG, "DIRECTORY_DOWNLOADS:" + filePath);

                    File file = new File(filePath);
                    if (!file.exists()) {
                        boolean mkdir = file.mkdir();
                        if (mkdir) {
                            Log.i(TAG, "mkdir:" + filePath);
                        }
                    }
                    if (!file.exists()) {
                        Log.e(TAG, "mkdirs:" + filePath);
                        boolean mkdir = file.mkdirs();
                        if (mkdir) {
                            Log.i(TAG, "mkdir:" + filePath);
                        }
                    }
                    if (!file.exists()) {
                        filePath = "/tmp/";
                    }
                }
            }else{
                // On newer versions the public Downloads folder is used directly, and mkdir is
                // attempted when it does not exist.
                filePath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS) + "";
                Log.i(TAG, "DIRECTORY_DOWNLOADS:" + filePath);

                File file = new File(filePath);
                if (!file.exists()) {
                    Log.i(TAG, "Create DIRECTORY_DOWNLOADS:" + filePath);
                    boolean mkdir = file.mkdir();
                    if (mkdir) {
                        Log.i(TAG, "Create DIRECTORY_DOWNLOADS:" + filePath+" ok");
                    }
                }
                Log.i(TAG, "DIRECTORY_DOWNLOADS:" + filePath);
            }
            // The file name is fixed, so every download replaces the previous one at the same
            // path.
            filePath = filePath + "/my.apk";
            Log.i(TAG, "download path:" + filePath);

            File file = new File(filePath);
            // The old copy is removed first. Even if the delete fails, FileOutputStream truncates
            // an existing file when it opens it.
            if(file.exists()){
                Log.i(TAG, "delete old:" + filePath);
                if(file.delete()) {
                    Log.i(TAG, "delete old:" + filePath+" ok");
                }
            }

            OutputStream output = new FileOutputStream(filePath);

            byte data[] = new byte[1024];

            long total = 0;

            // Each chunk publishes the cumulative percentage before it is written. For example,
            // 51200 of 102400 bytes read gives "50".
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            // The message is logged at both info and error level, and the exception is kept so
            // onPostExecute can report failure.
            Log.i(TAG, "Error: " + e.getMessage());
            Log.e(TAG, "Error: " + e.getMessage());
            last = e;
        }
        return null;
    }

    /**
     * Updating progress bar
     * */
    protected void onProgressUpdate(String... progress) {
        // The string sent by publishProgress is parsed back into an int for the dialog.
        pDialog.setProgress( Integer.parseInt( progress[0] ) );
    }

    @Override
    protected void onPostExecute(String file_url) {
        try {
            // Dismissing a dialog whose window is no longer attached throws
            // IllegalArgumentException. It is caught here so the result is still reported.
            if (pDialog.isShowing())
                pDialog.dismiss();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(last != null){
            // On failure the user must close an alert. Both its button and, when alert returns a
            // dialog, cancelling it report failure to the callback.
            Dialog dialog = DialogTools.alert(WinTools.getString(R.string.message_error),
                    WinTools.getString(R.string.message_error_install),
                    (dialogInterface, which) -> {
                        if(mLoader!=null) mLoader.onComplete(filePath, false);
                    });
            if(dialog != null) dialog.setOnCancelListener( dialogInterface -> {
                if(mLoader!=null) mLoader.onComplete(filePath, false);
            });
            return;
        }
        Log.i(TAG, "apk:" + filePath);
        // Success is reported only when no exception was stored during the download.
        if(mLoader!=null) mLoader.onComplete(filePath, true);
    }
}
