/*
 * Records named app events by writing them to Android's info log under one tag, either as the bare
 * event name or as the event with one key=value pair.
 */
package org.dorvonor.freebook.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: each event is written to the log.
 */
public class AnalyticsService {

    private static final String TAG = "AnalyticsService";

    /**
     * Event names, passed as the event argument of onEvent.
     */
    public static final String SEARCH_EVENT = "search";
    public static final String READ_EVENT = "read";
    public static final String DOWNLOAD_PREVIEW_PDF_EVENT = "download_preview_pdf";
    public static final String SHARE_APK_SUCCESS_EVENT = "share_apk_success";
    public static final String SHARE_APK_FAILED_EVENT = "share_apk_failed";
    public static final String OPEN_WEB_CENTER_EVENT = "open_web_center";
    public static final String FEEDBACK_EVENT = "feedback";
    public static final String CANCEL_FEEDBACK_EVENT = "cancel_feedback";
    public static final String SHOW_VERSION = "show_version";

    /**
     * Keys and values for the four-argument onEvent.
     */
    public static final String SEARCH_KEY = "key";
    public static final String BOOK_PDF_TYPE = "pdf";
    public static final String BOOK_MP3_TYPE = "mp3";
    public static final String DOWNLOAD_SUCCESS = "success";
    public static final String DOWNLOAD_FAILED = "failed";
    public static final String VERSION = "version";
    public static final String CONTENT = "content";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void onEvent(Context context, String event, String key, String value) {
        // onEvent(context, SEARCH_EVENT, SEARCH_KEY, "poems") logs "search key=poems".
        Log.i(TAG, event + " " + key + "=" + value);
    }
}
