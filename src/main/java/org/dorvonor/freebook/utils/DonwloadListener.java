package org.dorvonor.freebook.utils;

public interface DonwloadListener {

    void downloadDone(boolean isok, String name);

    void updateProgress(int progress);
}
