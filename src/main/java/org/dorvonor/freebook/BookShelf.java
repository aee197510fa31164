/*
 * Shows the book catalogue in a searchable grid and opens the book the user picks. onCreate asks
 * MyApplication for the book list and passes requestHandler, whose message 1 calls showBooks to
 * build the grid and wire up the search box. A tap goes to readBook, which opens PDFActivity at
 * once, downloads a preview first with progress reported through pdfdownloadhandler, or starts
 * MusicPlayerActivity. Book loading, preview downloads and feedback sending all share the single
 * progressDialog, which showProgressBar creates or updates and hideProgressBar dismisses. Feedback
 * is sent on a background thread that reports back through feedbackHandler.
 */
package org.dorvonor.freebook;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.dorvonor.ResponseInfo;
import org.dorvonor.freebook.analytics.AnalyticsService;
import org.dorvonor.freebook.data.Book;
import org.dorvonor.freebook.update.SelfUpdateAppTask;
import org.dorvonor.freebook.update.SelfUpdateListener;
import org.dorvonor.freebook.utils.DownloadListener;
import org.dorvonor.freebook.utils.Downloader;
import org.dorvonor.freebook.utils.HttpUtil;
import org.dorvonor.gfapplib.utils.Common;
import org.dorvonor.gfapplib.utils.FileUtil;
import org.dorvonor.gfapplib.utils.ShareUtil;
import org.dorvonor.obj.AppInfo;
import org.nlpcn.commons.lang.jianfan.JianFan;

public class  BookShelf extends AppCompatActivity implements SelfUpdateListener {

