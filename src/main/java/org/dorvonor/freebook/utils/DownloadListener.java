/*
 * Told by Downloader of each percent change and, last, whether saving succeeded.
 */
package org.dorvonor.freebook.utils;

public interface DownloadListener {

    void downloadDone(boolean isok, String name);

    void updateProgress(int progress);
}
