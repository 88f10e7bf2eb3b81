package br.com.callanix.trackpack.backup;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Wraps the system BackupManager class if it is available and does nothing otherwise.
 *
 */
public class WrappedBackupManager {
    /**
     * Class objects are resolved by name at runtime, so this class still loads where the backup
     * API is absent; all reflective calls go through these fields.
     */
    private static Class<?> backupManagerClass;
    private static Class<?> restoreObserverClass;
    private static Boolean backupManagerAvailable = false;

    private Object wrappedInstance;

    static {
        try {
            backupManagerClass = Class.forName("android.app.backup.BackupManager");
            restoreObserverClass = Class.forName("android.app.backup.RestoreObserver");
            backupManagerAvailable = true;
        }
        catch (Throwable e) {
            e.printStackTrace();
            backupManagerAvailable = false;
        }
    }

    /**
     * Use the context to get a new instance of the the system BackupManager. If the system does
     * not support BackupManager, this will do nothing.
     *
     * @param context the context used to create the BackupManager
     */
    public WrappedBackupManager(final Context context) {
        if (backupManagerAvailable) {
            try {
                Constructor<?> constructor = backupManagerClass.getConstructor(Context.class);
                // If construction fails, wrappedInstance stays null; later invokes then throw, and
                // those exceptions are caught and printed.
                wrappedInstance = constructor.newInstance(context);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("BACKUP", "BackupManager not available.");
        }
    }

    /**
     * Check if the system supports backup.
     *
     * @return true if the system can backup data
     */
    public static Boolean isAvailable() {
        return backupManagerAvailable;
    }

    /**
     * Notify the system BackupManager that the data has changed.
     */
    public void dataChanged() {
        if (backupManagerAvailable) {
            try {
                // A null parameter-type array selects the no-argument overload; the lookup is
                // repeated on every call.
                Method dataChanged = backupManagerClass.getMethod("dataChanged", (Class[])null);
                dataChanged.invoke(wrappedInstance);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("BACKUP", "BackupManager not available.");
        }
    }

    /**
     * Request the system to restore data from the backup provider.
     *
     * @param observer the restore observer
     */
    public void requestRestore(Object observer) {
        if (backupManagerAvailable) {
            try {
                // The observer must be a RestoreObserver instance, or invoke throws
                // IllegalArgumentException, which is caught and printed.
                Method requestRestore = backupManagerClass.getMethod("requestRestore",
                        restoreObserverClass);
                requestRestore.invoke(wrappedInstance, observer);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("BACKUP", "BackupManager not available.");
        }
    }
}
