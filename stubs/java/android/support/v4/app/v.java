/*
 * Stand-in for the support library's notification compat class under the shortened name the app
 * calls (no served package holds that name). Its builder c hands each call on to the served
 * support library's NotificationCompat.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class v {
	public static class c {
		private final NotificationCompat.Builder builder;

		public c(Context context) {
			builder = new NotificationCompat.Builder(context);
		}

		public c a(Bitmap largeIcon) {
			builder.setLargeIcon(largeIcon);
			return this;
		}

		public c a(int smallIcon) {
			builder.setSmallIcon(smallIcon);
			return this;
		}

		public c c(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public c a(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public c a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public c a(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		public c b(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public c a(PendingIntent contentIntent) {
			builder.setContentIntent(contentIntent);
			return this;
		}

		public Notification a() {
			return builder.build();
		}
	}
}
