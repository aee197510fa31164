/*
 * Builds one ImageView per file in the opening book's preview folder and lets the image loader
 * fill each one from disk.
 */
package org.dorvonor.freebook;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.dorvonor.freebook.data.Book;

import java.io.File;
import java.util.Arrays;

/**
 * Shows the opening book's title and its preview pages, one under another.
 */
public class PDFActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        Book book = MyApplication.getInstance().getOpeningBook();
        setTitle(book.getTitle());

        LinearLayout pages = findViewById(R.id.pages);
        File[] files = book.getPreviewFolder().listFiles();
        // File order compares path strings, so file names must sort in page order: 01.png, 02.png,
        // 10.png keep their order, while 1, 2, 10 would sort as 1, 10, 2.
        Arrays.sort(files);
        for (File file : files) {
            ImageView page = new ImageView(this);
            // Each page spans the full width and keeps its aspect ratio, with its height following
            // the image.
            page.setAdjustViewBounds(true);
            pages.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageLoader.getInstance().displayImage("file://" + file.getPath(), page);
        }
    }
}
