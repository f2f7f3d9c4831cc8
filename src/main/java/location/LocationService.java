package location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Vector;

/**
 * The app's one location source, over the Baidu LocationClient. The client runs while at least
 * one listener is registered. Every fix goes to all listeners; a new listener gets the last fix at
 * once.
 */
public class LocationService implements BDLocationListener {
	private LocationClient client;
	private Vector<LocationListener> listeners = new Vector<LocationListener>();
	private LocationData last;
	
	public LocationService(Context context) {
		client = new LocationClient(context);
		client.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(60000);
		client.setLocOption(option);
	}
	
	public void addListener(LocationListener listener) {
		if (listeners.contains(listener))
			return;
		listeners.addElement(listener);
		if (listeners.size() == 1)
			client.start();
		if (last != null)
			listener.LocationChanged(last);
	}
	
	public void removeListener(LocationListener listener) {
		// Stop only when this call really removed the last listener.
		if (listeners.removeElement(listener) && listeners.isEmpty())
			client.stop();
	}
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null)
			return;
		LocationData data = new LocationData();
		data.latitude = location.getLatitude();
		data.longitude = location.getLongitude();
		data.accuracy = location.getRadius();
		data.direction = location.getDerect();
		last = data;
		// A listener may remove itself from its callback, so walk a copy.
		for (LocationListener listener : new Vector<LocationListener>(listeners))
			listener.LocationChanged(data);
	}
	
	@Override
	public void onReceivePoi(BDLocation location) {
	}
}
