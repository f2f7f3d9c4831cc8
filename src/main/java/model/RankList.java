/*
 * Builds the ranking list request and holds one coordinate that every instance shares through
 * static fields. setCoordinate stores the position. If a location step is waiting in
 * location_task, it also copies the position into the refresh fields, reports USE_COORDINATE
 * through execute_callback, and completes and clears that step. A "force_location" message sets
 * the coordinate with sequence 0, marks it as forced and calls clean(). Requests are GET, and the
 * cache key depends on type.
 */
package model;

import com.alvoria.mili.util.UserOperationItem;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;

import location.LocationData;

public class RankList extends SimpleList {
	String refresh_city;
	double refresh_lontitude, refresh_latitude;
	
	private String city;
	public void setCity(String city) {
		this.city = city;
	}
	
	private int type;
	private boolean nearby = false;
	public boolean isNearby() {
		return nearby;
	}
	
	public void setNearby(boolean bUseNearby) 
	{
		nearby = bUseNearby;
	}
	
	/**
	 * These are static, so a coordinate set on any RankList is seen by every instance and by the
	 * static getters below.
	 */
	static double lontitude;
	static double latitude;
	static boolean haveCoordinate;
	
	static boolean useForceCoordinate;
	
	public static final int USE_COORDINATE = 6;
	
	public static final boolean getHaveCoordinate()
	{
		return haveCoordinate;
	}
	
	public static final double getLatitude()
	{
		return latitude;
	}
	
	public static final double getLontitude()
	{
		return lontitude;
	}
	
	public static final boolean getUseForceCoordinate()
 	{
		return useForceCoordinate;
	}
	
	/**
	 * The refresh_* fields change only while location_task is pending; otherwise only the shared
	 * static coordinate is updated.
	 */
	public void setCoordinate(double lon, double lat, int seq)
	{
		lontitude = lon;
		latitude = lat;
		haveCoordinate = true;
		
		if(location_task != null){

			refresh_latitude= lat;
			refresh_lontitude = lon;
			execute_callback(seq , USE_COORDINATE, null, null);
			
			// The step is cleared after it completes, so a later call only updates the coordinate
			// and does not complete the step a second time.
			location_task.compelete(seq);
			location_task = null;
		}
    }
	
	UserOperationItem location_task;
	
	@Override
	protected StringBuffer getUrl(int i)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/user/rank.json?&accessToken=");
		// The keyword parameter is added only when a city has been set; otherwise the query
		// carries just the token parameter.
		if(city != null)
			sb.append("&keyword="+utils.URLEncode(city));
		
		return sb;
	}
	
	@Override
	protected void setPostFormData(
			Dictionary<String, Object> dataDictionary, int i) {
		
	}
	
	@Override
	protected boolean isRequestPost() {
		return false;
	}
	
	@Override
	protected String getCacheFileKey() {
		// For example, type 0 gives the key "ranklist_0".
		return String.format("ranklist_%d", type);
	}
	
	@Override
	protected void messageHandler(String key, int int1, int int2, Object data)
	{
		
		
		if(key.equals("force_location")){
			
			LocationData ld = (LocationData) data;
			
			setCoordinate( ld.longitude, ld.latitude, 0 );
			useForceCoordinate = true;
			
			clean();

		}
	}
	
	 
}
