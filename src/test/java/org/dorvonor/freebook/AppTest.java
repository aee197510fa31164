/*
 * Drives the whole app under Robolectric against local stub servers reached through StartApp: each
 * test launches the shelf, acts on views, menus and dialogs, and checks grid cells, started
 * intents, toasts and dialogs. Worker threads answer asynchronously, so results are awaited with
 * idleUntil or by idling the main looper instead of being read at once. Hosts added to stub().down
 * are expected to fail, and serversBackUp clears them after every test so that one test's outage
 * never reaches the next.
 */
package org.dorvonor.freebook;

import static java.util.Arrays.asList;
import static org.dorvonor.freebook.StartApp.cells;
import static org.dorvonor.freebook.StartApp.idleUntil;
import static org.dorvonor.freebook.StartApp.launch;
import static org.dorvonor.freebook.StartApp.stub;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.*;

import org.dorvonor.freebook.update.SelfUpdateAppTask;
import org.dorvonor.freebook.update.SelfUpdateListener;
import org.dorvonor.obj.AppInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The four cells expected from the xpath list, in its order; the other sources are checked as
     * subsets of these.
     */
    static final List<String> XPATH = asList("紅樓夢 / 曹雪芹", "西游记 / 吴承恩", "呐喊 / 鲁迅", "彷徨 / 鲁迅");

    @After
    public void serversBackUp() throws Exception {
        stub().down.clear();
    }

    static void idle() {
        // Runs the messages already queued on the main looper, such as Handler replies from worker
        // threads; it does not wait for threads still running.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a cell as the grid would, with the position also passed as the id, matching
     * BookItemAdapter's ids.
     */
    static void click(BookShelf shelf, int position) {
        ((GridView) shelf.findViewById(R.id.book_shelf)).performItemClick(null, position, position);
    }

    static Intent started(BookShelf shelf) throws Exception {
        // Waits for the next started activity, since the shelf may start it only after work on
        // another thread finishes.
        return idleUntil(() -> shadowOf(shelf).getNextStartedActivity());
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void toast(BookShelf shelf, int id) throws Exception {
        String text = shelf.getString(id);
        // A toast can follow a worker's reply, so this waits until the latest toast has the
        // expected text.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // the shelf

    @Test
    public void startShowsXpathListAndBackTwiceLeaves() throws Exception {
        BookShelf shelf = launch();
        // The first back press only warns with a toast; the second finishes the shelf.
        assertEquals(XPATH, cells(shelf));
        shelf.onBackPressed();
        toast(shelf, R.string.quit_confirm_toast);
        assertFalse(shelf.isFinishing());
        shelf.onBackPressed();
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void sourceFollowsWhichServersAnswer() throws Exception {
        // The image host's two list images together carry the first, second and fourth xpath
        // books.
        List<String> imgur = asList(XPATH.get(0), XPATH.get(1), XPATH.get(3));
        stub().down.add("xpath.example");
        // With xpath down the github list is used, and it holds the first three books.
        assertEquals(XPATH.subList(0, 3), cells(launch()));
        stub().down.add("github.example");
        assertEquals(imgur, cells(launch()));
        stub().down.add("imgur.example");
        // With every source down the shelf is empty instead of failing.
        assertEquals(asList(), cells(launch()));
        stub().down.clear();
        // A stored network of "3" picks the image host even when every server answers, and the
        // title names it.
        MyApplication.getInstance().setSharedPreferencesString("network", "3");
        BookShelf shelf = launch();
        assertEquals(imgur, cells(shelf));
        assertEquals("imgur", shelf.getSupportActionBar().getTitle());
    }

    @Test
    public void searchFiltersByTitleOrAuthor() throws Exception {
        BookShelf shelf = launch();
        EditText search = shelf.findViewById(R.id.etSearch);
        // This query is expected to match only the first book.
        search.setText("红楼");
        idle();
        assertEquals(XPATH.subList(0, 1), cells(shelf));
        // Surrounding spaces are expected to be ignored; the author matches the third and fourth
        // books.
        search.setText(" 鲁迅 ");
        idle();
        assertEquals(XPATH.subList(2, 4), cells(shelf));
        // Position 0 of the filtered grid is the third book overall, so a click resolves through
        // the adapter's own list, while the app's list keeps all four books.
        click(shelf, 0);
        assertEquals("呐喊", MyApplication.getInstance().getOpeningBook().getTitle());
        assertEquals(4, MyApplication.getInstance().getBooks().size());
        // A blank query brings back the full list.
        search.setText(" ");
        idle();
        assertEquals(XPATH, cells(shelf));
    }

    // reading a book

    static int pages(Intent intent) {
        // Checks that the intent targets the viewer, builds it, and counts one child view per page
        // file.
        assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        assertEquals(MyApplication.getInstance().getOpeningBook().getTitle(), pdf.getTitle());
        return ((LinearLayout) pdf.findViewById(R.id.pages)).getChildCount();
    }

    @Test
    public void previewsDownloadUnpackAndOpen() throws Exception {
        BookShelf shelf = launch();
        click(shelf, 0);
        // The first two books' previews are fetched and unpacked into 3 and 2 page files.
        assertEquals(3, pages(started(shelf)));
        click(shelf, 1);
        assertEquals(2, pages(started(shelf)));
    }

    @Test
    public void previewOnDeviceOpensWithoutDownload() throws Exception {
        BookShelf shelf = launch();
        // A folder holding one file makes previewExists true, and the download host is down, so
        // opening must not depend on it.
        File folder = MyApplication.getInstance().getBooks().get(0).getPreviewFolder();
        folder.mkdirs();
        new File(folder, "1.png").createNewFile();
        stub().down.add("downloads.example");
        click(shelf, 0);
        // No waiting is needed: the viewer starts at once, showing the single page.
        assertEquals(1, pages(shadowOf(shelf).getNextStartedActivity()));
    }

    @Test
    public void missingPreviewShowsFailure() throws Exception {
        BookShelf shelf = launch();
        // The fourth book's preview cannot be fetched, so a failure toast shows and no viewer
        // opens.
        click(shelf, 3);
        toast(shelf, R.string.book_download_fail_toast_hint);
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void audioBookPlaysAndPauses() throws Exception {
        // The shadow player prepares only sources it knows, so the audio's rewritten URL is
        // registered with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stub().url() + "/downloads.example/a1.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        BookShelf shelf = launch();
        click(shelf, 2);
        Intent intent = started(shelf);
        assertEquals(MusicPlayerActivity.class.getName(), intent.getComponent().getClassName());
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        // Runs the prepared callback, whose click starts playback.
        idle();
        // Reads the private player field, since the activity offers no getter.
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertEquals("呐喊", activity.getTitle());
        assertTrue(player.isPlaying());
        Button play = activity.findViewById(R.id.play);
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(activity.getString(R.string.play), play.getText());
    }

    // the menu

    static void feedback(BookShelf shelf, String text) {
        // Opens the feedback dialog from the menu, types the text into it and confirms.
        shadowOf(shelf).clickMenuItem(R.id.feedback);
        ((TextView) latestDialog().findViewById(R.id.feedback)).setText(text);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void feedbackReachesTrackerUnlessBlank() throws Exception {
        BookShelf shelf = launch();
        stub().feedback.clear();
        // Text of only spaces counts as blank and is refused with a toast, and nothing is sent.
        feedback(shelf, "  ");
        toast(shelf, R.string.feedback_message_null_toast);
        feedback(shelf, " 好书 & 100% ");
        toast(shelf, R.string.feedback_send_success_hint);
        // The sent content is expected trimmed, with & and % surviving the encoding unchanged.
        assertEquals("好书 & 100%", stub().feedback.get(0).get("content"));
        assertEquals("自由有声反馈", stub().feedback.get(0).get("title"));
        // The blank attempt sent nothing, so exactly one report reached the tracker.
        assertEquals(1, stub().feedback.size());
        // With the tracker down the send fails and a failure toast says so.
        stub().down.add("tracker.example");
        feedback(shelf, "x");
        toast(shelf, R.string.feedback_send_fail_hint);
    }

    @Test
    public void shareNeedsNetwork() throws Exception {
        BookShelf shelf = launch();
        shadowOf(shelf).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text carries the download page link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://downloads.example/z?files=1"));
        // With no active network ShareUtil returns false, so a toast shows and no chooser starts.
        shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(shelf).clickMenuItem(R.id.share);
        toast(shelf, R.string.app_share_network_error);
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void versionAndMore() throws Exception {
        BookShelf shelf = launch();
        shadowOf(shelf).clickMenuItem(R.id.app_version);
        // The dialog text is the version label followed by the build's version code, 1.
        assertEquals(shelf.getString(R.string.version) + 1, ((TextView) latestDialog().findViewById(R.id.app_version)).getText().toString());
        shadowOf(shelf).clickMenuItem(R.id.more);
        Intent more = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // More opens the download page through a VIEW intent.
        assertEquals("https://downloads.example/z?files=1", more.getDataString());
    }

    // the language

    @Test
    public void pickingChineseRestartsInChinese() throws Exception {
        BookShelf shelf = launch();
        // The language dialog shows at the first launch; item 0 picks Chinese.
        latestDialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("cn", MyApplication.getInstance().getSharedPreferencesString("language"));
        Intent restart = shadowOf(shelf).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so every screen from the splash onward is built with the
        // new locale.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        // The splash starts the shelf only after its server checks finish on a worker thread.
        Intent next = idleUntil(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals("自由有声", Robolectric.buildActivity(BookShelf.class, next).setup().get().getTitle());
    }

    @Test
    public void storedPersianIsAppliedAtStart() throws Exception {
        MyApplication.getInstance().setSharedPreferencesString("language", "fa");
        // Running onCreate again applies the stored language, as a fresh process start would.
        MyApplication.getInstance().onCreate();
        assertEquals("fa", MyApplication.getInstance().getCurrentLocaleLanguage());
        assertEquals("کتاب آزاد", launch().getTitle());
    }

    @Test
    public void pickingEnglishIsStoredAndNotAskedAgain() throws Exception {
        launch();
        // Item 2 is English, and the choice is stored at once.
        latestDialog().getListView().performItemClick(null, 2, 2);
        assertEquals("en", MyApplication.getInstance().getSharedPreferencesString("language"));
        launch();
        // On the next launch the latest dialog is the progress dialog, so the language question is
        // not asked again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    // the self-update check

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        BookShelf shelf = launch();
        Dialog language = latestDialog();
        // Declining the language choice lets the update check go on; its dialog then replaces the
        // language dialog as the latest.
        latestDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> latestDialog() != language);
        // The server offers version 2 against the local 1, so the message names 2.
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains("2"));
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent install = started(shelf);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file has the same size as the stub's apk, showing that the whole file was
        // written.
        assertEquals(new File("stubs/www/downloads.example/freebook.apk").length(), new File(install.getData().getPath()).length());
    }

    /** Runs one check and returns the listener's first call. */
    static String check(BookShelf shelf) throws Exception {
        List<String> calls = new CopyOnWriteArrayList<String>();
        // A dynamic proxy records the name of each listener method called; calls can come from
        // another thread, hence the copy-on-write list.
        new SelfUpdateAppTask(shelf, (SelfUpdateListener) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[] {SelfUpdateListener.class}, (proxy, method, args) -> calls.add(method.getName()))).doInBackground();
        return idleUntil(() -> calls.isEmpty() ? null : calls.get(0));
    }

    @Test
    public void sameVersionAsksNothing() throws Exception {
        BookShelf shelf = launch();
        Dialog language = latestDialog();
        // Raising the installed code to 2 and reading it again means the remote version is no
        // longer newer.
        shadowOf(shelf.getPackageManager()).getInternalMutablePackageInfo(shelf.getPackageName()).versionCode = 2;
        AppInfo.getInstance().init(shelf);
        assertEquals("noUpdate", check(shelf));
        // No new dialog appears: the language dialog from launch is still the latest.
        assertSame(language, latestDialog());
    }
}
