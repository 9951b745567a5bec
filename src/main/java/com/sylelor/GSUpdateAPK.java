package com.sylelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * The game's update prompt and where the installed APK came from.
 */
public class GSUpdateAPK {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * A dialog asking the player to update to version; its only button opens the game's store
     * page and closes the dialog. The callers pass the same version as minVersion, which the
     * title does not repeat.
     */
    public static void showNeedUpdateDialog(String message, String version, String minVersion, final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(com.zentefen.ToolBox.R.string.gs_update_apk_title, version))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(com.zentefen.ToolBox.R.string.gs_update_apk_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context);
                    }
                })
                .show();
    }

    public static boolean checkIsDownloadFromGooglePlay(Context context) {
        return GOOGLE_PLAY_PACKAGE.equals(getInstallerPackageName(context));
    }

    /**
     * The package that installed this app, "" when unknown (e.g. installed with adb).
     */
    public static String getInstallerPackageName(Context context) {
        String installer = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception e) {
        }
        return installer != null ? installer : "";
    }

    private static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
