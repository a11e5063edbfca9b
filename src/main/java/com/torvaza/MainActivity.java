/*
 * Main screen of an app locker: it lists installed messaging, social, mail and gallery apps that
 * can be locked, shows a banner and a house ad, and lets the user step the lock delay up or down.
 * onCreate finds the views, loads the ads, refreshes the intruder and lock-delay UI, and then
 * starts the permission prompts, which ask for the camera first and usage access second. The
 * launchingExternal flag is set by each path that opens another screen or a system prompt. onPause
 * finishes the activity only when that flag is off, and onResume clears it again.
 */
package com.torvaza;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.ads.InMobiBanner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AdActivity implements StringCallback{

	/**
	 * Set to this activity in showGallery just before ImageZoomActivity starts; being static, it
	 * outlives the instance and holds the last activity assigned.
	 */
	static Activity galleryHost;
	/**
	 * Must stay sorted ascending because addLockTime and subLockTime locate the stored mode with
	 * Arrays.binarySearch; updateLockLabel shows -1 as shake mode, 0 as the immediate mode, and
	 * any other entry as a number of minutes.
	 */
	int[] lockTimes={-1,0,1,2,3,5,10,15,30,60};
	ParsedEntry houseAd;
	ImageView adImage;
	TextView adText, minsText, intruderText;
	ImageButton addButton, subButton;
	RelativeLayout adContainer;
	ListView appList;
	ImageLoader imageLoader;
	LinearLayout intruderLayout, minLayout;
	AppItemList appIcons;
	ImageView iconImage;
	/**
	 * launchingExternal is true while this screen is handing over to another activity or a system
	 * dialog, so that the resulting onPause does not finish it.
	 */
	boolean launchingExternal, adShown;
	int bannerType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appIcons=new AppItemList();
		// addNonNull drops null results of AppItem.create, so the number of rows depends on what
		// create returns on this device.
		appIcons.addNonNull(AppItem.create(this,AdHelper.getDefaultGalleryPackage(this),R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.GMAIL_PACKAGE,R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.HANGOUTS_PACKAGE,R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.BBM_PACKAGE,R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.FACEBOOK_PACKAGE,R.drawable.cabecera_fb));
		appIcons.addNonNull(AppItem.create(this,AdHelper.MESSENGER_PACKAGE,R.drawable.cabecera_fb));
		appIcons.addNonNull(AppItem.create(this,AdHelper.MESSENGER_NEUE_PACKAGE,R.drawable.cabecera_fb));
		appIcons.addNonNull(AppItem.create(this,"com.kakao.talk",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"kik.android",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.LINE_PACKAGE,R.drawable.cabecera_ll));
		appIcons.addNonNull(AppItem.create(this,AdHelper.getDefaultSmsPackage(this),R.drawable.cabecera_sl));
		appIcons.addNonNull(AppItem.create(this,"com.yahoo.mobile.client.android.im",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.sgiggle.production",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.VIBER_PACKAGE,R.drawable.cabecera_vl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.WECHAT_PACKAGE,R.drawable.cabecera_cl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.WHATSAPP_PACKAGE,R.drawable.cabecera_wl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.TELEGRAM_PACKAGE,R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.SNAPCHAT_PACKAGE,R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.TWITTER_PACKAGE,R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,AdHelper.INSTAGRAM_PACKAGE,R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.sec.chaton",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.google.android.apps.plus",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.myyearbook.m",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.tinder",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.badoo.mobile",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.skype.raider",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.outlook.Z7",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.mail.mobile.android.mail",R.drawable.cabecera_bl));
		// Photos is added here only when it is not already the default gallery added first, which
		// keeps it from appearing twice.
		if (!AdHelper.getDefaultGalleryPackage(this).equals("com.google.android.apps.photos"))
			appIcons.addNonNull(AppItem.create(this,"com.google.android.apps.photos",R.drawable.cabecera_bl));
		appIcons.addNonNull(AppItem.create(this,"com.yahoo.mobile.client.android.mail",R.drawable.cabecera_bl));
		launchingExternal=false;
		adShown=false;
		errorReporter=CrashReporter.getInstance(this);
		errorReporter.collectDeviceInfo(this,false);
		AdHelper.setAlarm(this, false);
		imageLoader = new ImageLoader(this, 1);
		iconImage = (ImageView) this.findViewById(R.id.imgIcon);
		adContainer = (RelativeLayout) this.findViewById(R.id.admob_layoutmain);
		adImage = (ImageView) this.findViewById(R.id.imgAd);
		intruderText = (TextView) this.findViewById(R.id.txtIntruder);
		intruderLayout = (LinearLayout) this.findViewById(R.id.layIntruder);
		appList = (ListView) this.findViewById(R.id.lstApps);		
		AppListAdapter adapter=new AppListAdapter(this,appIcons);
		appList.setAdapter(adapter);
		adText = (TextView) this.findViewById(R.id.txtAd);
		minLayout = (LinearLayout) this.findViewById(R.id.layMin);
		loadBanner();
		// houseAd may be null, in which case showHouseAd is skipped.
		houseAd =  new AdController(this).getAd();
		if (houseAd != null) {
			showHouseAd();
		}
		minsText = (TextView) this.findViewById(R.id.txtMins);
		addButton = (ImageButton) this.findViewById(R.id.btnAdd);
		subButton = (ImageButton) this.findViewById(R.id.btnSub);
		AdHelper.updateForegroundState(this);
		//si no se han enviado estadistica la enviamos
		if (!Prefs.isDownloaded(this)) {
			AdHelper.sendActionLog(this, 1, null, null);
			Prefs.setDownloaded(this, true);
		}

		// Runs after minsText, minLayout and the intruder views are found, because it writes to
		// them, partly through updateLockLabel.
		refreshIntruderUi();
		resizeAppList();
		// Starts the permission chain: the camera explanation dialog first, and the usage-access
		// check after the camera step.
		checkPermissions();
	}
	/**
	 * Opens the usage-access settings screen. If that intent cannot be started, it shows a
	 * not-compatible dialog whose button finishes the activity. The flag is set before
	 * startActivity so the pause this causes does not finish the screen.
	 */
	private DialogInterface.OnClickListener usageAccessClick=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				launchingExternal = true;
				startActivity(intent);
			} catch (Exception e) {
				launchingExternal = false;
				AdHelper.createDialog(MainActivity.this, R.string.app_name , null, R.string.notCompatible, R.drawable.icon, finishClick, null).show();
			}
		}
	};
	private DialogInterface.OnClickListener finishClick=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			MainActivity.this.finish();
		}
	};
	private Dialog usageAccessDialog;
	/**
	 * Shows the usage-access prompt only when Prefs.isTasksEnabled is off and
	 * AdHelper.hasUsageStatsPermission returns false.
	 */
	private void checkUsageAccess(){
		if (!Prefs.isTasksEnabled(this) && !AdHelper.hasUsageStatsPermission(this)){
			usageAccessDialog = AdHelper.createDialog(this, R.string.app_name , null, R.string.needPermission, R.drawable.icon, usageAccessClick, null);
			// Skips showing the dialog while the activity is finishing, since a dialog window
			// needs a live activity.
			if (!this.isFinishing())
			usageAccessDialog.show();
		}
	}
	DialogInterface.OnClickListener permissionCheckClick=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			checkUsageAccess();
		}
	};
	/**
	 * If the camera is not granted, it shows an explanation dialog whose button asks for the
	 * permission; otherwise it goes straight to the usage-access check.
	 */
	private void checkPermissions(){
		int permissionCamera=ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (permissionCamera!=PackageManager.PERMISSION_GRANTED) {				
			cameraPermissionDialog=AdHelper.createDialog(this, R.string.permissionsTitle, null, R.string.permissionsText, R.drawable.icon, cameraPermissionClick, null);
			if (!this.isFinishing())
			cameraPermissionDialog.show();				
		}
		else{
			checkUsageAccess();
		}
	}
	static final int cameraRequestCode=2;
	Dialog cameraPermissionDialog;
	/**
	 * Requests the permission only while the explanation dialog is still showing. The flag is set
	 * first because the system permission prompt pauses this activity.
	 */
	DialogInterface.OnClickListener cameraPermissionClick=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (cameraPermissionDialog != null && cameraPermissionDialog.isShowing()){
				launchingExternal=true;
				ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
			}
		}
	};
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// The usage-access check follows whether or not the camera was granted.
			case cameraRequestCode: {
				checkUsageAccess();
				// Cleared once the system prompt has returned, so a later pause finishes the
				// activity again.
				launchingExternal=false;
			}
		}
	}

	/**
	 * Used only for bannerType below 3. It swaps a real ad view (not a PlaceholderView) into the
	 * container, and an InMobi banner is told to load only after it is attached.
	 */
	protected void showAd() {
		if (bannerType <3) {
		if (adView != null && !(adView instanceof PlaceholderView) && adContainer!=null) {
				adContainer.removeAllViews();			
				adContainer.addView(adView);
				if (adView instanceof InMobiBanner)
					((InMobiBanner)adView).load();
		}
		}
	}
	/**
	 * Receives the single empty message that loadBanner posts 100 ms later; exceptions from showAd
	 * are reported rather than thrown.
	 */
	private Handler adHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				showAd();
			} catch (Exception e) {
				errorReporter.reportException(e, AdHelper.APP_CODE+".ShowAd");
			}
		}
	};

	/**
	 * Takes the view and priority from a new AdManager and sizes the container to 54 dp when the
	 * priority is -2, or 50 dp otherwise. For example, 50 dp at density 2.0 becomes 100 px. It
	 * then posts the delayed showAd.
	 */
	protected void loadBanner(){
		try {
			adManager=new AdManager(this);
			adView=adManager.getAdView();
			if (adView != null){
				bannerType=adManager.getPriority();
				adContainer = (RelativeLayout) this.findViewById(R.id.admob_layoutmain);
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerType == -2 ? 54 : 50, getResources().getDisplayMetrics());
				adContainer.getLayoutParams().height = height;					
				if (adHandler != null)
					adHandler.sendEmptyMessageDelayed(0, 100);
			}
		} catch (Exception e) {
			errorReporter.reportException(e, AdHelper.APP_CODE+".MainLoadAd");
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	@Override
	protected void onPause() {
		// Leaving the screen by any route that did not set launchingExternal finishes it, so it is
		// not kept in the back stack.
		super.onPause();
		if (!launchingExternal)
			this.finish();
	}
	public void showGallery(View v) {
		launchingExternal = true;
		Intent intent = new Intent(this, ImageZoomActivity.class);
		// NO_HISTORY keeps the zoom screen out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		galleryHost = this;
		startActivity(intent);
	}

	/**
	 * Moves the stored mode one step up the sorted table and stops at the last entry; for example,
	 * mode 5 is at index 5, so it becomes 10. Stepping from -1 to 0 re-arms the alarm with true
	 * and stops shake detection.
	 */
	public void addLockTime(View v){
		int alarmTime = Prefs.getMode(this);
		int i = Arrays.binarySearch(lockTimes, alarmTime);
		if (i < lockTimes.length -1) i++;
		alarmTime=lockTimes[i];
		Prefs.setMode(this, alarmTime);	
		if (alarmTime == 0) {
			AdHelper.setAlarm(this, true);
			MyApp.stopShakeDetection(this);			
		}
		updateLockLabel(true);
	}
	/**
	 * Every call revokes the running permit and moves the last unlock time back one hour (3600000
	 * ms). The elapsed time then passes even the largest delay of 60 minutes, so checkBlock treats
	 * locked apps as locked at once. With turnOn false, only the icon changes and the minutes text
	 * is left as it was.
	 */
	private void updateLockLabel(boolean turnOn){
		int alarmTime = Prefs.getMode(this);
		Prefs.setAllowRunning(this, false);	
		Prefs.setTimeLastUnlock(this,System.currentTimeMillis()-3600000);
		if (turnOn){
			String t;
			if (alarmTime==-1){
				t=getString(R.string.shake);
				iconImage.setImageResource(R.drawable.ic_shake);
			}
			else if(alarmTime == 0){
				t=getString(R.string.minDisable);
				iconImage.setImageResource(R.drawable.ic_now);
			}
			else{
				t=alarmTime+" "+getString(R.string.minutes);
				iconImage.setImageResource(R.drawable.ic_time);
			}
			minsText.setText(t);
		}			
		else 
			iconImage.setImageResource(R.drawable.ramiro);
	}
	/**
	 * Moves the stored mode one step down and stops at index 0; for example, 0 becomes -1.
	 * Reaching -1 re-arms the alarm and starts shake detection.
	 */
	public void subLockTime(View v){
		int alarmTime = Prefs.getMode(this);
		int i = Arrays.binarySearch(lockTimes, alarmTime);
		if (i > 0) i--;
		alarmTime=lockTimes[i];
		Prefs.setMode(this, alarmTime);	
		if (alarmTime == -1) {
			AdHelper.setAlarm(this, true);
			MyApp.startShakeDetection(this);
		}
		updateLockLabel(true);
	}
	public void changePass(View v) {
		Intent i = new Intent(this, Login.class);
		i.putExtra("goSettings", true);
		i.putExtra("changePass", true);
		startActivity(i);
	}
	/**
	 * Converts the screen height to dp and divides it by 84 (a 42 dp row plus 42 dp of toolbar) to
	 * get the number of rows that fit. For example, a 640 dp screen gives 7 rows, so at density 2
	 * a longer list is fixed at 7*42*2 = 588 px; a list that fits wraps its content.
	 */
	private void resizeAppList(){
		Display display=getWindowManager().getDefaultDisplay();
		DisplayMetrics m=new DisplayMetrics();
		display.getMetrics(m);
		float density = this.getResources().getDisplayMetrics().density;
		int toolbar=42;
		int h=(int)(m.heightPixels / density);
		int itemSize=42+toolbar;
		h/=itemSize;
		int listHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		if (appIcons.size() > h){
			listHeight=(int)(h*42*density);			
		}
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight);
		appList.setLayoutParams(listParams);
	}
	public void compartir(View view) {
		try {
			Intent compartir = new Intent(Intent.ACTION_SEND);
			compartir.setType("text/plain");
			compartir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			compartir.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_compartir_saludo));
			compartir.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_compartir));
			startActivity(Intent.createChooser(compartir, getResources().getString(R.string.txt_compartir_titulo_ventana)));
			// The flag is set only after startActivity returns, so it stays off if the chooser
			// fails to open.
			launchingExternal = true;
		} catch (IllegalStateException e) {
			errorReporter.reportException(e, AdHelper.APP_CODE+".compartir");
		}
	}
	private void showHouseAd() {
		try {
			// Priority 0 names the image by a drawable resource id as a decimal string. Priority
			// 1 names it by an image address. Priority 2 and above are shown as a dialog,
			// and the dialog time is stored first.
			if (houseAd.getPriority() < 2) {
				adText.setText(houseAd.getTitle());
				if (houseAd.getPriority() == 0) {
					adImage.setImageResource(Integer.parseInt(houseAd.getImage()));
					adImage.setVisibility(View.VISIBLE);
				}
				else
					imageLoader.displayImage(houseAd.getImage(), adImage, true);
				// Clicking the ad image opens the store page of the target package.
				setAdClickAction(houseAd.getTargetPackage());
			}
			else {
				adImage.setVisibility(View.VISIBLE);
				Prefs.setDialogTime(this, System.currentTimeMillis());
				if (!isFinishing())
					AdController.createDialog(this, imageLoader, houseAd.getHeadline(), houseAd.getDescription(), houseAd.getImage(), houseAdClick, AdHelper.createDismissListener()).show();
			}
		}
		catch (Exception e) {
			errorReporter.reportException(e, AdHelper.APP_CODE+".MainShowHouseAd");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		launchingExternal=false;
	}
	/**
	 * Shows the lock-delay controls only when some app is locked, and shows the intruder image
	 * count only when there is at least one image. It then updates the label, resets the alarm,
	 * and starts or stops the service to match the lock state.
	 */
	public void refreshIntruderUi() {
		minLayout.setVisibility(appIcons.hasLockedItem() ? View.VISIBLE : View.GONE);
		List<File> intruders = AdHelper.listCustomImages(this);
		if (intruders != null && intruders.size() > 0) {
			intruderLayout.setVisibility(View.VISIBLE);
			intruderText.setText("" + intruders.size());	
		}
		else
			intruderLayout.setVisibility(View.GONE);
		updateLockLabel(appIcons.hasLockedItem());
		AdHelper.setAlarm(this, false);
		AdHelper.startStopServiceIfNeeded(this, appIcons.hasLockedItem(),true);
	}
	@Override
	public void accept(String data) {
		if (houseAd.parse(data)) {
			adText.setText(houseAd.getTitle());
			imageLoader.displayImage(houseAd.getImage(), adImage, true);
			setAdClickAction(houseAd.getTargetPackage());
		}
		else {
			adText.setText(getString(R.string.protect));
			adImage.setImageResource(R.drawable.mini);
			setAdClickAction(AdController.packageName);
		}
	}
	private void setAdClickAction(final String pkgName) {
		// A null target, or one shorter than two characters, makes the click do nothing.
		adImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (pkgName != null && pkgName.length() > 1)
						openMarket(pkgName);
				} catch (Exception e) {
					errorReporter.reportException(e, AdHelper.APP_CODE+".adClicked");
				}
			}
		});
	}
	private void openMarket(String pkgName) {
		try {				
			launchingExternal = true;
			AdHelper.sendActionLog(this, 2, pkgName, null);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + pkgName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			errorReporter.reportException(e, AdHelper.APP_CODE+".startMarket");
		}
	}
	private DialogInterface.OnClickListener houseAdClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			openMarket(houseAd.getTargetPackage());
		}
	};
	public void showPrefs(View v) {
		openSettings();		
	}
	private void openSettings(){
		launchingExternal = true;
		Intent i = new Intent();
		i.setClass(this, PreferencesFromXml.class);
		startActivity(i);
	}
	/**
	 * Opens settings and returns false, so the menu key works as a settings shortcut and no
	 * options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		openSettings();
		return false;
	}

	/**
	 * After the parent refresh, it swaps the container's view for the AdManager's current one on
	 * the UI thread, and leaves the container empty when there is none.
	 */
	@Override
	public void refreshAds() {	
		try {
			super.refreshAds();
			runOnUiThread(new Runnable() {	

				@Override
				public void run() {					
					adContainer.removeAllViews();
					adView = adManager.getAdView();
					if (adView != null)
						adContainer.addView(adView);
				}

			}
					);
		} catch (Exception e) {
			CrashReporter.getInstance(this).reportException(e, AdHelper.APP_CODE+".noAdFound");
		}
	}

}
