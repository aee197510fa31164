/*
 * Drives SplashActivity under Robolectric until it starts its next activity, builds BookShelf from
 * that intent, and prints the action bar title and each grid cell. stub() must run first so that
 * freebook.server points at the loopback server; idleUntil pumps the main looper every 20 ms and
 * fails after 10 s.
 */
package org.dorvonor.freebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start (mvn -q test -Dtest=StartApp): SplashActivity, as a phone's launcher starts it, with
 * Robolectric as the host and StubServer as every server; prints the BookShelf that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static StubServer stub;

    /** The stub server, started once, with freebook.server pointed at it. */
    public static synchronized StubServer stub() throws IOException {
        if (stub == null) {
            stub = new StubServer();
            System.setProperty("freebook.server", stub.url());
        }
        return stub;
    }

    /** Runs the main looper until value is neither null nor false, 10 s at most. */
    public static <T> T idleUntil(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** The BookShelf that SplashActivity opens, once its list is loaded. */
    public static BookShelf launch() throws Exception {
        stub();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = idleUntil(() -> shadowOf(splash).getNextStartedActivity());
        BookShelf shelf = Robolectric.buildActivity(BookShelf.class, next).setup().get();
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return shelf;
    }

    /** What the shelf's cells show: "title / authors" each. */
    public static List<String> cells(BookShelf shelf) {
        GridView grid = shelf.findViewById(R.id.book_shelf);
        ListAdapter books = grid.getAdapter();
        List<String> cells = new ArrayList<String>();
        for (int i = 0; books != null && i < books.getCount(); i++) {
            View cell = books.getView(i, null, grid);
            cells.add(((TextView) cell.findViewById(R.id.book_title)).getText() + " / "
                    + ((TextView) cell.findViewById(R.id.book_authors)).getText());
        }
        return cells;
    }

    @Test
    public void start() throws Exception {
        BookShelf shelf = launch();
        System.out.println("action bar: " + shelf.getSupportActionBar().getTitle());
        for (String cell : cells(shelf)) {
            System.out.println(cell);
        }
    }
}
