/*
 * Keeps a map from folder path to its DirectoryState. init fills the map from preferences, and
 * getState and save add to it. Only save writes to preferences, as JSON under a prefix plus the
 * path. Changes made to a state object therefore stay in memory until save is called with it.
 */
package com.quadatia.filemanager.ui;

import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view state of each folder (layout, scroll position, selection, sort), kept per path and
 * stored as JSON in the preferences it is given, so it outlasts the activity.
 */
public class IconResolver {
    private static final String KEY_PREFIX = "directoryState:";

    /**
     * Gson serializes this class as a whole, so every public field is stored and read back.
     */
    public static class DirectoryState {
        public boolean gridLayout;
        public LinearLayoutManager.SavedState gridState;
        public LinearLayoutManager.SavedState linearState;
        public List<Integer> selectedPositions;
        // FileSorter's own defaults: ascending, sorted by type.
        public boolean reversed = true;
        public int sortMode = 1;
    }

    private static IconResolver instance;

    private final HashMap<String, DirectoryState> states = new HashMap<String, DirectoryState>();
    private final Gson gson = new Gson();

    /**
     * Reads back every state that save stored in these preferences.
     */
    public static void init(SharedPreferences preferences) {
        // Replaces any earlier instance, so states held only in memory are dropped.
        instance = new IconResolver();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_PREFIX)) {
                // The key minus the prefix is the path: directoryState:/sdcard/docs is stored
                // under /sdcard/docs.
                instance.states.put(entry.getKey().substring(KEY_PREFIX.length()),
                        instance.gson.fromJson((String) entry.getValue(), DirectoryState.class));
            }
        }
    }

    public static IconResolver getInstance() {
        // Without init this starts empty, with nothing read from preferences.
        if (instance == null) {
            instance = new IconResolver();
        }
        return instance;
    }

    /**
     * Never null: a folder never seen gets a new default state, kept from then on.
     */
    public DirectoryState getState(String path) {
        DirectoryState state = states.get(path);
        if (state == null) {
            state = new DirectoryState();
            states.put(path, state);
        }
        return state;
    }

    public void save(SharedPreferences preferences, String path, DirectoryState state) {
        states.put(path, state);
        // commit writes synchronously, so the state is on disk when save returns.
        preferences.edit().putString(KEY_PREFIX + path, gson.toJson(state)).commit();
    }
}
