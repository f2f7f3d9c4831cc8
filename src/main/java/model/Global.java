/*
 * Holds one lazily built shared instance that owns the request queues, the widget manager, the
 * notification model and two accounts. It also has static helpers that turn second-based
 * timestamps into Chinese display strings. getSharedInstance builds everything on its first call,
 * in dependency order. Vendor status is read from the default shared preferences once and then
 * cached.
 */
package model;

import android.preference.PreferenceManager;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.util.Polling;
import com.alvoria.mili.util.TimerHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import location.LocationService;

import network.HttpQueue;
import network.RequestQueue;

public class Global {
	public Polling polling; 
	public Notification notification;  // 通知模型
	public HttpQueue http;
	public HttpQueue multiHttp;
	public SnsShareManager snsShareManager;
	public Validate validate;
	public RequestQueue singleRequest; 
	public RequestQueue multiRequest;
	public WidgetManager manager;
	public LocationService locationService;
	private Dictionary<String, Account> accounts;
	private static Global instance;
	public static String getDayOffset(long time)
	{
		String timestring = "";
		long now = System.currentTimeMillis() / 1000;
		if (time < now)
			timestring = "已结束";
		else
		{
			// Whole days left are truncated, so 30 hours gives day_off 1 and the tomorrow label,
			// and any value of two or more gets the third label.
			int day_off = (int) ((time - now) / 24 / 3600);
			if (day_off < 1)
				timestring = "今天截止";
			else if (day_off < 2)
				timestring = "明天截止";
			else
				timestring = "3天后截止";
		}
		return timestring;
	}
	public static final Global getSharedInstance()
	{
		if (instance == null)
		{
			instance = new Global();
			// The manager comes first because both accounts and the notification are made through
			// it. The notification is bound to the kx account, so the accounts must exist before
			// it.
			instance.manager = new WidgetManager();
			instance.accounts = new Hashtable<String, Account>();
			WIDGET_UID uid = new WIDGET_UID();
			uid.sid1 = "kx";
			instance.accounts.put("kx",
					(Account) instance.manager.create_widget("model.Account", uid));
			// The same uid object is reused with sid1 changed, which yields the default account
			// stored under the empty key that getDefaultuser returns.
			uid.sid1 = "";
			instance.accounts.put("",
					(Account) instance.manager.create_widget("model.Account", uid));
			WIDGET_UID notification = new WIDGET_UID();
			notification.hAccount = instance.accounts.get("kx");
			instance.notification = (Notification) instance.manager.create_widget("model.Notification", notification);
			
			// singleRequest runs over the queue built with 1, and multiRequest over the one built
			// with 5.
			instance.http = new HttpQueue(1);
			instance.singleRequest = new RequestQueue(instance.http);
			instance.multiHttp = new HttpQueue(5);
			instance.multiRequest = new RequestQueue(instance.multiHttp);
			instance.polling = new Polling();
			instance.snsShareManager = new SnsShareManager();
		}
		return instance;
	}
	public static String getTimeString(long time)
	{
		long now = TimerHelper.guessServerMsTime() / 1000;
		// Elapsed seconds are measured against the guessed server clock. For example, a diff of 90
		// fails the under-a-minute test and gives 1 minute ago, while 7200 gives 2 hours ago.
		double diff = now - time;
		if (diff < 1)
			return "刚刚";
		else if (diff / 60f < 1)
			return ((long)diff) + "秒前";
		else if (diff / 3600 < 1)
			return ((long)(diff / 60f)) + "分钟前";
		else if (diff / 3600 > 1 && diff / 3600 /24  < 1)
			return ((long)(diff / 3600f)) + "小时前";
		Date date = new Date(time * 1000);
		int year = 1900 + date.getYear();
		int month = date.getMonth() + 1;
		int day = date.getDate();
		int hour= date.getHours();
		int minute = date.getMinutes();
		// Between one day and 365 days old, the labels follow elapsed time, not calendar days.
		// Under two days is yesterday, under three is the day before, and anything else shows
		// month and day. Older times get the full date with the year.
		if (diff / 86400 > 1 && diff / 31536000 < 1)
		{
			if (diff / 86400 < 1)
				return String.format("%1$02d:%2$02d", hour, minute);
			else if (diff / 86400 < 2)
				return String.format("昨天 %1$02d:%2$02d", hour, minute);
			else if (diff / 86400 < 3)
				return String.format("前天 %1$02d:%2$02d", hour, minute);
			return String.format("%1$02d月%2$02d日 %3$02d:%4$02d", month, day, hour, minute);
		}
		return String.format("%1$04d年%2$02d月%3$02d日 %4$02d:%5$02d", year, month, day, hour, minute);
	}

	public static String time2DisplayString(long timestamp) {
		Date date = new Date(timestamp * 1000);
		int year = 1900 + date.getYear();
		int month = date.getMonth() + 1;
		int day = date.getDate();
		int hour= date.getHours();
		int minute = date.getMinutes();
		
		Calendar now = Calendar.getInstance();
		// Only the year is compared with now, so dates in the current year drop the year part.
		if(year != now.get(Calendar.YEAR))
			return String.format("%1$d年%2$d月%3$d日 %4$02d:%5$02d", year, month, day, hour, minute);
		else
			return String.format("%1$d月%2$d日 %3$02d:%4$02d", month, day, hour, minute);
	}

	// 根据秒数计算剩余为xx天xx小时xx分xx秒的字符串
	public static String timeLeft2DHMS(long timeStamp) {
		long timeStampNow = TimerHelper.guessServerMsTime() / 1000;
		// Each unit is what remains after the larger ones: 90061 seconds left splits into 1 day, 1
		// hour, 1 minute, 1 second. A past timestamp makes every part non-positive, so it ends in
		// the seconds-only form.
		long timeLeft = timeStamp - timeStampNow;
		long day = timeLeft / 24 / 3600;
		long hour = (timeLeft - 3600 * day * 24) / 3600;
		long min = (timeLeft - 3600 * day * 24 - 3600 * hour) / 60;
		long sec = timeLeft - 3600 * day * 24 - 3600 * hour - 60 * min;
		if (day > 0)
			return String.format(Locale.getDefault(), "%d天%d小时%d分%d秒", day,
					hour, min, sec);
		else if (hour > 0)
			return String.format(Locale.getDefault(), "%d小时%d分%d秒", hour, min,
					sec);
		else if (min > 0)
			return String.format(Locale.getDefault(), "%d分%d秒", min, sec);
		else
			return String.format(Locale.getDefault(), "%d秒", sec);
	}
	public Account getAccount() {
		return accounts.get("kx");
	}
	private String channel;					// 渠道
	/**
	 * -1 means not yet read; isVendor loads the value from preferences once and keeps it.
	 */
	private int is_vendor = -1;
	private int current_region = 0;
	
	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	public int getCurrentRegion() {
		return current_region;
	}
	public Account getDefaultuser() {
		return accounts.get("");
	}
	// 是否是店铺
	public Boolean isVendor()
	{
		if(is_vendor == -1)
			is_vendor = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance).getInt("vendor", 0);
		return is_vendor == 1;
	}
	public void setIsVendor(Boolean vendor)
	{
		is_vendor = vendor ? 1 : 0;
		// commit writes synchronously, keeping the stored preference in step with the cached
		// field.
		PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance).edit().putInt("vendor", is_vendor).commit();
	}
	public void setRegion(int region) {
		current_region = region;
	}
}
