/*
 * Stand-in for the inline ad of the Millennial Media SDK, under the shortened names the app calls
 * (the SDK is not served here). It reaches no network: a request for a placement id puts a plain
 * labelled banner into the given layout, a request without one reports a failure to the listener,
 * on the main thread, as the real ad answers later.
 */
package com.millennialmedia;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

public class c {
	/** Ad sizes. */
	public enum a {
		c
	}

	/** Ad request. */
	public static class d {
		public d a(a size) {
			return this;
		}
	}

	/** Error status handed to the listener. */
	public static class e {
	}

	/** Listener of an inline ad. */
	public interface f {
		void a(c ad);

		void a(c ad, e errorStatus);

		void b(c ad);

		void c(c ad);

		void a(c ad, int width, int height, boolean needsTransition);

		void a(c ad, int width, int height);

		void d(c ad);

		void e(c ad);
	}

	private String placementId;
	private ViewGroup layout;
	private f listener;

	public static c a(String placementId, ViewGroup layout) throws com.millennialmedia.e {
		if (!h.a())
			throw new com.millennialmedia.e("SDK not started");
		c ad = new c();
		ad.placementId = placementId;
		ad.layout = layout;
		return ad;
	}

	public void a(f listener) {
		this.listener = listener;
	}

	public void a(d request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (placementId == null || placementId.isEmpty()) {
					listener.a(c.this, new e());
					return;
				}
				TextView banner = new TextView(layout.getContext());
				banner.setBackgroundColor(Color.rgb(0, 90, 160));
				banner.setTextColor(Color.WHITE);
				banner.setText("Millennial Media banner " + placementId);
				layout.addView(banner);
				listener.a(c.this);
			}
		});
	}
}
