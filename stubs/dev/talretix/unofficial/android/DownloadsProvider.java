/* Stand-in for the system's Downloads collection (MediaStore): entries by display name, as files in the Download folder. */
package dev.talretix.unofficial.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DownloadsProvider extends ContentProvider {

    public static final class Entry {
        public final File file;
        public final String mimeType;

        Entry(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }

        public String text() throws IOException {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        }
    }

    private final Map<Long, Entry> entries = new TreeMap<>();
    private long nextId = 1;

    /** The entries, oldest first; the launcher and the tests read them back here. */
    public Collection<Entry> entries() {
        return entries.values();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** As in MediaStore, a display name already taken gets a number rather than overwriting. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            for (int n = 1; !file.createNewFile(); n++) {
                file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
        } catch (IOException e) {
            return null;
        }
        entries.put(nextId, new Entry(file, values.getAsString(MediaStore.MediaColumns.MIME_TYPE)));
        return ContentUris.withAppendedId(uri, nextId++);
    }

    /** Removes the entries whose display name is the selection's argument. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Matches only selectionArgs[0] against file names and ignores the selection string,
        // whereas MediaStore applies the selection as an SQL WHERE clause.
        int before = entries.size();
        entries.values().removeIf(entry -> entry.file.getName().equals(selectionArgs[0]) && entry.file.delete());
        return before - entries.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Entry entry = entries.get(ContentUris.parseId(uri));
        if (entry == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Always null here, while MediaStore returns a Cursor of the matching rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and returns 0, unlike MediaStore, which applies the values.
        return 0;
    }
}
