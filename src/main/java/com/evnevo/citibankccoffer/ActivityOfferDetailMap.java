/*
 * Shows one offer on a map with its neighbouring offers and, optionally, branch pins, next to a
 * WebView page that renders details for whichever pin is selected. onCreate reads pipe-delimited
 * records from the intent extras, centres the map, builds the markers and then loads the page. The
 * page reads its data from the shared DataSet. Tapping a pin writes that pin's record into the
 * DataSet and calls the page's reloaddata(), so the map and the page stay in step through this one
 * map. The page can also override the back button or open follow-up detail screens through the
 * ViewController bridge.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.evnevo.Tools.WGS84.WGS84Util;
import com.evnevo.citibankccoffer.phonegap.AccelListener;
import com.evnevo.citibankccoffer.phonegap.CameraLauncher;
import com.evnevo.citibankccoffer.phonegap.CameraPreview;
import com.evnevo.citibankccoffer.phonegap.GeoBroker;
import com.evnevo.citibankccoffer.phonegap.PhoneGap;
import com.evnevo.citibankccoffer.phonegap._AbstractDroidGap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ActivityOfferDetailMap extends MapActivity implements _AbstractDroidGap
{
	private static final String LOG_TAG 					= "DetailWebView";
	
	/**
	 * Kept so the anonymous listeners and inner classes can start activities or finish this one
	 * without qualifying the outer instance.
	 */
	public Activity _self = null;
	public ResourceTaker rat = null;
	
	/**
	 * Handler created on the UI thread; bridge calls arriving from JavaScript post work through it
	 * so that view changes happen on the UI thread.
	 */
	final Handler _Handler 									= new Handler();
	protected ProgressDialog topPd							= null;
	
	
	
	
	/**
	 * Redraws the WebView when the page asks for it; the null check covers posts that run before
	 * buildLayout has assigned appView.
	 */
	final Runnable _RefreshWebView = new Runnable() 
	{
		public void run() 
		{
			if(appView != null)
			{
				appView.invalidate();
			}
		}
	};
	
	protected String strKey									= "";
	private MapView mMapView;
	private List<Overlay> mMapOverlays;
	private GeoItemizedOverlay mItemizedOverlay;
	private GeoItemizedOverlay mBranchItemizedOverlay;
	private MyLocationOverlay mMyLocationOverlay;
	/**
	 * Taken from the "showbranch" extra, defaulting to true; when false no branch download is
	 * requested and no progress dialog is shown.
	 */
	private boolean bnShowBranch							= true;
	private WebView appView;
	private DataSet dataset;
	/**
	 * Each string starts with a default but is overwritten by getString when extras exist, so a
	 * missing key leaves it null rather than at this default.
	 */
	private String strUrl       							= "about:blank";
	private String strCardId       							= "";
	private String strOfferId       						= "";
	private String strOfferData       						= "";
	private String strAllOfferData       					= "";
	
	private ImageButton btnBack;
	private ImageButton btnHome;
	
	private PhoneGap gap;
	private GeoBroker geo;
	private AccelListener accel;
	private CameraLauncher launcher;
	
	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d(this.getClass().getName(), "onCreate calling");
        _self 								= this;
        rat 								= ResourceTaker.getInstance(this);
        
        // Every extra is optional; each one absent from the intent becomes null, and the later
        // code checks only strOfferData and strAllOfferData for null.
        Bundle extras = getIntent().getExtras();
		if (extras != null)
		{				
			strUrl 								= extras.getString("url");
			strCardId 							= extras.getString("cardid");
			strOfferId 							= extras.getString("offerid");				
			strOfferData						= extras.getString("offerdata");
			strAllOfferData						= extras.getString("allofferdata");
			bnShowBranch						= extras.getBoolean("showbranch", true);
		}
		
		Resources rs							= getResources();
		strKey									= rs.getString(R.string.gmapkey);
		
		// Must run before anything below touches mMapView, appView or dataset, because those
		// fields are only assigned inside buildLayout.
		buildLayout();
		
		
		// Records are '|'-separated and need more than 20 fields; field 14 holds longitude and
		// field 15 latitude, and each needs more than 2 characters to count as present.
		boolean bnPositionFixed					= false;
		if(strOfferData != null)
		{
			String strDataItemList[]			= strOfferData.split("\\|");
			if(strDataItemList.length > 20)
			{
				String strLon					= strDataItemList[14];
				String strLat					= strDataItemList[15];
				if(strLon.length() > 2 && strLat.length() > 2)
				{
					double dbLon					= Double.parseDouble(strLon);
					double dbLat					= Double.parseDouble(strLat);
					mMapView.getController().setCenter(getPoint(dbLat, dbLon));
					bnPositionFixed					= true;
				}
			}
		}
		if(!bnPositionFixed)
		{
			// Fixed fallback centre used when the current offer has no usable coordinates.
			mMapView.getController().setCenter(getPoint(22.304979032829372, 114.17558670043945));
		}
		
		
		
        mMapOverlays = mMapView.getOverlays();
        Drawable drawable = getResources().getDrawable(R.drawable.marker);
        // A single overlay collects the current offer, the other offers and any branch pins, all
        // drawn with this default marker unless an item sets its own.
        mItemizedOverlay = new GeoItemizedOverlay(drawable);
        
        // Normalised to an empty string so the split below works; "".split gives one empty
        // element, which fails the length check and adds nothing.
        if(strAllOfferData == null)
        {
        	strAllOfferData						= "";
        }
        
        
        // The current offer is added first so that addOverlay makes it the initially selected item
        // and its info window is drawn at start-up.
        if(strOfferData != null)
		{
			String strDataItemList[]			= strOfferData.split("\\|");
			if(strDataItemList.length > 20)
			{
				String strLon					= strDataItemList[14];
				String strLat					= strDataItemList[15];
				if(strLon.length() > 2 && strLat.length() > 2)
				{
					double dbLon					= Double.parseDouble(strLon);
					double dbLat					= Double.parseDouble(strLat);
					
					GeoPoint point					= getPoint(dbLat, dbLon);
					OverlayItem overlayitem 		= new OverlayItem(point, strOfferData , "");
					mItemizedOverlay.addOverlay(overlayitem);
				}
			}
		}
		
        // Records in the full list are separated by "||". At least 3 pieces are required before
        // any are plotted, so a list with one or two records adds no markers.
        String strDataList[]					= strAllOfferData.split("\\|\\|");
        if(strDataList.length > 2)
		{
        	// If the first piece is not a full record (20 or fewer fields) it is skipped; for
        	// example "hdr||a||b" starts at index 1.
        	int intStart						= 1;
        	String strDataItemList[]			= strDataList[0].split("\\|");
			if(strDataItemList.length > 20)
			{
				intStart						= 0;
			}
			
			for(int i=intStart; i< strDataList.length;i++)
			{
				// Records identical to the current offer are skipped because that offer was
				// already added above, which avoids a duplicate marker.
				if(!strDataList[i].equals(strOfferData))
				{
					strDataItemList			= strDataList[i].split("\\|");
					if(strDataItemList.length > 20)
					{
						String strLon					= strDataItemList[14];
						String strLat					= strDataItemList[15];
						if(strLon.length() > 2 && strLat.length() > 2)
						{
							double dbLon					= Double.parseDouble(strLon);
							double dbLat					= Double.parseDouble(strLat);
							
							GeoPoint point					= getPoint(dbLat, dbLon);
							OverlayItem overlayitem 		= new OverlayItem(point, strDataList[i] , "");
							mItemizedOverlay.addOverlay(overlayitem);
						}
					}
				}
			}
		}
        mMapOverlays.add(mItemizedOverlay);
        
        
        // The page loaded next reads these values through the "ViewData" bridge, so they must be
        // stored before loadUrl.
        dataset.put("url", strUrl);
    	dataset.put("cardid", strCardId);
    	dataset.put("offerid", strOfferId);
    	dataset.put("offerdata", strOfferData);
    	dataset.put("allofferdata", strAllOfferData);
    	
    	
    	Log.d(this.getClass().getName(), "Loading Page: " + strUrl + " offerdata: " + strOfferData);
    	appView.loadUrl(strUrl);
    	
    	
    	// Stays false unless the branch download is requested and getPromotion reports that it
    	// started; only then is the progress dialog shown.
    	boolean bnDataFetchOK							= false;
        if(bnShowBranch)
        {	
        	bnDataFetchOK								= rat.getPromotion(new ResourceTaker.GetStringDataCB()
        	{
    			public void onFail(Exception ex) 
    			{
    				if(topPd != null)
    				{
                    	topPd.dismiss();
                    	topPd							= null;
                    }
    			}
    			public void recived(String strOfferData) 
    			{
    				// Branch records use the same field layout as offers. Each one gets the pin
    				// drawable, anchored centre-bottom, and goes into the same overlay as the
    				// offers.
    				if(bnShowBranch)
    				{
    					Drawable drawable 				= getResources().getDrawable(R.drawable.citipin);
    					
    					Vector<String>	vtBranchList 		= rat.getBranchList();
    					if(vtBranchList != null)
    					{
    						for(int i=0; i< vtBranchList.size(); i++)
    						{
    							String strDataItem			= vtBranchList.elementAt(i);
            					String strDataItemList[]	= strDataItem.split("\\|");
            					if(strDataItemList.length > 20)
            					{
            						String strLon			= strDataItemList[14];
            						String strLat			= strDataItemList[15];
            						if(strLon.length() > 2 && strLat.length() > 2)
            						{
            							double dbLon		= Double.parseDouble(strLon);
            							double dbLat		= Double.parseDouble(strLat);
            							
            							GeoPoint point							= getPoint(dbLat, dbLon);
            							OverlayItem overlayitem					= new OverlayItem(point, strDataItem , "");
            							overlayitem.setMarker(mItemizedOverlay.boundCenterBottomPublic(drawable));
            							mItemizedOverlay.addOverlay(overlayitem);
            						}
            					}
    						}
    					}
    				}
    				// Both the success and failure callbacks dismiss the dialog and null the
    				// field, so a later callback does nothing to it.
    				if(topPd != null)
    				{
                    	topPd.dismiss();
                    	topPd							= null;
                    }
    			}
            });
        }
        
        
        // The dialog is not cancellable, so it stays up until one of the callbacks above dismisses
        // it.
        if(bnDataFetchOK)
        {
        	topPd 							= new ProgressDialog(this); 
    		topPd.setTitle(rs.getString(R.string.loading_win_title)); 
    		topPd.setMessage(rs.getString(R.string.loading_msg_downloadserver)); 
    		topPd.setIndeterminate(true); 
    		topPd.setCancelable(false); 
    		topPd.show();
        }
    }
    
    
	protected void buildLayout()
	{
		setContentView(R.layout.offerdetailmap);
		// The map is created empty here and filled by onCreate after this method returns.
		dataset							= new DataSet(new HashMap<String, String>());
		
		btnBack							= (ImageButton) findViewById(R.id.ButtonDetailWebBack);
		btnBack.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v)
	    	{
	    		// A pending override runs its script once: the flag and script are cleared before
	    		// the call, so the next press finishes the activity unless the page sets a new
	    		// override.
	    		if(bnBackOverride)
	    		{
	    			String strJavascript	= strBackJavascript;
	    			bnBackOverride			= false;
	    			strBackJavascript		= "";
	    			Log.d(getClass().getName(), "Call to webview: javascript:" + strJavascript);
	    			appView.loadUrl("javascript:" + strJavascript);
	    		}
	    		else
	    		{
					_self.finish();
	    		}
	    	}
		});
		
		
		btnHome							= (ImageButton) findViewById(R.id.ButtonDetailWebMain);
		btnHome.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v)
	    	{
	    		
	    		// Opens the main menu on top of this activity; nothing here finishes this one.
	    		Intent i 				= new Intent(_self, MainMenu.class);
				startActivity(i);
	    	}
		});
		
		mMapView 						= (MapView) findViewById(R.id.DetailMapView);
		// Added to the map overlays below and switched on and off in onResume and onStop;
		// drawInfoWindow reads its last fix for distances.
		mMyLocationOverlay 				= new MyLocationOverlay(this, mMapView);
		
		mMyLocationOverlay.runOnFirstFix(new Runnable() {
		    public void run() {
		    }
		});
		
		mMapView.setBuiltInZoomControls(true);
		mMapView.getOverlays().add(mMyLocationOverlay);
        mMapView.getController().setZoom(17);
        
        
        appView							= (WebView) findViewById(R.id.DetailFullWebView);
        
        appView.setWebChromeClient(new GapClient(this));
		appView.setWebViewClient(new WebViewClient() 
		{
            // Asset URLs stay inside the WebView. Any other URL is handed to an external viewer,
            // and a missing handler is only logged. Returning true in both paths means the WebView
            // never follows a non-asset link itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
            	if(url != null && url.startsWith("file:///android_asset/"))
            	{
            		view.loadUrl(url);
            		return true;
            	}
            	// pages outside the bundled assets open in the browser
            	try
            	{
            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            	}
            	catch(ActivityNotFoundException e)
            	{
            		Log.w(getClass().getName(), "No activity to open: " + url);
            	}
                return true;
            }
        });
		
		appView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The page sees the DataSet as "ViewData" and the controller as "ViewController";
		// bindBrowser adds the remaining bridge objects.
		appView.addJavascriptInterface(dataset, "ViewData");
		appView.addJavascriptInterface(new ViewController(this), "ViewController");
		
		bindBrowser(appView);
	}
	
	/**
	 * String map shared with the page: onCreate seeds it, a pin tap replaces "offerdata", and the
	 * page reads it back through get.
	 */
	private class DataSet 
	{
        Map data 			= null;
        
        DataSet(Map dataSet)
        {
        	data			= dataSet;
        }
        
        public String get(String key) 
        {
        	// Returns "" only when the map itself is null; a key that was never put yields null.
        	return (data != null ? (String)data.get(key) : "");
        }
        
        public void put(String key, String value) 
        {
        	if(data != null)
        	{
        		data.put(key, value);
        	}
        }
    }
	
	
	/**
	 * Logs each alert() from the page and confirms it at once; returning true stops the WebView
	 * from showing its own dialog.
	 */
	final class GapClient extends WebChromeClient 
	{
    	Context mCtx;
    	
    	GapClient(Context ctx) 
    	{
    		mCtx		= ctx;
    	}
    	
    	@Override
    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    	{
    		Log.d(LOG_TAG, "Data from webview" + message);
    		
    		result.confirm();
    		return true;
    	}
    }
	
	/**
	 * JavaScript-facing controller. Bridge calls do not run on the UI thread, which is why
	 * invalidate posts to the handler instead of touching the view directly.
	 */
	private class ViewController extends _AbstractViewController 
	{
    	ActivityOfferDetailMap 	ctx			= null;
    	
    	private ViewController(ActivityOfferDetailMap ctx) 
    	{
			super(ctx);
			this.ctx		= ctx;
			
		}

		public void setWallpaperBlank() {
		}
		public void setWallpaperDetail() {
		}
		public void setWallpaperDetail2() {
		}
		public void invalidate() 
		{
			_Handler.post(_RefreshWebView);
		}
		/**
		 * Resets the state the back button checks, so the next press finishes the activity.
		 */
		public void clearBackOverride() 
		{
			bnBackOverride			= false;
			strBackJavascript		= "";
		}
		/**
		 * Stores the script the next back press will run in the WebView instead of leaving this
		 * screen.
		 */
		public void setBackOverride(String strJavascript) 
		{
			bnBackOverride			= true;
			strBackJavascript		= strJavascript;
		}
		public void showHotPickDetail2(String strOfferData) 
		{
			callOfferDetail2ByType("showhotpickdetails2", strOfferData);
		}
		public void showOffersDetail2(String strOfferData) 
		{
			callOfferDetail2ByType("showoffersdetails2", strOfferData);
		}
		public void showNearByDetail2(String strOfferData) 
		{
			callOfferDetail2ByType("shownearbydetails2", strOfferData);
		}
		public void showBranchDetail2(String strOfferData) 
		{
			callOfferDetail2ByType("showbranchdetails2", strOfferData);
		}
		/**
		 * Builds the intent for the detail screen. testScreens runs first so the large-screen
		 * layout choice reflects the current metrics. Each type uses startsWith, and a type
		 * matching none of the four still starts the activity, just without a "url" extra.
		 */
		public void callOfferDetail2ByType(String strType, String strOfferData) 
		{
			Intent i 			= new Intent(_self, ActivityOfferDetailWeb.class);
			
            i.putExtra("offerdata", strOfferData);
            
            testScreens();
			
			// Large screens get the asset page whose name ends in "l"; both branches set the same
			// wallpaper extras.
			if(isLargeScreen)
			{
				if(strType.startsWith("showhotpickdetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerHotPackDetail2l.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
           	 	if(strType.startsWith("showoffersdetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerOfferDetail2l.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
            	if(strType.startsWith("shownearbydetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerNearByDetail2l.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
            	if(strType.startsWith("showbranchdetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerBranchDetail2l.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
			}
			else
			{
				if(strType.startsWith("showhotpickdetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerHotPackDetail2.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
           	 	if(strType.startsWith("showoffersdetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerOfferDetail2.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
            	if(strType.startsWith("shownearbydetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerNearByDetail2.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
            	if(strType.startsWith("showbranchdetails2"))
            	{
            		i.putExtra("url", "file:///android_asset/www/innerBranchDetail2.html");
            		i.putExtra("haswallpaper", true);
            		i.putExtra("wallpaperresource", R.drawable.wm);
            	}
			}
            ActivityOfferDetailMap.this.startActivity(i);
		}
    }
	
	
	
	/**
	 * Back-button override state, written by the bridge methods and read and cleared by the back
	 * button listener.
	 */
	private boolean bnBackOverride 		= false;
	private String strBackJavascript 	= "";
	
	boolean isLargeScreen				= false;
	/**
	 * Large means the longer side exceeds a threshold: in landscape width must exceed 601, in
	 * portrait height must exceed 801. For example 1280x800 is large, and 480x800 is not because
	 * 800 is not above 801.
	 */
	private void testScreens() {
		
		DisplayMetrics dp				= this.getResources().getDisplayMetrics();
		
		if(dp.widthPixels > dp.heightPixels)
		{
			if ( dp.widthPixels > 601 )
			{
				isLargeScreen				= true;
			}
			else
			{
				isLargeScreen				= false;
			}
		}
		else
		{
			if ( dp.heightPixels > 801 )
			{
				isLargeScreen				= true;
			}
			else
			{
				isLargeScreen				= false;
			}
		}
	}
	

	
	@Override
	protected void onResume() 
	{
		super.onResume();
	    // when our activity resumes, we want to register for location updates
	    mMyLocationOverlay.enableMyLocation();
	}
	 
	@Override
	protected void onStop() 
	{
	    // when our activity stops, we want to remove listening for location updates
	    mMyLocationOverlay.disableMyLocation();
	 
	    super.onStop();
	}
	 
	@Override
	protected boolean isRouteDisplayed() 
	{
	    return false;
	}
	
	 
    /**
     * Converts degrees to the integer microdegrees GeoPoint expects, truncating toward zero;
     * latitude 1.5 becomes 1500000.
     */
    private GeoPoint getPoint(double lat, double lon) 
    {
        return(new GeoPoint((int)(lat*1000000.0), (int)(lon*1000000.0)));
    }
    
    /**
     * Holds every marker in one list and remembers which item is selected, so its info window and
     * the reference box are drawn on top of the markers.
     */
    public class GeoItemizedOverlay extends ItemizedOverlay<OverlayItem> 
    {
    	/**
    	 * Set to the first item ever added and then to each tapped item; drawInfoWindow draws
    	 * nothing while it is null.
    	 */
    	OverlayItem selectedMapLocation					= null;
    	Drawable defaultMarker							= null;
    	
    	public GeoItemizedOverlay(Drawable defaultMarker) 
        {
                // The base overlay anchors the default marker at its centre-bottom; the raw
                // drawable is kept so the info window can still measure the default marker.
                super(boundCenterBottom(defaultMarker));
                this.defaultMarker				= defaultMarker;
        }
        private ArrayList<OverlayItem> mOverlays 		= new ArrayList<OverlayItem>();
        
        /**
         * Exposes the protected helper so pins built outside the overlay get the same
         * centre-bottom anchoring.
         */
        public Drawable boundCenterBottomPublic(Drawable input)
        {
        	return boundCenterBottom(input);
        }

        public void addOverlay(OverlayItem overlay) 
        {
        	if(selectedMapLocation == null)
        	{
        		selectedMapLocation			= overlay;
        	}
            mOverlays.add(overlay);
            // populate must follow every change to the list so the base overlay re-reads size and
            // createItem; without it new items are not drawn or tappable.
            populate();
        }
        
		@Override
		protected OverlayItem createItem(int i) 
		{
			return mOverlays.get(i);
		}

		@Override
		public int size() 
		{
			return mOverlays.size();
		}
		
		@Override
		protected boolean onTap(final int i) 
		{
			OverlayItem item	= getItem(i);
            GeoPoint geo		= item.getPoint();
	        
	        // The item's title holds its full pipe-delimited record. Storing it before calling
	        // reloaddata() lets the page read the tapped record from ViewData.
	        dataset.put("offerdata", item.getTitle());
	        Log.d(this.getClass().getName(), "Call to webview: javascript:reloaddata()");
        	appView.loadUrl("javascript:reloaddata()");
            
            // Selecting the item moves the info window to it on the next draw, and the map pans to
            // its point.
            selectedMapLocation		= item;
            mMapView.getController().animateTo(geo);
            
            return true;
		}
		
		@Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) 
        {
            // An ArrayIndexOutOfBoundsException from the base draw is logged and swallowed, so the
            // info window and reference box are still painted on top.
            try
            {
            	super.draw(canvas, mapView, shadow);
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
            	Log.d(this.getClass().getName(), "AIOOBException while map layer draw");
            }
            drawInfoWindow(canvas, mapView, shadow);
            drawReferenceBox(canvas, mapView, shadow);
            
        }

        private void drawInfoWindow(Canvas canvas, MapView mapView, boolean shadow) 
        {
        	if(selectedMapLocation != null)
        	{
        		
	            Projection projection 	= mMapView.getProjection();
	
	            Point selDestinationOffset = new Point(); //Offset in pixel coordinates
	            
	            // Converts the selected item's geographic point to screen pixels in the current
	            // projection; the window is anchored to this point.
	            projection.toPixels(selectedMapLocation.getPoint(), selDestinationOffset);
	            
	            // -1 means no location fix, which leaves the distance text empty.
	            double dbDistance	= -1;
	            if(mMyLocationOverlay.getMyLocation() != null)
	            {
	            	dbDistance		= WGS84Util.distanceCalculator(mMyLocationOverlay.getMyLocation(), selectedMapLocation.getPoint());
	            }
	            // Uses the item's own marker if it has one (branch pins), otherwise the default
	            // marker; its height lifts the window above the pin.
	            Drawable drawable 				= defaultMarker;
				if(selectedMapLocation.getMarker(0) != null)
				{
					drawable 			= selectedMapLocation.getMarker(0);
				}
				String[] strData		= selectedMapLocation.getTitle().split("\\|");
				// Chinese records take the title from field 3 and the address from field 12; other
				// languages use fields 2 and 11. Newlines are removed so each draws on one line.
				String strTitle			= strData[rat.getLang().equals("zh") ? 3 : 2].replaceAll("\n", "");
				String strAddress		= strData[rat.getLang().equals("zh") ? 12 : 11].replaceAll("\n", "");
				
				String strDistance		= "";
				
				if(dbDistance>=0)
	            {
					// Values above 1 are treated as kilometres and rounded to three decimals, so
					// 1.23456 becomes 1.235km. Smaller values become whole metres, so 0.4567
					// becomes 457m.
					if(dbDistance > 1)
	            	{
					 	strDistance 		= ""+((float)Math.round(dbDistance*1000)/1000)+"km";
					}
	            	else
					{
					 	strDistance			= ""+Math.round(dbDistance*1000)+"m";
					}
	            }
				
				// Text may use at most 80% of the screen width reported by the resource holder.
				float ftTargetWidth			= (float)(rat.getScreenWidth()*0.8);
				float ftTextWidth			= getTextPaint().measureText(strTitle+" "+strDistance);
				
				if(ftTextWidth > ftTargetWidth)
				{
					float ftTextWidth_p1			= getTextPaint().measureText(strTitle);
					float ftTextWidth_p2			= getTextPaint().measureText(" "+strDistance);
					float ftTextWidth_tp1			= ftTargetWidth-ftTextWidth_p2;
					// The title is shortened one character at a time until title plus "..." fits
					// beside the distance. The loop stops after 30 (zh) or 120 trims, or at 3
					// characters. "..." is then appended and the full line re-measured.
					for(int i=0;i<(rat.getLang().equals("zh") ? 30 : 120) && strTitle.length() > 3 &&  ftTextWidth_tp1 < ftTextWidth_p1;i++)
					{
						strTitle				= strTitle.substring(0, strTitle.length()-1);
						ftTextWidth_p1			= getTextPaint().measureText(strTitle+"...");
					}
					strTitle				= strTitle+"...";
					ftTextWidth				= getTextPaint().measureText(strTitle+" "+strDistance);
				}
				
				
				float ftAddressWidth		= getTextAddressPaint().measureText(strAddress);
				if(ftAddressWidth > ftTargetWidth)
				{
					// The address is trimmed the same way against the full target width, capped at
					// 30 (zh) or 240 trims.
					for(int i=0;i<(rat.getLang().equals("zh") ? 30 : 240) && strAddress.length() > 3 &&  ftTargetWidth < ftAddressWidth;i++)
					{
						strAddress				= strAddress.substring(0, strAddress.length()-1);
						ftAddressWidth			= getTextAddressPaint().measureText(strAddress+"...");
					}
					strAddress				= strAddress+"...";
					ftAddressWidth			= getTextAddressPaint().measureText(strAddress);
				}
				
				final int INFO_WINDOW_WIDTH 								= 125;
				// Height fits one title line and one address line plus 15 pixels of padding.
				final int INFO_WINDOW_HEIGHT 								= (int)(getTextPaint().getTextSize()+getTextAddressPaint().getTextSize())+15;
				final float INFO_WINDOW_TRIANGLE_SIDE 					= 20.0f;
				
				float ftWidth			= ftTextWidth;
				if(ftWidth < ftAddressWidth)
				{
					ftWidth				= ftAddressWidth;
				}
				int infoWindowWidth;
				// Width is the wider text plus 20, but never less than 125; widest text 200 gives
				// 220, and widest text 90 gives 125.
				if(ftWidth+INFO_WINDOW_TRIANGLE_SIDE > INFO_WINDOW_WIDTH)
				{
					infoWindowWidth 		= Math.round(ftWidth)+(int)(INFO_WINDOW_TRIANGLE_SIDE);
				}
				else
				{
					infoWindowWidth 		= INFO_WINDOW_WIDTH;
				}
                
                
                // Centres the window horizontally on the point and places its bottom edge one
                // marker height above it, so the pin stays visible.
                int infoWindowOffsetX 				= selDestinationOffset.x-infoWindowWidth/2;
				int infoWindowOffsetY 				= selDestinationOffset.y-INFO_WINDOW_HEIGHT-drawable.getMinimumHeight();
				
                final RectF oval 							= new RectF(0,0,infoWindowWidth,INFO_WINDOW_HEIGHT);
				
				oval.offset(infoWindowOffsetX, infoWindowOffsetY);
				canvas.drawRoundRect(oval,5,5,getInnerPaint());
				canvas.drawRoundRect(oval,5,5,getBorderPaint());
				
				
				final int TEXT_OFFSET_X 				= 10;
				final int TEXT_OFFSET_Y 				= 18;
				canvas.drawText(strTitle, infoWindowOffsetX+TEXT_OFFSET_X, infoWindowOffsetY+TEXT_OFFSET_Y, getTextPaint());
				// The distance is right-aligned inside the window with the same 10-pixel margin,
				// on the title's baseline.
				canvas.drawText(strDistance, infoWindowOffsetX+infoWindowWidth-getTextPaint().measureText(strDistance)-TEXT_OFFSET_X, infoWindowOffsetY+TEXT_OFFSET_Y, getTextPaint());
				// The address baseline sits one title text size plus 3 pixels below the title
				// baseline.
				canvas.drawText(strAddress, infoWindowOffsetX+TEXT_OFFSET_X, infoWindowOffsetY+TEXT_OFFSET_Y+getTextPaint().getTextSize()+3, getTextAddressPaint());
				
        	}
        }
        
        
        /**
         * New Paint objects are built on each call, so every draw measures with fresh settings;
         * the title uses 1.5 times the default text size.
         */
        private Paint getTextPaint() {
        
        	Paint textPaint = new Paint();
            // make sure we're ready to draw some text
            
                textPaint.setARGB(255, 255, 255, 255);
                textPaint.setAntiAlias(true);
                textPaint.setFakeBoldText(true);
                textPaint.setTextSize(textPaint.getTextSize()*1.5f);
            return textPaint;
        }
        
        /**
         * Address text uses 0.9 times the default size, matching the height used by
         * drawInfoWindow.
         */
        private Paint getTextAddressPaint() {
            
        	Paint textPaint = new Paint();
            // make sure we're ready to draw some text
            
                textPaint.setARGB(255, 255, 255, 255);
                textPaint.setAntiAlias(true);
                textPaint.setFakeBoldText(true);
                textPaint.setTextSize(textPaint.getTextSize()*0.9f);
            return textPaint;
        }
        
        private Paint getBorderPaint() 
        {
        	Paint borderPaint = new Paint();
            borderPaint.setARGB(255, 122, 122, 122);
            return borderPaint;
        }
        
        private Paint getInnerPaint() 
        {
        	Paint backPaint = new Paint();
        	backPaint.setARGB(255, 122, 122, 122);
        
        	return backPaint;
        }
        
        /**
         * Draws a fixed 125x25 box 15 pixels in from the map's bottom-right corner holding the map
         * reference label, independent of any selection.
         */
        private void drawReferenceBox(Canvas canvas, MapView mapView, boolean shadow) 
        {
        	String strTitle						= _self.getResources().getString(R.string.mapreference);
        	final int INFO_WINDOW_WIDTH 		= 125;
			final int INFO_WINDOW_HEIGHT 		= 25;
			
			int infoWindowOffsetX 				= mapView.getWidth()-INFO_WINDOW_WIDTH-15;
			int infoWindowOffsetY 				= mapView.getHeight()-INFO_WINDOW_HEIGHT-15;
			
			final RectF oval 							= new RectF(0,0,INFO_WINDOW_WIDTH,INFO_WINDOW_HEIGHT);
			
			oval.offset(infoWindowOffsetX, infoWindowOffsetY);
			canvas.drawRoundRect(oval,5,5,getReferenceBoxInnerPaint());
			
			float ftWidth							= getReferenceBoxTextPaint().measureText(strTitle);
			
			// Centres the label horizontally; a label 85 pixels wide gets a left offset of
			// round((125 - 85) / 2) = 20.
			int TEXT_OFFSET_X 						= Math.round((INFO_WINDOW_WIDTH-ftWidth)/2.0F);
			int TEXT_OFFSET_Y 						= 15;
			canvas.drawText(strTitle, infoWindowOffsetX+TEXT_OFFSET_X, infoWindowOffsetY+TEXT_OFFSET_Y, getReferenceBoxTextPaint());
        }
        
        private Paint getReferenceBoxTextPaint() 
        {
            Paint textPaint = new Paint();
            // make sure we're ready to draw some text
            
			textPaint.setARGB(255, 0, 0, 0);
			textPaint.setAntiAlias(true);
			textPaint.setFakeBoldText(true);
			
			return textPaint;
        }
        
        private Paint getReferenceBoxInnerPaint() 
        {
        	Paint backPaint = new Paint();
        	backPaint.setARGB(255, 240, 240, 240);
        
        	return backPaint;
        }
    }

	/**
	 * Opens the camera preview for a picked image with request code 0; the result comes back
	 * through onActivityResult.
	 */
	public void startCamera(int quality) {
		Intent i = new Intent(this, CameraPreview.class);
		i.setAction(Intent.ACTION_PICK);
		i.putExtra("quality", quality);
		
		startActivityForResult(i, 0);
	}
	
	
	/**
	 * A successful result passes the "picture" extra to the launcher; any other result code
	 * reports failure to it. The launcher is created in bindBrowser, so this path relies on
	 * buildLayout having run.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        super.onActivityResult(requestCode, resultCode, intent);
	        if (resultCode == RESULT_OK) {
	            String data = intent.getStringExtra("picture");
	            launcher.processPicture(data);
	            
	        } else {
	            launcher.failPicture("Did not complete!");
	        }
	}
	
	/**
	 * Creates the PhoneGap helper objects around this WebView and registers them as the JavaScript
	 * names "DroidGap", "Geo", "Accel" and "GapCam"; the launcher is also kept for camera results.
	 */
	private void bindBrowser(WebView appView) {
		gap = new PhoneGap(this, appView); //bind javascript api to object
		geo = new GeoBroker(appView,this);
		accel = new AccelListener(this, appView);
		launcher = new CameraLauncher(appView,this);
		appView.addJavascriptInterface(gap, "DroidGap");
		appView.addJavascriptInterface(geo, "Geo");
		appView.addJavascriptInterface(accel, "Accel");
		appView.addJavascriptInterface(launcher, "GapCam");
	}
	
}
