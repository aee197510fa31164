/*
 * Keeps the installed app's version code in a process-wide singleton, read by init from the
 * package manager.
 */
package org.dorvonor.obj;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    private static final AppInfo instance = new AppInfo();
    private int localVersionCode;

    public static AppInfo getInstance() {
        return instance;
    }

    public void init(Context context) {
        try {
            // Until init runs, or when the package is not found, the code stays 0; calling init
            // again picks up a changed code.
            localVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public int getLocalVersionCode() {
        return localVersionCode;
    }
}
