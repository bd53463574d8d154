/*
 * Application subclass whose onCreate runs once per process start and sets up shared state before
 * other components use it. It chains the uncaught-exception handler, configures Crashlytics and
 * the default EventBus, and picks a storage root. It then initializes preferences, the temp
 * folder, backend services, inventory, push and font helpers in a fixed order. The static context
 * and basePath it stores are read through getAppContext, getBasePath and getTempDir, so callers
 * reached before onCreate would see null values. getDefaultTracker lazily builds one Analytics
 * tracker per instance.
 */
package com.garvolin;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.ralvono.common.utils.FileUtil;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.Services;
import com.garvolin.core.gcm.PushNotificationsHelper;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.CoreUtils;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.utils.FontUtils;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.SelectableElementHelper;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends Application {

    /**
     * Root directory for app files, set once in onCreate: the external files dir on real devices,
     * or the internal files dir on emulators and when external storage is unavailable.
     */
    private static String basePath;

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    private static Context context;

    // Manejador que el sistema instala antes de la app (informa y termina el proceso)
    private static final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    private Tracker mTracker;

    private boolean isEmulator;

    @Override
    public void onCreate() {
        super.onCreate();

        // Replaces the process-wide handler with one that only forwards to the handler captured
        // when the class loaded; if that captured handler was null, the exception is ignored.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Las excepciones no capturadas pasan al manejador del sistema
                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(t, e);
                }
            }
        });

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        // Initialize EventBus
        EventBusBuilder busBuilder = EventBus.builder();
        // Subscriber-less posts and subscriber exceptions are not logged; installDefaultEventBus
        // makes EventBus.getDefault() return this configuration, so it has to run before any code
        // calls getDefault.
        busBuilder.logNoSubscriberMessages(false);
        busBuilder.logSubscriberExceptions(false);
        busBuilder.installDefaultEventBus();

        // Heuristic string match on build fields; a device showing neither marker counts as real
        // hardware.
        isEmulator = Build.HARDWARE.contains("goldfish") || Build.FINGERPRINT.contains("generic_x86");    // OJO no es a prueba de balas

        // context
        App.context = getApplicationContext();
        NotificationChannelsHelper.init(this);
        // externalDir stays null on emulators, and getExternalFilesDir can itself return null when
        // shared storage is unavailable; either way basePath falls back to internal storage.
        File externalDir = null;
        if (!isEmulator) {
            externalDir = getExternalFilesDir(null);
        }
        basePath = (externalDir == null ? getFilesDir() : externalDir).getAbsolutePath();
        //crea folder base
        File baseDir = new File(basePath);
        // The root is only created when absent, while the temp folder below is initialized on
        // every start.
        if (!baseDir.exists()) {
            FileUtil.initDirectory(basePath);
        }
        //inicializar prefs.
        CorePrefsUtil.initialize(App.getAppContext());
        //se crea folder para archivos
        FileUtil.initDirectory(getTempDir());
        // Services, BackendManager and the helpers below run after preferences and the temp folder
        // exist and after App.context is set, so getAppContext is already non-null for them.
        Services.initialize(App.getAppContext());
        //Carga ppal
        BackendManager.initialize(App.getAppContext());
        //Inventarios
        InventoryManager.initialize(this);
        //Push notifications
        PushNotificationsHelper.initialize(this);
        //Helpers generales
        SelectableElementHelper.initialize(this);
        //default setup
        PrefsUtil.doFirstTimeCheck();
        //Cargar tipografias
        initCalligraphy();
    }

    /**
     * The new theme's font wins regardless of language; otherwise language "zh" gets its own font
     * and every other language gets the third one, e.g. old theme with "es" gives
     * fontRumpelstiltskin. getCurrentLanguage must not return null, since equals is called on it.
     */
    private void initCalligraphy() {
        String lang = CoreUtils.getCurrentLanguage();
        boolean isNewTheme = PrefsUtil.isNewTheme();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(isNewTheme ? getString(R.string.fontHelvetica) : lang.equals("zh") ? getString(R.string.fontFZMWFont) : getString(R.string.fontRumpelstiltskin))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        FontUtils.initialize(this);
    }

    /**
     * Built from basePath, so only meaningful after onCreate; e.g. basePath "/x/files" gives
     * "/x/files/temp".
     */
    public static String getTempDir() {
        return basePath + File.separator + Constants.TEMP_FOLDER;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Synchronized so concurrent first calls create a single tracker, which later calls return.
     * The dispatch period is set only once, when the tracker is created.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            int minutesGAPeriod = 15;
            analytics.setLocalDispatchPeriod(minutesGAPeriod);
        }
        return mTracker;
    }

    public static String getBasePath() {
        return basePath;
    }
}
