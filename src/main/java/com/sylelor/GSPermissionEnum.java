package com.sylelor;

/**
 * Runtime permission request codes: each constant's ordinal is the request code passed to
 * Android, so a permission result can be told apart by it.
 */
public enum GSPermissionEnum {
	WRITE_EXTERNAL_STORAGE_GSPicker, // GSPickers' storage request (through EasyPermissions)
	CAMERA_GSPermission // GSPermission's camera request
}
