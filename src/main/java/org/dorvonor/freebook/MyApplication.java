/*
 * Holds state shared by all screens for the life of the process: the preference store, whether the
 * xpath and github servers answered, the fetched book list and the book being opened. Worker
 * threads started here fetch a list, replace books in one assignment and report to the caller's
 * Handler by message code, so screens handle the result on their own thread. The preference
 * methods and getInstance depend on onCreate having run.
 */
package org.dorvonor.freebook;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.dorvonor.ResponseInfo;
import org.dorvonor.freebook.data.Book;
import org.dorvonor.freebook.utils.HttpUtil;
import org.dorvonor.obj.AppInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * State that the screens share: preferences, which servers answer, the book list, the book opened.
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    public static final String XPATH_BOOKS_URL = "https://xpath.example/books.json";
    public static final String GITHUB_BOOKS_URL = "https://github.example/books.json";
    /**
     * Each image yields part of the list; getImgurBookList joins the parts in this order.
     */
    private static final String[] IMGUR_BOOKS_URLS = {"https://imgur.example/list1.jpg", "https://imgur.example/list2.jpg"};

    private static MyApplication instance;
    private SharedPreferences preferences;
    /**
     * volatile because worker threads write these and the UI thread reads them.
     */
    private volatile boolean xpathLoaded = false;
    private volatile boolean githubOk = false;
    /**
     * Replaced whole and never changed in place here, so a screen holding the old list is not
     * disturbed by a new fetch.
     */
    private volatile List<Book> books = new ArrayList<Book>();
    private Book openingBook;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code below, and every screen later, can reach this object through
        // getInstance.
        instance = this;
        preferences = getSharedPreferences("freebook", MODE_PRIVATE);
        AppInfo.getInstance().init(this);
        // the language chosen in BookShelf outlasts the process
        String language = getSharedPreferencesString("language");
        if (language != null) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            // The stored code "cn" maps to Locale.CHINESE; any other stored code, such as "fa",
            // becomes a Locale of that language.
            config.locale = "cn".equals(language) ? Locale.CHINESE : new Locale(language);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public String getCurrentLocaleLanguage() {
        return getResources().getConfiguration().locale.getLanguage();
    }

    public String getSharedPreferencesString(String key) {
        return preferences.getString(key, null);
    }

    public void setSharedPreferencesString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getNetwork() {
        String network = getSharedPreferencesString("network");
        return network == null ? "0" : network;
    }

    public boolean isXpathLoaded() {
        return xpathLoaded;
    }

    public void setXpathLoaded(boolean xpathLoaded) {
        this.xpathLoaded = xpathLoaded;
    }

    public boolean isGithubOk() {
        return githubOk;
    }

    public void setGithubOk(boolean githubOk) {
        this.githubOk = githubOk;
    }

    public List<Book> getBooks() {
        return books;
    }

    public Book getOpeningBook() {
        return openingBook;
    }

    public void setOpeningBook(Book openingBook) {
        this.openingBook = openingBook;
    }

    /**
     * Drops the list and the opening book; the server flags keep their values.
     */
    public void dispose() {
        books = new ArrayList<Book>();
        openingBook = null;
    }

    /**
     * The books at url. An image host's list image carries books.json in a zip appended to it.
     */
    private List<Book> fetchBooks(String url, boolean imgur) throws Exception {
        // Any status but 200 fails here, including 0 for no answer, so the body used below is
        // never null.
        ResponseInfo response = HttpUtil.get(url);
        if (response.getStatusCode() != 200) {
            throw new Exception(url + " " + response.getStatusCode());
        }
        InputStream json = new ByteArrayInputStream(response.getBody());
        ZipFile zip = null;
        if (imgur) {
            // ZipFile needs a file, so the download is written to one fixed cache file that each
            // call overwrites; getImgurBookList fetches its images one after another.
            File image = new File(getCacheDir(), "list.jpg");
            FileOutputStream out = new FileOutputStream(image);
            out.write(response.getBody());
            out.close();
            zip = new ZipFile(image);
            // ZipFile finds the zip's central directory at the end of the file, so the image bytes
            // in front do not stop it from reading books.json.
            json = zip.getInputStream(zip.getEntry("books.json"));
        }
        // Gson reads the stream into a List<Book>; an empty body or a JSON null yields null.
        List<Book> list = new Gson().fromJson(new InputStreamReader(json, "UTF-8"), new TypeToken<List<Book>>() {
        }.getType());
        if (zip != null) {
            zip.close();
        }
        // Null means nothing was read; throwing makes the caller's thread send message 0.
        if (list == null) {
            throw new Exception(url + " has no books");
        }
        return list;
    }

    /**
     * Worker thread: the list from xpath when isXpathLoaded(), else from github; message 1 when it
     * is read, else 0.
     */
    public void getBookList(final Handler handler) {
        new Thread() {
            public void run() {
                try {
                    // books is assigned only after a complete read, so a failure keeps the earlier
                    // list.
                    books = fetchBooks(isXpathLoaded() ? XPATH_BOOKS_URL : GITHUB_BOOKS_URL, false);
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    MyLog.d(TAG, "book list " + e);
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Worker thread: the list from the image host's list images. Message 2 gives their number, 3
     * the number fetched so far; then 1, or 0 at the first failure.
     */
    public void getImgurBookList(final Handler handler) {
        new Thread() {
            public void run() {
                // The count travels as obj, an Integer: 2 for the two list images.
                handler.sendMessage(handler.obtainMessage(2, IMGUR_BOOKS_URLS.length));
                List<Book> list = new ArrayList<Book>();
                try {
                    for (int i = 0; i < IMGUR_BOOKS_URLS.length; i++) {
                        list.addAll(fetchBooks(IMGUR_BOOKS_URLS[i], true));
                        // After the first image obj is 1, after the second 2, so progress can read
                        // 1 of 2, then 2 of 2.
                        handler.sendMessage(handler.obtainMessage(3, i + 1));
                    }
                    // Books from both images are published together; if the second fails, the
                    // first image's books are dropped and books keeps its earlier value.
                    books = list;
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    MyLog.d(TAG, "imgur list " + e);
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Worker thread: notes whether the github mirror answers.
     */
    public void requestMirror() {
        new Thread() {
            public void run() {
                // Only a 200 counts; no answer gives status 0 and so false.
                githubOk = HttpUtil.get(GITHUB_BOOKS_URL).getStatusCode() == 200;
            }
        }.start();
    }
}
