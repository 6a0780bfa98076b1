/*
 * Holds one record per URI (state, file path, downloaded flag, index, pinned) in a HashMap guarded
 * by the object's monitor. Each setter changes its record under the lock and then calls
 * statusListener after the lock is released. save and merge take copies through snapshot, and load
 * builds a separate map, so the slow file work runs outside the lock. load swaps the whole map in
 * a single step. merge folds a newer map into this one and deletes replaced downloads after it
 * lets go of the lock.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per episode URI, saved to an app-private file. The service
 * changes it on the main thread while the saver and loader use it on worker threads, so every
 * access holds its lock.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    // Shared empty map, compared by identity only; never changed.
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Folder of the downloaded audio, set by AudioCacheService.
    static File directory;

    /**
     * It is told the URI's state after each setter, with the value read back through getStatus.
     */
    CacheLookup.CacheLoadListener statusListener;
    CacheDeleteListener deleteListener;

    /**
     * This is not final, because load replaces the whole map. Reach it only under the lock, and
     * never keep a reference to it.
     */
    private Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory != null ? directory.getPath() : "";
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gives "". A stored path always contains the file name given to
        // setFileName.
        return item != null ? item.filePath : "";
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized int getIndex(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gives -1. merge only copies an index above 0, so an index of 0 is never
        // carried over.
        return item != null ? item.index : -1;
    }

    // A copy, so later changes do not show in it.
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh empty item rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The setters create a missing entry, so setting one field of an unknown URI adds a record
     * whose other fields are those of a new CacheItem.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        // changed runs after the synchronized block, so the listener is never called while this
        // thread holds the lock. getStatus takes the lock again only briefly.
        changed(uri);
    }

    public void setIndex(String uri, int index) {
        synchronized (this) {
            item(uri).index = index;
        }
        changed(uri);
    }

    public void setIndexAndStatus(String uri, int index, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.index = index;
            item.state = state;
        }
        changed(uri);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            item(uri).downloaded = downloaded;
        }
        changed(uri);
    }

    // name is a file name in getDirectory().
    public void setFileName(String uri, String name) {
        synchronized (this) {
            // The path is built from directory as it is at this call. Changing directory later
            // does not move the paths already stored.
            item(uri).filePath = new File(getDirectory(), name).getPath();
        }
        changed(uri);
    }

    /**
     * The last part of the URI's path, keeping its extension, made unique against the other
     * entries and the files already in the folder: "ep.mp3", then "ep-1.mp3", ...
     */
    public synchronized String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot from counting as an extension. ".mp3" becomes the
        // base, and its variants are ".mp3-1", ".mp3-2" and so on.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // The plain name is tried first, then numbered names from 1 up. If ep.mp3 and ep-1.mp3 are
        // both taken, the result is ep-2.mp3.
        for (int i = 1; isFileNameTaken(uri, name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isFileNameTaken(String uri, String name) {
        String path = new File(getDirectory(), name).getPath();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own record is skipped, but the disk check below still counts its existing
            // file as taken.
            if (!entry.getKey().equals(uri) && entry.getValue().filePath.equals(path)) {
                return true;
            }
        }
        return new File(path).exists();
    }

    /**
     * Migrates the entries of other, the newer map, into this one. Its state, position and file
     * replace those here when it has them; a downloaded file replaced by another download of the
     * same URI is deleted.
     */
    public void merge(AudioCacheMap other) {
        // The other map's lock is held only while it is copied, and it is released before this
        // map's lock is taken. The two locks are therefore never held together, even when two maps
        // merge into each other at the same time.
        Map<String, CacheItem> newer = other.snapshot();
        Map<String, String> replaced = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem to = items.get(entry.getKey());
                if (to == null) {
                    // The snapshot copy is fresh, so it can be stored as it is without sharing a
                    // record with the other map.
                    items.put(entry.getKey(), from);
                    continue;
                }
                // In the newer map, NONE and an index of 0 or less mean "not set", so they keep
                // the older values. For example, from.index 0 leaves to.index 3 in place.
                if (from.state != CacheItem.CacheState.NONE) {
                    to.state = from.state;
                }
                if (from.index > 0) {
                    to.index = from.index;
                }
                // The path, the downloaded flag and the pinned flag move together, and only when
                // the newer record has a path. A newer record with path "" leaves all three as
                // they were.
                if (from.filePath.length() > 0) {
                    // A file is deleted only when both records were downloaded and the paths
                    // differ. If the paths were equal, the deletion would remove the file that is
                    // now in use.
                    if (from.downloaded && to.downloaded && !to.filePath.equals(from.filePath)) {
                        replaced.put(entry.getKey(), to.filePath);
                    }
                    to.filePath = from.filePath;
                    to.downloaded = from.downloaded;
                    to.pinned = from.pinned;
                }
            }
        }
        // The deletions run after the lock is released, so disk I/O does not hold up the setters.
        for (Map.Entry<String, String> entry : replaced.entrySet()) {
            File file = new File(entry.getValue());
            // A file that is already gone also counts as success: delete returns false, but exists
            // is false too.
            boolean success = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(entry.getKey(), entry.getValue(), success);
            }
        }
    }

    /**
     * Writes the map to the private file name through a temporary file, so a cancelled or failed
     * save leaves the old file as it was. A cancel returns normally.
     */
    public void save(Context context, String name, Toggleable cancel) throws IOException {
        // Writing a snapshot lets the setters keep working during the file I/O.
        Map<String, CacheItem> entries = snapshot();
        // The temporary file sits next to the target in the app's private folder, so renameTo
        // stays within one folder.
        String tempName = name + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // The count comes first and is taken from the snapshot. load reads exactly that many
            // records.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // The cancel is checked before each record. A cancelled save leaves a short
                // temporary file, which is deleted below.
                if (cancel.isActive()) {
                    break;
                }
                CacheItem item = entry.getValue();
                // Record layout: URI, state name, path, downloaded, index, pinned. load reads the
                // fields in this same order, so any change has to be made in both methods.
                // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
                // 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.index);
                out.writeBoolean(item.pinned);
            }
        } finally {
            out.close();
        }
        File tempFile = context.getFileStreamPath(tempName);
        if (cancel.isActive()) {
            tempFile.delete();
        } else if (!tempFile.renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Unable to write " + name);
        }
    }

    /**
     * Replaces the content with the private file name. Throws FileNotFoundException when there
     * is no such file; a cancel returns normally and leaves the map as it was.
     */
    public void load(Context context, String name, Toggleable cancel) throws IOException {
        Map<String, CacheItem> loaded = new HashMap<>();
        // When the file is missing, openFileInput throws FileNotFoundException. AudioCacheLoader
        // reports that as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            // A count of 0 or less reads no records, and the empty result still replaces the
            // content.
            for (int i = in.readInt(); i > 0; i--) {
                if (cancel.isActive()) {
                    return;
                }
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for a state name this enum does not
                // have. The catch below turns that into an IOException that names the file.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.index = in.readInt();
                item.pinned = in.readBoolean();
                loaded.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown state in " + name, e);
        } finally {
            in.close();
        }
        // The new map is swapped in with one assignment under the lock, so readers see either the
        // old content or the complete new content.
        synchronized (this) {
            items = loaded;
        }
    }

    // Copies of all entries, taken under the lock.
    private synchronized Map<String, CacheItem> snapshot() {
        // Each record is copied, so callers can read the copies outside the lock while the setters
        // change the originals.
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // The entry for uri, created when missing; called under the lock.
    private CacheItem item(String uri) {
        // Only the setters call this, each from inside its synchronized block.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        // The listener is read once into a local, so a change to the field between the check and
        // the call has no effect on this call.
        CacheLookup.CacheLoadListener listener = statusListener;
        if (listener != null) {
            listener.onItemLoaded(uri, getStatus(uri));
        }
    }
}
