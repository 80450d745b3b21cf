/*
 * Main menu screen: picks a large or normal layout from the screen size, wires the five menu
 * buttons to ActivityInner pages 1 to 5, and wires the terms link and the card calculator page. It
 * also runs a rotating banner. ResourceTaker supplies banners through callbacks. The first result
 * starts a Timer whose ticks, while the activity is visible, post changeBanner to the main thread
 * to fetch the next index. Whenever getBanner returns true, a blocking progress dialog is shown;
 * the banner callbacks dismiss it by posting _DismissLoading to the same Handler. Promotion and
 * hot-pick data are requested once at startup with empty callbacks.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is the main window for the application.
 */
public class MainMenu extends Activity {
	public MainMenu _self = null;
	public ResourceTaker rat = null;
	final Handler _Handler = new Handler();
	/*! download screen */
	protected ProgressDialog topPd = null;
	/*! banner view */
	private ImageButton bannerView;
	/*! banner index */
	private int intBannerIndex = 0;
	/**
	 * Default period in milliseconds; firstBanner replaces it with the value carried by the first
	 * banner.
	 */
	private int intTimeWaitToNext = 10000;
	/**
	 * Raised in onStart, onRestart and onResume and lowered in onPause and onStop. The timer keeps
	 * ticking, but ticks are skipped while this is false.
	 */
	protected boolean bnBannerOnDisplay = true;
	protected Timer topTimer = new Timer();
	/**
	 * Runs on the Timer's own thread, which is why the banner change is posted to the Handler
	 * instead of being called directly.
	 */
	protected TimerTask topTimeTask = new TimerTask() {
    	public void run() {
    		if(bnBannerOnDisplay) {
    			// changeBanner may build and show the loading dialog, so it runs on the view thread
    			_Handler.post(new Runnable() {
    				public void run() {
    					_self.changeBanner();
    				}
    			});
    		}
    	}
    };
	protected ResourceTaker.BannerSet currentBanner = null;
	/**
	 * Applies whichever banner was stored last, so two quick posts show only the newest.
	 */
	final Runnable _UpdateBanner = new Runnable() {
		public void run() {
			// on view thread
			if(currentBanner != null) {
				bannerView.setBackgroundDrawable(currentBanner.drawImage);
			}
		}
	};
	final Runnable _DismissLoading = new Runnable() {
		public void run() {
			// on view thread, so after the dialog is shown
			if(topPd != null) {
				topPd.dismiss();
				topPd = null;
			}
		}
	};
	/*! only set true if large screen */
	boolean isLargeScreen = false;
	/**
	 * Same rule as in the detail screen: landscape needs a width over 601, portrait a height over
	 * 801; for example, 800x1280 portrait is large.
	 */
	private void testScreens() {
		DisplayMetrics dp = getResources().getDisplayMetrics();
		if(dp.widthPixels > dp.heightPixels) { // width is wider than height
			if(dp.widthPixels > 601) {
				isLargeScreen = true;
			} else {
				isLargeScreen = false;
			}
		} else { // height is wider than width
			if(dp.heightPixels > 801) {
				isLargeScreen = true;
			} else {
				isLargeScreen = false;
			}
		}
	}
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _self = this;
        testScreens();
        if(isLargeScreen) {
        	setContentView(R.layout.mainl);
        } else {
        	setContentView(R.layout.main);
        }
        rat = ResourceTaker.getInstance(this);
    	Resources rs = getResources();