    private static final String TAG = "BookShelf";
    public static boolean debug = false;
    /**
     * Assigned only in showBooks, so eChanged, which reads the adapter from this grid, works only
     * after the book list has arrived.
     */
    private GridView book_shelf_grid;
    /**
     * The grid holds this same adapter instance, and eChanged swaps its items. After a search, the
     * positions that readBook receives therefore index the filtered list, not the full catalogue.
     */
    private BookItemAdapter adapter;
    /**
     * Set to this in onCreate. The handlers and dialog builders use it for strings and toasts.
     */
    private Context context;
    private EditText etSearch;
    private View ivDeleteText;
    /**
     * Holds whichever dialog feedback or showVersion built last. sendFeedback looks up the
     * feedback text view through this field, so it has to be the feedback dialog when the send
     * button is pressed.
     */
    private AlertDialog dialog;
    /**
     * The one progress dialog shared by book loading, preview downloads and feedback. A non-null
     * value means a dialog is showing, so later calls to showProgressBar change only its message.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives the result of the feedback thread. msg.what carries the "c" value from the reply, or
     * -1 if none came: 0 shows the success toast and any other value shows the failure toast. The
     * progress dialog is always closed first.
     */
    private Handler feedbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgressBar();
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, context.getString(R.string.feedback_send_success_hint), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(context, context.getString(R.string.feedback_send_fail_hint), Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };
    /**
     * Filled by requestHandler messages 2 (total) and 3 (done so far). These values are only shown
     * as text.
     */
    private int jpg_needs_download = 1;
    private int jpg_downloaded = 0;
    /**
     * Handles the preview download flows. Message 1 carries the Book and opens it. Message 2
     * carries an Integer percentage shown as, say, 37/100. Message 0, or any other code, closes
     * the dialog and shows the download failure toast.
     */
    private Handler pdfdownloadhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideProgressBar();
                    Book book = (Book) msg.obj;
                    openbook(book);
                    break;
                case 2:
                    int progress = (Integer) msg.obj;
                    showProgressBar(context.getString(R.string.book_download_dialog_title),
                            context.getString(R.string.book_download_dialog_processing_hint) + " " + progress + "/" + 100);
                    break;
                default:
                    hideProgressBar();
                    Toast.makeText(context, context.getString(R.string.book_download_fail_toast_hint), Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };
    /**
     * True for two seconds after the first back press. A second press inside that window exits.
     */
    private boolean sureQuit = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Search filtering
     * and adapter updates therefore run where view changes are allowed.
     */
    private Handler myhandler = new Handler();
    /**
     * Re-filters the grid from the current search text and refreshes the adapter in place. The
     * analytics event uses the untrimmed text, so whitespace-only input is logged even though
     * getmDataSub then returns the full list.
     */
    Runnable eChanged = new Runnable() {
        public void run() {

            String data = etSearch.getText().toString();
            MyLog.d(TAG, "input " + data);
            List<Book> subBooks = getmDataSub(data);
            BookItemAdapter adapter = (BookItemAdapter)book_shelf_grid.getAdapter();
            adapter.setItems(subBooks);
            adapter.notifyDataSetChanged();
            if (data != null && !data.equals("")) {
                AnalyticsService.onEvent(BookShelf.this, AnalyticsService.SEARCH_EVENT, AnalyticsService.SEARCH_KEY, data);
            }
        }
    };
    /**
     * Receives catalogue loading progress from MyApplication. Message 1 means the list is ready
     * and the grid is built. Message 2 sets the image total and message 3 sets the count done:
     * after 2 with 12 and 3 with 5, the dialog reads the processing text followed by 5/12. A value
     * of 0 leaves the dialog text unchanged.
     */
    private Handler requestHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            MyLog.d(TAG, "handler called " + msg.what);
            switch (msg.what) {
                case 1:
                    hideProgressBar();
                    showBooks();
                    break;
                case 2:
                    jpg_needs_download = (Integer)msg.obj;
                    MyLog.d(TAG, "jpg_needs_download " + jpg_needs_download);
                    if (jpg_needs_download != 0) {
                        showProgressBar(context.getString(R.string.book_download_dialog_title), context.getString(R.string.book_download_dialog_processing) + "0/" + jpg_needs_download);
                    }
                    break;
                case 3:
                    jpg_downloaded = (Integer) msg.obj;
                    MyLog.d(TAG, "jpg_downloaded " + jpg_downloaded);
                    if (jpg_downloaded != 0) {
                        showProgressBar(context.getString(R.string.book_download_dialog_title), context.getString(R.string.book_download_dialog_processing) + jpg_downloaded
                                + "/" + jpg_needs_download);
                    }
                    break;
                default:
                    hideProgressBar();
                    break;
            }
        }

        ;
    };

    // --------------------------------------------------------------
    // override methods
    // --------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_shelf);
        context = this;

       // init universal image loader
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.animated_loading)
                .cacheInMemory(true).cacheOnDisk(true).build();
        // Image decoding threads run two levels below normal priority so the UI thread stays
        // responsive. LIFO order loads the most recently requested covers first while the grid
        // scrolls. Each image is kept in memory at only one size.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getBaseContext()).threadPriority(Thread
                .NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(options).build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // This dialog stays up until requestHandler receives message 1 or a code it does not
        // handle.
        showProgressBar(context.getString(R.string.book_download_dialog_title), context.getString(R.string.book_download_dialog_processing));

        // Value "0" picks the source automatically: when xpath is not loaded and github is not OK,
        // the imgur list is fetched, otherwise the regular list plus a mirror request. Values "1"
        // to "3" force one source and put its name in the action bar. Any other value starts no
        // list request.
        String network = MyApplication.getInstance().getNetwork();
        if (network.equals("0")) {
            if (!MyApplication.getInstance().isXpathLoaded() && !MyApplication.getInstance().isGithubOk()) {
                MyApplication.getInstance().getImgurBookList(requestHandler);
            } else {
                MyApplication.getInstance().getBookList(requestHandler);
                MyApplication.getInstance().requestMirror();
            }
        } else if (network.equals("1")) {
            getSupportActionBar().setTitle("xpatch");
            MyApplication.getInstance().setXpathLoaded(true);
            MyApplication.getInstance().getBookList(requestHandler);
            MyApplication.getInstance().requestMirror();
        } else if (network.equals("2")) {
            getSupportActionBar().setTitle("github");
            MyApplication.getInstance().setXpathLoaded(false);
            MyApplication.getInstance().getBookList(requestHandler);
            MyApplication.getInstance().requestMirror();
        } else if (network.equals("3")) {
            getSupportActionBar().setTitle("imgur");
            MyApplication.getInstance().getImgurBookList(requestHandler);
        }

        setTitle(R.string.app_name);

        Locale current = context.getResources().getConfiguration().locale;
        Log.d(TAG, "locale " + current.getLanguage());
        // Chinese and Persian locales check for updates at once. Other locales ask for a language
        // only when none is stored. A stored language on another locale skips the update check
        // here.
        if (current.getLanguage().equals("zh") || current.getLanguage().equals("fa")) {
            requestVersion();
        } else {
            String language = MyApplication.getInstance().getSharedPreferencesString("language");
            if (language == null) {
                showLanguageSet();
            }
        }

    }
    /**
     * Items 0 and 1 of R.array.languages map to Chinese (stored as "cn") and Persian (stored as
     * "fa"). Any other item keeps English and stores "en". The dialog cannot be dismissed by
     * touching outside it, so the user must pick an item or press cancel.
     */
    private void showLanguageSet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.language).setItems(R.array.languages, new DialogInterface.OnClickListener() {
            @Override
            @TargetApi(21)
            public void onClick(DialogInterface dialog, int which) {
                MyLog.d(TAG, "which " + which);
                Locale l = Locale.ENGLISH;
                MyApplication app = (MyApplication) getApplication();
                // Picking any item calls setupLocale, which restarts the app, so requestVersion is
                // reached from this dialog only through the cancel button.
                if (which == 0) {
                    l = Locale.CHINESE;
                    app.setSharedPreferencesString("language", "cn");
                } else if (which == 1) {
                    l = Locale.forLanguageTag("fa");
                    app.setSharedPreferencesString("language", "fa");
                } else {
                    app.setSharedPreferencesString("language", "en");
                }
                setupLocale(l);

            }

        }).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestVersion();
            }
        }).setCancelable(false);
        builder.create().show();
    }
    /**
     * Switches the app's resources to the chosen locale and then restarts from SplashActivity.
     * CLEAR_TASK with NEW_TASK removes this activity and its back stack, so the new screens load
     * their strings under the new locale. Application state is disposed before the splash screen
     * starts.
     */
    private void setupLocale(Locale l){
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = l;
        resources.updateConfiguration(config, dm);

        if (MyApplication.getInstance() != null) {
            MyApplication.getInstance().dispose();
        }

        Intent intent = new Intent(this,
                SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                |Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * doInBackground is called directly, so it runs on the calling thread, which here is the main
     * thread. Its outcome comes back through the SelfUpdateListener methods at the end of this
     * class.
     */
    private void requestVersion(){
        SelfUpdateAppTask self_update = new SelfUpdateAppTask(this, this);
        self_update.doInBackground();
    }

    /**
     * Runs when requestHandler gets message 1. It builds a fresh adapter over the full list from
     * MyApplication and attaches the tap and search listeners.
     */
    public void showBooks(){

        book_shelf_grid = findViewById(R.id.book_shelf);
        // set adapter
        adapter = new BookItemAdapter();
        adapter.add(MyApplication.getInstance().getBooks());
        book_shelf_grid.setAdapter(adapter);
        book_shelf_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                readBook(position);
            }
        });

       // add search function

        etSearch = findViewById(R.id.etSearch);
        ivDeleteText = findViewById(R.id.ivDeleteText);

        // Tapping this view only hides the soft keyboard. The search text and filter stay as they
        // are.
        ivDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                manager
                        .hideSoftInputFromWindow(
                                BookShelf.this
                                        .getCurrentFocus()
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The filter is posted to run after the current edit has finished, rather than
                // inside the text watcher callback.
                myhandler.post(eChanged);
            }
        });
    }
    /**
     * Returns books whose title or any author contains the trimmed query, or its
     * traditional-character form made by JianFan.j2f, so a query typed in simplified characters
     * also finds traditional titles. Matching is case-sensitive. A null, empty or blank query
     * returns getBooks() as it is.
     */
    private List<Book> getmDataSub(String data) {
        List<Book> books;
        if (data != null && !data.trim().equals("")){
            String s = data.trim();
            String fan = JianFan.j2f(s);
            books = new ArrayList<Book>();    // 数据
            List<Book> pool = MyApplication.getInstance().getBooks();

            for (Book book : pool) {
                // A book is added here at most once, and the author loop below skips books already
                // added, so a book that matches both title and author appears only once.
                if (book.getTitle() != null && (book.getTitle().contains(s) || book.getTitle().contains(fan))){
                    books.add(book);
                }

                if (book.getAuthors() != null){
                    for(String one: book.getAuthors()){
                        if ((one.contains(s) || one.contains(fan)) && !books.contains(book)){
                            books.add(book);
                        }
                    }

                }
            }

        }else{
            books = MyApplication.getInstance().getBooks();
        }
        return books;
    }


    /**
     * Type 1 books have a zipped preview and type 10 books have an imgur preview. Both open
     * directly when previewExists is true and otherwise download first. Every other type is
     * treated as audio. The intents carry no extras; the chosen book is handed over only through
     * setOpeningBook.
     */
    public void readBook(int position) {
        MyLog.d(TAG, "readBook " + position);
        Book book = (Book) adapter.getItem(position);
        MyLog.d(TAG, "book " + book);
        MyLog.d(TAG, "book name " + book.getTitle());
        MyApplication.getInstance().setOpeningBook(book);
        if (book.getType() == 1) {
            if (book.previewExists()) {
                MyLog.d(TAG, "found");
                openbook(book);
            } else {
                // Shows 0/100 straight away. updateProgress messages then replace the number
                // through pdfdownloadhandler message 2.
                showProgressBar(context.getString(R.string.book_download_dialog_title), context.getString(R.string.book_download_dialog_processing_hint)+"0/" + 100);
                downloadbook(book);
            }
        } else if (book.getType() == 10) {
            if (book.previewExists()) {
                MyLog.d(TAG, "found");
                openbook(book);
            } else {
                showProgressBar(context.getString(R.string.book_download_dialog_title), context.getString(R.string.book_download_dialog_processing_hint)+"0/" + 100);
                downloadImgurBook(book);
            }
        } else {
            MyLog.d(TAG, "mp3");
            AnalyticsService.onEvent(context, AnalyticsService.READ_EVENT, AnalyticsService.BOOK_MP3_TYPE, book.getTitle());
            Intent mpdIntent = new Intent(context, MusicPlayerActivity.class);
            startActivity(mpdIntent);
        }
    }

    /**
     * Logs a read event with the PDF type and starts PDFActivity. The viewer is given the book
     * only through setOpeningBook, which readBook has already called.
     */
    private void openbook(Book book) {
        MyLog.d(TAG, "openbook " + book.getTitle());
        AnalyticsService.onEvent(context, AnalyticsService.READ_EVENT, AnalyticsService.BOOK_PDF_TYPE, book.getTitle());
        Intent intent = new Intent(context, PDFActivity.class);
        startActivity(intent);
    }

    /**
     * Creates the pdf directory, downloads the imgur preview into it, and then requires
     * decodeImgurPreview to succeed. The book opens only when both steps succeed. A failed
     * download or a failed decode sends message 0 and logs a failure event.
     */
    private void downloadImgurBook(final Book book){
        FileUtil.createPath(FileUtil.getExternalPath("pdf/"));
        MyLog.d(TAG, "downloadImgurBook " + book.getTitle());


        Downloader.download(book.getImgurPreLink(), null, FileUtil.getExternalPath("pdf/" + book.getImgurPreFile()), new DownloadListener() {

            @Override
            public void downloadDone(boolean isok, String name) {
                MyLog.d(TAG, "downloadImgurBook " + isok);
                hideProgressBar();
                if (isok) {
                    if (book.decodeImgurPreview()){
                        MyLog.d(TAG, "downloadImgurBook 1");
                        pdfdownloadhandler.sendMessage(pdfdownloadhandler.obtainMessage(1, book));
                        AnalyticsService.onEvent(BookShelf.this, AnalyticsService.DOWNLOAD_PREVIEW_PDF_EVENT, AnalyticsService.DOWNLOAD_SUCCESS, book.getTitle());
                    } else {
                        MyLog.d(TAG, "downloadImgurBook 0");
                        pdfdownloadhandler.sendEmptyMessage(0);
                        AnalyticsService.onEvent(BookShelf.this, AnalyticsService.DOWNLOAD_PREVIEW_PDF_EVENT, AnalyticsService.DOWNLOAD_FAILED, book.getTitle());
                    }
                } else {
                    pdfdownloadhandler.sendEmptyMessage(0);
                    MyLog.d(TAG, "downloadImgurBook 2");
                    AnalyticsService.onEvent(BookShelf.this, AnalyticsService.DOWNLOAD_PREVIEW_PDF_EVENT, AnalyticsService.DOWNLOAD_FAILED, book.getTitle());
                }
            }

            @Override
            public void updateProgress(int progress) {
                MyLog.d(TAG, "updateProgress" + progress);
                pdfdownloadhandler.sendMessage(pdfdownloadhandler.obtainMessage(2, progress));

            }
        });
    }

    /**
     * Downloads the zipped preview to pdf/<preview MD5>.zip and opens the book only if
     * unzipPreview then succeeds. A failed download or a failed unzip sends message 0.
     */
    private void downloadbook(final Book book) {

        FileUtil.createPath(FileUtil.getExternalPath("pdf/"));
        Downloader.download(book.getPreViewUrl(), null,  FileUtil.getExternalPath("pdf/" + book.getPdfPreviewMD5() + ".zip"), new DownloadListener() {

            @Override
            public void downloadDone(boolean isok, String name) {

                MyLog.d(TAG, "downloadbook " + isok);
                hideProgressBar();
                if (isok) {
                    if (book.unzipPreview()){
                        pdfdownloadhandler.sendMessage(pdfdownloadhandler.obtainMessage(1, book));
                        AnalyticsService.onEvent(BookShelf.this, AnalyticsService.DOWNLOAD_PREVIEW_PDF_EVENT, AnalyticsService.DOWNLOAD_SUCCESS, book.getTitle());
                    } else {
                        pdfdownloadhandler.sendEmptyMessage(0);
                        AnalyticsService.onEvent(BookShelf.this, AnalyticsService.DOWNLOAD_PREVIEW_PDF_EVENT, AnalyticsService.DOWNLOAD_FAILED, book.getTitle());
                    }
                } else {
                    pdfdownloadhandler.sendEmptyMessage(0);
                    AnalyticsService.onEvent(BookShelf.this, AnalyticsService.DOWNLOAD_PREVIEW_PDF_EVENT, AnalyticsService.DOWNLOAD_FAILED, book.getTitle());
                }
            }

            @Override
            public void updateProgress(int progress) {
                MyLog.d(TAG, "updateProgress" + progress);
                pdfdownloadhandler.sendMessage(pdfdownloadhandler.obtainMessage(2, progress));

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_page, menu);
        return true;
    }

    /**
     * Feedback, share, version and more are handled here and return true. The language item opens
     * the picker and also falls through to super, as every unmatched id does, and the result of
     * super is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.feedback) {
            feedback();
        } else if (id == R.id.share) {
            // A false return from ShareUtil.share shows the network error toast and logs a failure
            // event, with the local version code as its value.
            boolean isok = ShareUtil.share(context);
            if (!isok) {
                Toast.makeText(this, context.getString(R.string.app_share_network_error), Toast.LENGTH_SHORT).show();
                AnalyticsService.onEvent(context, AnalyticsService.SHARE_APK_FAILED_EVENT, AnalyticsService.VERSION, AppInfo.getInstance().getLocalVersionCode() + "");
            } else {
                AnalyticsService.onEvent(context, AnalyticsService.SHARE_APK_SUCCESS_EVENT, AnalyticsService.VERSION, AppInfo.getInstance().getLocalVersionCode() + "");
            }
        } else if (id == R.id.app_version) {
            showVersion();
        } else if (id == R.id.more) {

            AnalyticsService.onEvent(context, AnalyticsService.OPEN_WEB_CENTER_EVENT);
            String url = "https://downloads.example/z?files=1";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        else {
            if (id == R.id.language) {
                showLanguageSet();
            }
            return super.onOptionsItemSelected(item);
        }


        return true;
    }

    // --------------------------------------------------------------
    // feedback relative
    // --------------------------------------------------------------
    private void feedback() {

        // The dialog cannot be cancelled from outside, so it closes only through its two buttons.
        // It is stored in the dialog field, where sendFeedback finds the text view.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 获得界面
        View view = getLayoutInflater().inflate(R.layout.feedback, null);
        builder.setView(view).setNegativeButton(context.getString(R.string.feedback_cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // 发送取消反馈事件
                AnalyticsService.onEvent(context, AnalyticsService.CANCEL_FEEDBACK_EVENT);
                dialog.dismiss();
            }

        }).setCancelable(false);

        builder.setPositiveButton(context.getString(R.string.feedback_send_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                sendFeedback(dialog);
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Also overwrites the dialog field. The version text is the version label followed by
     * AppInfo's local version code.
     */
    private void showVersion() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 获得界面
        View view = getLayoutInflater().inflate(R.layout.version, null);
        TextView version = view.findViewById(R.id.app_version);
        version.setText(context.getString(R.string.version) + AppInfo.getInstance().getLocalVersionCode());
        // log event
        AnalyticsService.onEvent(context, AnalyticsService.SHOW_VERSION, AnalyticsService.VERSION, AppInfo.getInstance().getLocalVersionCode() + "");

        builder.setView(view).setPositiveButton(context.getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Only one progress dialog exists at a time. When one is already showing, the title argument
     * is ignored and only the message changes. This lets the download flows update 0/100 to 45/100
     * without stacking dialogs.
     */
    private void showProgressBar(String title, String message) {
        MyLog.d(TAG, "showProgressBar");
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, title, message);
            if (MyApplication.getInstance().getCurrentLocaleLanguage()=="fa"){
                
            }
        } else {
            MyLog.d(TAG, "message " + message);
            progressDialog.setMessage(message);
        }
    }

    // hide processDialog
    private void hideProgressBar() {
        // The field is nulled only after dismiss returns. If dismiss throws, the field keeps its
        // old dialog, and later showProgressBar calls just change that dialog's message.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog parameter is used only to dismiss the feedback dialog. The text is read through
     * the dialog field. Blank content shows a toast and sends nothing. Otherwise a background
     * thread sends the trimmed, URI-encoded text, and the result returns as feedbackHandler's
     * msg.what.
     */
    private void sendFeedback(DialogInterface dialog) {
        MyLog.d(TAG, "sendFeedback");
        TextView feedback = this.dialog.findViewById(R.id.feedback);

        final String content = feedback.getText().toString();

        if (content.trim().equals("")) {
            Toast.makeText(context, context.getString(R.string.feedback_message_null_toast), Toast.LENGTH_SHORT).show();
            Log.d(TAG, "null");
        } else {

            dialog.dismiss();
            showProgressBar(context.getString(R.string.feedback_processing_dialog_title), context.getString(R.string.feedback_processing_dialog_content));

            // 发送反馈事件
            AnalyticsService.onEvent(context, AnalyticsService.FEEDBACK_EVENT, AnalyticsService.CONTENT, content);

            new Thread() {
                public void run() {


                    // Feedback is sent only when xpath is loaded. Otherwise the thread goes
                    // straight to -1, and the failure toast is shown.
                    if (MyApplication.getInstance().isXpathLoaded()) {
                        String url = "https://tracker.example/tracker/index.php/mail?content=" + Common.encodeURIComponent(content.trim()) + "&title=" + Common.encodeURIComponent("自由有声反馈");

                        // This starting value is always replaced, because the loop below runs at
                        // least once.
                        ResponseInfo responseinfo = new ResponseInfo(0,null);
                        // up to 5 attempts; a reply that cannot be parsed is retried too
                        for (int countDown = 5; countDown != 0; countDown--){
                            responseinfo = HttpUtil.get(url);
                            if (responseinfo.getStatusCode() == 200) {

                                String responseStr = new String(responseinfo.getBody());
                                if (responseStr != null) {
                                    MyLog.d(TAG, "response " + responseStr);
                                    if (responseStr != null) {
                                        JsonParser parser = new JsonParser();

                                        try {
                                            int code = parser.parse(responseStr).getAsJsonObject().get("c").getAsInt();
                                            feedbackHandler.sendEmptyMessage(code);
                                            return;
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reached after five attempts without a usable reply, or when xpath is not
                    // loaded. -1 selects the failure toast.
                    feedbackHandler.sendEmptyMessage(-1);
                };
            }.start();
        }
    }

    @Override
    public void onBackPressed() {

        if (sureQuit) {
            super.onBackPressed();
        } else {
            // The first press shows the quit hint and starts a two-second timer. The timer resets
            // sureQuit on its own thread and cancels itself, which ends that timer's thread.
            sureQuit = true;
            Toast.makeText(this, context.getString(R.string.quit_confirm_toast), Toast.LENGTH_SHORT).show();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    sureQuit = false;
                    timer.cancel();
                }
            };
            timer.schedule(task, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // The application-wide state from MyApplication is disposed every time this activity is
        // destroyed.
        super.onDestroy();
        if (MyApplication.getInstance() != null) {
            MyApplication.getInstance().dispose();
        }
    }

    /**
     * SelfUpdateAppTask reports through these callbacks; cancel, no update, failure, done and
     * timeout all cause no action on this screen.
     */
    @Override
    public void updateCancel() {

    }

    @Override
    public void noUpdate() {

    }

    @Override
    public void updateFailed() {

    }

    @Override
    public void updateDone(int code) {

    }

    @Override
    public void timeout() {

    }
   
}
