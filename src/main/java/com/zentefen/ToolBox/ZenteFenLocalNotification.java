/*
 * Schedules, cancels and shows local notifications. makeAlarmNotify turns a string array into a
 * broadcast intent aimed at this receiver and sets a wake-up alarm, using the serial as the
 * PendingIntent request code; removeAlarmNotify rebuilds an intent with the same component and
 * request code to cancel it. When the alarm fires, onReceive checks a user preference, reads the
 * extras and decides whether the app is in view. If it posts, it creates a channel per sound,
 * builds the notification on a worker thread that may download images, and briefly wakes the
 * screen. Both static methods need GSGameInstance's shared instance to supply a context.
 */
package com.zentefen.ToolBox;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.sylelor.GSGameInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

public class ZenteFenLocalNotification extends BroadcastReceiver {
	/**
	 * Extra keys shared by makeAlarmNotify (writer) and onReceive (reader); makeAlarmNotify sets
	 * neither the title nor the GGLink extra.
	 */
	private final static String INTENT_NOTIFY_ID = "notify_id";
	private final static String INTENT_TITLE = "title";
	private final static String INTENT_GGMESSAGE_EXTRA = "msg";
	private final static String INTENT_GGLINK_EXTRA = "GGLink";
	private final static String INTENT_BACKGROUND_IMAGE_EXTRA = "background_img";
	private final static String INTENT_BIG_IMAGE_EXTRA = "big_img";	
	private final static String INTENT_ICON_IMAGE_EXTRA = "icon_img";	
	private final static String INTENT_SERIAL_EXTRA = "serial";	
	private final static String INTENT_SOUND_EXTRA = "sound";
		
	/**
	 * App name used when the application has no label resource.
	 */
	private final static String UNKNOWN_STRING = "(unknown)";
	
