/*
 * Sends debug messages to Android's log, dropping them whenever BookShelf.debug is false.
 */
package org.dorvonor.freebook;

import android.util.Log;

/**
 * Debug log that writes only while BookShelf.debug is true.
 */
public class MyLog {

    public static void d(String tag, String message) {
        if (BookShelf.debug) {
            Log.d(tag, message);
        }
    }
}
