/*
 * Starts a chooser to share the app's name and download link as plain text, and does so only while
 * a network is connected, returning a flag the caller uses to tell the user otherwise.
 */
package org.dorvonor.gfapplib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.dorvonor.freebook.R;

public class ShareUtil {

    private static final String DOWNLOAD_URL = "https://downloads.example/z?files=1";

    /**
     * Offers the app's name and its download page to the apps that share plain text. Returns
     * false, sharing nothing, when no network is connected.
     */
    public static boolean share(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, and a known network may still be disconnected; either one
        // blocks sharing.
        if (network == null || !network.isConnected()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " " + DOWNLOAD_URL);
        // A chooser lets the user pick the receiving app each time, with the share string as its
        // title.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        return true;
    }
}
