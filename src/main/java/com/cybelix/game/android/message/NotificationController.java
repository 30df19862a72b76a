/*
 * Builds and posts one silent, auto-cancelling notification under a fixed id, whose tap fires the
 * PendingIntent given at construction. cancelNotification removes it by the same id. The
 * no-argument sendNotification uses the title and content stored by setNotification, so
 * setNotification has to run first or both are null.
 */
package com.cybelix.game.android.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.cybelix.game.android.app.CommonSettings;

public class NotificationController {
	private static String TAG = "NotificationController";

	private Context mContext;
	private final NotificationManager mNotificationManager;
    private final PendingIntent mAction;
    private final int mNotificationId;

    private String mTitle = null;
    private String mContent = null;
    
    Notification mNotification = null;
    
	public NotificationController(final Context ctx,
			final PendingIntent action, final int notificationId) {
		mContext = ctx;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mAction = action;
        mNotificationId = notificationId;

        mNotification = null;
	}

	public void sendNotification() {
		
		// The icon is looked up by name among the app's drawables, using the name from
		// CommonSettings. getIdentifier returns 0 when no drawable has that name.
		int iconResourceId = mContext.getResources().getIdentifier(CommonSettings.getSharedInstance().getPushIcon(), "drawable", //$NON-NLS-1$ //$NON-NLS-2$
				mContext.getPackageName());
		Notification notification = new Notification();
		notification.icon = iconResourceId;
		notification.setLatestEventInfo(mContext, mTitle,
				mContent, mAction);
		// Colors the title view with the opaque ARGB value 0xff379c00.
		notification.contentView.setTextColor(android.R.id.title, 0xff379c00);
		notification.when = System.currentTimeMillis();
		// Auto-cancel removes the notification when it is tapped. Defaults 0 and a null sound turn
		// off the default sound, vibration and lights.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;
		notification.sound = null;
		mNotificationManager.notify(mNotificationId, notification);
		
	}
	
	public void cancelNotification() {
		mNotificationManager.cancel(mNotificationId);
	}
	
	/**
	 * Only the text is stored here. The time argument is not kept, and the shown time is set when
	 * sendNotification runs.
	 */
	public void setNotification(String title, String content, long time) {
		mTitle = title;
		mContent = content;
	}
	
	public void updateSendTime(long time) {
		if (mNotification != null) {
			mNotification.when = time;
		}
	}
	
	/**
	 * Same build as the no-argument version, but it uses the given text and does not touch the
	 * stored fields. It shares the same id, so it replaces any notification this controller posted
	 * earlier.
	 */
	public void sendNotification(String title, String message) {
		int iconResourceId = mContext.getResources().getIdentifier(CommonSettings.getSharedInstance().getPushIcon(), "drawable", //$NON-NLS-1$ //$NON-NLS-2$
				mContext.getPackageName());
		Notification notification = new Notification();
		notification.icon = iconResourceId;
		notification.setLatestEventInfo(mContext, title,
				message, mAction);
		notification.contentView.setTextColor(android.R.id.title, 0xff379c00);
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;
		notification.sound = null;
		mNotificationManager.notify(mNotificationId, notification);
	}

}
