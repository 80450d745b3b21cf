package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evnevo.citibankccoffer.phonegap.AccelListener;
import com.evnevo.citibankccoffer.phonegap.CameraLauncher;
import com.evnevo.citibankccoffer.phonegap.CameraPreview;
import com.evnevo.citibankccoffer.phonegap.GeoBroker;
import com.evnevo.citibankccoffer.phonegap.PhoneGap;
import com.evnevo.citibankccoffer.phonegap._AbstractDroidGap;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Thin-layer to load inner page of HTML5 into webview for card calculator
 */
public class ActivityCardCalcWeb extends Activity implements _AbstractDroidGap {

    private static final String LOG_TAG = "DetailWebView";

    public Activity _self = null;

    final Handler _Handler = new Handler();

    private WebView appView;

    private DataSet dataset;

    private PhoneGap gap;

    private GeoBroker geo;

    private AccelListener accel;

    private CameraLauncher launcher;

    private ImageButton btnBack;
    private ImageButton btnHome;
    
    private int intSection = 0; /// Current section

    private LinearLayout[] tab = new LinearLayout[5];
    
    private ImageView[] btnMenu = new ImageView[5];

    /**
     * Called when the activity is first created.
     * 
     * This hook is invoked by the Android system when this View tab is created,
     * as saved in android-manifest.xml. This initializes the Activity into the
     * Resumed state and allows it to take user input.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.getClass().getName(), "onCreate calling");
        _self = this;

        buildLayout();

        // Read the page URL and offer data from the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strUrl = extras.getString("url");
            strOfferData = extras.getString("offerdata");
        }

        dataset.put("url", strUrl);
        dataset.put("offerdata", strOfferData);

        Log.d(this.getClass().getName(), "Loading Page: " + strUrl + " offerdata: " + strOfferData);

        appView.loadUrl(strUrl);

        // First is the calculator
        gotoTab(1, true); // Trigger initial
    }

    /**
     * I hope portrait only is for this app so I don't have to worry about the dimensions swopping every time the user changes
     * the screen orientation.
     */
    private void testScreens() {
        final DisplayMetrics dp = getResources().getDisplayMetrics();
        if (dp.widthPixels > dp.heightPixels) {
            // landscape
            if (dp.widthPixels > 601) {
                isLargeScreen = true;
            } else {
                isLargeScreen = false;
            }
        } else {
            // portrait
            if (dp.heightPixels > 801) {
                isLargeScreen = true;
            } else {
                isLargeScreen = false;
            }
        }
    }

