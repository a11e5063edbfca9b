/*
 * PIN screen with two modes. In check mode, up to four digits are compared with the stored
 * entryCode when handleNext is pressed, and a wrong PIN clears the field and tries a front-camera
 * photo. In set mode, chosen by the CHANGEPIN action, a changePass extra or a missing stored PIN,
 * confirmWatcher and verifyWatcher take turns so that the new PIN must be typed twice before it is
 * saved. Both paths end in onPinVerified, which counts unlocks, may ask for a store review, and
 * then continues. The screen also hosts a delayed banner ad and PIN recovery through a security
 * question.
 */
package com.torvaza;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AdActivity {
	
	private Camera.Parameters cameraParams;
	private long lastKeyTime;
	/**
	 * Number of successful unlocks, kept under revstatus and used to time the review prompt.
	 */
	int reviewCount;
	boolean reviewed;
	/**
	 * changePinMode selects the set-PIN watchers; goSettings and goWhats come from the launch
	 * extras and change what back and success do.
	 */
	boolean changePinMode, goSettings;
	RelativeLayout bottomAdContainer;
	String firstPin, entryCode, recoverCode, recoverQuestion;
	EditText entryField;
	TextView titleView, defaultView;
	SharedPreferences prefs;
	boolean goWhats;
	Camera camera;
	int cameraId;
	private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Timer delayTimer = new Timer(), retryTimer = new Timer();
    private boolean previewing = false;
    /**
     * Ad priority from AdManager; it stays -1 until loadAd gets a view.
     */
    int adState = -1;
    /**
     * True only for the CHANGEPIN action, so a successful change closes the screen without opening
     * MainActivity.
     */
    private boolean pinChangeOnly = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
  //Initialize InMobi SDK with GDPR consent settings
        	JSONObject consentObject = new JSONObject();

        // If a put fails, the stack trace is printed and the partly filled object is still passed
        // to InMobiSdk.init.
        try {
        	consentObject.put("gdpr_consent_available", true);
        	consentObject.put("gdpr","0");
        } catch(JSONException e) {
        	e.printStackTrace();
        }

        InMobiSdk.init(this, AdHelper.INMOBI_ACCOUNT_ID, consentObject);


        errorReporter = CrashReporter.getInstance(this);
        setContentView(R.layout.login);
        MobileAds.initialize(this, AdHelper.ADMOB_APP_ID);
        AdHelper.setAlarm(Login.this,false);
        Bundle extras = getIntent().getExtras();
        changePinMode = false;
		// The CHANGEPIN action takes precedence over any extras; otherwise the extras pick the
		// follow-up and may request change mode.
		if ("com.torvaza.CHANGEPIN".equals(getIntent().getAction())) {
			changePinMode = true;
			pinChangeOnly = true;
		} else {
			if (extras != null) {
				goSettings = extras.getBoolean("goSettings", false);
				goWhats = extras.getBoolean("goWhats", false);
				changePinMode = extras.getBoolean("changePass", false);
			}
		}
        
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        
        loadAd();
        reviewCount =  prefs.getInt("revstatus", 0);
        reviewed = prefs.getBoolean("reviewed", false);
        entryCode = prefs.getString("entryCode", "0");
        // The default "0" means no PIN has been saved, so the user is put into set mode.
        if (entryCode.equals("0")) {
        	 changePinMode = true;
        	
        }
        recoverQuestion = prefs.getString("recoverQuestion", null);
        recoverCode = prefs.getString("recoverCode", "");
        titleView = (TextView) findViewById(R.id.txtTitle);
        entryField = (EditText) findViewById(R.id.entry);
        defaultView = (TextView) findViewById(R.id.txtDefault);
        entryField.setKeyListener(new DigitsKeyListener());
        if (!changePinMode)
        	defaultView.setVisibility(View.INVISIBLE);
        
        // Exactly one watcher is installed here; in set mode the watchers swap themselves
        // afterwards.
        if (!changePinMode)
        	entryField.addTextChangedListener(pinWatcher);
        else
        	entryField.addTextChangedListener(confirmWatcher);
        
        // Only launches without extras count toward the daily counter.
        if (extras == null) {        	
           DailyCounter counter = new DailyCounter(this);
           counter.incrementDailyCount();
        }
        AdHelper.startStopServiceIfNeeded(this, Prefs.hasLockedApps(this), true);
    }
   
   private TextWatcher pinWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) { 
	    	
	    	

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
	    	// The time of the first digit is stored in lastKeyTime.
	    	if (sequence.length() == 1) {
	    		lastKeyTime = System.currentTimeMillis();		    		
	    	}
	    	// Input longer than four characters is cut back to its first four; setText fires this
	    	// watcher again with length 4, which ends the trimming.
	    	if (sequence.length() > 4) {
	    		String correct = entryField.getText().toString().substring(0,4);
	    		entryField.setText(correct);
	    	}
	    }

	};
	private TextWatcher confirmWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) { 
	    	

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
	    	// First entry of a new PIN: at four digits it is kept in firstPin, and the field is
	    	// cleared before the swap, so this watcher fires once more with length 0 and ignores
	    	// it. Control then passes to verifyWatcher for the confirmation.
	    	if (sequence.length() == 4) {
	        	firstPin = sequence.toString();
	        	defaultView.setText(getString(R.string.confirmPass));	    		
	    		entryField.setText("");
	        	entryField.removeTextChangedListener(confirmWatcher);
	        	entryField.addTextChangedListener(verifyWatcher);
	        	
	        	
	        }
	    }

	};
	
	private TextWatcher verifyWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) { 

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
	    	// A matching confirmation saves the PIN with commit and continues as a successful
	    	// login. A mismatch clears the field, restores the set prompt and hands back to
	    	// confirmWatcher, so both entries start over.
	    	if (sequence.length() == 4) {
	            
	            if (firstPin.equals(sequence.toString())) {
	            	AdHelper.showToast(Login.this, null, R.string.passwordChanged, 1);
	                SharedPreferences.Editor editor = prefs.edit();					
					editor.putString("entryCode", firstPin);
					editor.commit();
					onPinVerified();
	            } else {
	                AdHelper.showToast(Login.this, null, R.string.passNotMatch, 1);
	                
					entryField.setText("");
					defaultView.setText(getString(R.string.setPass));
	            	entryField.removeTextChangedListener(verifyWatcher);
	            	entryField.addTextChangedListener(confirmWatcher);
	                
	            }
	        }
	    }

	}; 
	
	protected void showAd() {
		// The ad is attached only for priorities below 3, and a PlaceholderView is never attached.
		if (adState < 3) {
			if (adView != null && !(adView instanceof PlaceholderView) && bottomAdContainer != null) {
				bottomAdContainer.removeAllViews();
				bottomAdContainer.addView(adView);
				if (adView instanceof InMobiBanner)
					((InMobiBanner) adView).load();
				
			}
		}
	}
	
	/**
	 * Makes the container visible on the main thread once the delay timer fires.
	 */
	private Handler showHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			bottomAdContainer.setVisibility(View.VISIBLE);

		}
	};
	
	Handler adHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				showAd();
			} catch (Exception e) {
				errorReporter.reportException(e, AdHelper.APP_CODE + ".ShowAd");
			}
		}
	};
	
	protected void loadAd() {
		try {
			adManager = new AdManager(this);
			adView = adManager.getAdView();
			if (adView == null)
				return;
			adState = adManager.getPriority();
			bottomAdContainer =  (RelativeLayout) findViewById(R.id.layAdmob_bottom);
			// Positive priorities hide the bottom container and show it after a delay: 500 ms for
			// priority 1, 1800 ms for higher ones.
			if (adState > 0) {
				
				bottomAdContainer.setVisibility(View.GONE);
				int delay = 1800;
				if (adState == 1)
					delay = 500;
				
				delayTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, so it posts to showHandler
						// rather than touching the view.
						showHandler.obtainMessage(1).sendToTarget();
						
					}
				}, delay);
				
				
			}  else if (adState == 0) {
    			// Priority 0 switches to the top container and shows it with no delay; negative
    			// priorities keep the bottom one.
    			bottomAdContainer = (RelativeLayout) findViewById(R.id.layAdmob_top);
    			
    		}
			int adHeight = 50;
			if (adState == -2) adHeight = 54;
	
			// 50 dp, or 54 dp for priority -2, converted to pixels for whichever container was
			// chosen.
			adHeight = (int) TypedValue.applyDimension(	TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources().getDisplayMetrics());
			bottomAdContainer.getLayoutParams().height = adHeight;
			// Attaching the view is deferred by 200 ms through adHandler.
			if (adHandler != null)
				adHandler.sendEmptyMessageDelayed(0, 200);
		} catch (Exception ex) {
			errorReporter.reportException(ex, AdHelper.APP_CODE + ".LoadAd");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both timers are cancelled so that pending tasks don't run after the activity is
		// destroyed.
		delayTimer.cancel();
		retryTimer.cancel();
		System.gc();
	}
	@Override
	protected void onUserLeaveHint() {
		// Leaving the app closes the PIN screen instead of keeping it in the back stack.
		finish();
	}
	@Override
	public void onBackPressed() {
		// Coming from settings, back opens a new Login; on the goWhats path it calls
		// AdHelper.goHome. In either case this instance finishes.
		if (goSettings)
			startActivity(new Intent(this, Login.class));
		else if (goWhats)
			AdHelper.goHome(this, false);
		finish();
	}
	
	private void markReviewed() {
		SharedPreferences.Editor editor = prefs.edit();		
		editor.putBoolean("reviewed", true);
		editor.commit();
	}
	/**
	 * Keypad buttons carry their digit in the view tag; taps past four digits are ignored, and
	 * each append passes through the active watcher.
	 */
	public void handleInput(View view) {
		String num = view.getTag().toString();
		
		String entered = entryField.getText().toString();
		if (entered.length() < 4)
			entryField.setText(entered + num);
		
	}
	public void backSpace(View view) {
		String entered = entryField.getText().toString();
		// Removes the last digit; an empty field is left as it is.
		if (entered.length() > 0)
			entryField.setText(entered.substring(0, entered.length() -1));
	}
	
	public void handleNext(View view) {
		// Ignored in set mode, where the watchers advance on the fourth digit.
		if (!changePinMode)
			checkPin();
	}
	
	public void checkPin() {
		String entered = entryField.getText().toString();
		// Exact string match with the stored PIN, so an empty or short entry simply fails.
		if (entryCode.equals(entered)) {
			onPinVerified();
		} else {
			AdHelper.showToast(Login.this, null, R.string.passwordIncorrect, 1);
			entryField.setText("");
			takePhoto();
		}
	}
	
	@SuppressLint("NewApi")
	
	private void openCamera() {
		try {
			// An already open camera is reused; a negative id from findFrontCameraId leaves camera
			// null, and takePhoto then returns early.
			if (camera == null) {
				cameraId = AdHelper.findFrontCameraId(this);
				if (cameraId > -1)
					camera = Camera.open(cameraId);
			}
		} catch (Exception ex) {	
			errorReporter.reportException(ex, AdHelper.APP_CODE + ".getCamera");
		}
	}
	@Override
	protected void onPause() {
		
		super.onPause();
		//stop preview and release camera
		try {
			// The camera is stopped and released on every pause and cameraId is reset to -1, so
			// the next takePhoto reopens it.
			if (camera != null) {
				previewing = false;
				camera.stopPreview();
				camera.release();  //release the camera for other applications
				camera = null;
				cameraId = -1;
			}

        } catch (Exception ex) {
        	errorReporter.reportException(ex, AdHelper.APP_CODE + ".onPause");
        }
	}
	private void takePhoto() {
		try {
			openCamera();
			if (camera == null || cameraId < 0)
				return;			
			
			// Any running preview is stopped and restarted on the surface holder, because
			// Camera.takePicture needs an active preview.
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}
			
			if (!previewing) {
				cameraParams = camera.getParameters();
				
			    
				camera.setPreviewDisplay(surfaceHolder);
				camera.setParameters(cameraParams);
				
		        camera.startPreview();
		        previewing = true;
		                
			}
			System.gc();
	        // PhotoSaver receives the JPEG callback and the application context, which outlives
	        // this activity.
	        camera.takePicture(null, null, new PhotoSaver(getApplicationContext()));
	        
		} catch (Exception ex) {
			errorReporter.reportException(ex, AdHelper.APP_CODE + ".takePhoto");
		}
	}
	/**
	 * Rereads the count, increments it and saves it. It asks for the prompt at count 3 and at
	 * every multiple of 6 until reviewed is set: count 12 returns true, count 13 false.
	 */
	private boolean incrementReviewCount() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        reviewed = prefs.getBoolean("reviewed", false);
        reviewCount = prefs.getInt("revstatus", 0);
        reviewCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("revstatus", reviewCount);
		editor.commit();
		if ((reviewCount == 3 || (reviewCount % 6) == 0) && !reviewed)
			return true;
		
		return false;
	}
	/**
	 * Both a correct PIN and a newly confirmed PIN come here.
	 */
	private void onPinVerified() {
		if (incrementReviewCount()) {
			showReviewDialog();
		} else {
			proceedAfterLogin();
		}
		
	}
	/**
	 * On the goWhats path the locked app is marked as allowed and the unlock time is stamped; a
	 * PIN-change-only launch just closes; every other path opens MainActivity. Each path finishes
	 * this screen.
	 */
	private void proceedAfterLogin() {
		if (goWhats) {
			Prefs.setAllowRunning(this, true);
			Prefs.setTimeLastUnlock(this, System.currentTimeMillis());
		}
		else if (!pinChangeOnly) { 
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
	/**
	 * Rate button: marks the app as reviewed and opens the store page for AdHelper.APP_PACKAGE;
	 * unlike the other buttons, it does not call proceedAfterLogin.
	 */
	private DialogInterface.OnClickListener reviewPositive = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            markReviewed();
	 		try {
				Intent goMarket = new Intent(Intent.ACTION_VIEW);
				goMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				goMarket.setData(Uri.parse("market://details?id=" + AdHelper.APP_PACKAGE));
				startActivityForResult(goMarket, 1);

			} catch (Exception ex) {
				errorReporter.reportException(ex, AdHelper.APP_CODE + ".noMarket");
			}
        }
    };
    
    /**
     * Later button: continues without marking, so the prompt comes back at the next qualifying
     * count.
     */
    private DialogInterface.OnClickListener reviewNegative = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        	dialog.dismiss();
        	proceedAfterLogin();
        }
    };
    
    /**
     * Third button: stops future prompts and continues.
     */
    private DialogInterface.OnClickListener reviewNeutral = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            markReviewed();
            proceedAfterLogin();
        }
    };
    
   
	private void showReviewDialog() {
		Dialog dialog;
		// After more than 15 unlocks the dialog gets a third button with the notRemember label.
		if (reviewCount > 15)
			dialog = AdHelper.createDialogWithThreeButtons(this, R.string.reviewDlgTitle, null, R.string.reviewDlgText, R.drawable.icon, reviewPositive, reviewNegative, reviewNeutral, R.string.notRemember);
		else
			dialog = AdHelper.createDialog(this, R.string.reviewDlgTitle, null, R.string.reviewDlgText, R.drawable.icon, reviewPositive, reviewNegative);
		// The dialog is not shown on an activity that is already finishing.
		if (!isFinishing())
			dialog.show();
	}
	
	public void showDialog(View view) {		
		// Recovery needs a saved question. The answer must equal recoverCode exactly and
		// recoverCode must not be empty; the stored PIN then replaces {PIN} in the reply.
		if (recoverQuestion != null) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.app_name);
			alert.setMessage(recoverQuestion);
			alert.setIcon(R.drawable.icon);
			// Set an EditText view to get user input 
			final EditText answerInput = new EditText(this);
			alert.setView(answerInput);
			alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				dialog.dismiss();
				String message = "";
				String answerValue = answerInput.getText().toString();
				if (answerValue.equals(recoverCode) && !recoverCode.isEmpty()) {
					message = getResources().getString(R.string.yourPassword).replace("{PIN}", entryCode);
					
				} else
					message = getResources().getString(R.string.answerIncorrect);
				Dialog dialog2 = AdHelper.createDialog(Login.this, R.string.app_name, message, 0, R.drawable.icon, AdHelper.createDismissListener(), null);
				if (!isFinishing())
					dialog2.show();
			  }
			});
	
			alert.setNegativeButton(R.string.cancel, AdHelper.createDismissListener());
			if (!isFinishing())
				alert.show();
		} else {
			AdHelper.showToast(this, null, R.string.noSecurityQuestion, 1);
		}
	}
	
	@Override
	public void refreshAds() {
		try {
			super.refreshAds();
			// The ad view swap is posted to the UI thread and replaces the bottom container's
			// content.
			runOnUiThread(new Runnable() {
				public void run() {
					bottomAdContainer.removeAllViews();
					
					adView = adManager.getAdView();
					
					if (adView != null) {
						bottomAdContainer.addView(adView);
					}
					
					
				}
			});

		} catch (Exception ex) {
			CrashReporter.getInstance(this).reportException(ex, AdHelper.APP_CODE + ".noAdFound");
		}

	}
}
