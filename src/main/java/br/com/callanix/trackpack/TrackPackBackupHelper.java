/*
 * Backup agent that copies the two app database files through a single file helper, holding
 * Main.sDataLock while backup or restore runs so code locking on the same object cannot touch
 * those files at the same time.
 */
package br.com.callanix.trackpack;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class TrackPackBackupHelper extends BackupAgentHelper {

	static final String FILE_HELPER_KEY = "databases_key";
	
	@Override
	public void onCreate() {
		// Paths are resolved against the files directory, so ../databases reaches the app's
		// database folder.
		FileBackupHelper helper = new FileBackupHelper(this, "../databases/Package_DB", "../databases/PackageHistory_DB");
		addHelper(FILE_HELPER_KEY, helper);
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		
		synchronized (Main.sDataLock) {			
			super.onBackup(oldState, data, newState);
		}
		
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		
		synchronized (Main.sDataLock) {
			super.onRestore(data, appVersionCode, newState);
		}
		
	}
	
}
