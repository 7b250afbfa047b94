/*
 * Android application entry point that sets up shared services before any screen runs.
 * attachBaseContext installs multidex, then onCreate initialises Paper storage, routes SLF4J
 * logging to logcat and a file in the cache directory, and restores the saved operation mode. The
 * static mContext and appMode fields are shared with the rest of the app: getRes and getEndpoint
 * read them, and changeAppMode persists the mode that onCreate reads back on the next launch. The
 * app registers itself with the offline discount request storage, can retry stored requests at
 * startup, and shows a long toast for each result.
 */
package com.mitera.kassa.lite.app;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.mitera.kassa.lite.R;
import com.mitera.kassa.lite.api.dara.discount.online.DaraOnlineDiscount;
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountReqOfflineStorage;
import com.mitera.kassa.lite.app.logging.LoggerAggregator;
import com.mitera.kassa.lite.app.logging.SLF4JLoggerAdapter;
import com.mitera.kassa.lite.app.logging.logger.FileLogger;
import com.mitera.kassa.lite.app.logging.logger.LogcatLogger;
import com.mitera.kassa.lite.network.request.offline.storage.OfflineRequestsStorageListener;
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer;

import io.paperdb.Paper;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends MultiDexApplication implements OfflineRequestsStorageListener<DaraOnlineDiscount> {

    private static final Logger LOGGER = LoggerFactory.getLogger(App.class);
    private static final String DEBUT_ENDPOINT = "https://debug.api.example";
    public static final String ENDPOINT = "https://api.example";
    public static final String ENCRYPT_KEY = "PLACEHOLDER_KEY!";

    /**
     * Null until onCreate assigns it, which is why getRes needs a fallback.
     */
    private static Context mContext;
    /**
     * Stays PUBLIC until onCreate restores the stored ordinal; getEndpoint picks its URL from this
     * value.
     */
    private static AppMode appMode = AppMode.PUBLIC;

    private static final String LOG_FILE_NAME = "dara.log";
    /**
     * 512 KiB; getLogFile(true) recreates the file empty once it reaches this size.
     */
    private static final int LOG_FILE_MAX_SIZE_BYTE = 524288;

    public static final String STORAGE_KEY_APP_MODE = "app_mode";

    /**
     * Cached by getLogFile, so later calls skip the size check and return the same File.
     */
    private File logFile;

    public static Context getContext() {
        return mContext;
    }

    public static Resources getRes() {
        if (mContext == null) {
            // Before onCreate runs, only system-wide resources are available.
            return Resources.getSystem();
        } else {
            return mContext.getResources();
        }
    }


    public static String getEndpoint() {
        // A "kassa.endpoint" system property overrides both URLs; otherwise DEBUG mode selects
        // DEBUT_ENDPOINT and PUBLIC selects ENDPOINT.
        return System.getProperty("kassa.endpoint", appMode == AppMode.DEBUG ? DEBUT_ENDPOINT : ENDPOINT);
    }

    /**
     * Current application operation mode.
     *
     * @return App mode.
     */
    public static AppMode getAppMode() {
        return appMode;
    }

    /**
     * Change current application operation mode.
     *
     * @param sContext Storage preferences context.
     *
     * @return Changed app mode.
     */
    public static AppMode changeAppMode(Context sContext) {
        // A toggle between the two modes, e.g. PUBLIC becomes DEBUG and a second call returns it
        // to PUBLIC.
        if (getAppMode() == AppMode.PUBLIC) {
            appMode = AppMode.DEBUG;
        } else {
            appMode = AppMode.PUBLIC;
        }

        // Stores the ordinal (PUBLIC 0, DEBUG 1), so reordering the enum constants would change
        // what saved values mean.
        PreferencesStorageExplorer
                .getInstance(sContext)
                .saveInt(STORAGE_KEY_APP_MODE, appMode.ordinal());

        return appMode;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multi dex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getContext() below returns this instance rather than null.
        mContext = this;
        // Init paper storage db.
        Paper.init(this);

        // Init loggers.
        configureLoggers();

        // Get saved app mode.
        int appModeOrdinal = (
                PreferencesStorageExplorer.getInstance(this)
                        .getInt(STORAGE_KEY_APP_MODE, AppMode.PUBLIC.ordinal())
        );

        // The ordinal indexes values(), so a stored value must be 0 or 1; when nothing is saved
        // the default 0 gives PUBLIC.
        appMode = AppMode.values()[appModeOrdinal];

        // Get the offline storage of online discount requests and listen for its results.
        OnlineDiscountReqOfflineStorage onlineDiscountOfflineStorage = OnlineDiscountReqOfflineStorage.getInstance(
                getContext()
        );
        // Registering this App routes retry results to onStorageRequestSuccess and
        // onStorageRequestFailed below.
        onlineDiscountOfflineStorage.addOfflineReqListener(this);

        // Retry previously stored discount requests if needed.
        if (PreferencesStorageExplorer.getInstance(this).getBoolean("auto_repeat_sale_requests", false)) {
            // Runs only if the "auto_repeat_sale_requests" preference is true; it defaults to
            // false.
            onlineDiscountOfflineStorage.retryOfflineStorageRequests(this);
        }
    }

    /**
     * Combines a logcat logger and a file logger in one aggregator and hands it to
     * SLF4JLoggerAdapter. Passing true trims an oversized log file at each startup.
     */
    private void configureLoggers() {
        FileLogger fileLogger = new FileLogger(
                getLogFile(true)
        );
        LoggerAggregator loggerAggregator = (
                new LoggerAggregator()
                        .add(new LogcatLogger())
                        .add(fileLogger)
        );

        SLF4JLoggerAdapter.setAndroidLogger(loggerAggregator);
    }

    @Nullable
    public File getLogFile(boolean clearIfTooLarge) {
        if (logFile != null) {
            return logFile;
        }

        File cacheDir = getCacheDir();
        logFile = new File(cacheDir, LOG_FILE_NAME);

        try {
            if (!logFile.exists() || !logFile.isFile()) {
                logFile.createNewFile();
            } else {
                if (clearIfTooLarge && logFile.length() >= LOG_FILE_MAX_SIZE_BYTE) {
                    logFile.delete();
                    logFile.createNewFile();
                }
            }

            return logFile;
        } catch (IOException ioException) {
            LOGGER.error("Failed get log file!", ioException);
            return null;
        }
    }

    /**
     * Call back is triggered when a previously stored offline request has been sent.
     *
     * @param storedRequest The sent request.
     */
    @Override
    public void onStorageRequestSuccess(@NotNull DaraOnlineDiscount storedRequest) {
        // The resource string's %desc% placeholder is replaced with the request's user
        // description.
        BigToast.makeText(
                this,
                getRes().getString(R.string.online_discount_offline_storage_msg_send_success).replaceAll(
                        "%desc%",
                        storedRequest.buildUserDescription()
                ),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Call back is triggered when a previously stored offline request was not sent
     * because of an error.
     *
     * @param failedRequest The request that failed.
     */
    @Override
    public void onStorageRequestFailed(@NotNull DaraOnlineDiscount failedRequest, @NotNull String failReason) {
        // The fail reason is appended directly after the formatted message, with no separator.
        BigToast.makeText(
                this,
                getRes().getString(R.string.online_discount_offline_storage_msg_send_failed).replaceAll(
                        "%desc%",
                        failedRequest.buildUserDescription()
                ) + failReason,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Persisted by ordinal in preferences, so constant order matters.
     */
    public enum AppMode {
        PUBLIC,
        DEBUG
    }
}
