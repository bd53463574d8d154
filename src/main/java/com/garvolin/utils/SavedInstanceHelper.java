package com.garvolin.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper which keeps {@code Parcelable} items and lists in memory and persists them
 * to a file in the cache directory, so they can be passed on to a new activity/fragment.
 */
public class SavedInstanceHelper {

    private static final boolean DEBUG_VERBOSE_ERROR = true;

    /** Indicates if error stack traces should be logged */
    public static final boolean VERBOSE_ERROR = false;

    private Activity activity;
    private String preferencesName;
    private boolean initialized;
    private long lastSave;
    private long lastChange;

    /**
     * Each map is guarded by locking on the map object itself; push/pop of single items and of
     * lists do not block each other.
     */
    private ConcurrentHashMap<String, Parcelable> mCacheHashMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, List< ? extends Parcelable>> mCacheHashMapList = new ConcurrentHashMap<>();

    public SavedInstanceHelper(Activity activity, String preferencesName) {
        this.activity = activity;
        this.preferencesName = preferencesName;
    }

    /**
     * Pushes an item which only implements {@code Parcelable} to the
     * {@code SavedInstanceHelper} so that it can be saved to a file.
     */
    public void push(String id, Parcelable parcelable) {
        synchronized (mCacheHashMap) {
            // Runs before put, because read() replaces the maps; loading afterwards would drop the
            // item just pushed.
            initializeIfNecessary();
            mCacheHashMap.put(id, parcelable);
            // Marks the state as dirty for saveState(); only push and pushList set it.
            lastChange = System.currentTimeMillis();
        }
    }

    /**
     * Pushes a list of items which implement {@code Parcelable} to the
     * {@code SavedInstanceHelper} so that it can be saved to a file.
     *
     * @param id Id of the list element
     * @param list List of Parcelables
     */
    public void pushList(String id, List<? extends Parcelable> list) {
        synchronized (mCacheHashMapList) {
            initializeIfNecessary();
            mCacheHashMapList.put(id, list);
            lastChange = System.currentTimeMillis();
        }
    }

    private void initializeIfNecessary() {
        // On IOException initialized stays false, so the next access tries to read again. A
        // missing file counts as success with empty maps.
        if (! initialized) {
            try {
                read(activity);
                initialized = true;
            } catch (IOException e) {
            	Log.e("GarvoLin", "SavedInstanceHelper - initializeIfNecessary - IOException= ", e);
            }
        }
    }

    /**
     * Get and remove an item which is of type {@code Parcelable} from the
     * {@code SavedInstanceHelper}.
     */
    @SuppressWarnings("unchecked")
	public <T> T pop(String id) {
        synchronized (mCacheHashMap) {
            initializeIfNecessary();
            // Returns null for an unknown id; the item is removed, so a second pop with the same
            // id also returns null.
            T parcelable = (T) mCacheHashMap.remove(id);
            return parcelable;
        }
    }

    /**
     * Get and remove a list of items which are of type {@code Parcelable} from the
     * {@code SavedInstanceHelper}.
     *
     * @param id Id of the list element
     * @return List of Parcelables
     */
    @SuppressWarnings("unchecked")
	public <T> List<T> popList(String id) {
        synchronized (mCacheHashMapList) {
            initializeIfNecessary();
            List<T> list = (List<T>) mCacheHashMapList.remove(id);
            return list;
        }
    }

    public void clear() {
        synchronized (mCacheHashMap) {
            mCacheHashMap.clear();
        }
        synchronized (mCacheHashMapList) {
            mCacheHashMapList.clear();
        }
    }

    /**
     * Saves the {@code SavedInstanceHelper} in a file to persist the
     * information specified.
     */
    public void saveState() {
        // Writes only when something was pushed since the last successful save. A failed write
        // leaves lastSave unchanged, so the next call tries again.
        if (lastSave < lastChange) {
            // Taken before writing, so a push made during the write in a later millisecond still
            // compares as newer and is saved next time.
            long now = System.currentTimeMillis();
            try {
                write(activity);
                lastSave = now;
            } catch (IOException e) {
            	Log.e("GarvoLin", "SavedInstanceHelper - saveState - IOException= ", e);
            }
        }
    }

    /**
     * Reads the saved file.
     */
    public void restoreState() {
        initializeIfNecessary();
    }

    @SuppressWarnings("unchecked")
    void read(Context context) throws IOException {
        // The file is named after preferencesName inside the cache dir. When it is absent the maps
        // stay as they are.
        File file = new File(context.getCacheDir(), preferencesName);
        if (!file.exists())
            return;

        // Read in the serialized data from our file.
        InputStream in = new FileInputStream(file);
        try {
            DataInputStream din = new DataInputStream(in);
            // The whole file is read into memory in one go.
            byte[] data = new byte[(int) file.length()];
            din.readFully(data);

            // Deserialize the cached maps from the data.
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            ObjectInputStream oin = new ObjectInputStream(bin);

            try {
                // Read in the same order write() writes them. On a class error the maps keep their
                // prior content, although the first may already have been replaced.
                mCacheHashMap = (ConcurrentHashMap<String, Parcelable>) oin.readObject();
                mCacheHashMapList = (ConcurrentHashMap<String, List<? extends Parcelable>>) oin.readObject();
            } catch (ClassNotFoundException | InvalidClassException e) {
                // content which can't be deserialized anymore is ignored
            }

            oin.close();
            bin.close();
            din.close();
        } finally {
            in.close();
        }
    }

    void write(Context context) throws IOException {
        // Serialize the maps first, so that a failure leaves the saved file as it was.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
        ObjectOutputStream oout = new ObjectOutputStream(bout);
        oout.writeObject(mCacheHashMap);
        oout.writeObject(mCacheHashMapList);
        oout.close();
        bout.close();

        // Write out the serialized maps to our file.
        OutputStream out = new FileOutputStream(new File(context.getCacheDir(), preferencesName));
        try {
            out.write(bout.toByteArray());
        } finally {
            out.close();
        }
    }

    public long getLastSave() {
        return lastSave;
    }
}
