/*
 * Feeds the shelf's grid from a private copy of the books: each cell shows the title, the authors
 * joined by spaces and a cover loaded by the image loader, and cells are reused through
 * convertView.
 */
package org.dorvonor.freebook;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.dorvonor.freebook.data.Book;
import org.dorvonor.freebook.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf's cells: cover, title, authors. Its own list, so filtering leaves the app's list.
 */
public class BookItemAdapter extends BaseAdapter {

    private List<Book> items = new ArrayList<Book>();

    public void add(List<Book> books) {
        items.addAll(books);
    }

    /**
     * Copies the given list, so a filtered subset set here never changes the caller's list, and
     * later changes to the caller's list never reach the grid.
     */
    public void setItems(List<Book> books) {
        items = new ArrayList<Book>(books);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it stays meaningful only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A view is inflated only when none is offered for reuse; a reused cell has every
            // field overwritten below, so nothing of its earlier book remains.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item, parent, false);
        }
        // Null authors show as an empty line instead of failing the join; authors [A, B] show as
        // "A B".
        Book book = items.get(position);
        ((TextView) view.findViewById(R.id.book_title)).setText(book.getTitle());
        ((TextView) view.findViewById(R.id.book_authors)).setText(book.getAuthors() == null ? "" : TextUtils.join(" ", book.getAuthors()));
        // The cover URL goes through serverUrl, so a configured server prefix applies to images as
        // well.
        ImageLoader.getInstance().displayImage(HttpUtil.serverUrl(book.getCover()), (ImageView) view.findViewById(R.id.book_cover));
        return view;
    }
}
