/*
 * Hosts a bundled HTML page in a WebView under a native bar with back, home and four tab buttons,
 * and links the page to Java through JavaScript interfaces. onCreate builds the layout, puts the
 * intent's url and offerdata into the ViewData set, loads the page and marks tab 1 active without
 * calling script. Later tab clicks call the page's showCardOfferDetailsN with the offer data
 * escaped for a single-quoted literal. The page steers the back button through ViewController,
 * which sets the fields bnBackToSection1, bnBackOverride and strBackJavascript that the back click
 * reads and clears. Camera results return through onActivityResult to the camera plugin.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
 * Thin-layer to load inner page of HTML5 into webview for gift card/promotion
 */
public class ActivityCardOfferWeb extends Activity implements _AbstractDroidGap {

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
    /**
     * Holds the 1-based tab number last passed to gotoTab; it stays 0 until onCreate calls
     * gotoTab(1, true).
     */
    private int intSection = 0; /// Current tab
    /**
     * Index i is tab i + 1, so Button01 is tab 1.
     */
    private ImageButton[] btnMenu = new ImageButton[4];

    /// Active and inactive backgrounds of the 4 tab buttons. Using array for easy access.
    private static int[] intActive = new int[4];
    /**
     * Indexed like btnMenu: gotoTab gives the selected button intActive[i] and every other button
     * intInactive[i].
     */
    private static int[] intInactive = new int[4];
    static {
        intActive[0] = R.drawable.detail_detail_select;
        intActive[1] = R.drawable.detail_calculator_select;
        intActive[2] = R.drawable.detail_offers_select;
        intActive[3] = R.drawable.detail_apply_select;
        
        intInactive[0] = R.drawable.detail_detail;
        intInactive[1] = R.drawable.detail_calculator;
        intInactive[2] = R.drawable.detail_offers;
        intInactive[3] = R.drawable.detail_apply;
    }
    
