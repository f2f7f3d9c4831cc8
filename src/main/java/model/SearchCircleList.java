/*
 * Searches circles by keyword near a location. When no coordinate is known, refresh_operation
 * queues a location step (id 100) and adds the request (id 0) together with that step's id.
 * setCoordinate later fills the refresh coordinates, replaces the keyword with the address and
 * completes the step. When a coordinate is already known, it is copied straight into the refresh
 * fields. After a response, command_compelete reads data.extra.create_able and hands it to the
 * context when the context implements ICircleCreate.
 */
package model;

import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.activities.circle.ICircleCreate;
import com.alvoria.mili.util.OperationQueue;
import com.alvoria.mili.util.UserOperationItem;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;

import network.RequestOperationItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCircleList extends SimpleList {

	public SearchCircleList(String keyword)
	{
		this.keyword = keyword;
 	}
	
	String keyword;
	
	double lontitude;
	double latitude;
	boolean haveCoordinate;
	
	
	/**
	 * These are the coordinates actually sent in the URL. They are fixed when a refresh is set up,
	 * so changing lontitude/latitude later does not alter that query.
	 */
	double refresh_lontitude, refresh_latitude;
	
	private SimpleActivity context;
	
	public SimpleActivity getContext() {
		return context;
	}

	public void setContext(SimpleActivity context) {
		this.context = context;
	}
	
	/**
	 * The keyword is replaced by the address only while a location step is pending, so a search
	 * started with a known coordinate keeps its own keyword.
	 */
	public void setCoordinate(double longitude, double latitude, String address, int seq)
	{
		this.lontitude = longitude;
		this.latitude = latitude;
		haveCoordinate = true;
		
		if(location_task != null){

			this.refresh_latitude= latitude;
			this.refresh_lontitude= longitude;
			this.keyword = address;

			location_task.compelete(seq);
			location_task = null;
		}
	}
	
	UserOperationItem location_task;
	

	@Override
	protected OperationQueue refresh_operation() {
		
		OperationQueue task = new OperationQueue();

		if(haveCoordinate == false){
			location_task = new UserOperationItem();
			
			task.AddCommand(100, location_task);
		}
		
		RequestOperationItem http_task = null;
		if(isRequestPost())
		http_task = new RequestOperationItem(Global.getSharedInstance().multiRequest, null, null);
		else{
			http_task = new RequestOperationItem(Global.getSharedInstance().multiRequest, null);
		}
			
		if(haveCoordinate == false)
		{
			task.AddCommand(0, http_task, 100);
		}
		else
		{
			refresh_lontitude = lontitude;
			refresh_latitude = latitude;
			task.AddCommand(0, http_task);
		}
		http_task.listener = this;
		
		return task;
	}

	@Override
	public void command_compelete(com.alvoria.mili.util.OperationItem task) {
		// The superclass stores refresh_json first, and the parsing below reads it.
		super.command_compelete(task);
		
		boolean createAble = false;
		try {
			if (task.command_id == 0) 
			{
				JSONObject Json = new JSONObject(refresh_json.toString());
				JSONObject dataJson = Json.getJSONObject("data");
				JSONObject extraJson = dataJson.getJSONObject("extra");
				// A missing key or bad JSON leaves createAble false, so the view is told that
				// creation is not allowed. The same happens after a more-results response (id 1).
				createAble = extraJson.getBoolean("create_able");
			}
			else if (task.command_id == 1)
			{
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		if(context instanceof ICircleCreate)
		{
			((ICircleCreate)context).changeCreateViewState(createAble);
		}
		
		
	}

	@Override
	protected StringBuffer getUrl(int i)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/circle/find.json?&accessToken=");
		sb.append("&num=35");
		
		if(keyword != null)
		{
			sb.append("&keyword=");
			sb.append(utils.URLEncode(keyword));
		}
		
		// The coordinates are always appended, even without a keyword. Before any refresh they are
		// 0.0.
		sb.append("&lng=").append(String.valueOf( refresh_lontitude ));
		sb.append("&lat=").append(String.valueOf( refresh_latitude ));
		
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
	
}
