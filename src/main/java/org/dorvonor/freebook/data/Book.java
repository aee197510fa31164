/*
 * Holds one book as Gson parses it from the list and manages its preview on external storage. A
 * preview arrives either as a zip or as an image with a zip appended; both pass through unzip,
 * which flattens every file into the folder named after md5. previewExists tells callers whether
 * that folder already has pages, so a download can be skipped.
 */
package org.dorvonor.freebook.data;

import org.dorvonor.gfapplib.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A book of the list, as Gson reads it. Type 1 has a zipped page preview, type 10 one on the image
 * host, any other is an audio book. A preview unpacks into pdf/<md5>/: the pages in name order.
 */
public class Book {

    /**
     * Gson fills these by field name, so each name must match its JSON key; a renamed field is no
     * longer read.
     */
    private String title;
    private List<String> authors;
    private int type;
    private String cover;
    private String md5;
    private String preview;
    private String imgur;
    private String audio;

    public String getTitle() {
        return title;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public int getType() {
        return type;
    }

    public String getCover() {
        return cover;
    }

    public String getPdfPreviewMD5() {
        return md5;
    }

    public String getPreViewUrl() {
        return preview;
    }

    public String getImgurPreLink() {
        return imgur;
    }

    public String getAudio() {
        return audio;
    }

    public String getImgurPreFile() {
        return imgur.substring(imgur.lastIndexOf('/') + 1);
    }

    public File getPreviewFolder() {
        // The folder depends only on md5, so two books with the same md5 share their pages.
        return new File(FileUtil.getExternalPath("pdf/" + md5 + "/"));
    }

    public boolean previewExists() {
        String[] pages = getPreviewFolder().list();
        // list() gives null for a missing folder, so a missing folder and an empty one both count
        // as no preview.
        return pages != null && pages.length > 0;
    }

    public boolean unzipPreview() {
        return unzip(FileUtil.getExternalPath("pdf/" + md5 + ".zip"));
    }

    /**
     * The image-host file is an image with the pages' zip appended, which ZipFile reads.
     */
    public boolean decodeImgurPreview() {
        return unzip(FileUtil.getExternalPath("pdf/" + getImgurPreFile()));
    }

    private boolean unzip(String path) {
        try {
            ZipFile zip = new ZipFile(path);
            File folder = getPreviewFolder();
            // mkdirs returns false when the folder already exists; the result is not checked, and
            // a folder that cannot be made shows up as an IOException when the first page file is
            // opened.
            folder.mkdirs();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last name part is kept, so entries inside subfolders land flat in the
                // folder; a/1.png and b/1.png both become 1.png, and the later one replaces the
                // earlier.
                FileUtil.copy(zip.getInputStream(entry), new FileOutputStream(new File(folder, new File(entry.getName()).getName())));
            }
            zip.close();
            return true;
        } catch (IOException e) {
            // Any I/O failure, including a file that is not a zip, returns false.
            e.printStackTrace();
            return false;
        }
    }
}
