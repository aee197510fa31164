/*
 * Shows the app name as its only view while a worker thread checks whether the xpath list and then
 * the github list answer with 200. It stores both results in MyApplication and then moves to
 * BookShelf through a handler that runs on the main thread.
 */
package org.dorvonor.freebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import org.dorvonor.freebook.utils.HttpUtil;

/**
 * The launcher: the app's name while a worker thread finds which list servers answer, then BookShelf.
 */
public class SplashActivity extends AppCompatActivity {

    private Handler openShelfHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message opens the shelf; the thread sends one only after both flags are set, so
            // BookShelf sees final values.
            startActivity(new Intent(SplashActivity.this, BookShelf.class));
            // Finishing removes the splash, so pressing back on the shelf does not return to it.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setGravity(Gravity.CENTER);
        setContentView(name);

        new Thread() {
            public void run() {
                MyApplication app = MyApplication.getInstance();
                // Each check can take up to 10 s to connect and 10 s to read, so a server that is
                // down keeps the splash showing longer.
                app.setXpathLoaded(HttpUtil.get(MyApplication.XPATH_BOOKS_URL).getStatusCode() == 200);
                app.setGithubOk(HttpUtil.get(MyApplication.GITHUB_BOOKS_URL).getStatusCode() == 200);
                openShelfHandler.sendEmptyMessage(0);
            }
        }.start();
    }
}
