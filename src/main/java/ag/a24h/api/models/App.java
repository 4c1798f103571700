/*
 * Checks the server for the current build of this app, downloads the package, verifies it by MD5
 * and hands it to the system installer. checkUpdate fetches and parses the App record. update
 * stores the callback in a static field and starts the download with this object as listener.
 * onComplete then hashes the file, compares it with md5 from the record, launches the install
 * intent and reports the outcome to the stored callback, so only one update callback is live
 * across all instances.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.DownloadFileFromURL;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class App extends DataObject implements DownloadFileFromURL.Complete {
    private static final String TAG = App.class.getSimpleName();

    @SerializedName("id")
    public int id;


    @SerializedName("file")
    public String file;

    @SerializedName("md5")
    private String md5;

    @SerializedName("version")
    public int version;



    @SerializedName("status")
    public String status;

    public interface AppLoader extends ResponseObject.LoaderResult {
        void onLoad(App app);
    }

    public static void checkUpdate(AppLoader loaderOne) {
        DataSource.call(
                new String[]{"appmanager", "apps", WinTools.getActivity().getString(R.string.app_id), "current"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        try {
                            Gson gson = new Gson();
                            App app = gson.fromJson(body, App.class);
                            if (loaderOne != null) loaderOne.onLoad(app);
                        } catch (JsonSyntaxException e) {
                            // A body that is not valid JSON for App reaches the caller as code 404
                            // with a null message.
                            loaderOne.onError(404, null);
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loaderOne.onError(code, message);
                    }
                }
                , null
        );
    }

    public void update(AppUpdate loadOne){
        // Stored before the download starts so that onComplete, called back by
        // DownloadFileFromURL, can reach it; the field is static, so a later update on any App
        // replaces it.
        appUpdate=loadOne;
        new DownloadFileFromURL(this).execute(file);
        Log.i(TAG, "url:" + file);
    }

    public interface AppUpdate {
        void onComplete(boolean ok);
    }
    private static AppUpdate appUpdate;


    private String calculateMD5(String updateFilePath) {
        File file = new File(updateFilePath);
        // setReadable(true, false) makes the file readable by all users, not only the owner; a
        // failure is only logged and hashing carries on.
        boolean s = file.setReadable(true, false);
        if (!s) Log.i(TAG,"setReadable:" + false);
        Log.i(TAG,"file size:" + file.length());

        // Returns null when MD5 or the file is unavailable; an I/O error while reading is rethrown
        // as RuntimeException, which onComplete turns into a failed update.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // Reads 8 KB chunks until read returns 0 or -1, feeding only the bytes actually read
            // into the digest.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative; toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a gives 31 hex digits and the padding adds one '0'.
            BigInteger bigInt = new BigInteger(1, md5sum);
            // Left-pad with zeros to the full 32 hex digits
            return String.format("%32s", bigInt.toString(16)).replace(' ','0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    @Override
    public void onComplete(String pathFile, boolean done) {
        Log.i(TAG,"download:" + pathFile);
        if (done) {
            try {
                Log.i(TAG,"download size:"+pathFile.getBytes().length);
                String local = calculateMD5(pathFile);

                // A null local hash or a null md5 from the server never matches, which leads to
                // the failure branch.
                if (local != null && local.equals(md5)) {
                    Log.i(TAG, "MD5:OK");
                    // Отобразит диалоговое окно с возможностью установки приложения или сразу запустит процесс установки в недрах ОС
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File apkFile = new File(pathFile);
                        // URI, который выдается для установки APK

                        Uri apkURI = FileProvider.getUriForFile(
                                WinTools.getContext(),
                                WinTools.getContext().getApplicationContext()
                                        .getPackageName() + ".fileProvider", apkFile);
                        Log.i(TAG, "apkURI:" + apkURI.toString());
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");

                        // NEW_TASK is needed because the activity is started from the application
                        // context rather than an Activity; CLEAR_TASK also clears that task first.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // The read grant goes to the package that owns the calling UID of the
                        // current Binder transaction, resolved through PackageManager.
                        int uid=Binder.getCallingUid();
                        PackageManager pm = WinTools.getContext().getPackageManager();
                        String callingPackage = pm.getNameForUid( uid );
                        Log.i(TAG, "callingPackage:" + callingPackage);
                        GlobalVar.GlobalVars().app().getApplicationContext().grantUriPermission(callingPackage, apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        GlobalVar.GlobalVars().app().startActivity(intent );

                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        // Together the two branches cover every SDK level, since M is the level
                        // right below N; before N a plain file URI is passed and the current
                        // activity starts the installer.
                        intent.setDataAndType(Uri.fromFile(new File(pathFile)), "application/vnd.android.package-archive");
                        WinTools.getActivity().startActivity(intent);
                    }
                    // Handler() binds to the current thread's Looper, so onComplete must run on a
                    // thread that has one. Ten seconds after the installer is launched, the
                    // current activity is finished if there is one.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                                if(WinTools.getActivity() != null)
                                    WinTools.getActivity().finish();
                            },
                            10000);

                }
                else {
                    Log.i(TAG, "MD5:error file: "+local+" source:"+md5);
                    done=false;
                }
            } catch (Exception e) {
                // Any exception while hashing or launching, including the RuntimeException from
                // calculateMD5, marks the update as failed.
                done=false;
            }

        }
        // The callback gets true only when the download succeeded, the hash matched and no
        // exception occurred.
        if (appUpdate!=null) appUpdate.onComplete(done);
    }
}
