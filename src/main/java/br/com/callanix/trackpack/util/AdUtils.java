package br.com.callanix.trackpack.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * General utilities.
 *
 */
public class AdUtils {
    /**
     * Determines if user has installed the application in order to
     * remove the ads.
     *
     * @param context
     *            The Activity with the full context and access to the
     *            PackageManager.
     *
     * @return <code>true</code> if user didn't install the bundle to remove
     *         the ads.
     */
	public static boolean showAds(Activity context) {
        // Ads are hidden only when the separate no-ads package is installed; otherwise, even for
        // an empty package list, the method returns true.
        List<PackageInfo> installedApps = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo packageInfo : installedApps) {
            String packagename = packageInfo.packageName;
            if ("br.com.callanix.trackpack.noadsplugin".equals(packagename)) {
                return false;
            }
        }

		return true;
	}
}
