/*
 * Started service that registers ScreenReceiver for screen on and off broadcasts and, in mode -1,
 * starts shake detection. On destroy it cancels the block-check timer, stops shake detection and
 * unregisters the receiver. The static methods share one Timer reference that runs
 * MyApp.checkBlock.
 */
package com.torvaza;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ReciverService extends Service {
	
	private static Timer timer;
	BroadcastReceiver screenReceiver = new ScreenReceiver();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		try{
			if(timer!=null){
				timer.cancel();
				timer = null;
			}
			MyApp.stopShakeDetection(this);
			if(screenReceiver!=null) unregisterReceiver(screenReceiver);
		} catch(Exception e){}
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The same receiver is registered again on every start command.
		registerReceiver(screenReceiver, filter);
		if(Prefs.getMode(this) ==-1) MyApp.startShakeDetection(this);
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static void startBlockCheck(final Context context){
		// A second call replaces the reference, so pauseBlockCheck and onDestroy then cancel only
		// the newest Timer.
		timer = new Timer();
		timer.schedule(new TimerTask() { 
		  @Override
		  public void run() {
			  	MyApp.checkBlock(context, 2);
		  }
		}, 0, 600L);
	}
	
	public static void pauseBlockCheck(){
		if(timer!=null){
			Log.d("AlarmTest", "pauseBlockCheck");
			timer.cancel();
			timer = null;
		}
	}
	
	public static boolean isBlockCheckRunning(Context context){
		if(timer!=null){ return true; }
		else{ return false; }
	}
}