    /**
     * Returns early without posting when the preference is off or the message is missing or empty,
     * and also when the app is foreground with the screen on and no link is given.
     */
    public void onReceive(Context f_context, Intent intent)
    {
    	boolean userNotification = true;
    	// A missing "UserDefaultNotify" key reads as true, so notifications are shown until the
    	// flag is explicitly stored as false.
    	SharedPreferences prefs = f_context.getSharedPreferences("SYLELOR_PREFERENCES", android.content.Context.MODE_PRIVATE);
    	if (prefs!=null) {
    		userNotification = prefs.getBoolean("UserDefaultNotify", true);
    	}

    	if (!userNotification) {
    		return;
    	}
    	
    	// Vibrate with no initial delay for 400 ms.
    	long[] vibratePattern = new long[2];
    	vibratePattern[0] = 0;
    	vibratePattern[1] = 400;
    	
    	String gglink = intent.getStringExtra(INTENT_GGLINK_EXTRA);
    	String backgroundImageUrl = intent.getStringExtra(INTENT_BACKGROUND_IMAGE_EXTRA);
    	String bigImageUrl = intent.getStringExtra(INTENT_BIG_IMAGE_EXTRA);
    	String iconImageUrl = intent.getStringExtra(INTENT_ICON_IMAGE_EXTRA);
    	
    	// makeAlarmNotify stores the serial here as well, so one number serves as the alarm
    	// request code and the notification id.
    	String sn = intent.getStringExtra(INTENT_NOTIFY_ID);
    	final String message = intent.getStringExtra(INTENT_GGMESSAGE_EXTRA);
    	final String packageName = f_context.getPackageName();
    	final String title = intent.getStringExtra(INTENT_TITLE);
    	String sound = intent.getStringExtra(INTENT_SOUND_EXTRA);
    	
    	// Normalised to empty so the isEmpty and equals calls below cannot throw.
    	if (sound == null) {
    		sound = "";
    	}
    	
    	final String channelId;
    	
    	// The extension is dropped and each sound gets its own channel, e.g. "chime.ogg" becomes
    	// "chime" and channel "sylelor_channel_id_chime". This matters because a channel keeps the
    	// sound it was first created with.
    	if (sound.isEmpty() != true) {
    		String[] soundSplit = sound.split("\\.");
    		sound = soundSplit[0];
    		channelId = "sylelor_channel_id_" + sound;
    	} else {
    		channelId = "sylelor_channel_id";
    	}
    	
		// The channel id is computed before this check but is unused when the method returns here.
		if (message == null) 
		{
			return;
		}
    	
    	if (message.isEmpty()) {
    		return;
    	}
		
		// True only when this app's process reports IMPORTANCE_FOREGROUND.
		boolean foreground = false;

		try {
			ActivityManager am = (ActivityManager) f_context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			if (procInfos != null) {
				for (int i = 0,l = procInfos.size(); i < l; i++) {
					ActivityManager.RunningAppProcessInfo appProcess = procInfos.get(i); 
					// Only the first process whose name equals the package is inspected.
					if (appProcess.processName.equals(packageName)) {
						// this app's own process
						if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							foreground = true;
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			foreground = false;
		}
		
		PowerManager pm = (PowerManager) f_context.getSystemService(Context.POWER_SERVICE);
		// With the screen off the user cannot see the app, so it is treated as background.
		if (pm.isScreenOn() != true) {
			foreground = false;
		}
		
		final Uri soundUri;
		if (sound.isEmpty()) {
			soundUri = null;
		} else {
			soundUri = Uri.parse("android.resource://" + f_context.getPackageName() + "/raw/" + sound);
		}

    	// A link forces a notification even while the app is in front.
    	if (!foreground || (gglink != null && gglink.length() > 0)) {

        	ApplicationInfo f_ai = f_context.getApplicationInfo();
        	final String appName;
        	
    		if (f_ai.labelRes == 0) {
    			appName = UNKNOWN_STRING;
    		} else {
    			appName = f_context.getString(f_ai.labelRes);
    		}

    		final long[] vibrate = vibratePattern;
    		final NotificationManager f_nm = (NotificationManager) f_context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A null or empty title falls back to the app name.
			final String notifyTitle = (title==null||title.length()<=0)?appName:title;
	    	
	    	// Channels are required from Android O. Re-creating an existing id does not change its
	    	// sound, which is why the id carries the sound name.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    		NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
	            channel.setDescription("Sylelor Notification");
	            channel.enableVibration(true );
	            channel.enableLights( true  );
	            
	            if (sound.equals("mute")) {
	            	channel.setSound(null, null);
		        } else if(soundUri != null) {
		        	channel.setSound(soundUri, new AudioAttributes.Builder()
		        			.setUsage(AudioAttributes.USAGE_NOTIFICATION)
		        			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		        			.build());
				}
	            
	            //config the notification channel
	            if(f_nm != null) {
	            	f_nm.createNotificationChannel(channel);
	            }
	    	}
	    	
	    	final Intent f_notificationIntent;
	    	// A link opens the URI with ACTION_VIEW; otherwise the app's launcher activity is
	    	// opened, resetting its task if needed.
	    	if (gglink != null && gglink.length() > 0) {
	    		f_notificationIntent = new Intent (Intent.ACTION_VIEW);
	    		f_notificationIntent.setData(Uri.parse(gglink));
	    	} else {
	    		// launch app
	    		f_notificationIntent = f_context.getPackageManager().getLaunchIntentForPackage(packageName);
	        	f_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    	}
	    	
	    	if (sn != null && sn.length() > 0) {
	    		// Passes the notification id to whichever activity the tap opens.
	    		f_notificationIntent.putExtra("GCM_NOTIFY_ID", sn);
	    	}
    		
    		// Final copies so the anonymous Runnable can capture them.
    		final String f_sn = sn;
    		final String f_message = message;
    		final String f_backgroundImageUrl = backgroundImageUrl;
    		final String f_bigImageUrl = bigImageUrl;
    		final String f_iconImageUrl = iconImageUrl;
    		final String f_soundString = sound;
    		final String f_channelId = channelId;
    		final Uri defaultSoundUri = soundUri;
    		
    		// onReceive runs on the main thread, where the URL downloads below would be rejected,
    		// so building and posting happen on a separate thread.
    		Thread thread = new Thread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    				
    					NotificationCompat.Builder builder = new NotificationCompat.Builder (f_context, f_channelId);
    					builder.setAutoCancel (true);
    					builder.setWhen (System.currentTimeMillis());
    					builder.setDefaults (NotificationCompat.DEFAULT_VIBRATE);
    					builder.setVibrate (vibrate);
    					builder.setContentTitle (notifyTitle);
    					builder.setContentText (f_message);

						// On versions before O the builder's sound is used; "mute" clears it and
						// an empty sound keeps the default.
						if (f_soundString.equals("mute")) {
		    				builder.setSound(null);
						} else if(defaultSoundUri!=null) {
		    				builder.setSound(defaultSoundUri);
						}

    					builder.setSmallIcon (R.drawable.ic_notification_default);
    					builder.setLargeIcon (BitmapFactory.decodeResource (f_context.getResources(), f_ai.icon));
    					// Every notification uses request code 0. Intents that differ only in
    					// extras therefore map to one PendingIntent, whose extras become this one's.
    					builder.setContentIntent (PendingIntent.getActivity (f_context, 0, f_notificationIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));

    					// A big image takes precedence over a background image; the icon image is
    					// only used with the background layout.
    					if (f_bigImageUrl != null && f_bigImageUrl.length() > 0) {
    						URL url = new URL(f_bigImageUrl);
    						InputStream is = url.openStream();
    						Bitmap bitmap = BitmapFactory.decodeStream(is);
    						is.close();
    						NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
    						notificationStyle.setBigContentTitle (notifyTitle).
    						setSummaryText (f_message).
    						bigLargeIcon (BitmapFactory.decodeResource (f_context.getResources(), f_ai.icon)).
    						bigPicture (bitmap);

    						builder.setStyle(notificationStyle);
    					} else if (f_backgroundImageUrl != null && f_backgroundImageUrl.length() > 0) {
    						// The same custom layout serves as both the collapsed and the expanded
    						// view.
    						RemoteViews remoteView = new RemoteViews(f_context.getPackageName(), R.layout.zentefen_gcm_remoteview);
    						remoteView.setTextViewText(R.id.zentefen_gcm_title, notifyTitle);
    						remoteView.setTextViewText(R.id.zentefen_gcm_contextText, f_message);

    						URL url = new URL(f_backgroundImageUrl);
    						InputStream is = url.openStream();
    						Bitmap bitmap = BitmapFactory.decodeStream(is);
    						is.close();
    						remoteView.setBitmap(R.id.zentefen_gcm_backgroundImage, "setImageBitmap", bitmap);
    						if (f_iconImageUrl != null && f_iconImageUrl.length() > 0) {
    							URL urlIcon = new URL(f_iconImageUrl);
    							InputStream isIcon = urlIcon.openStream();
    							Bitmap bitmapIcon = BitmapFactory.decodeStream(isIcon);
    							isIcon.close();
    							remoteView.setImageViewBitmap(R.id.zentefen_gcm_icon, bitmapIcon);
    						} else {
    							// Without an icon URL the app's own icon is shown.
    							remoteView.setImageViewResource(R.id.zentefen_gcm_icon, f_ai.icon);
    						}

    						builder.setCustomContentView(remoteView);
    						builder.setCustomBigContentView(remoteView);
    					}

    					final int notify_id;
    					// A non-numeric id throws NumberFormatException, which the catch below
    					// logs, and nothing is posted. A null id gives 0. Posting with an id
    					// already shown replaces that notification.
    					if (f_sn != null) {
    						notify_id = Integer.parseInt (f_sn.trim());   
    					} else {
    						notify_id = 0;
    					}

    					// Any failure before this call, including a download error, means no
    					// notification is shown.
    					f_nm.notify (notify_id, builder.build());
    					
    					
    				} catch (MalformedURLException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
    		
    		thread.start();
    		
			// briefly wake the screen
			try {
				// The wake lock times out after 10 ms, so the screen is turned on briefly and no
				// release call is needed.
				if (!pm.isScreenOn()) {
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"Wake lock");
					wl.acquire(10);

				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
    	}

    }
    
    /**
     * PendingIntent matching ignores extras, so the cancel matches on this receiver class and the
     * request code parsed from serial. An empty serial does nothing.
     */
    public static void removeAlarmNotify(String serial) {
    	Context context = GSGameInstance.getSharedInstance().getContext();
    	
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (serial.length() > 0) {
			Intent intent = new Intent(context, ZenteFenLocalNotification.class);
			intent.putExtra(INTENT_SERIAL_EXTRA, serial);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				alarmMgr.cancel(PendingIntent.getBroadcast(context,
					Integer.parseInt(serial), intent, PendingIntent.FLAG_IMMUTABLE));
			} else {
				alarmMgr.cancel(PendingIntent.getBroadcast(context,
						Integer.parseInt(serial), intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
    }
    
    /**
     * argv must be a String[] of message, serial, background image URL, big image URL and sound,
     * optionally followed by an icon image URL. A wrong type, a shorter array or a non-numeric
     * serial throws; the exception is only logged and no alarm is set.
     */
    public static void makeAlarmNotify(Object argv, int after_seconds) {
    	try {
    		Context context = GSGameInstance.getSharedInstance().getContext();
    		
    		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    		
    		String[] list = (String[]) argv;
    		Calendar calendar = Calendar.getInstance();
    		// Fire time is now plus the delay, e.g. after_seconds 3600 schedules one hour ahead.
    		calendar.add(Calendar.SECOND, after_seconds);
    		Intent intent = new Intent(context, ZenteFenLocalNotification.class);
    		intent.putExtra(INTENT_GGMESSAGE_EXTRA, list[0]); //msg
			intent.putExtra(INTENT_SERIAL_EXTRA, list[1]);	//serial
			// The serial doubles as the notification id that onReceive parses.
			intent.putExtra(INTENT_NOTIFY_ID, list[1]);	 	//notify_id
			intent.putExtra(INTENT_BACKGROUND_IMAGE_EXTRA, list[2]);	//background_img
			intent.putExtra(INTENT_BIG_IMAGE_EXTRA, list[3]);				//big_img
			intent.putExtra(INTENT_SOUND_EXTRA, list[4]);				//sound

			if(list.length>5) {
				intent.putExtra(INTENT_ICON_IMAGE_EXTRA, list[5]);
			}

			PendingIntent pendingIntent;

			// From Android S a mutability flag is required; immutable is enough because the intent
			// is not changed after creation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getBroadcast(context,
						Integer.parseInt(list[1]), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				pendingIntent = PendingIntent.getBroadcast(context,
						Integer.parseInt(list[1]), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			// RTC_WAKEUP fires even while the device sleeps. Reusing a serial reuses the
			// PendingIntent with the new extras, so the earlier alarm is replaced.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    	} catch (Exception e) {
    		GSGameInstance.Log(Log.DEBUG, "ZenteFenLocalNotification", "makeAlarmNotify error:" + e.getLocalizedMessage());
    	}
    }
}
