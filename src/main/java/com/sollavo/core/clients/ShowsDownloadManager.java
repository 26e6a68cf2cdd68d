/*
 * Hands downloads to the system DownloadManager. For each show identifier, a private preferences
 * file stores the download id and the show's JSON. Status, progress and the local file are never
 * stored: each comes from querying the system with that id, and a download the system no longer
 * knows reads as STATUS_NONE. register listens for the system's completion broadcast and, for each
 * managed show with that id, sends an in-app DOWNLOAD_STATUS_CHANGED broadcast; release stops it.
 */
package com.sollavo.core.clients;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline copies of on-demand shows, made by the system DownloadManager. A change of a download
 * is broadcast as DOWNLOAD_STATUS_CHANGED with ID_KEY, STATUS_KEY and PROGRESS_KEY.
 */
public class ShowsDownloadManager {

    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";
    /**
     * These are this class's own codes, not DownloadManager's STATUS values. getStatus maps one
     * onto the other.
     */
    public static final int STATUS_NONE = 0, STATUS_DOWNLOADING = 1, STATUS_DOWNLOADED = 2, STATUS_FAILED = 3;

    private static ShowsDownloadManager instance;

    private final Context context;
    private final DownloadManager downloads;
    /** Show identifier -> {"id": download id, "show": show JSON}. */
    private final SharedPreferences managed;
    private BroadcastReceiver receiver;

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            // The application context is held for the life of the process. The context passed on
            // later calls is ignored.
            instance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The flag (downloads enabled for the app) only matters to callers; one manager serves both.
     */
    public static ShowsDownloadManager getInstance(Context context, boolean isDownloadOnlyApp) {
        return getInstance(context);
    }

    private ShowsDownloadManager(Context context) {
        this.context = context;
        downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        managed = context.getSharedPreferences("sollavo_downloads", Context.MODE_PRIVATE);
    }

    /**
     * Starts the download of the show's downloadURL (on Wi-Fi only when the settings say so).
     */
    public void download(ShowModel show) {
        // Nothing happens without a URL or when an entry already exists. A failed download keeps
        // its entry, so it must be passed to remove before it can be downloaded again.
        if (show.getDownloadURL() == null || identifier(show) >= 0) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(show.getDownloadURL()))
                .setTitle(show.getName())
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_PODCASTS, "show_" + Math.abs(show.getIdentifier().hashCode()));
        // The Wi-Fi setting is read when the download is queued. Changing it later does not affect
        // downloads already queued.
        if (PreferenceSettings.getInstance().getDownloadViaWifi()) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        long id = downloads.enqueue(request);
        try {
            // Saves an entry such as {"id": 42, "show": {...}} under the show identifier.
            // identifier and getManaged read it back.
            managed.edit().putString(show.getIdentifier(), new JSONObject().put("id", id).put("show", new JSONObject(show.toString())).toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The download id of the show, -1 when it has none.
     */
    public long identifier(ShowModel show) {
        try {
            String entry = managed.getString(show.getIdentifier(), null);
            // A missing or unreadable entry gives -1. query and remove treat any negative id as no
            // download.
            return entry != null ? new JSONObject(entry).getLong("id") : -1;
        } catch (JSONException e) {
            return -1;
        }
    }

    public Set<ShowModel> getManaged() {
        Set<ShowModel> shows = new HashSet<>();
        // Every key in this preferences file is read as a managed show, and each value is cast to
        // the String that download writes.
        for (Map.Entry<String, ?> entry : managed.getAll().entrySet()) {
            try {
                shows.add(new ShowModel(new JSONObject((String) entry.getValue()).getJSONObject("show")));
            } catch (JSONException e) {
                Logger.logE("ShowsDownloadManager: unreadable entry", e);
            }
        }
        return shows;
    }

    private Cursor query(ShowModel show) {
        long id = identifier(show);
        if (id < 0) {
            return null;
        }
        // Filters by the one stored id. A download the system has removed gives an empty cursor,
        // which is closed and reported as null.
        Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public int getStatus(ShowModel show) {
        Cursor cursor = query(show);
        if (cursor == null) {
            return STATUS_NONE;
        }
        try {
            switch (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    return STATUS_DOWNLOADED;
                case DownloadManager.STATUS_FAILED:
                    return STATUS_FAILED;
                // Any status other than success or failure, such as pending, running or paused,
                // counts as downloading.
                default:
                    return STATUS_DOWNLOADING;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * From 0 to 1.
     */
    public float getProgress(ShowModel show) {
        Cursor cursor = query(show);
        if (cursor == null) {
            return 0;
        }
        try {
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // The total size stays non-positive until the system knows it, and progress reads 0
            // then. 3 MB done of 12 MB gives 0.25.
            return total > 0 ? (float) done / total : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The file of a downloaded show, null while it is not downloaded.
     */
    public String getLocalURI(ShowModel show) {
        // Status is checked with one query, and a second query then reads the URI.
        if (getStatus(show) != STATUS_DOWNLOADED) {
            return null;
        }
        Cursor cursor = query(show);
        try {
            return cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
        } finally {
            cursor.close();
        }
    }

    public void remove(ShowModel show) {
        long id = identifier(show);
        if (id >= 0) {
            // DownloadManager.remove stops the download and deletes its file. The entry is removed
            // even when no id was stored.
            downloads.remove(id);
        }
        managed.edit().remove(show.getIdentifier()).apply();
    }

    /**
     * Starts passing the system's download events on as DOWNLOAD_STATUS_CHANGED.
     */
    public synchronized void register() {
        // Only one receiver exists at a time, so a second register is ignored until release.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Only the completion broadcast is received, so DOWNLOAD_STATUS_CHANGED is not
                // sent while bytes arrive. An id missing from the broadcast reads as -1.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                for (ShowModel show : getManaged()) {
                    if (identifier(show) == id) {
                        // setPackage keeps the broadcast inside this app.
                        context.sendBroadcast(new Intent(DOWNLOAD_STATUS_CHANGED).setPackage(context.getPackageName())
                                .putExtra(ID_KEY, id)
                                .putExtra(STATUS_KEY, getStatus(show))
                                .putExtra(PROGRESS_KEY, getProgress(show)));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver registered at runtime must declare whether it is
            // exported. It is exported because the completion broadcast comes from the system's
            // download process.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void release() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
