package com.garvatec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the watch face's preferences in step with the phone's over the Wearable data layer. A
 * {@link SyncClient} sends the set whenever an accepted preference changes while it is connected.
 * MainSettingsActivity enables or disables this component with the "watch_face_sync" preference.
 */
public class PrefSyncService extends WearableListenerService {

    /** Data item path holding the synced preferences. */
    public static final String PREFS_PATH = "/prefs";

    /** Decides which preference keys go to the watch. */
    public interface SyncFilter {
        boolean accepts(String key);
    }

    /** A filter over the preference keys. */
    public interface PrefSyncFilter extends SyncFilter {
    }

    /**
     * Sends preferences to the watch. Between connect() and disconnect() every change of an
     * accepted key sends the accepted set again; syncAll() sends it at once. A null filter accepts
     * every key.
     */
    public static class SyncClient implements SharedPreferences.OnSharedPreferenceChangeListener {
        public SyncFilter filter;
        private final Context context;
        private final SharedPreferences prefs;
        private boolean connected;

        public SyncClient(Context context) {
            this(context, PreferenceManager.getDefaultSharedPreferences(context));
        }

        public SyncClient(Context context, SharedPreferences prefs) {
            this.context = context.getApplicationContext();
            this.prefs = prefs;
        }

        public void connect() {
            if (!connected) {
                prefs.registerOnSharedPreferenceChangeListener(this);
                connected = true;
            }
        }

        public void disconnect() {
            if (connected) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
                connected = false;
            }
        }

        public void start() {
            connect();
        }

        public void stop() {
            disconnect();
        }

        public void bind() {
            connect();
        }

        public void unbind() {
            disconnect();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key != null && (filter == null || filter.accepts(key)))
                syncAll();
        }

        /** Puts every accepted preference into the data item at {@link #PREFS_PATH}. */
        @SuppressWarnings("unchecked")
        public void syncAll() {
            PutDataMapRequest request = PutDataMapRequest.create(PREFS_PATH);
            DataMap map = request.getDataMap();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (filter != null && !filter.accepts(key))
                    continue;
                if (value instanceof Boolean)
                    map.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer)
                    map.putInt(key, (Integer) value);
                else if (value instanceof Long)
                    map.putLong(key, (Long) value);
                else if (value instanceof Float)
                    map.putFloat(key, (Float) value);
                else if (value instanceof String)
                    map.putString(key, (String) value);
                else if (value instanceof Set)
                    map.putStringArrayList(key, new ArrayList<>((Set<String>) value));
            }
            DataClient client = Wearable.getDataClient(context);
            client.putDataItem(request.asPutDataRequest().setUrgent())
                    .addOnFailureListener(e -> Log.w("PrefSyncService", "syncAll: " + e));
        }
    }
}
