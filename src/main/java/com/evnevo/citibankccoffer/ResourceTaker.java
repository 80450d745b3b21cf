/*
 * Keeps one shared instance that records the device's language, device ID and screen metrics from
 * the first Activity, converts between dp and pixels, and fetches three text feeds (banners,
 * highlights, promotions) over HTTP. Each load method hands its callback to a MapIOThread, whose
 * kickOff sends the cached ETag and Last-Modified values from SharedPreferences. On a not-modified
 * reply it keeps the cached text; otherwise it stores the new text with its validators. It then
 * reports through the callback. The public getters answer at once from in-memory fields when these
 * are set and start a thread only when they are not. getInstance must run before
 * getRunningInstance, which the other classes use to reach the same object.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.Threading.MapIOThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;

public class ResourceTaker {
	/**
	 * SharedPreferences file, opened in private mode; each key is a prefix plus a midfix, e.g.
	 * BANNER + _ETAG gives BANNER_ETAG.
	 */
	public static final String PREFS_NAME = "Data";
	public static final String PREFS_DATA_PREFIX_BANNER = "BANNER";
	public static final String PREFS_DATA_PREFIX_HIGHLIGHT = "HIGHLIGHT";
	public static final String PREFS_DATA_PREFIX_PROMOTION = "PROMOTION";
	public static final String PREFS_DATA_MIDFIX_DATA = "_DATA";
	public static final String PREFS_DATA_MIDFIX_ETAG = "_ETAG";
	public static final String PREFS_DATA_MIDFIX_LASTMOD = "_LASTMOD";
	/**
	 * loadBannerData picks the first feed when strLang is zh and the second otherwise, then
	 * appends the device ID as an IMEI query parameter.
	 */
	public static final String HTTPAPI_BANNER_C = "http://content.example/java/app/content/banner_c.html";
	public static final String HTTPAPI_BANNER_E = "http://content.example/java/app/content/banner_e.html";
	public static final String HTTPAPI_HIGHLIGHT = "http://content.example/java/app/content/highlights.html";
	public static final String HTTPAPI_PROMOTION = "http://content.example/java/app/content/promotions.html";
	public static final String HTTPAPI_PROMOTION_STAMP = "http://content.example/java/app/content/promotions_stamp.html";
	public static final String HTTPAPI_HIGHLIGHT_STAMP = "http://content.example/java/app/content/highlights_stamp.html";
	
	/**
	 * Timeout in milliseconds (30 000) passed to every NetUtil call, both for the feeds and for
	 * the banner images.
	 */
	public static final int HTTP_TIMEOUT = 30*1000;
	public static final boolean ISDEBUG = false;
	/**
	 * Filled by getInstance; getRunningInstance throws while it is still null.
	 */
	private static ResourceTaker _self = null;
	
	/**
	 * Stays zh unless the device language is zh or en, so a device set to fr gets the Chinese
	 * banner feed.
	 */
	protected String strLang = "zh";
	protected String strDeviceId = "";
	protected int intScreenWidth;
	protected int intScreenHeight;
	protected float ftXDpi;
	protected float ftYDpi;
	
	/**
	 * Holds the stored body and HTTP validators of each feed; the loader threads read it and write
	 * to it.
	 */
	protected SharedPreferences dataSet;
	
	/**
	 * Captures locale, device ID and display metrics once; because getInstance reuses the object,
	 * later changes to these values are not picked up.
	 */
	private ResourceTaker(Activity ctx){
		String strLang = getLang(ctx);
		String strDeviceId = getDeviceID(ctx);
		this.dataSet = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(strLang.equals("zh") || strLang.equals("en"))
			this.strLang = strLang;
		this.strDeviceId = strDeviceId;
		//DisplayMetrics
		DisplayMetrics displayMetrics = ctx.getApplicationContext().getResources().getDisplayMetrics();
		intScreenWidth = displayMetrics.widthPixels;
		intScreenHeight = displayMetrics.heightPixels;
		ftXDpi = displayMetrics.xdpi;
		ftYDpi = displayMetrics.ydpi;
		
	}
	
	/**
	 * Creates the instance on first use; later calls ignore the Activity passed and return the
	 * object built from the first one.
	 */
	public static ResourceTaker getInstance(Activity ctx) {
		if(_self != null)
			return _self;
		
		_self = new ResourceTaker(ctx);
		return _self;
	}
	
	/**
	 * Lets code without an Activity reach the instance; throws IllegalStateException until
	 * getInstance has run once.
	 */
	public static ResourceTaker getRunningInstance() throws IllegalStateException{
		if(_self == null)
			throw new IllegalStateException(
				"ResourceTaker do not init yet, you must getInstance once with Activity");
		
		return _self;
	}
	
	/**
	 * Returns the lowercase language code of the current locale, e.g. zh or en.
	 */
	private static String getLang(Activity ctx){
		Configuration config = ctx.getBaseContext().getResources().getConfiguration();
	    Locale defLoc = config.locale;
	    
	    return defLoc.getLanguage();
	    
	}
	
	/**
	 * The returned ID becomes the IMEI query parameter of each feed request.
	 */
	private static String getDeviceID(Activity ctx){
		TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	public int getScreenWidth(){
		return intScreenWidth;
	}
	
	public int getScreenHeight(){
		return intScreenHeight;
	}
	
	public float getXDpi(){
		return ftXDpi;
	}
	
	public float getYDpi(){
		return ftYDpi;
	}
	
	/**
	 * Scales by the physical x DPI over DENSITY_DEFAULT (160) and truncates: 10 dp at 320 xdpi
	 * gives 10 * 2.0 = 20 px.
	 */
	public int xdp2pixels(int intDp){
		return (int)(intDp * (ftXDpi/DisplayMetrics.DENSITY_DEFAULT));
	}
	
	public int ydp2pixels(int intDp){
		return (int)(intDp * (ftYDpi/DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * Inverse of xdp2pixels, also truncated: 25 px at 320 xdpi gives 25 / 320 * 160 = 12.5,
	 * returned as 12.
	 */
	public int pixels2xdp(int intPixels){
		return (int)(intPixels/ftXDpi * DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public int pixels2ydp(int intPixels){
		return (int)(intPixels/ftYDpi * DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public String getLang(){ return strLang; }
	
	public String getDeviceId(){ return strDeviceId; }
	
	/**
	 * One banner, holding the link opened on tap, the image source, how long it stays shown and
	 * the decoded image.
	 */
	public class BannerSet{
		public String strUrl = "";
		public String strImageUrl = "";
		/**
		 * loadBannerData overwrites this with milliseconds, e.g. 10000 when the feed's seconds
		 * field can't be parsed.
		 */
		public int intTimeWaitToNext = 10;
		public Drawable drawImage = null;
	}
	
	/**
	 * Called from the loader thread when getBanner starts a load, or directly on the caller's
	 * thread when cached banners are used.
	 */
	public interface GetBannerCB{
		public void recivedBanner(BannerSet bnS);
		public void onFail(Exception ex);
	}

	/**
	 * Same split as GetBannerCB: recived runs on the caller's thread when text is already in
	 * memory, and on the loader thread after a load.
	 */
	public interface GetStringDataCB{
		public void recived(String strData);
		public void onFail(Exception ex);
	}
	
	/**
	 * Parsed banners and the language they were loaded for; getBanner reuses them only while that
	 * language matches strLang.
	 */
	Vector<BannerSet> vtBannerSet = null;
	String strBannerSetLang = "";
	/**
	 * Puts the index and callback into the map given to MapIOThread, and kickOff reads them back
	 * from it. The feed is fetched conditionally and parsed, every image is downloaded, and the
	 * banner at intIndex modulo the count is delivered.
	 */
	private void loadBannerData(
			final int intIndex, 
			final GetBannerCB cb) {
		Map mpIn = new HashMap();
		mpIn.put("index", intIndex);
		mpIn.put("callback", cb);
		
		MapIOThread mt = new MapIOThread(mpIn){

			@Override
			public Map kickOff(Map mpIn){
				int intIndex = (Integer)(mpIn.get("index"));
				GetBannerCB cb = (GetBannerCB)(mpIn.get("callback"));
				
				try{
					String strUrl = 
					(strLang.equals("zh")? HTTPAPI_BANNER_C: HTTPAPI_BANNER_E).concat("?IMEI=" + getDeviceId());

					try{

						// The body is read together with the validators; the checks below drop the
						// validators when no body is stored, so NetUtil then gets null ETag and
						// Last-Modified.
						String strETag = dataSet.getString(PREFS_DATA_PREFIX_BANNER + PREFS_DATA_MIDFIX_ETAG, null);
						String strLastMod = dataSet.getString(PREFS_DATA_PREFIX_BANNER + PREFS_DATA_MIDFIX_LASTMOD, null);
						String strData = dataSet.getString(PREFS_DATA_PREFIX_BANNER + PREFS_DATA_MIDFIX_DATA, null);
						
						//check integretry
						if(strData == null)
							strETag = null;
						if(strData == null)
							strLastMod = null;
					
						Log.d(getClass().getName(), "loadBannerData api calling, ETag: " + strETag + " LastMod: " + strLastMod);
						
						NetUtil.StringHTTPResult result = NetUtil.getResultExtend(
								strUrl, 
								strETag,
								strLastMod,
								HTTP_TIMEOUT);
						
						// On not-modified the stored body read above is parsed. Otherwise the new
						// body and its validators are written in one commit, which writes
						// synchronously before parsing starts.
						if(result.isNotChanged()){

							Log.d(getClass().getName(), "loadBannerData api not modified, use cache: " + strData);
						}else{
							strData = result.getData();
							Log.d(getClass().getName(), "loadBannerData api return: " + strData);
							
							SharedPreferences.Editor editor = dataSet.edit();
							editor.putString(PREFS_DATA_PREFIX_BANNER + PREFS_DATA_MIDFIX_ETAG, result.getETag());
							editor.putString(PREFS_DATA_PREFIX_BANNER + PREFS_DATA_MIDFIX_LASTMOD, result.getLastModified());
							editor.putString(PREFS_DATA_PREFIX_BANNER + PREFS_DATA_MIDFIX_DATA, strData);
							editor.commit();
						}
						
						// data format: <seconds>$$<image url>|<link url>||...
						String strTimeWait = strData.split("\\$\\$")[0];
						// Example: 5$$a.png|x.html||b.png|y.html gives 5000 ms and two banners; a
						// non-numeric seconds field keeps this 10 000 ms default.
						int intTimeWait = 10 * 1000;
						try{
							intTimeWait = 1000 * Integer.parseInt(strTimeWait);
						} catch (Exception e) {
							
						}
						
						// Entries follow the first $$ and are split on ||, each into image URL and
						// link on |. A body without $$ or an entry without | raises
						// ArrayIndexOutOfBoundsException, which the outer catch passes to onFail.
						String[] strDataList = strData.split("\\$\\$")[1].split("\\|\\|");
						
						Vector<BannerSet> tmpList = new Vector<BannerSet>();
						for(int i = 0; i < strDataList.length; i++){
							String[] strItemList = strDataList[i].split("\\|");
							BannerSet bs = new BannerSet();
							bs.strImageUrl = strItemList[0];
							bs.strUrl = strItemList[1];
							bs.intTimeWaitToNext = intTimeWait;
							// Each image is downloaded and decoded on the worker thread before any
							// callback, so the delivered BannerSet already holds its Drawable.
							InputStream is = NetUtil.getResultInputStream(
									bs.strImageUrl, 
									HTTP_TIMEOUT, null, null);
							bs.drawImage = Drawable.createFromStream(is, "src");
							is.close();
							tmpList.add(bs);
						}
						
						// The cache and its language are replaced only when banners were parsed;
						// with 3 banners, index 7 selects element 7 % 3 = 1.
						if(tmpList.size() > 0){
							vtBannerSet = tmpList;
							strBannerSetLang = strLang;
							cb.recivedBanner(
									vtBannerSet.elementAt(intIndex % vtBannerSet.size()));
						}else{
							cb.onFail(new Exception("no banner found"));
						}
						
					} catch (IllegalStateException e) {
						Log.d(getClass().getName(), "loadBannerData fail", e);
						cb.onFail(e);
					} catch (HttpException e) {
						Log.d(getClass().getName(), "loadBannerData fail", e);
						cb.onFail(e);
					} catch (IOException e) {
						Log.d(getClass().getName(), "loadBannerData fail", e);
						cb.onFail(e);
					}
				}catch(Exception e){
					Log.d(getClass().getName(), "loadBannerData fail", e);
					cb.onFail(e);
				}
				return mpIn;
			}		
		};
		
		mt.start();
	}
	
	/**
	 * Answers synchronously from the cache when it matches the current language and returns false;
	 * otherwise it starts a load and returns true, and the callback arrives later from the loader
	 * thread.
	 */
	public boolean getBanner(int intIndex, GetBannerCB cb){
		boolean boolNewThread = false; //return if new thread started
		//if matched -- calling cb direct and return
		//otherwise load data
		if(vtBannerSet != null && strBannerSetLang.equals(strLang)){
			cb.recivedBanner(
					vtBannerSet.elementAt(intIndex % vtBannerSet.size()));
		}else{
			loadBannerData(intIndex, cb);
			boolNewThread = true;
		}
		
		return boolNewThread;
	}
	
	/**
	 * In-memory highlights text, read by getHotPick and getCurrentHotPickData; it is seeded from
	 * storage when a load starts and replaced by the feed when the load succeeds.
	 */
	String strHotPickData = null;
	private void loadHotPickData(final GetStringDataCB cb) {
		Map mpIn = new HashMap();
		mpIn.put("callback", cb);
		
		// Seeding before the thread starts lets getCurrentHotPickData return the stored text while
		// the request is still running.
		if(strHotPickData == null)
			strHotPickData = dataSet.getString(PREFS_DATA_PREFIX_HIGHLIGHT + PREFS_DATA_MIDFIX_DATA, null);
		
		MapIOThread mt = new MapIOThread(mpIn){

			@Override
			public Map kickOff(Map mpIn){
				
				GetStringDataCB cb = (GetStringDataCB)(mpIn.get("callback"));
				
				try{
					String strUrl = HTTPAPI_HIGHLIGHT + "?IMEI=" + getDeviceId();

					try{
						String strETag = dataSet.getString(PREFS_DATA_PREFIX_HIGHLIGHT + PREFS_DATA_MIDFIX_ETAG, null);
						String strLastMod = dataSet.getString(PREFS_DATA_PREFIX_HIGHLIGHT + PREFS_DATA_MIDFIX_LASTMOD, null);
						String strData = dataSet.getString(PREFS_DATA_PREFIX_HIGHLIGHT + PREFS_DATA_MIDFIX_DATA, null);
						
						//check integretry
						if(strData == null)
							strETag = null;
						if(strData == null)
							strLastMod = null;
					
						Log.d(getClass().getName(), "loadHotPickData api calling, ETag: " + strETag + " LastMod: " + strLastMod);
						
						NetUtil.StringHTTPResult result = NetUtil.getResultExtend(
								strUrl, 
								strETag,
								strLastMod,
								HTTP_TIMEOUT);
						
						// Unlike the banners, this body is kept as raw text: a not-modified reply
						// reuses the stored copy, and a new reply replaces body and validators in
						// one commit.
						if(result.isNotChanged()){

							Log.d(getClass().getName(), "loadHotPickData api not modified, use cache: " + strData.length() + " bytes");
						}else{
							strData = result.getData();
							Log.d(getClass().getName(), "loadHotPickData api return: " + strData.length() + " bytes");
							
							SharedPreferences.Editor editor = dataSet.edit();
							editor.putString(PREFS_DATA_PREFIX_HIGHLIGHT + PREFS_DATA_MIDFIX_ETAG, result.getETag());
							editor.putString(PREFS_DATA_PREFIX_HIGHLIGHT + PREFS_DATA_MIDFIX_LASTMOD, result.getLastModified());
							editor.putString(PREFS_DATA_PREFIX_HIGHLIGHT + PREFS_DATA_MIDFIX_DATA, strData);
							editor.commit();
						}
						
						// If the body ends up null, onFail fires and the in-memory field keeps
						// whatever was seeded from storage.
						if(strData != null){
							strHotPickData = strData;
							cb.recived(strHotPickData);
						}else{
							cb.onFail(new Exception("no data found"));
						}
						
					} catch (IllegalStateException e) {
						Log.d(getClass().getName(), "loadHotPickData fail", e);
						cb.onFail(e);
					} catch (HttpException e) {
						Log.d(getClass().getName(), "loadHotPickData fail", e);
						cb.onFail(e);
					} catch (IOException e) {
						Log.d(getClass().getName(), "loadHotPickData fail", e);
						cb.onFail(e);
					}
				}catch(Exception e){
					Log.d(getClass().getName(), "loadHotPickData fail", e);
					cb.onFail(e);
				}
				return mpIn;
			}		
		};
		
		mt.start();
	}
	
	/**
	 * Returns false after calling cb at once when text is in memory; otherwise it loads and
	 * returns true. Once a load has seeded the field from storage, later calls take the immediate
	 * path even if that network request failed.
	 */
	public boolean getHotPick(GetStringDataCB cb){
		boolean boolNewThread = false; //return if new thread started
		if(strHotPickData == null){
			loadHotPickData(cb);
			boolNewThread = true;
		}else{
			cb.recived(strHotPickData);
		}
		
		return boolNewThread;
	}
	
	/**
	 * Non-blocking accessor for other classes; throws IllegalStateException while no text exists,
	 * which _AbstractDataSet turns into false or an empty string.
	 */
	public String getCurrentHotPickData(){
		if(strHotPickData == null){
			Log.d(getClass().getName(), "getCurrentHotPickData: strHotPickData is null");
			throw new IllegalStateException(
				"strHotPickData do not init yet, you must getHotPick once with Activity");
		}else
			return strHotPickData;
	}
	
	/**
	 * Promotion text shared by getPromotion, getPromotionListAPI and getBranchList; the last two
	 * also seed it from storage themselves, so they work without a network load.
	 */
	String strPromotionData = null;
	/**
	 * Same conditional-fetch flow as loadHotPickData, using the PROMOTION keys.
	 */
	private void loadPromotionData(final GetStringDataCB cb) {
		Map mpIn = new HashMap();
		mpIn.put("callback", cb);
		
		if(strPromotionData == null)
			strPromotionData = dataSet.getString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_DATA, null);
		Log.d(getClass().getName(), "loadPromotionData checking update: " + (strPromotionData == null? "old data missing": "old data exist"));
		
		MapIOThread mt = new MapIOThread(mpIn){

			@Override
			public Map kickOff(Map mpIn){
				Log.d(getClass().getName(), "loadPromotionData thread started");
				GetStringDataCB cb = (GetStringDataCB)(mpIn.get("callback"));
				
				try{
					String strUrl = HTTPAPI_PROMOTION + "?IMEI=" + getDeviceId();

					try{
						String strETag = dataSet.getString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_ETAG, null);
						String strLastMod = dataSet.getString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_LASTMOD, null);
						String strData = dataSet.getString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_DATA, null);
						
						//check integretry
						if(strData == null)
							strETag = null;
						if(strData == null)
							strLastMod = null;
					
						Log.d(getClass().getName(), "loadPromotionData api calling, ETag: " + strETag + " LastMod: " + strLastMod);
						
						NetUtil.StringHTTPResult result = NetUtil.getResultExtend(
								strUrl, 
								strETag,
								strLastMod,
								HTTP_TIMEOUT);
						
						if(result.isNotChanged()){

							Log.d(getClass().getName(), "loadPromotionData api not modified, use cache: " + strData.length() + " bytes");
						}else{
							strData = result.getData();
							Log.d(getClass().getName(), "loadPromotionData api return: " + strData.length() + " bytes");
							
							SharedPreferences.Editor editor = dataSet.edit();
							editor.putString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_ETAG, result.getETag());
							editor.putString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_LASTMOD, result.getLastModified());
							editor.putString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_DATA, strData);
							editor.commit();
						}
						
						if(strData != null){
							strPromotionData = strData;
							cb.recived(strPromotionData);
						}else{
							Log.d(getClass().getName(), "loadPromotionData fail", new Exception("no data found"));
							cb.onFail(new Exception("no data found"));
						}
						
					} catch (IllegalStateException e) {
						Log.d(getClass().getName(), "loadPromotionData fail", e);
						cb.onFail(e);
					} catch (HttpException e) {
						Log.d(getClass().getName(), "loadPromotionData fail", e);
						cb.onFail(e);
					} catch (IOException e) {
						Log.d(getClass().getName(), "loadPromotionData fail", e);
						cb.onFail(e);
					}
				}catch(Exception e){
					Log.d(getClass().getName(), "loadPromotionData fail", e);
					cb.onFail(e);
				}
				return mpIn;
			}		
		};
		
		mt.start();
	}
	
	/**
	 * Same contract as getHotPick: returns false on an immediate answer, and true when a loader
	 * thread was started.
	 */
	public boolean getPromotion(GetStringDataCB cb){
		boolean boolNewThread = false; //return if new thread started
		if(strPromotionData == null) {
            Log.d(getClass().getName(), "getPromotion strPromotionData missing, calling loadPromotionData");
            loadPromotionData(cb);
			boolNewThread = true;
		}else{
            Log.d(getClass().getName(), "getPromotion strPromotionData found, calling loadPromotionData");
            cb.recived(strPromotionData);
		}
		
		return boolNewThread;
	}
	
	public String getCurrentPromotionData(){
		if(strPromotionData == null){
			Log.d(getClass().getName(), "getCurrentPromotionData: strPromotionData is null");
			throw new IllegalStateException(
				"strPromotionData do not init yet, you must getPromotion once with Activity");
		}else
			return strPromotionData;
	}
	
	/**
	 * Checks only the in-memory field, so text that is stored but not yet read does not count.
	 */
	public boolean isPromotionDataExist(){
		return strPromotionData != null;
	}
	
	/**
	 * Keeps records (split on ||, fields on |) whose field 0 equals strCat and field 10 equals
	 * strDistrict, ignoring case; a null filter matches everything. The result is 0|1|<count>||
	 * followed by each kept record and ||, so two matches give 0|1|2||r1||r2||.
	 */
	public String getPromotionListAPI(String strCat, String strDistrict){
		if(strPromotionData == null){
			strPromotionData = dataSet.getString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_DATA, null);
		}
		
		if(strPromotionData != null){
			int intShops = 0;
			StringBuffer strResult = new StringBuffer();
			String[] strDataList = strPromotionData.split("\\|\\|");
			for(int i = 0; i < strDataList.length; i++){
				String[] strDataItemList = strDataList[i].split("\\|");
				// Records with 20 or fewer fields are skipped, so fields 0 and 10 always exist for
				// the checks below.
				if(strDataItemList.length > 20){
					if((strCat == null ||
						strCat != null && strDataItemList[0].toLowerCase().equals(strCat.toLowerCase())) && 
						(strDistrict == null ||
								strDistrict != null && strDataItemList[10].toLowerCase().equals(strDistrict.toLowerCase()))){
						
						strResult.append(strDataList[i]);
						strResult.append("||");
						intShops++;						
					}
				}
			}
			Log.d(getClass().getName(), "getPromotionList found " + intShops + " shops");
			
			return "0|1|" + intShops + "||" + strResult.toString();
					
		}else{
			Log.w(getClass().getName(), "getPromotionList: strPromotionData is " + strPromotionData + ", return 0 shop");
			// With no promotion text known, the same header shape is returned with a count of
			// zero.
			return "0|1|0||";
		}
	}
	
	/**
	 * Returns the raw string of each record that has more than 20 fields and whose field 0 is
	 * Branch in any letter case; returns an empty Vector when no promotion text is known.
	 */
	public Vector<String> getBranchList(){
		if(strPromotionData == null){
			strPromotionData = dataSet.getString(PREFS_DATA_PREFIX_PROMOTION + PREFS_DATA_MIDFIX_DATA, null);
		}
		
		if(strPromotionData != null){

			Vector<String> vtResult = new Vector<String>();
			String[] strDataList = strPromotionData.split("\\|\\|");
			for(int i = 0; i < strDataList.length; i++){
				String[] strDataItemList = strDataList[i].split("\\|");
				if(strDataItemList.length > 20){
					if(strDataItemList[0].toLowerCase().equals("Branch".toLowerCase())){
						vtResult.add(strDataList[i]);
					}
				}
			}
			Log.d(getClass().getName(), "getBranchList found " + vtResult.size() + " shops");
			
			return vtResult;
					
		}else{
			Log.w(getClass().getName(), "getBranchList: strPromotionData is " + strPromotionData + ", return 0 shop");
            return new Vector<String>();
		}
	}}
