// Stand-in for B4A's runtime, which no registry serves: written from what this app's three files call.
package anywheresoftware.b4a.objects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import anywheresoftware.b4a.BA;

/**
 * A notification that opens an activity when tapped. Its tag reaches
 * the activity as the extra Notification_Tag; each notification id gets its own PendingIntent, so
 * tags of different notifications do not overwrite each other.
 */
public class NotificationWrapper {
	private Notification.Builder builder;
	private Intent intent;

	/** Importance as Android's NotificationManager numbers it; each has its own channel. */
	public void Initialize2(int importance) {
		Context ctx = BA.applicationContext;
		if (Build.VERSION.SDK_INT >= 26) {
			String channel = "channel_" + importance;
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(channel, ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()), importance));
			builder = new Notification.Builder(ctx, channel);
		} else {
			builder = new Notification.Builder(ctx);
		}
		builder.setWhen(System.currentTimeMillis());
	}

	public void setIcon(String drawable) {
		Context ctx = BA.applicationContext;
		builder.setSmallIcon(ctx.getResources().getIdentifier(drawable, "drawable", ctx.getPackageName()));
	}

	public void setOnGoingEvent(boolean ongoing) {
		builder.setOngoing(ongoing);
	}

	public void SetInfoNew(BA ba, CharSequence title, CharSequence body, Object activity) {
		SetInfo2New(ba, title, body, null, activity);
	}

	public void SetInfo2New(BA ba, CharSequence title, CharSequence body, CharSequence tag, Object activity) {
		builder.setContentTitle(title).setContentText(body);
		intent = new Intent(BA.applicationContext, (Class<?>) activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (tag != null)
			intent.putExtra("Notification_Tag", tag.toString());
	}

	public void Notify(int id) {
		NotificationManager nm = (NotificationManager) BA.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, build(id));
	}

	public Notification getObject() {
		return build(0);
	}

	private Notification build(int requestCode) {
		builder.setContentIntent(PendingIntent.getActivity(BA.applicationContext, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return builder.build();
	}
}
