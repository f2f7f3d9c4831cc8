package model;

import android.content.Context;

import com.alvoria.mili.activities.circle.ICircleCreate;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.OperationQueue;
import com.alvoria.mili.util.UserOperationItem;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;

import network.RequestOperationItem;

/**
 * Circles near a coordinate, of one type (office, subdistrict, school, or any when null). The
 * first refresh waits for setCoordinate. extra.create_able tells the screen whether to offer
 * creating a circle.
 */
public class CircleList extends SimpleList {

	String type;
	String keyword;
	double lontitude;
	double latitude;
	boolean haveCoordinate;
	double refresh_lontitude, refresh_latitude;
	UserOperationItem location_task;
	private Context context;
	
	public CircleList(String type)
	{
		super();
		this.type = type;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Stores the coordinate and keyword, and releases a refresh that waits for them.
	 */
	public void setCoordinate(double longitude, double latitude, String keyword, int error)
	{
		this.lontitude = longitude;
		this.latitude = latitude;
		this.keyword = keyword;
		haveCoordinate = true;
		
		if (location_task != null) {
			refresh_lontitude = longitude;
			refresh_latitude = latitude;
			location_task.compelete(error);
			location_task = null;
		}
	}
	
	@Override
	protected OperationQueue refresh_operation() {
		OperationQueue task = new OperationQueue();
		RequestOperationItem http_task = new RequestOperationItem(Global.getSharedInstance().multiRequest, null);
		
		if (haveCoordinate == false) {
			location_task = new UserOperationItem();
			task.AddCommand(100, location_task);
			task.AddCommand(0, http_task, 100);
		} else {
			refresh_lontitude = lontitude;
			refresh_latitude = latitude;
			task.AddCommand(0, http_task);
		}
		http_task.listener = this;
		return task;
	}
	
	@Override
	public void command_compelete(com.alvoria.mili.util.OperationItem task) {
		super.command_compelete(task);
		
		if (task.command_id == 0 && context instanceof ICircleCreate) {
			Object extra = JsonHelper.getJsonForKey(JsonHelper.getJsonForKey(refresh_json, "data"), "extra");
			((ICircleCreate)context).changeCreateViewState(JsonHelper.getIntForKey(extra, "create_able", 0) != 0);
		}
	}

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer url = new StringBuffer();
		url.append("/circle/list.json?&accessToken=");
		url.append("&num=35");
		if (type != null) {
			url.append("&type=").append(type);
		}
		if (keyword != null) {
			url.append("&keyword=").append(utils.URLEncode(keyword));
		}
		url.append("&lng=").append(String.valueOf(refresh_lontitude));
		url.append("&lat=").append(String.valueOf(refresh_latitude));
		return url;
	}

	@Override
	protected boolean isRequestPost() {
		return false;
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> form, int page) {
	}

}
