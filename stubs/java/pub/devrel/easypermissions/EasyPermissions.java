/*
 * Stand-in for pub.devrel:easypermissions (EasyPermissions), which needs androidx.appcompat and
 * its own resources that cannot be linked here. Only the members this app calls; written for
 * this project, not the library's code.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

	public interface PermissionCallbacks {
		void onPermissionsGranted(int requestCode, List<String> perms);

		void onPermissionsDenied(int requestCode, List<String> perms);
	}

	public static boolean hasPermissions(Context context, String... perms) {
		for (String perm : perms) {
			if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks Android for perms. Where Android says a rationale should be shown, the rationale comes
	 * first in a dialog: OK goes on to ask, Cancel hands the activity a denied result.
	 */
	public static void requestPermissions(final Activity host, String rationale, final int requestCode, final String... perms) {
		boolean showRationale = false;
		for (String perm : perms) {
			if (host.shouldShowRequestPermissionRationale(perm)) {
				showRationale = true;
			}
		}
		if (!showRationale) {
			host.requestPermissions(perms, requestCode);
			return;
		}

		new AlertDialog.Builder(host)
				.setMessage(rationale)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						host.requestPermissions(perms, requestCode);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int[] results = new int[perms.length];
						Arrays.fill(results, PackageManager.PERMISSION_DENIED);
						host.onRequestPermissionsResult(requestCode, perms, results);
					}
				})
				.show();
	}

	/** A denied permission Android no longer gives a rationale for was denied for good. */
	public static boolean somePermissionPermanentlyDenied(Activity host, List<String> deniedPerms) {
		for (String perm : deniedPerms) {
			if (!host.shouldShowRequestPermissionRationale(perm)) {
				return true;
			}
		}
		return false;
	}

	/** Splits a permission result into granted and denied lists and tells each receiver. */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				granted.add(permissions[i]);
			} else {
				denied.add(permissions[i]);
			}
		}

		for (Object receiver : receivers) {
			if (!(receiver instanceof PermissionCallbacks)) {
				continue;
			}
			PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
			if (!granted.isEmpty()) {
				callbacks.onPermissionsGranted(requestCode, granted);
			}
			if (!denied.isEmpty()) {
				callbacks.onPermissionsDenied(requestCode, denied);
			}
		}
	}
}
