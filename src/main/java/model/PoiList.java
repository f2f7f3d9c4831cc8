/*
 * Loads points of interest near a coordinate as a GET request for up to 35 items.
 * refresh_operation builds the queue, getUrl adds the type and the coordinate, and setCoordinate
 * supplies the location and releases a refresh that was waiting for it.
 */
package model;

import com.alvoria.mili.util.OperationQueue;
import com.alvoria.mili.util.UserOperationItem;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;

import network.RequestOperationItem;

public class PoiList extends SimpleList 
{	
	boolean haveCoordinate;
	double lontitude,latitude;
	/**
	 * The values getUrl sends, copied from lontitude and latitude when a refresh starts with a
	 * coordinate or when its wait for location ends.
	 */
	double refresh_lontitude,refresh_latitude;
	UserOperationItem location_task;
	String type;
	
	public PoiList(String type)
	{
		this.type = type;
	}
	
	@Override
	protected boolean isRequestPost() {
		return false;
	}
	@Override
	protected void setPostFormData(Dictionary<String, Object> form,int lastObjectIndex)
	{
	}
	
	@Override
	protected OperationQueue refresh_operation() {
		OperationQueue t = new OperationQueue();
        // without a coordinate the request waits for the location step (command 100)
        if(haveCoordinate == false){
        	location_task  = new UserOperationItem();
        	t.AddCommand(100, location_task);
        }
        RequestOperationItem item;
		if( isRequestPost() ) item = new RequestOperationItem(Global.getSharedInstance().multiRequest, null, null);
		else item = new RequestOperationItem(Global.getSharedInstance().multiRequest, null);
        if(haveCoordinate == false){
        	t.AddCommand(0 , item , 100);
        }else{
        	refresh_lontitude = lontitude;
        	refresh_latitude = latitude;
        	t.AddCommand(0 ,item);
        }
        item.listener = this;
        return t;
	}
	
	@Override
	protected StringBuffer getUrl(int lastObjectIndex) {
		StringBuffer url = new StringBuffer();
		url.append("/lbs/poi_list.json?&accessToken=&num=35");
		if (type != null){
			url.append("&type=");
			url.append(utils.URLEncode(type));
		}
		
		// x carries the longitude and y the latitude, e.g. &x=116.4&y=39.9.
		if(haveCoordinate){
			url.append("&x=");
			url.append(refresh_lontitude);
			url.append("&y=");
			url.append(refresh_latitude);
		}
		return url;
	}
	
	public void setCoordinate(double lon, double lat, int seq)
	{
		lontitude = lon;
		latitude = lat;
		haveCoordinate = true;
		// location_task is set only while a refresh waits for a location. The values are copied
		// before completing it so the waiting request uses them, and the task is dropped so it
		// completes only once.
		if (location_task != null)
		{
			refresh_latitude = latitude;
			refresh_lontitude = lontitude;
			location_task.compelete(seq);
			location_task = null;
		}
	}
}
