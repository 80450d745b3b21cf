/*
 * Wraps a key-value Map with string get and put, and gives subclasses the shared ResourceTaker's
 * highlight and promotion text. Any exception, such as no instance yet or no text loaded, becomes
 * false or an empty string.
 */
package com.evnevo.citibankccoffer;

import java.util.Map;

public abstract class _AbstractDataSet {
	Map data = null;
	_AbstractDataSet(Map dataSet){
		data = dataSet;
	}
	
	/**
	 * Returns an empty string when no map was given, but null for a key the map lacks.
	 */
	public String get(String key){
		if(data != null){
			return (String)(data.get(key));
		}
		else
			return "";
	}
	

	public void put(String key, String value){
		if(data != null){
			data.put(key, value);
		}
			
	}
	
	public boolean isHotPickFromApp(){
		try {
			return ResourceTaker.getRunningInstance().getCurrentHotPickData() != null;
		} catch (Exception e) {
		}
		return false;
	}
	
	public String getHotPickData(){
		String strV = "";
		try {
			strV = ResourceTaker.getRunningInstance().getCurrentHotPickData();
		} catch (Exception e) {
		}
		return strV;
	}
	
	public boolean isPromotionFromApp(){
		try {
			return ResourceTaker.getRunningInstance().isPromotionDataExist();
		} catch (Exception e) {
		}
		return false;
	}
	
	public String getPromotionListAPI(String strCat, String strDistrict){
		String strV = "";
		try {
			strV = ResourceTaker.getRunningInstance().getPromotionListAPI(strCat, strDistrict);
		} catch (Exception e) {
		}
		return strV;
	}
}
