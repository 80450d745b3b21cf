/*
 * Base for screen controllers that hold an Activity and use it to start intents for browsing,
 * dialling, email and SMS, show a simple alert and finish the screen. Language and device ID come
 * from the shared ResourceTaker, so getInstance must have run first.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public abstract class _AbstractViewController {
	protected Activity _selfActivity = null;
	
	public _AbstractViewController(Activity ctx){
		_selfActivity = ctx;
	}
	
	public String getLang(){
		return ResourceTaker.getRunningInstance().getLang();
	}

	public String getDeviceId(){
		return ResourceTaker.getRunningInstance().getDeviceId();
	}
	
	/**
	 * startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for this URI.
	 */
	public void openURL(String strUrl){
		Uri uri = Uri.parse(strUrl);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		_selfActivity.startActivity(it);
	}

	public void callPhone(String strNumber){
		// Strips spaces and their %20 encoding, e.g. 123%20456 789 becomes tel:123456789.
		String url = "tel:" + strNumber.replaceAll("%20", "").replaceAll(" ", "");

	     Log.d(getClass().getName(), "callPhone: " + url);
		 
	     Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	     
	     _selfActivity.startActivity(intent);
	}

	public void sendEMail(String strEMail, String strTitle, String strContent){

	     Log.d(getClass().getName(), "sendEMailer: " + strEMail);
	     
           Intent it=new Intent(Intent.ACTION_SEND);  
           String[] tos={strEMail};  
           it.putExtra(Intent.EXTRA_EMAIL, tos);  
           it.putExtra(Intent.EXTRA_TEXT, strContent);  
           it.putExtra(Intent.EXTRA_SUBJECT, strTitle);  
           // The rfc822 MIME type targets mail apps, and the chooser lets the user pick one each
           // time.
           it.setType("message/rfc822");  
           _selfActivity.startActivity(Intent.createChooser(it, "Choose Email Client"));  
	}

	public void sendSMS(String strMsisdn, String strContent){

  		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + strMsisdn));
  		sendIntent.putExtra("sms_body", strContent);
  		// The explicit class name targets the stock messaging app; when it is absent,
  		// startActivity throws ActivityNotFoundException, handled below.
  		sendIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
  		
  		try {
  			_selfActivity.startActivity(sendIntent);
  		} catch (ActivityNotFoundException e) {
  			// no stock messaging app: any app that takes smsto: links
  			sendIntent.setComponent(null);
  			_selfActivity.startActivity(sendIntent);
  		}
	}
	
	public void alert(String strTitle, String strMessage){
		AlertDialog.Builder alertBldr = new AlertDialog.Builder(_selfActivity);
		alertBldr.setMessage(strMessage);
		alertBldr.setTitle(strTitle);
		alertBldr.show();
	}

	public void closeMe(){
		  _selfActivity.finish();
	}
}
