/*
 * An unbound Android service that records the DownloadManager IDs and paths of two pending
 * downloads, a system package and a logo, delivered through start intents, and then listens for
 * download-complete broadcasts. When the system download completes, it launches an activity
 * carrying that ID and path. When the logo download completes with a successful status, it hands a
 * file path under the stored directory to a native writer on a background thread. The receiver is
 * registered in onCreate and unregistered in onDestroy, so a recorded ID is matched only while the
 * service is alive.
 */
package com.android.internal.upgrade;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class NetworkUpgradeService extends Service {

    private static final String TAG = "NetworkUpgradeService";

    public static final String SYSTEM_UPGRADE = "com.android.internal.upgrade.SYSTEM_UPGRADE";
    public static final String LOGO_UPGRADE = "com.android.internal.upgrade.LOGO_UPGRADE";

    public static final ComponentName COMPONENT_NAME = new ComponentName("android",
            NetworkUpgradeService.class.getName());

    /**
     * Both IDs start at -1, and onStartCommand never stores -1, so a slot stays unset until a real
     * download ID arrives.
     */
    private long mSystemID = -1;
    private String mSystemPath = null;

    private long mLogoID = -1;
    private String mLogoPath = null;

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                Log.i(TAG, "onReceive---ACTION_DOWNLOAD_COMPLETE");
                Bundle extras = intent.getExtras();
                // The system ID is checked first, so if the same ID were recorded for both kinds,
                // only the system branch would run.
                if (mSystemID == extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)) {
                    new Thread() {
                        public void run() {
                            try {
                                Intent intent = new Intent("com.netupgrade.intent.action.downloaded");
                                // A service is not an activity context, so starting an activity
                                // from it requires FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("download_id", mSystemID);
                                intent.putExtra("download_path", mSystemPath);
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "send intent exception", e);
                            }
                        };
                    }.start();
                    Log.d(TAG, "the update.zip donwloaded");
                } else if (mLogoID == extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)) {
                    // Unlike the system branch, this branch queries DownloadManager for the
                    // download's status before acting.
                    DownloadManager mgr =
                        (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = mgr.query(new DownloadManager.Query().setFilterById(mLogoID));
                    if (null != c) {
                        // An empty cursor makes moveToFirst return false, giving -1, which never
                        // equals STATUS_SUCCESSFUL, so nothing is written.
                        int iStatus = c.moveToFirst()
                                ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
                        if (DownloadManager.STATUS_SUCCESSFUL == iStatus) {
                            Log.d(TAG, "the logo download success!");
                            new Thread() {
                                public void run() {
                                    try {
                                        // mLogoPath is treated as a directory: for example, "/x"
                                        // becomes "/x/logo.img".
                                        writeLogo(mLogoPath + "/logo.img");
                                    } catch (IOException e) {
                                        Log.e(TAG, "Error in writeLogo", e);
                                    }
                                };
                            }.start();
                        }
                        // The cursor is closed whether or not the download succeeded.
                        c.close();
                    }
                }
            }
        }

    };

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "NetworkUpgradeService onCreate");
        registerDownloadListener();
    }

    /**
     * A later start with the same action overwrites the earlier values, so only the most recent
     * download of each kind is tracked, and a missing download_id leaves the slot unchanged.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SYSTEM_UPGRADE.equals(intent.getAction())) {
            long downloadID = intent.getLongExtra("download_id", -1);
            if (-1 != downloadID) {
                mSystemID = downloadID;
                mSystemPath = intent.getStringExtra("download_path");
                Log.d(TAG, "the SystemID is " + mSystemID + ", the SystemPath is " + mSystemPath);
            }
        } else if (LOGO_UPGRADE.equals(intent.getAction())) {
            long downloadID = intent.getLongExtra("download_id", -1);
            if (-1 != downloadID) {
                mLogoID = downloadID;
                mLogoPath = intent.getStringExtra("download_path");
                Log.d(TAG, "the LoglID is " + mLogoID + ", the LogoPath is " + mLogoPath);
            }
        }
        // The fields live only in memory, so a restarted instance begins with both slots unset.
        return START_STICKY_COMPATIBILITY;
    }

    public void onDestroy() {
        unregisterDownloadListener();
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This is implemented in native code; the background threads catch and log its IOException.
     */
    static native void writeLogo(String logo_path) throws IOException;

    private void registerDownloadListener() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownloadReceiver, filter);
    }

    private void unregisterDownloadListener() {
        unregisterReceiver(mDownloadReceiver);
    }
}
