/*
 * Builds the discovery listing request, a paged GET whose URL carries the list type, the distance
 * filter, a resume offset and, once known, a coordinate. The coordinate lives in static fields
 * shared by every instance. refresh_operation either queues a placeholder location task that
 * setCoordinate later completes, or snapshots the stored coordinate and city at once. Either way
 * the snapshot lands in the refresh_ fields that getUrl reads, and listeners get USE_COORDINATE. A
 * forced location from the message handler replaces the coordinate and clears the list.
 */
package model;

import android.annotation.SuppressLint;

import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.OperationQueue;
import com.alvoria.mili.util.UserOperationItem;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;

import location.LocationData;

import network.RequestOperationItem;

@SuppressLint("DefaultLocale")
public class DiscoveryList extends SimpleList {
	public final static int ALL_DISTANCE = 0;
	public final static int NEAR_BY_DISTANCE = 3000;
	public final static int SAME_CITY_DISTANCE = 50000;
	/**
	 * Callback code sent to listeners whenever a coordinate is taken for a refresh.
	 */
	public final static int USE_COORDINATE = 6;
	private int type;
	private int nearby = ALL_DISTANCE;
	private String city;	
	/**
	 * Placeholder step the request waits on while no coordinate is known; setCoordinate completes
	 * it and clears it to null.
	 */
	UserOperationItem location_task;
	String refresh_city;
	double refresh_latitude;
	double refresh_lontitude;
	/**
	 * Static, so once any instance gets a coordinate, every other instance skips the location wait
	 * on its next refresh.
	 */
	static double lontitude;
	static double latitude;
	static boolean haveCoordinate;
	static boolean useForceCoordinate;

	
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
	
	public DiscoveryList(int type)
	{
		super();
		this.type = type;
		// The cache is loaded only after type is set, because the cache key is built from it.
		load_cache();
	}

	@Override
	public void command_compelete(com.alvoria.mili.util.OperationItem item) {
		super.command_compelete(item);
		Object data = JsonHelper.getJsonForKey(((RequestOperationItem)item).json, "data");
		extra = JsonHelper.getJsonForKey(data, "extra");
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	protected String getCacheFileKey() {
		return String.format("discovery_list_%d", type);
	}

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer buf = new StringBuffer();
		buf.append("/object/find.json?with_city=1&accessToken=&num=20");
		buf.append("&type=");
		buf.append(String.valueOf(type));
		buf.append("&nearby=");
		buf.append(String.valueOf(nearby));
		// On page 1 the list resumes from the offset in the previous response's extra; a missing
		// or zero offset adds no start parameter.
		if (extra != null && page == 1 && JsonHelper.getIntForKey(extra, "offset", 0) > 0)
		{
			buf.append("&start=");
			buf.append(String.valueOf(JsonHelper.getIntForKey(extra, "offset", 0)));
		}
		if (haveCoordinate)
		{
			buf.append("&location=");
			// Sends the snapshotted refresh_ longitude and then latitude inside a pre-encoded
			// wrapper, not the live static values.
			buf.append("%7B+%22x%22%3A+%22");
			buf.append(String.valueOf(refresh_lontitude));
			buf.append("%22%2C+%22y%22%3A+%22");
			buf.append(String.valueOf(refresh_latitude));
			buf.append("%22+%7D");			
		}
		if (type == 4 && refresh_city != null)
		{
			buf.append("&keyword=");
			buf.append(utils.URLEncode(refresh_city));
		}
		return buf;
	}

	public boolean isNearby() {
		// Any value under SAME_CITY_DISTANCE counts, so NEAR_BY_DISTANCE and ALL_DISTANCE (0) both
		// return true.
		return nearby < SAME_CITY_DISTANCE;
	}

	@Override
	protected boolean isRequestPost() {
		return false;
	}

	@Override
	protected void messageHandler(String action, int result, int arg,
			Object obj) {
		if (action.equals("force_location"))
		{
			LocationData loc = (LocationData)obj;
			setCoordinate(loc.longitude, loc.latitude, 0);
			useForceCoordinate = true;
			clean();
		}
	}

	@Override
	protected OperationQueue refresh_operation() {
		OperationQueue queue = new OperationQueue();
		if (!haveCoordinate) {
			location_task = new UserOperationItem();
			queue.AddCommand(100, location_task);
		}
		RequestOperationItem item;
		if (isRequestPost())
			item = new RequestOperationItem(
					Global.getSharedInstance().multiRequest, null, null);
		else
			item = new RequestOperationItem(
					Global.getSharedInstance().multiRequest, null);

		// With no coordinate, the request is queued behind step 100 and runs only after
		// setCoordinate completes location_task.
		if (!haveCoordinate)
			queue.AddCommand(0, item, 100); // 依赖于100
		else {
			refresh_lontitude = lontitude;
			refresh_latitude = latitude;
			refresh_city = city;
			execute_callback(0, USE_COORDINATE, null, null);
			queue.AddCommand(0, item);
		}
		item.listener = this;
		return queue;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCoordinate(double lon, double lat, int error) {
		lontitude = lon;
		latitude = lat;
		haveCoordinate = true;
		// Only a refresh that is waiting for a location gets a snapshot and callback here; the
		// error code goes to both the listeners and the task.
		if (location_task != null) {
			refresh_latitude = latitude;
			refresh_lontitude = lontitude;
			execute_callback(error, USE_COORDINATE, null, null);
			location_task.compelete(error);
			location_task = null;
		}
	}

	public void setNearby(int state) {
		this.nearby = state;
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> mForms, int page) {
	}
}