    protected void buildLayout() {
        testScreens();
        if (isLargeScreen) {
            setContentView(R.layout.cardcalcwebl);
        } else {
            setContentView(R.layout.cardcalcweb);
        }

        //
        // --- Objects ---
        //
        dataset = new DataSet(new HashMap());

        //
        // --- Events ---
        //
        // -- Back button --
        btnBack = (ImageButton) findViewById(R.id.ButtonDetailWebBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _self.finish();
            }
        });

        // -- Mainmenu button --
        btnHome = (ImageButton) findViewById(R.id.ButtonDetailWebMain);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent target = new Intent(_self, MainMenu.class);
                startActivity(target);
            }
        });

        // -- Button for section -- / In this screen, 5 buttons, every one just load the same URL with a 0-4 range only.
        btnMenu[0] = (ImageView) findViewById(R.id.Button01);
        btnMenu[1] = (ImageView) findViewById(R.id.Button02);
        btnMenu[2] = (ImageView) findViewById(R.id.Button03);
        btnMenu[3] = (ImageView) findViewById(R.id.Button04);
        btnMenu[4] = (ImageView) findViewById(R.id.Button05);

        for (int i = 0; i < btnMenu.length; i++)
            btnMenu[i].setOnClickListener(new BtnMenuEvent(i + 1));
        
        //Tab
        tab[0] = (LinearLayout) findViewById(R.id.Tab01);
        tab[1] = (LinearLayout) findViewById(R.id.Tab02);
        tab[2] = (LinearLayout) findViewById(R.id.Tab03);
        tab[3] = (LinearLayout) findViewById(R.id.Tab04);
        tab[4] = (LinearLayout) findViewById(R.id.Tab05);

        //
        // --- WebView ---
        //
        this.appView = (WebView) findViewById(R.id.DetailFullWebView);
        this.appView.setWebChromeClient(new GapClient(ActivityCardCalcWeb.this));

        this.appView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("file:///android_asset/")) {
                    view.loadUrl(url);
                    return true;
                }
                // pages outside the bundled assets open in the browser
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w(LOG_TAG, "No activity to open: " + url);
                }
                return true;
            }
        });
        this.appView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.appView.setBackgroundColor(Color.TRANSPARENT);
        this.appView.setBackgroundResource(R.drawable.background);
        this.appView.getSettings().setJavaScriptEnabled(true);
        this.appView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        this.appView.addJavascriptInterface(dataset, "ViewData");
        this.appView.addJavascriptInterface(new ViewController(this), "ViewController");

        bindBrowser(appView);
    }

    /**
     * Instantiate the plugins.
     */
    private void bindBrowser(WebView appView) {
        gap = new PhoneGap(this, appView);
        geo = new GeoBroker(appView, this);
        accel = new AccelListener(this, appView);
        launcher = new CameraLauncher(appView, this);

        appView.addJavascriptInterface(gap, "DroidGap");
        appView.addJavascriptInterface(geo, "Geo");
        appView.addJavascriptInterface(accel, "Accel");
        appView.addJavascriptInterface(launcher, "GapCam");

    }

    /**
     * Tab click trigger
     * 
     * @param intSection
     *            Which tab
     * @param bnFirstRun
     *            Is inner HTML page display for the first time?
     */
    private void gotoTab(int intSection, boolean bnFirstRun) {
        final Resources rs = getResources();
        for (int i = 0; i < btnMenu.length; i++) {

            if (intSection == (i + 1)) {

                // /////////////////////// Second time only
                if (!bnFirstRun) {
                    Log.d(this.getClass().getName(), "Call to webview: javascript:showCalculators('" + i + "')");

                    appView.loadUrl("javascript:showCalculators('" + i + "')");
                }
                // ////////////////////////

                tab[i].setBackgroundColor(rs.getColor(R.color.red));
            } else {
                tab[i].setBackgroundColor(rs.getColor(R.color.white));
            }
            tab[i].invalidate();
        }

        this.intSection = intSection; /// Keep track of intSection
    }

    /*****
     * Create the camera view
     * 
     * @param quality
     */
    public void startCamera(int quality) {
        Intent cameraView = new Intent(this, CameraPreview.class);
        cameraView.setAction(Intent.ACTION_PICK);
        cameraView.putExtra("quality", quality);
        startActivityForResult(cameraView, 0);
    }

    /*****
     * Pass the result of the camera view to the camera plugin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // If image available
        if (resultCode == Activity.RESULT_OK) {
            String picture = intent.getStringExtra("picture");
            launcher.processPicture(picture);
        }
        // If cancelled
        else {
            launcher.failPicture("Did not complete!");
        }
    }

    final class BtnMenuEvent implements View.OnClickListener {
        int intSection = 1;

        BtnMenuEvent(int intSection) {
            this.intSection = intSection;
        }

        public void onClick(View v) {
            gotoTab(intSection, false);
        }
    }

    ////////////// Refresh row begin ///////////
    final Runnable _RefreshWebView = new Runnable() {
        public void run() {
            if (appView != null) {
                appView.invalidate();
            }
        }
    };
    ////////////// Refresh row end ///////////

    private class ViewController extends _AbstractViewController {
        ActivityCardCalcWeb ctx = null;

        private ViewController(ActivityCardCalcWeb ctx) {
            super(ctx);
            this.ctx = ctx;
        }

        /**
         * Refresh view
         */
        public void invalidate() {
            _Handler.post(_RefreshWebView);
        }

    }

    private class DataSet extends _AbstractDataSet {

        DataSet(Map dataSet) {
            super(dataSet);
        }
    }

    /**
     * Provides a hook for calling "alert" from javascript. Useful for debugging your javascript.
     */
    final class GapClient extends WebChromeClient {

        Context mCtx;

        GapClient(Context ctx) {
            mCtx = ctx;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d(LOG_TAG, "Data from webview" + message);
            result.confirm();
            return true;
        }
    }

    //////////////// Data variable begin ////////////////
    private String strUrl = "about:blank";
    private String strOfferData = "";
    boolean isLargeScreen = false;
    //////////////// Data variable end ////////////////
}
