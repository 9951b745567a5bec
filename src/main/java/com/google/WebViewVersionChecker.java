package com.google;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.sylelor.GSGameInstance;

/**
 * Android System WebView 53 and 54 fail to load pages served with certain certificates once the
 * build is ten weeks old (a certificate-transparency bug); only an update of the WebView fixes it.
 */
public class WebViewVersionChecker {
    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public static boolean currentWebViewHasCTProblem() {
        PackageInfo webViewPackage = getCurrentWebViewPackage();
        if (webViewPackage == null || webViewPackage.versionName == null) {
            return false;
        }
        return webViewPackage.versionName.startsWith("53.") || webViewPackage.versionName.startsWith("54.");
    }

    public static boolean hasPlayStore(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of the WebView in use: in the Play Store app when there is one,
     * otherwise in the browser.
     */
    public static void invokePlayStoreToUpdateWebView(Context context) {
        PackageInfo webViewPackage = getCurrentWebViewPackage();
        String packageName = webViewPackage != null ? webViewPackage.packageName : WEBVIEW_PACKAGE;
        String url = hasPlayStore(context)
                ? "market://details?id=" + packageName
                : "https://play.google.com/store/apps/details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static PackageInfo getCurrentWebViewPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage();
        }
        try {
            return GSGameInstance.getSharedInstance().getContext().getPackageManager().getPackageInfo(WEBVIEW_PACKAGE, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