    /**
     * Called when the activity is first created.
     * 
     * This hook is invoked by the Android system when this View tab is created, as saved in android-manifest.xml. This initializes
     * the Activity into the Resumed state and allows it to take user input.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.getClass().getName(), "onCreate calling");
        _self = this;

        // Must run before the extras are read, because dataset and appView are created inside
        // buildLayout and are used just below.
        buildLayout();

        // Read the page URL and offer data from the intent
        Bundle extras = getIntent().getExtras();
        // Without extras the defaults stay, "about:blank" and "". With extras but a missing key,
        // Bundle.getString returns null and that null is stored and loaded.
        if (extras != null) {
            strUrl = extras.getString("url");
            strOfferData = extras.getString("offerdata");
        }

        // The page can read both values through the ViewData interface.
        dataset.put("url", strUrl);
        dataset.put("offerdata", strOfferData);

        Log.d(this.getClass().getName(), "Loading Page: " + strUrl + " offerdata: " + strOfferData);

        appView.loadUrl(strUrl);
        
        // With bnFirstRun true only the button backgrounds change, so no showCardOfferDetails call
        // is sent while the page is still loading.
        gotoTab(1, true); /// Trigger Info as first
        
    }

    /**
     * I hope portrait only is for this app so I don't have to worry about the dimensions swopping every time the user changes
     * the screen orientation.
     */
    private void testScreens() {
        final DisplayMetrics dp = getResources().getDisplayMetrics();
        // Large means the longer side is above 601 in landscape or above 801 in portrait; for
        // example 800x1280 portrait gives 1280 > 801, so large, while 480x800 gives 800, so small.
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
        // Both layouts must contain every id looked up below, or findViewById returns null and the
        // casts and listener calls fail.
        if (isLargeScreen) {
            setContentView(R.layout.cardofferdetailwebl);
        } else {
            setContentView(R.layout.cardofferdetailweb);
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
                // Checked in this order: return to tab 1, then the script override, then close.
                // Each branch clears its own flag, so an override applies to one press only.
                if (bnBackToSection1) { // Go back to Detail tab?
                    bnBackToSection1 = false;
                    gotoTab(1, false);
                } else
                    if (bnBackOverride) {
                        String strJavascript = strBackJavascript;
                        // Clearing first means an override the script installs while running is
                        // not wiped afterwards.
                        bnBackOverride = false; /// Clear this before call
                        strBackJavascript = "";

                        Log.d(this.getClass().getName(), "Call to webview: javascript:" + strJavascript);
                        appView.loadUrl("javascript:" + strJavascript);
                    } else {
                        _self.finish(); // Else, close tab
                    }
            }
        });

        // -- Mainmenu button --
        btnHome = (ImageButton) findViewById(R.id.ButtonDetailWebMain);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens MainMenu on top of this activity without finishing it.
                Intent target = new Intent(_self, MainMenu.class);
                startActivity(target);
            }
        });

        // -- Button for section --
        btnMenu[0] = (ImageButton) findViewById(R.id.Button01);
        btnMenu[1] = (ImageButton) findViewById(R.id.Button02);
        btnMenu[2] = (ImageButton) findViewById(R.id.Button03);
        btnMenu[3] = (ImageButton) findViewById(R.id.Button04);

        // Passing i + 1 keeps the listener's number in the same 1-based range that gotoTab
        // compares against.
        for (int i = 0; i < btnMenu.length; i++)
            btnMenu[i].setOnClickListener(new BtnMenuEvent(i + 1));

        //
        // --- WebView ---
        //
        this.appView = (WebView) findViewById(R.id.DetailFullWebView);
        this.appView.setWebChromeClient(new GapClient(ActivityCardOfferWeb.this));

        // Asset URLs load inside this WebView; any other link goes to an ACTION_VIEW activity.
        // Returning true in both cases stops the WebView from loading the link itself, and if no
        // app handles it nothing opens beyond a log line.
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

        // Script sees ViewData and ViewController here, and DroidGap, Geo, Accel and GapCam from
        // bindBrowser.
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
        // launcher is kept in a field because onActivityResult hands camera results to it.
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
        // For example gotoTab(3, false): i = 2 matches, so showCardOfferDetails3 is called and
        // button 3 gets intActive[2]; the other three get inactive images. A number outside 1 to 4
        // leaves all four inactive and sends no script.
        for (int i = 0; i < btnMenu.length; i++) {

            if (intSection == (i + 1)) {

                // /////////////////////// Second time only
                if (!bnFirstRun) {
                    Log.d(this.getClass().getName(), "Call to webview: javascript:showCardOfferDetails" + (i + 1) + "('"
                            + strOfferData + "')");

                    // The function name carries the tab number, and the data is escaped so a quote
                    // in it cannot end the literal.
                    appView.loadUrl("javascript:showCardOfferDetails" + (i + 1) + "('" + jsStringContent(strOfferData) + "')");
                }
                // ////////////////////////

                btnMenu[i].setBackgroundResource(intActive[i]);
            } else {
                btnMenu[i].setBackgroundResource(intInactive[i]);
            }
            btnMenu[i].invalidate();
        }

        this.intSection = intSection;
    }

    /**
     * Encodes a value as the content of a single-quoted JavaScript string literal.
     */
    private static String jsStringContent(String value) {
        // String.valueOf turns a null value into the text "null", so the page gets 'null' rather
        // than an error.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c < 0x20 || c > 0x7e || c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c == '&') {
                // Four hex digits always suffice because a Java char is 16 bits.
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The ViewController methods of the same name are empty and do not forward here.
     */
    public void setWallpaperBlank() {
        appView.setBackgroundColor(getResources().getColor(R.color.inner_background));
    }

    public void setWallpaperDetail() {
        appView.setBackgroundResource(R.drawable.promotion_detail_bg);
    }

    /*****
     * Create the camera view
     * 
     * @param quality
     */
    public void startCamera(int quality) {
        // Request code 0; onActivityResult does not check the code, so any result returned here
        // reaches the camera plugin.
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
            // A RESULT_OK intent is expected to carry the image under the "picture" extra.
            String picture = intent.getStringExtra("picture");
            launcher.processPicture(picture);
        }
        // If cancelled
        else {
            // Any other result code, including a cancel, is reported to the plugin as a failure.
            launcher.failPicture("Did not complete!");
        }
    }

    /**
     * Each instance keeps one fixed tab number from its constructor.
     */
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
        // Runs on the main thread through _Handler, so the view is touched only there.
        public void run() {
            if (appView != null) {
                appView.invalidate();
            }
        }
    };
    ////////////// Refresh row end ///////////

    private class ViewController extends _AbstractViewController {
        ActivityCardOfferWeb ctx = null;

        private ViewController(ActivityCardOfferWeb ctx) {
            super(ctx);
            this.ctx = ctx;
        }

        // No-op when called from JavaScript
        public void setWallpaperBlank() {
        }

        // No-op when called from JavaScript
        public void setWallpaperDetail() {
        }

        /**
         * Refresh view
         */
        public void invalidate() {
            // Calls from script arrive off the main thread, so the refresh is posted to the
            // handler that was created with the activity.
            _Handler.post(_RefreshWebView);
        }

        /**
         * The three setters each choose one back mode and reset the other two, so at most one of
         * the two flags is true.
         */
        public void clearBackOverride() {
            ctx.bnBackToSection1 = false;
            ctx.bnBackOverride = false;
            ctx.strBackJavascript = "";
        }

        public void setBackToSection1() {
            ctx.bnBackToSection1 = true;
            ctx.bnBackOverride = false;
            ctx.strBackJavascript = "";
        }

        /**
         * The script is kept as given and later run as a javascript: URL on the next back press.
         */
        public void setBackOverride(final String strJavascript) {
            ctx.bnBackToSection1 = false;
            ctx.bnBackOverride = true;
            ctx.strBackJavascript = strJavascript;
        }

        /**
         * Opens the offer detail screen with the ids and data, picking the large or small page by
         * recomputing isLargeScreen first.
         */
        public void showCardPromotionDetail(final String strCardId, final String strOfferId, final String strOfferData) {
            Intent target = new Intent(_self, ActivityOfferDetailWeb.class);
            target.putExtra("offerdata", strOfferData);
            target.putExtra("cardid", strCardId);
            target.putExtra("offerid", strOfferId);

            testScreens();
            if (isLargeScreen) {
                target.putExtra("url", "file:///android_asset/www/innerCardPromotionDetaill.html");
            } else {
                target.putExtra("url", "file:///android_asset/www/innerCardPromotionDetail.html");
            }

            startActivity(target);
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
            // The alert is logged and confirmed at once, so no dialog shows and the script
            // continues.
            Log.d(LOG_TAG, "Data from webview" + message);
            result.confirm();
            return true;
        }
    }

    //////////////// Data variable begin ////////////////
    private String strUrl = "about:blank";
    private String strOfferData = "";
    /**
     * Set by setBackToSection1; the next back press shows tab 1 instead of closing.
     */
    private boolean bnBackToSection1 = false; /// Back to 1st tab Detail
    /**
     * When true, the next back press runs strBackJavascript in the page.
     */
    private boolean bnBackOverride = false;
    private String strBackJavascript = "";
    /**
     * Set by testScreens and reused for choosing both the layout and the detail page.
     */
    boolean isLargeScreen = false;
    //////////////// Data variable end ////////////////
}
