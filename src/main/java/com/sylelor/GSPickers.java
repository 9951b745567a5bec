/*
 * Connects native game code to Android pickers: a date dialog, a country list and a photo source
 * chosen from camera or gallery. Each chosen photo becomes JPEG bytes that go to native code as
 * base64, to a multipart upload, or to a base64 form post for the web view. The show and open
 * methods set static state first: selectType, s_photoPickerNeedCallback, s_needCrop and the lazily
 * found FileProvider flag. The host activity must then pass its context-menu, activity-result and
 * permission callbacks to the static handlers here, which read that state. Temporary camera and
 * crop files live in two static Uris until clearAllImageUri deletes them.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.R;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSPickers {

	// Activity request codes
	public static final int ACTIVITY_PHOTO_ALBUM_CODE = 0x10312000;
	public static final int ACTIVITY_PHOTO_CAMERA_CODE = 0x10312001;
	public static final int ACTIVITY_PHOTO_CROP_CODE = 0x10312002;
	public static final int ACTIVITY_IMAGE_TO_WEB_BASIC= 0x10312010;
	public static final int ACTIVITY_IMAGE_TO_WEB_JS = 0x10312011;
	
	/**
	 * Side length of the square avatar output, and the maximum size the crop screen may return.
	 */
	private static final int PHOTO_BITMAP_WIDTH = 256;
	/**
	 * Bound on the longer side for gallery photos that are not cropped and for web view uploads;
	 * it is also the target when choosing a decode sample size.
	 */
	private static final int WEB_UPLOAD_BITMAP_WIDTH = 1024;
	
	/**
	 * Format string filled in by startUploadPhotoImage: %s gets the session key and %d a
	 * GameRandom value, in that order, so any replacement given to setCustomUploadURL must keep
	 * both placeholders in that order.
	 */
	private static String s_PhotoUploadUrl = "https://www.photo-service.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";
	/**
	 * Endpoint that startUploadImageToWebView posts the base64 form field to.
	 */
	private static String s_ImageUploadToWebViewUrl = "https://www.photo-service.example/personalpage/upload_pic_bug.php";
	/**
	 * Three states: -1 means not checked yet, 0 means no FileProvider was found or the lookup
	 * failed, and 1 means the manifest declares one. Only 1 lets a gallery pick go to the crop
	 * screen.
	 */
	private static int s_haveFileProvider = -1;
	/**
	 * Last picker requested. The context-menu callbacks read it, and it keeps its value until
	 * another show method replaces it.
	 */
	private static GSPickersType selectType = GSPickersType.GS_NULL;
	/**
	 * s_inputImageUri is where the camera writes its full image; s_outImageUri is where the crop
	 * screen writes its result.
	 */
	private static Uri s_inputImageUri, s_outImageUri;
	/**
	 * When s_photoPickerNeedCallback is true, image bytes go to native code as base64 instead of
	 * being uploaded over HTTP. s_needCrop decides whether gallery images go through the crop
	 * screen.
	 */
	private static boolean s_photoPickerNeedCallback = false, s_needCrop = true;
	
    /**
     * Only checks the write-storage grant; it never asks the user.
     */
    public static boolean havePermission(){
    	
    	return EasyPermissions.hasPermissions(
        		GSGameInstance.getSharedInstance().getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
	/**
	 * Does nothing when the permission is already granted. Otherwise the request runs on the UI
	 * thread, using the GSPermissionEnum ordinal as its request code, and the answer comes back
	 * through onPermissionsGranted or onPermissionsDenied.
	 */
	public static void requestPermission(){
		
		//Ask permission here
		final Context context = GSGameInstance.getSharedInstance().getActivity();
		final String[ ] perms = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    	
        if (!EasyPermissions.hasPermissions(context, perms)) {
           
        	// Ask for one permission
        	GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				
    				EasyPermissions.requestPermissions(
    		                (Activity) context,
    		                context.getString(R.string.permission_write_external_storage_ask),
    		                GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSPicker.ordinal(),
    		                perms);
    			}
    		});
        }
	}
	
    /**
     * Calls onWindowFocusChanged(true) on the activity, then tells native code that the permission
     * is present.
     */
    public static void onPermissionsGranted(int requestCode, List<String> list) {

		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		activity.onWindowFocusChanged(true);
		notifyNativeHavePermission(true);
    }

    /**
     * A permanent denial opens the app settings dialog, while any other denial only shows a toast.
     * In both cases native code is told false.
     */
    public static void onPermissionsDenied(int requestCode, List<String> list) {

    	final Context context = GSGameInstance.getSharedInstance().getActivity();
    	Activity activity = GSGameInstance.getSharedInstance().getActivity();
		activity.onWindowFocusChanged(true);
		
		if (EasyPermissions.somePermissionPermanentlyDenied(activity, list)) {
		
			AppSettingsDialog dialog = new AppSettingsDialog.Builder(activity).build();
			dialog.show();
		}
		else{
		
			Toast.makeText(activity, context.getString(R.string.permission_use_external_storage_denied), Toast.LENGTH_SHORT).show();
		}
		
		notifyNativeHavePermission(false);
    }
	private static native void checkPermission(boolean havePermission,Context context);
	
	/**
	 * Posts the result to the GL thread so the native call runs with the renderer.
	 */
	private static void notifyNativeHavePermission(final boolean havePermission){
		
		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				
				checkPermission(havePermission,GSGameInstance.getSharedInstance().getContext());
			}
		});
	}
	
	/**
	 * The new URL must keep the %s then %d placeholders that startUploadPhotoImage fills.
	 */
	public static void setCustomUploadURL(String url) {
		s_PhotoUploadUrl = url;
	}
	
	public static void setCustomUploadToWebViewURL(String url) {
		
		s_ImageUploadToWebViewUrl = url;
	}

	/**
	 * fTime is seconds since the epoch as a decimal string, and it is parsed on the UI thread, so
	 * a non-numeric value throws there. For example "1000" becomes 1,000,000 ms, and year, month
	 * and day are read in the device time zone.
	 */
	public static void showDatePicker(final String fTime) {

		selectType = GSPickersType.GS_PICK_DATE;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {

				final Calendar calInit = Calendar.getInstance();
				calInit.setTimeInMillis(1000 * Long.parseLong(fTime)); // Java
																		// Calendar
																		// is
																		// millisecond
																		// based

				int year = calInit.get(Calendar.YEAR);
				int month = calInit.get(Calendar.MONTH);
				int day = calInit.get(Calendar.DAY_OF_MONTH);
				Context context = GSGameInstance.getSharedInstance().getContext();
				DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

						// getInstance starts at the current moment and set replaces only year,
						// month and day, so the time of day stays current. The seconds sent to
						// native code therefore include today's hour, minute and second, truncated
						// by the division.
						final Calendar c = Calendar.getInstance();
						c.set(year, month, dayOfMonth);

						GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

							@Override
							public void run() {

								datePickerChange(Long.toString(c.getTimeInMillis() / 1000)); // Java Calendar is
																							// millisecond based
							}
						});
					}
				};

				// The subclass clamps every date change to the range from this day 100 years ago
				// up to today.
				DatePickerDialog datePicker = new DatePickerDialog(
						context, dateSetListener, year, month, day) {

					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						Calendar current = Calendar.getInstance();
						Calendar c = Calendar.getInstance();
						c.set(current.get(Calendar.YEAR) - 100, current.get(Calendar.MONTH), current.get(Calendar.DATE));
						Calendar d = Calendar.getInstance();
						d.set(year, monthOfYear, dayOfMonth);

						// A date before the lower bound snaps to that bound, for example 101 years
						// back becomes exactly 100 years back. A future date snaps to today. init
						// passes this dialog again as the listener, so later changes are still
						// clamped.
						if (d.compareTo(c) == -1) {

							view.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), this);
						} else if (d.compareTo(current) == 1) {

							view.init(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE), this);
						}
					};
				};

				datePicker.show();
			}
		});
	}

	/**
	 * The actual list is built in onCreateContextMenu because selectType is set first. Nothing
	 * opens if the surface view or the activity is null.
	 */
	public static void showCountryPicker() {

		selectType = GSPickersType.GS_PICK_COUNTRY;

		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {

				GLSurfaceView surfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
				Activity activity = GSGameInstance.getSharedInstance().getActivity();
				if (surfaceView != null && activity != null) {

					activity.openContextMenu(surfaceView);
				}
			}
		});
	}

	/**
	 * Clears the callback flag, so the chosen photo is uploaded over HTTP. s_needCrop keeps
	 * whatever an earlier call left in it, and starts as true.
	 */
	public static void showPhotoPicker() {

		selectType = GSPickersType.GS_PICK_PHOTO;
		s_photoPickerNeedCallback = false;

		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
 				
				// The check runs once per process. Setting 0 before the lookup means any failure,
				// such as a null providers array throwing inside the try, leaves 0.
				if (s_haveFileProvider == -1) {
 					
 					s_haveFileProvider = 0;
 					
 					Context context = GSGameInstance.getSharedInstance().getContext();
 					try {
 						
 						String packageName = context.getPackageName();
 						PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
 						ProviderInfo[] infos = info.providers;
						for (ProviderInfo provider : infos) {
 							if (provider.name.equals("android.support.v4.content.FileProvider")
 									|| provider.name.equals("androidx.core.content.FileProvider")) {
 								
 								s_haveFileProvider = 1;
 								break;
 							}
 						}
 					} catch (Exception e) { }
 				}
 				
 				GLSurfaceView surfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
 				Activity activity = GSGameInstance.getSharedInstance().getActivity();
 				if (surfaceView != null && activity != null) {
 					
 					activity.openContextMenu(surfaceView);
 				}
 			}
 		});
 	}
 	
 	/**
 	 * Same as showPhotoPicker, except that the result goes to native code as base64 and the crop
 	 * choice comes from the caller.
 	 */
 	public static void showPhotoPickerCallback(boolean needCrop) {
 		
 		selectType = GSPickersType.GS_PICK_PHOTO;
 		s_photoPickerNeedCallback = true;
 		s_needCrop = needCrop;
 		
 		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
 				
				if (s_haveFileProvider == -1) {
 					
 					s_haveFileProvider = 0;
 					
 					Context context = GSGameInstance.getSharedInstance().getContext();
 					try {
 						
 						String packageName = context.getPackageName();
 						PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
 						ProviderInfo[] infos = info.providers;
						for (ProviderInfo provider : infos) {
 							if (provider.name.equals("android.support.v4.content.FileProvider")
 									|| provider.name.equals("androidx.core.content.FileProvider")) {
 								
 								s_haveFileProvider = 1;
 								break;
 							}
 						}
 					} catch (Exception e) { }
 				}
 				
 				GLSurfaceView surfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
 				Activity activity = GSGameInstance.getSharedInstance().getActivity();
 				if (surfaceView != null && activity != null) {
 					
 					activity.openContextMenu(surfaceView);
 				}
 			}
 		});
 	}
 	
 	/**
 	 * Skips the source menu and opens the gallery at once. selectType is not changed.
 	 */
 	public static void openPhotoAlbumCallback(boolean needCrop) {
 		
 		s_photoPickerNeedCallback = true;
 		s_needCrop = needCrop;
 		
 		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
 			
 			@Override
 			public void run() {
 				
 				if (s_haveFileProvider == -1) {
 					
 					s_haveFileProvider = 0;
 					
 					Context context = GSGameInstance.getSharedInstance().getContext();
 					try {
 						
 						String packageName = context.getPackageName();
 						PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
 						ProviderInfo[] infos = info.providers;
						for (ProviderInfo provider : infos) {
 							if (provider.name.equals("android.support.v4.content.FileProvider")
 									|| provider.name.equals("androidx.core.content.FileProvider")) {
 								
 								s_haveFileProvider = 1;
 								break;
 							}
 						}
 					} catch (Exception e) { }
 				}
 				
 				GLSurfaceView surfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
 				Activity activity = GSGameInstance.getSharedInstance().getActivity();
 				if (surfaceView != null && activity != null) {
 					
 					activity.startActivityForResult(
 							new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
 							ACTIVITY_PHOTO_ALBUM_CODE);
 				}
 			}
 		});
 	}
 	
 	/**
 	 * Opens the camera directly. No FileProvider check is made here, and a camera result without a
 	 * thumbnail goes to the crop screen anyway.
 	 */
 	public static void openPhotoCameraCallback(boolean needCrop) {
 		
 		s_photoPickerNeedCallback = true;
 		s_needCrop = needCrop;
 		
 		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
 			
 			@Override
 			public void run() {
 				
 				GLSurfaceView surfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
 				Activity activity = GSGameInstance.getSharedInstance().getActivity();
 				if (surfaceView != null && activity != null) {
 					
 					openCamera();
 				}
 			}
 		});
 	}
 	
 	/**
 	 * The runtime camera grant is requested only when the manifest lists CAMERA. A null
 	 * requestedPermissions array throws inside the try and leaves the flag false.
 	 */
 	public static void openCamera() {
 		
		Context context = GSGameInstance.getSharedInstance().getContext();
 		boolean needCameraPermission = false;		
 		
 		try {
 			
 			String packageName = context.getPackageName();
 			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
 			String[] permissions = info.requestedPermissions;
 			for (String s : permissions) {
 				
 				if (s.equals("android.permission.CAMERA")) {
 					
 					needCameraPermission = true;
 					break;
 				}
 			}
 		} catch (Exception e) { }
 		
 		GSPermission.RequestListener listener = new GSPermission.RequestListener() {
 			
 			@Override
 			public void onResult(boolean success) {
 				
 				if (success) {
 					
 					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 					
 					// When no temporary Uri can be made, EXTRA_OUTPUT is left off, and the camera
 					// returns only a small bitmap in the "data" extra.
 					s_inputImageUri = GSFileUtility.createTemporaryImageUri("inPicture", ".jpg");
 					if (s_inputImageUri != null) {
 						
 						intent.putExtra(MediaStore.EXTRA_OUTPUT, s_inputImageUri);
 					}
 					
 					try {
 						
 						GSGameInstance.getSharedInstance().getActivity().startActivityForResult(intent, ACTIVITY_PHOTO_CAMERA_CODE);
 					} catch (Exception e) {
 						
 						Log.d("GSPickers", e.getLocalizedMessage());
 					}
 				}
 			}
 		};
 		
 		if (needCameraPermission) {
 			
 			GSPermission.requestPermission(GSPermission.GSPermissionName.CAMERA, listener);
 		} else {
 			
 			listener.onResult(true);
 		}
 	}
 	
	/**
	 * Must receive every activity result from the host activity; request codes not listed here are
	 * ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		String path;
		
		switch (requestCode) {
			
			case ACTIVITY_PHOTO_ALBUM_CODE:
				
				if (data != null && resultCode == Activity.RESULT_OK) {
					
					try {
						
						Uri uri = data.getData();
						
						// Cropping needs both the caller's request and a declared FileProvider.
						// Otherwise the image is decoded and sized here.
						if (s_needCrop && s_haveFileProvider == 1) {
							
							showImageCrop(uri);
						} else {
							
							path = null;
							// Asks the content resolver for a file path. If none comes back, the
							// Uri's own path is tried.
							String[] projection = { MediaStore.Images.Media.DATA };
							
							Cursor cursor =
								activity.getContentResolver().query(uri, projection, null, null, null);
							if (cursor != null) {
								
								try {
									int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
									cursor.moveToFirst();
									path = cursor.getString(column_index);
								} finally {
									cursor.close();
								}
							}
							
							if (path == null) {
								
								path = uri.getPath();
							}
							
							BitmapFactory.Options options = new BitmapFactory.Options();
							
							// Decode bounds to get image size.
							options.inJustDecodeBounds = true;
							// When this bounds-only decode fails, outWidth and outHeight stay -1,
							// and getBitmapInSampleSize then returns 1.
							BitmapFactory.decodeFile(path, options);
							
							// Decode again with required sample size to reduce memory usage.
							options.inJustDecodeBounds = false;
							// Example for a 4000x3000 photo. With the 1024 target, 2000x1500 still
							// fits and 1000 does not, so the sample size is 2. With the 256 target
							// it goes 2000x1500, 1000x750, 500x375, then 250 is too small, so it
							// is 8 and the photo decodes at 500x375.
							options.inSampleSize = getBitmapInSampleSize(options.outWidth, options.outHeight, s_needCrop ? PHOTO_BITMAP_WIDTH : WEB_UPLOAD_BITMAP_WIDTH, s_needCrop ? PHOTO_BITMAP_WIDTH : WEB_UPLOAD_BITMAP_WIDTH);
							Bitmap bitmap = BitmapFactory.decodeFile(path, options);
							// A path decode can fail for content Uris, so the stream is decoded
							// instead, at full size.
							if (bitmap == null) {
								
								InputStream in = activity.getContentResolver().openInputStream(uri);
								bitmap = BitmapFactory.decodeStream(in);
								in.close();
							}
							
							if (bitmap != null) {
								
								// When a crop was wanted but could not run, the image is stretched
								// to 256x256 whatever its aspect ratio.
								int widthScaled = PHOTO_BITMAP_WIDTH;
								int heightScaled = PHOTO_BITMAP_WIDTH;
								
								if (!s_needCrop) {
									
									int imageWidth = bitmap.getWidth();
									int imageHeight = bitmap.getHeight();
									float bitmapScaled, widthScale, heightScale;
									
									// Fits the image inside 1024x1024 and never scales it up. For
									// example 2000x1500 gives min(0.512, 0.683) = 0.512, which
									// makes 1024x768, while 800x600 keeps a factor of 1.
									widthScale = WEB_UPLOAD_BITMAP_WIDTH / ((float) imageWidth);
									heightScale = ((float) WEB_UPLOAD_BITMAP_WIDTH) / imageHeight;
									bitmapScaled = Math.min(widthScale, heightScale);
									bitmapScaled = Math.min(bitmapScaled, 1.0f);
									
									widthScaled = Math.round(bitmapScaled * imageWidth);
									heightScaled = Math.round(bitmapScaled * imageHeight);
								}
								
								// Get output resources for uploading camera to
								// internet.
								ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
								getScaledPhotoBitmapByteArray(bitmap, byteArray, widthScaled, heightScaled);
								
								if (bitmap != null) {
									
									bitmap.recycle();
								}
								
								startUploadPhotoImage(byteArray);
								
								if (byteArray != null) {
									
									try {
										
										byteArray.close();
									} catch (IOException e) { }
								}
							}
						}
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
				break;
			
			// When the camera result has a "data" bitmap in its extras, it is used directly and
			// squeezed to 256x256, then the temp files are deleted. Without it, the full image in
			// s_inputImageUri goes to the crop screen whatever s_needCrop says.
			case ACTIVITY_PHOTO_CAMERA_CODE:
				
				if (resultCode == Activity.RESULT_OK) {
					
					if (data != null) {
						
						Bundle extras = data.getExtras();
						// A thumbnail in the "data" extra means no full image was written to
						// s_inputImageUri.
						if (extras != null && extras.get("data") != null) {
							
							Bitmap bitmap = (Bitmap) extras.get("data");
							if (bitmap != null) {
								
								// Get output resources for uploading camera to
								// internet.
								ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
								getScaledPhotoBitmapByteArray(bitmap, byteArray, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
								
								if (bitmap != null) {
									
									bitmap.recycle();
								}
								
								startUploadPhotoImage(byteArray);
								
								if (byteArray != null) {
									
									try {
										
										byteArray.close();
									} catch (IOException e) { }
								}
							}
							clearAllImageUri();
						} else {
							
							if (s_inputImageUri != null) {
								
								showImageCrop(s_inputImageUri);
							}
						}
					} else {
						
						if (s_inputImageUri != null) {
							
							showImageCrop(s_inputImageUri);
						}
					}
				} else {
					
					// A cancelled capture still deletes any temporary file that was created.
					clearAllImageUri();
				}
				break;
			
			case ACTIVITY_PHOTO_CROP_CODE:
				
				// The crop screen already caps the image at 256x256, so it is only turned upright
				// from its EXIF tag and compressed to JPEG at quality 80.
				if (resultCode == Activity.RESULT_OK) {
					
					try {
						
						path = s_outImageUri.getPath();
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						
						if (bitmap == null) {
							
							InputStream in = activity.getContentResolver().openInputStream(s_outImageUri);
							bitmap = BitmapFactory.decodeStream(in);
							in.close();
						}
						
						if (bitmap != null) {
							
							bitmap = imageOrientationValidator(bitmap, path);
							ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
							bitmap.compress(CompressFormat.JPEG, 80, byteArray);
							
							if (bitmap != null) {
								
								bitmap.recycle();
							}
							
							startUploadPhotoImage(byteArray);
							
							if (byteArray != null) {
								
								try {
									
									byteArray.close();
								} catch (IOException e) { }
							}
						}
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
				// Runs for every crop result, including a cancel, so both temporary files are
				// removed.
				clearAllImageUri();
				break;
			
			case ACTIVITY_IMAGE_TO_WEB_BASIC:
				
				// A cancelled pick is handed on with no data, so the page's file chooser is answered.
				if (GSWebView.getSharedInstance() != null) {
					
					GSWebView.getSharedInstance().uploadImageToWebViewCallbackBasic(requestCode, resultCode, resultCode == Activity.RESULT_OK ? data : null);
				}
				break;
			
			// Same path lookup and sampled decode as the gallery case, but here the bytes always
			// go to the web view.
			case ACTIVITY_IMAGE_TO_WEB_JS:
				
				if (data != null && resultCode == Activity.RESULT_OK) {
					
					try {
						
						Uri uri = data.getData();
						
						path = null;
						String[] projection = { MediaStore.Images.Media.DATA };
						
						Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
						if (cursor != null) {
							
							try {
								int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								cursor.moveToFirst();
								path = cursor.getString(column_index);
							} finally {
								cursor.close();
							}
						}
						
						if (path == null) {
							
							path = uri.getPath();
						}
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						
						// Decode bounds to get image size.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, options);
						
						// Decode again with required sample size to reduce
						// memory usage.
						options.inJustDecodeBounds = false;
						options.inSampleSize = getBitmapInSampleSize(options.outWidth, options.outHeight, WEB_UPLOAD_BITMAP_WIDTH, WEB_UPLOAD_BITMAP_WIDTH);
						Bitmap bitmap = BitmapFactory.decodeFile(path, options);
						if (bitmap == null) {
							
							InputStream in = activity.getContentResolver().openInputStream(uri);
							bitmap = BitmapFactory.decodeStream(in);
							in.close();
						}
						
						if (bitmap != null) {
							
							int imageWidth = bitmap.getWidth();
							int imageHeight = bitmap.getHeight();
							float widthScale, heightScale;
							widthScale = WEB_UPLOAD_BITMAP_WIDTH / ((float) imageWidth);
							heightScale = WEB_UPLOAD_BITMAP_WIDTH / ((float) imageHeight);
							
							// Scale the bitmap so that it fits within
							// WEB_UPLOAD_BITMAP_WIDTH on both sides.
							float bitmapScaled = Math.min(widthScale, heightScale);
							int widthScaled = Math.round(bitmapScaled * imageWidth);
							int heightScaled = Math.round(bitmapScaled * imageHeight);
							
							// Get output resources for uploading camera to
							// internet.
							ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
							
							getScaledPhotoBitmapByteArray(bitmap, byteArray, widthScaled, heightScaled);
							
							if (bitmap != null) {
								
								bitmap.recycle();
							}
							
							startUploadImageToWebView(byteArray);
							
							if (byteArray != null) {
								
								try {
									
									byteArray.close();
								} catch (IOException e) { }
							}
						}
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The host activity must forward this call. The menu built depends on the last selectType.
	 */
	public static void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		Context context = GSGameInstance.getSharedInstance().getContext();
		
		if (selectType == GSPickersType.GS_PICK_COUNTRY) {
			
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.zentefen_phone_countrycode_menu, menu);
			
			// On this one device model an extra item is added with order 853, in the same
			// "code,dial" form as the resource items.
			if (android.os.Build.MANUFACTURER.equals("samsung") && android.os.Build.MODEL.equals("SM-N9208")) {
				
				menu.add(0, 0, 853, "MO,853"); // edge case
			}
			
			Locale tempLocale = null;
			
			// Each title is split on commas and spaces. For "MO,853" the first token becomes a
			// Locale country whose display name is shown in the default language, and the second
			// gives "(+853)". Titles with one token are left alone, and tokens after the second
			// are ignored.
			for (int i = 0; i < menu.size(); i++) {
				
				MenuItem menuItem = menu.getItem(i);
				String title = menuItem.getTitle().toString();
				String regex = "[,\\s]+";
				String[] substr = title.split(regex);
				
				for (int t = 0; t < substr.length; t++) {
					
					if (t == 0) {
						
						tempLocale = new Locale(Locale.getDefault().getLanguage(), substr[t]);
					} else if (t == 1) {
						
						menuItem.setTitle(String.format("%s(+%s)", tempLocale.getDisplayCountry(), substr[t]));
					}
				}
			}
		} else if (selectType == GSPickersType.GS_PICK_PHOTO) {
			
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.zentefen_upload_source_menu, menu);
			
			// Item 0 is the camera choice, so it is disabled on devices without a camera.
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				
				menu.getItem(0).setEnabled(false);
			}
			// The literal titles are keys for GSNativeMethod's localized lookup, not the text that
			// is shown.
			String title0 = "拍攝照片(建議橫向拍攝)";
			menu.getItem(0).setTitle(GSNativeMethod.getNativeLocalizedString(title0));
			
			String title1 = "從手機相片圖庫中選取";
			menu.getItem(1).setTitle(GSNativeMethod.getNativeLocalizedString(title1));
		}
	}
	
	/**
	 * Returns false for a null item or an unknown choice, so the host can handle it. Country items
	 * send their rewritten title, with the display name and dial code, to native code on the GL
	 * thread.
	 */
	public static boolean onContextItemSelected(MenuItem item) {
		
		if (item == null) {
			
			return false;
		}
		
		if (selectType == GSPickersType.GS_PICK_COUNTRY) {
			
			final String countryString = item.getTitle().toString();
			
			GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					
					countryChange(countryString);
				}
			});
			
			return true;
		} else if (selectType == GSPickersType.GS_PICK_PHOTO) {
			
			Activity activity = GSGameInstance.getSharedInstance().getActivity();
			
			// Photo choices are told apart by their order in the menu resource: 0 opens the camera
			// and 1 opens the gallery.
			switch (item.getOrder()) {
				
				case 0:
					
					openCamera();
					return true;
				case 1:
					
					activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GSPickers.ACTIVITY_PHOTO_ALBUM_CODE);
					return true;
				default:
					break;
			}
			
		}
		return false;
	}
	
	/**
	 * Shows a dialog that cannot be cancelled and has one confirm button. The null Message means
	 * the button just closes it. The message key depends on isSuccessful.
	 */
	public void showUploadResultDialog(final boolean isSuccessful) {
		
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				
				Context context = GSGameInstance.getSharedInstance().getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				
				AlertDialog dialog = builder.create();
				String confirmStr = "確認";
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString(confirmStr), (Message) null);
				
				if (isSuccessful) {
					
					String updateSuccess = "修改成功";
					dialog.setMessage(GSNativeMethod.getNativeLocalizedString(updateSuccess));
				} else {
					
					String updateFail = "修改失敗，請稍候再試";
					dialog.setMessage(GSNativeMethod.getNativeLocalizedString(updateFail));
				}
				
				dialog.show();
			}
		});
	}
	
	/**
	 * Creates a new temporary output file and starts a square crop of at most 256x256. The result
	 * comes back under ACTIVITY_PHOTO_CROP_CODE. Returns false if starting the crop throws.
	 */
	private static boolean showImageCrop(Uri inputImageUri) {
		
		try {
			
			s_outImageUri = GSFileUtility.createTemporaryImageUri("outPicture", ".jpg");
			Crop.of(inputImageUri, s_outImageUri).asSquare().withMaxSize(PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH).start(GSGameInstance.getSharedInstance().getActivity(), ACTIVITY_PHOTO_CROP_CODE);
			return true;
		} catch (Exception e) {
			
			Log.d("GSPickers", e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Only the three rotation tags are handled; mirrored or other tags leave the bitmap as it is.
	 * When the EXIF data cannot be read, the original bitmap is returned.
	 */
	private static Bitmap imageOrientationValidator(Bitmap bitmap, String path) {
		
		try {
			
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch (orientation) {
				
				case ExifInterface.ORIENTATION_ROTATE_90:
					
					bitmap = rotateImage(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					
					bitmap = rotateImage(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					
					bitmap = rotateImage(bitmap, 270);
					break;
				default:
					break;
			}
			
			return bitmap;
		} catch (IOException e) {
			
			e.printStackTrace();
			return bitmap;
		}
	}
	
	/**
	 * Halves the width first, and halves the height only after the width still fits, so the result
	 * is a power of two where both halves stay at or above the request. For example 4000x3000 with
	 * 1024 gives 2. An unknown size of -1 stays -1 when shifted, so the result is 1.
	 */
	private static int getBitmapInSampleSize(int imageWidth, int imageHeight, int requestWidth, int requestHeight) {
		
		// Calculate inSampleSize
		int inSampleSize = 1;
		
		while ((imageWidth >>= 1) >= requestWidth) {
			
			if ((imageHeight >>= 1) < requestHeight) {
				
				break;
			}
			
			inSampleSize <<= 1;
		}
		
		return inSampleSize;
	}
	
	/**
	 * Returns a new rotated bitmap, or null if memory runs out. The source is not recycled here.
	 */
	private static Bitmap rotateImage(Bitmap source, float angle) {
		
		Bitmap bitmap = source;
		Matrix matrix = new Matrix();
		
		matrix.postRotate(angle);
		
		try {
			
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Stretches to exactly the given size, ignoring aspect ratio, and appends JPEG bytes at
	 * quality 80 to byteArray. Does nothing when either argument is null.
	 */
	private static void getScaledPhotoBitmapByteArray(Bitmap bitmap, ByteArrayOutputStream byteArray, int dstWidth, int dstHeight) {
		
		if (bitmap == null || byteArray == null) {
			
			return;
		}
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
		
		// Get output resources for uploading camera to internet.
		scaledBitmap.compress(CompressFormat.JPEG, 80, byteArray);
		
		if (scaledBitmap != null) {
			
			scaledBitmap.recycle();
		}
		
	}
	
	/**
	 * Deletes both temporary files if they exist and clears the Uris, so a later pick starts
	 * fresh.
	 */
	private static void clearAllImageUri() {
		
		if (s_inputImageUri != null) {
			
			GSFileUtility.deleteFileByUri(s_inputImageUri);
			s_inputImageUri = null;
		}
		if (s_outImageUri != null) {
			
			GSFileUtility.deleteFileByUri(s_outImageUri);
			s_outImageUri = null;
		}
	}
	
	private static void startUploadImageToWebView(final ByteArrayOutputStream byteArray) {
		
		// URL_SAFE uses - and _ instead of + and /, so the form body has no + that form decoding
		// would read as a space.
		final String base64String = Base64.encodeToString(byteArray.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		final Context context = GSGameInstance.getSharedInstance().getContext();
		final ProgressDialog progressDialog = new ProgressDialog(context);
		
		// The dialog is created and shown on the calling thread, while the POST runs on a new
		// thread and dismisses it when done, whether it worked or failed.
		progressDialog.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					String imageData = "imageData=data:image/jpeg;base64," + base64String;
					
					HttpURLConnection connection = (HttpURLConnection) new URL(s_ImageUploadToWebViewUrl).openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(10000);
					connection.setUseCaches(false);
					connection.setDoOutput(true);
					
					BufferedWriter request = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
					
					request.write(imageData);
					request.flush();
					request.close();
					
					// Only a 200 reply goes on to the web view. Its lines are joined without
					// newlines and passed to the JS callback from this background thread.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						
						BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = br.readLine()) != null) {
							
							sb.append(line);
						}
						br.close();
						
						if (GSWebView.getSharedInstance() != null) {
							
							GSWebView.getSharedInstance().uploadImageToWebViewCallbackJS(sb.toString());
						}
					}
				} catch (Exception e) { e.printStackTrace(); }
				
				progressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * In callback mode the bytes go to native code as base64 on the GL thread. Otherwise they are
	 * sent as a multipart upload on a new thread, and a result dialog follows.
	 */
	private static void startUploadPhotoImage(final ByteArrayOutputStream byteArray) {
		
		if (s_photoPickerNeedCallback) {
			
			final String base64String = Base64.encodeToString(byteArray.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			
			GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					
					setPlayerPhotoBase64String(base64String);
					
					return;
				}
			});
		} else {
			
			int bufferSize = byteArray.toByteArray().length;
			final byte[] bitmapByteArray = new byte[bufferSize];
			System.arraycopy(byteArray.toByteArray(), 0, bitmapByteArray, 0, bufferSize);
			
			final Context context = GSGameInstance.getSharedInstance().getContext();
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.show();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					boolean isSuccess = false;
					try {
						
						// The boundary is 27 dashes followed by four GameRandom values, each
						// zero-padded to at least seven digits.
						String boundary = String.format("---------------------------%s", String.format("%07d%07d%07d%07d", GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE)));
						String contentType = String.format("multipart/form-data; boundary=%s", boundary);
						
						String urlString = String.format(s_PhotoUploadUrl, GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(1000));
						
						HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setConnectTimeout(10000);
						connection.setUseCaches(false);
						connection.setRequestProperty("Content-Type", contentType);
						
						OutputStream out = connection.getOutputStream();
						OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
						PrintWriter printWriter = new PrintWriter(writer, true);
						// The part starts with a CRLF before the boundary. The writer is flushed
						// before the raw bytes go straight to the underlying stream, so the
						// headers reach the stream first. The closing boundary ends with "--".
						printWriter.append(String.format("\r\n--%s\r\n", boundary));
						printWriter.append("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\n");
						printWriter.append(String.format("Content-Length: %d\r\n", bitmapByteArray.length));
						printWriter.append("Content-Type: application/octet-stream\r\n\r\n").flush();
						
						out.write(bitmapByteArray);
						out.flush();
						
						printWriter.append(String.format("\r\n--%s--\r\n", boundary)).flush();
						printWriter.close();
						
						// Success means a 200 reply. Only then does native code receive the raw
						// JPEG bytes on the GL thread. Any exception leaves isSuccess false.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							
							isSuccess = true;
							GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
								
								@Override
								public void run() {
									
									try {
										
										setPlayerPhotoImageData(bitmapByteArray, bitmapByteArray.length);
									} catch (Exception e) { }
								}
							});
							
						}
					} catch (Exception e) { }
					
					// The result dialog is built on the UI thread with the same keys as
					// showUploadResultDialog.
					progressDialog.dismiss();
					
					final boolean finalIsSuccess = isSuccess;
					GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setCancelable(false);
							
							AlertDialog dialog = builder.create();
							String confirmStr = "確認";
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString(confirmStr), (Message) null);
							
							if (!finalIsSuccess) {
								
								String updateFail = "修改失敗，請稍候再試";
								dialog.setMessage(GSNativeMethod.getNativeLocalizedString(updateFail));
							} else {
								
								String updateSuccess = "修改成功";
								dialog.setMessage(GSNativeMethod.getNativeLocalizedString(updateSuccess));
							}
							
							dialog.show();
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Receives the picked date as seconds since the epoch, written as a decimal string.
	 */
	private static native void datePickerChange(String date);
	
	/**
	 * Receives the rewritten menu title, for example the country display name followed by
	 * "(+853)".
	 */
	private static native void countryChange(String abrevCountry);
	
	/**
	 * Receives the uploaded JPEG bytes, only after the server replied 200.
	 */
	private static native void setPlayerPhotoImageData(byte[] bytes, int length);
	
	/**
	 * Receives URL-safe base64 with no padding or line breaks.
	 */
	private static native void setPlayerPhotoBase64String(String base64String);
	
	/**
	 * Picker in use. valueOf(int) maps an ordinal to a picker: 3 gives GS_PICK_PHOTO, while 4 or
	 * any negative number gives GS_NULL.
	 */
	public enum GSPickersType {
		
		GS_NULL, // Means Picker not in use
		GS_PICK_DATE, // from 100 years ago to today
		GS_PICK_COUNTRY,
		GS_PICK_PHOTO;
		
		public static GSPickersType valueOf(int value) {
			
			GSPickersType result;
			
			try {
				
				result = values()[value];
			} catch (ArrayIndexOutOfBoundsException e) {
				
				result = GS_NULL;
			}
			return result;
		}
	}
	
	/**
	 * valueOf(int) maps 0 to GS_SHOW_DATE_PICKER and 1 to GS_VERIFY_OPEN_COUNTRY. Both 2 and any
	 * out-of-range value give GS_NULL.
	 */
	public enum GSPickersMessage {
		
		GS_SHOW_DATE_PICKER, GS_VERIFY_OPEN_COUNTRY, GS_NULL; // Used for
																// ignoring
																// invalidate
																// value
		
		public static GSPickersMessage valueOf(int value) {

			GSPickersMessage result;

			try {

				result = values()[value];
			} catch (ArrayIndexOutOfBoundsException e) {

				result = GS_NULL;
			}
			return result;
		}
	}
}