    	bannerView = (ImageButton) findViewById(R.id.TopBanner);
        bannerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks do nothing until a banner has arrived or when its link is shorter than
				// two characters, such as "" or "#".
				if(currentBanner == null) return;
				if(currentBanner.strUrl == null) return;
				if(currentBanner.strUrl.length() < 2) return;
				// Use the Uri object instead of a String to create our URI
				Uri uri = Uri.parse(currentBanner.strUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					Log.d(getClass().getName(), "No activity to open " + uri);
				}
			}
        });
        Button btnMenu1 = (Button) findViewById(R.id.BtnMainMenu1);
        btnMenu1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the inner page
				Intent target = new Intent(_self, ActivityInner.class);
				target.putExtra("page", 1);
				startActivity(target);
			}
        });
        Button btnMenu2 = (Button) findViewById(R.id.BtnMainMenu2);
        btnMenu2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the inner page
				Intent target = new Intent(_self, ActivityInner.class);
				target.putExtra("page", 2);
				startActivity(target);
			}
        });
        Button btnMenu3 = (Button) findViewById(R.id.BtnMainMenu3);
        btnMenu3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the inner page
				Intent target = new Intent(_self, ActivityInner.class);
				target.putExtra("page", 3);
				startActivity(target);
			}
        });
        Button btnMenu4 = (Button) findViewById(R.id.BtnMainMenu4);
        btnMenu4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the inner page
				Intent target = new Intent(_self, ActivityInner.class);
				target.putExtra("page", 4);
				startActivity(target);
			}
        });
        Button btnMenu5 = (Button) findViewById(R.id.BtnMainMenu5);
        btnMenu5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the inner page
				Intent target = new Intent(_self, ActivityInner.class);
				target.putExtra("page", 5);
				startActivity(target);
			}
        });
        // The terms URL is read from string resources at click time.
        TextView btnTCond = (TextView) findViewById(R.id.BtnTermCond);
        btnTCond.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the terms and conditions in the browser
				// Use the Uri object instead of a String to create our URI
				Uri uri = Uri.parse(getResources().getString(R.string.termcondcurl));
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
        });
        Button btnCBCalc = (Button) findViewById(R.id.BtnMainBottom);
        btnCBCalc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent target = new Intent(_self, ActivityCardCalcWeb.class);
				// Measures again at click time so the calculator page matches the current
				// orientation.
				testScreens();
				if(isLargeScreen) {
					target.putExtra("url", "file:///android_asset/www/innerCardBenefitsCalcl.html");
				} else {
					target.putExtra("url", "file:///android_asset/www/innerCardBenefitsCalc.html");
				}
				startActivity(target);
			}
        });
        // Index 0 is requested first; firstBanner, not changeBanner, handles this reply because it
        // also starts the timer. On failure no timer is scheduled, so the banner never rotates.
        boolean needShowLoading = rat.getBanner(intBannerIndex, new ResourceTaker.GetBannerCB(){
			@Override
			public void recivedBanner(ResourceTaker.BannerSet bs) {
				firstBanner(bs);
			}
			@Override
			public void onFail(Exception ex) {
				_Handler.post(_DismissLoading);
			}        	
        });
        rat.getPromotion(new ResourceTaker.GetStringDataCB() {
			@Override
			public void recived(String strHotPickData) {
			}
			@Override
			public void onFail(Exception ex) {
			}        	
        });
        rat.getHotPick(new ResourceTaker.GetStringDataCB() {
			@Override
			public void recived(String strHotPickData) {
			}
			@Override
			public void onFail(Exception ex) {
			}        	
        });
		//make pd
        if(needShowLoading) {
	        topPd = new ProgressDialog(this);
	        topPd.setTitle(rs.getString(R.string.loading_win_title));
	        topPd.setMessage(rs.getString(R.string.loading_msg_downloadserver));
	        topPd.setIndeterminate(true);
	        topPd.setCancelable(false);
	        topPd.show();
        }

    }
    @Override
    protected void onStart() {
    	super.onStart();
    	bnBannerOnDisplay = true;
    }
    @Override
    protected void onRestart() {
    	super.onRestart();
    	bnBannerOnDisplay = true;
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	bnBannerOnDisplay = true;
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	bnBannerOnDisplay = false;
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	bnBannerOnDisplay = false;
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops all future ticks; the flag alone would only skip them.
    	topTimer.cancel();
    }
    protected void firstBanner(ResourceTaker.BannerSet bs) {
    	currentBanner = bs;
    	intTimeWaitToNext = bs.intTimeWaitToNext;
		_Handler.post(_UpdateBanner);
		_Handler.post(_DismissLoading);
		// The first change comes one period after the first banner, then repeats at that period;
		// for example, 10000 gives changes at 10 s, 20 s, 30 s.
		topTimer.schedule(topTimeTask, intTimeWaitToNext, intTimeWaitToNext);
    }
    protected void changeBanner() {
    	// The index grows by one on every tick; how it maps to a banner is left to
    	// ResourceTaker.getBanner.
    	intBannerIndex++;
        boolean needShowLoading = rat.getBanner(intBannerIndex, new ResourceTaker.GetBannerCB(){
			@Override
			public void recivedBanner(ResourceTaker.BannerSet bs) {
		    	currentBanner = bs;
				_Handler.post(_UpdateBanner);
				_Handler.post(_DismissLoading);
			}
			@Override
			public void onFail(Exception ex) {
				_Handler.post(_DismissLoading);
			}
        });
        // Runs on the main thread (posted from the timer task), so building and showing the dialog
        // here is on the view thread.
        if(needShowLoading) {
        	Resources rs = getResources();
	        topPd = new ProgressDialog(this);
	        topPd.setTitle(rs.getString(R.string.loading_win_title));
	        topPd.setMessage(rs.getString(R.string.loading_msg_downloadserver));
	        topPd.setIndeterminate(true);
	        topPd.setCancelable(false);
	        topPd.show();
        }
    }
}
