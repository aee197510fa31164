/*
 * Runs the self-update in steps passed through one Handler: a worker thread reads the update JSON,
 * a dialog asks the user, Downloader saves the apk on its own thread, and the handler then starts
 * the package installer. The handler belongs to the looper of the thread that built the task, so
 * every dialog and listener call happens on that thread. Once the user answers any dialog, each
 * run ends in one listener call: noUpdate, timeout, updateCancel, updateFailed or updateDone.
 */
package org.dorvonor.freebook.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.dorvonor.ResponseInfo;
import org.dorvonor.freebook.R;
import org.dorvonor.freebook.utils.DownloadListener;
import org.dorvonor.freebook.utils.Downloader;
import org.dorvonor.freebook.utils.HttpUtil;
import org.dorvonor.gfapplib.utils.FileUtil;
import org.dorvonor.obj.AppInfo;

import java.io.File;

/**
 * Offers a newer version of the app, downloads it and starts its install. Made on the UI thread,
 * where the listener hears the outcome.
 */
public class SelfUpdateAppTask {

    public static final String UPDATE_URL = "https://xpath.example/update.json";

    private Context context;
    private SelfUpdateListener listener;

    /**
     * 1: a newer version (arg1) at a URL (obj); 2: none; 4: no answer; 5: the apk (obj) of version
     * arg1 is saved; any other: failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    askUpdate(msg.arg1, (String) msg.obj);
                    break;
                case 2:
                    listener.noUpdate();
                    break;
                case 4:
                    listener.timeout();
                    break;
                case 5:
                    // The listener hears updateDone once the installer is started, not when the
                    // install completes.
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // The Android package MIME type is what makes the system installer take the
                    // file.
                    install.setDataAndType(Uri.fromFile(new File((String) msg.obj)), "application/vnd.android.package-archive");
                    // context need not be an Activity, and starting an activity from another kind
                    // of context requires a new task.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                    listener.updateDone(msg.arg1);
                    break;
                default:
                    listener.updateFailed();
                    break;
            }
        }
    };

    public SelfUpdateAppTask(Context context, SelfUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void doInBackground() {
        new Thread() {
            public void run() {
                ResponseInfo response = HttpUtil.get(UPDATE_URL);
                // Status 0 means no connection or no reply and is reported as a timeout; any other
                // status other than 200 fails in the try below and ends as message 3.
                if (response.getStatusCode() == 0) {
                    handler.sendEmptyMessage(4);
                    return;
                }
                try {
                    // Expects an object with an int versionCode and a string url; a missing key
                    // makes get return null, and the call on that null throws, which also ends as
                    // message 3.
                    JsonObject update = JsonParser.parseString(new String(response.getBody(), "UTF-8")).getAsJsonObject();
                    int code = update.get("versionCode").getAsInt();
                    // Only a strictly higher code is offered: local 1 with remote 2 asks the user,
                    // while local 2 with remote 2 sends message 2.
                    if (code > AppInfo.getInstance().getLocalVersionCode()) {
                        // The code travels in arg1 and the URL in obj, as case 1 of the handler
                        // unpacks them.
                        handler.sendMessage(handler.obtainMessage(1, code, 0, update.get("url").getAsString()));
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    // no body, as with any status but 200, or no update in it
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    private void askUpdate(final int code, final String url) {
        // The version code fills the placeholder in update_message; the dialog cannot be
        // cancelled, so the user must press one of its two buttons.
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.update_message, code))
                .setPositiveButton(R.string.update_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(code, url);
                    }
                }).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.updateCancel();
                    }
                }).setCancelable(false).show();
    }

    private void download(final int code, String url) {
        // Makes sure the app's folder on external storage exists before Downloader opens a file in
        // it.
        FileUtil.createPath(FileUtil.getExternalPath(""));
        String path = FileUtil.getExternalPath(url.substring(url.lastIndexOf('/') + 1));
        Downloader.download(url, null, path, new DownloadListener() {
            @Override
            public void downloadDone(boolean isok, String name) {
                // Posting through the handler moves the outcome from the download thread to the
                // task's thread, with the code in arg1 and the path in obj, as case 5 expects.
                handler.sendMessage(handler.obtainMessage(isok ? 5 : 3, code, 0, name));
            }

            @Override
            public void updateProgress(int progress) {
            }
        });
    }
}
