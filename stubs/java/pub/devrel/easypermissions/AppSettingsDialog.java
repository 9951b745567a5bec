/*
 * Stand-in for pub.devrel:easypermissions' AppSettingsDialog (the library needs androidx.appcompat,
 * which cannot be linked here): a plain AlertDialog whose positive button opens this app's page
 * in the system settings. Written for this project, not the library's code.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {

	private final Activity mActivity;

	private AppSettingsDialog(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		new AlertDialog.Builder(mActivity)
				.setTitle("Permission needed")
				.setMessage("A permission was turned off. Open this app's settings to turn it on.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", mActivity.getPackageName(), null));
						mActivity.startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static class Builder {

		private final Activity mActivity;

		public Builder(Activity activity) {
			mActivity = activity;
		}

		public AppSettingsDialog build() {
			return new AppSettingsDialog(mActivity);
		}
	}
}
