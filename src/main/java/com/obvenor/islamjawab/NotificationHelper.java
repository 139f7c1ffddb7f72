package com.obvenor.islamjawab;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Shows one status-bar notification while articles are imported. createNotification must be called
 * first, because the other methods use the manager and notification it sets.
 */
public class NotificationHelper {
	
	private Context mContext;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private int NOTIFICATION_ID = 1;
	private PendingIntent mContentIntent;
	private CharSequence mContentTitle;
 
	public NotificationHelper(Context context) {
		mContext = context;
	}
	
	public void createNotification() {
		//Get the notification manager
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	 
		//Create a new Notification 
		int icon = android.R.drawable.stat_notify_sync;
		CharSequence tickerText = "Loading...";
		long when = System.currentTimeMillis();	 
		mNotification = new Notification(icon, tickerText, when);
	 
		mContentTitle = "Sedang menginstal artikel";
		CharSequence contentText = "0 artikel";
		Intent notificationIntent = new Intent();
		 
		mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
	 
		//Set the latest event information and send it to the notification bar
		mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
		// Ongoing, so the user cannot clear it; completed removes it.
		mNotification.flags=Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	/*
	 * Called when the progress value needs to be shown to the user
	 */
	public void progressUpdate(int articleCount) {
		// The value is shown as a count, e.g. 37 gives "37 artikel berhasil diinstal".
		CharSequence contentText = articleCount + " artikel berhasil diinstal";
		//Set the latest event information and send it to the notification bar
		mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
		// Reusing NOTIFICATION_ID replaces the existing notification instead of adding a new one.
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	/*
	 * Called when the upload is complete
	 */
	public void completed() {
		//Remove the notification from the status bar
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
