/*
 * Runs the jobs that talk to the maker's server against a local AppMakerServer and checks what
 * they post and what the app does with the replies. The jobs covered are house ads on the main
 * screen, the alarm-driven stats round and its notification, daily use counts and crash reports.
 * @Before starts a server fed with an ads file and a folder of files. posted then takes the
 * recorded POSTs one path at a time and keeps the others queued for later checks.
 */
package com.torvaza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import appmaker.AppMakerServer;

/**
 * Jobs that reach the maker's server, run against its stand-in through the proxy setting.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest extends AppTestBase {
	/**
	 * The tests find this record's title, Photo Vault, on screen and its package,
	 * com.example.vault, in store links.
	 */
	private static final String PROMO = "1|promo|http://www.appmaker.example/promo.png|Photo Vault|Tools|Hide photos|com.example.vault||10";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppMakerServer server;

	@Before
	public void startServer() throws Exception {
		File ads = folder.newFile("ads.txt"), files = folder.newFolder("www");
		Files.write(ads.toPath(), (PROMO + "\n0|skipped|x|Old|c|d|com.example.old||5\n").getBytes("UTF-8"));
		// The promo image is 7 px wide, which the main-screen test uses to recognise the
		// downloaded image.
		Bitmap promo = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(files, "promo.png"));
		promo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server = new AppMakerServer(Integer.parseInt(System.getProperty("http.proxyPort")), ads, files);
		// Fixes the device id that the stats POST reports as id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The next POST to path, others kept for later; null when none comes within the wait. */
	private Map<String, String> posted(String path, int seconds) throws Exception {
		// The deadline covers the whole search; each poll waits only for the time left, so the
		// loop ends once it runs out.
		long end = System.currentTimeMillis() + seconds * 1000L;
		List<Map<String, String>> others = new ArrayList<>();
		Map<String, String> post;
		while ((post = server.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null && !post.get("path").equals(path))
			others.add(post);
		// Posts to other paths go back on the queue behind anything that arrived meanwhile, so a
		// later call can still find them. A null return means the wait ran out.
		server.received.addAll(others);
		return post;
	}

	@Test
	public void mainScreenFetchesCachesAndShowsHouseAds() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("1", posted("/log.php", 10).get("type"));
		Map<String, String> stats = posted("/newad3.php", 10);
		assertEquals("1", stats.get("type"));
		assertEquals("device-1", stats.get("id"));
		assertEquals(AdHelper.APP_CODE, stats.get("app"));
		// The fetched ads are cached as a string that starts with the promo record followed by
		// "--", and the next MainActivity shows that cached promo.
		waitFor(() -> Prefs.getHouseStr(app).startsWith(PROMO + "--"));
		first.finish();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Photo Vault", ((TextView) main.findViewById(R.id.txtAd)).getText().toString());
		ImageView image = (ImageView) main.findViewById(R.id.imgAd);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 7);
		click(main, R.id.imgAd);
		assertEquals("market://details?id=com.example.vault", shadowOf(main).getNextStartedActivity().getDataString());
		Map<String, String> storeClick = posted("/log.php", 10);
		assertEquals("2", storeClick.get("type"));
		assertEquals("com.example.vault", storeClick.get("pkg"));

		// The record holds no other "1|", so only its leading 1 becomes 2, which turns the same
		// promo into a dialog whose title and text come from the two fields replaced here.
		Prefs.setHouseStr(app, PROMO.replace("1|", "2|").replace("Tools|Hide photos", "Try it|Hide your photos"));
		// Granting the camera keeps the camera prompt, which otherwise opens on start, from being
		// the latest dialog.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Try it", ((TextView) dialog.findViewById(R.id.txtProTitle)).getText().toString());
		assertEquals("Hide your photos", ((TextView) dialog.findViewById(R.id.txtProDes)).getText().toString());
		assertTrue(Prefs.getDialogTime(app) > 0);
	}

	@Test
	public void statsRoundPostsAdNotificationWhoseTapLogsAndOpensStore() throws Exception {
		// With the alarm cycle at 119, one alarm runs the stats round: it posts type 4, posts
		// notification 1238 for the promo and sets the cycle back to 0.
		Prefs.setAlarmCycle(app, 119);
		new TimeAlarm().onReceive(app, new Intent());
		assertEquals("4", posted("/newad3.php", 10).get("type"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getNotification(1238) != null);
		Notification notification = shadowOf(manager).getNotification(1238);
		assertEquals("Photo Vault", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, Prefs.getAlarmCycle(app));

		// The notification's tap intent opens TraceNotif, which starts the store page, finishes
		// and logs type 3 with the package.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		TraceNotif trace = Robolectric.buildActivity(TraceNotif.class, tap).create().get();
		assertEquals("market://details?id=com.example.vault", shadowOf(trace).getNextStartedActivity().getDataString());
		assertTrue(trace.isFinishing());
		Map<String, String> log = posted("/log.php", 10);
		assertEquals("3", log.get("type"));
		assertEquals("com.example.vault", log.get("pkg"));
	}

	@Test
	public void dailyUseAndCrashReportsReachServer() throws Exception {
		// A launch with 5 stored uses posts them as type 4, then resets the count to 0 and records
		// the send date; the next launch counts 1.
		Prefs.setUsages(app, 5);
		Robolectric.buildActivity(Login.class).setup();
		Map<String, String> daily = posted("/log.php", 10);
		assertEquals("4", daily.get("type"));
		assertEquals("5", daily.get("uses"));
		waitFor(() -> Prefs.getUsages(app) == 0 && !Prefs.getDateSent(app).isEmpty());
		Robolectric.buildActivity(Login.class).setup();
		assertEquals(1, Prefs.getUsages(app));

		CrashReporter reporter = CrashReporter.getInstance(app);
		reporter.reportException(new IllegalStateException("boom"), "applock.test");
		Map<String, String> report = posted("/error.php", 10);
		assertEquals("applock.test", report.get("method"));
		assertEquals("java.lang.IllegalStateException: boom", report.get("ex"));
		assertTrue(report.get("stack").contains("ServerTest"));
		reporter.reportException(new IllegalStateException("again"), "applock.test");
		// A second report does not reach the server within one second.
		assertNull(posted("/error.php", 1));

		// The static field reporting is cleared before the uncaught-exception report. That report
		// is posted with method APP_CODE plus the thread name without its "-1" suffix.
		setStatic(CrashReporter.class, "reporting", false);
		reporter.uncaughtException(new Thread("AdWorker-1"), new RuntimeException("in ad thread"));
		assertEquals(AdHelper.APP_CODE + ".AdWorker", posted("/error.php", 10).get("method"));
		shadowOf(getMainLooper()).idle();
	}
}
