/*
 * Base class for model objects that report events to registered WidgetListeners through
 * execute_callback and take messages through messageHandler. Removing a listener is deferred
 * during a callback loop: remove_listener only flags the entry, and execute_callback skips flagged
 * entries and purges them after the loop, so a listener may remove itself from inside its
 * callback. The constructor reads its type and uid from static values that WidgetManager sets just
 * before building a widget by reflection.
 */
package model;

import java.util.Vector;

public class Widget extends OBJECT_LIST_ITEM
{
	/**
	 * Flag bit marking a listener entry as removed but not yet purged.
	 */
	final private static int LISTENER_MASK_REMOVE	= 0x01;
	
	public final static int ERROR_UNKNOW				= -100;
	public final static int ERROR_NETWORK_UNKOWN			= -1;
	public final static int ERROR_SUCCESSFULL			= 0;
	public final static int ERROR_SYSTEM_OUT_OF_MEMORY	= 1000;
	public final static int ERROR_CAN_NOT_COMMENT = 1001;
	public final static int ERROR_LOGOUT_CLEAN_MEMORY	= 1002;
	public final static int ERROR_LOGIN_FAIL			= 1003;
	public final static int ERROR_INVALID_ACCESS_TOKEN	= 1004;
		
	public final static int ERROR_CANCEL = 1;//取消
	public final static int ERROR_NOT_INVITED = 200901;//未授权，授权后才能进入
	public final static int ERROR_ACCOUNT_BLOCKED = 200902;
	public final static int ERROR_PASSWORD_ACCOUNT_WRONG = 200900;
	public final static int ERROR_NEED_REFRESH_TOKEN = 100115;
	public final static int ERROR_CAPTCHA_EMPTY = 900002;
	public final static int ERROR_CAPTCHA_WRONG = 900003;
	public final static int ERROR_LOCATION_DISABLE = 900004;
	public final static int ERROR_LOCATION_UPDATE_ERROR_SYSTEM = 900005;
	public final static int ERROR_SETTING_NOBIND = 201501;// 此账号未绑定
	
	public final static int ERROR_ALBUM_NOT_EXIST = 200106;//不存在相册
	public final static int ERROR_ALBUM_PERMISSION_DENINE = 200108;//相册权限不足
	
	public final static int ERROR_PIN_NOT_EXST = 200202;//不存在该里迹
	public final static int ERROR_PIN_PERMISSION_DENINE = 200203;//该里迹是私密的，需要关注或者同城
	public final static int ERROR_ACCOUND_DELETE = 200903;//账户已删除
	public final static int ERROR_ACCOUNT_NOT_COMPILISH = 200904;//账户未登录,先登录后才能进入
	
	public final static int NO_CONNECT_TO_RECHIEVE_DATA = 0;
	public final static int NO_CONNECT_TO_RECHIEVE_DATA_WITH_NETWORK_ERROR = 1;
	public final static int DATA_DELETED = 4;
	public final static int HAVE_DATA = 3;
	public final static int NO_PERMISSION = 5;
	public final static int EMPTY = 2;
		
	/**
	 * Static values shared by all widgets, read by widget_construct when a widget is constructed.
	 */
	private static String				c_type;
	private static WIDGET_UID			c_uid;
	
	protected WIDGET_UID				uid;
	protected String					type;
	/**
	 * True only while execute_callback is walking the listeners; remove_listener checks it to
	 * avoid shifting entries mid-loop.
	 */
	boolean								bCallBack	= false;
	Vector <listener>					listener;
	int									num_listener;
	

	class listener	
	{
		WidgetListener	listener;
		int				listener_mask;
	};
	
	public Widget()
	{
		listener = new Vector<listener>();
		num_listener = 0;
		widget_construct();
	}
	
	private void clean_listener()
	{
		int i;
		

		// Steps back after each removal because removeElementAt shifts later entries down one
		// place.
		for(i=0;i<listener.size();i++)
		{
			if((listener.elementAt(i).listener_mask & LISTENER_MASK_REMOVE) !=0)
			{
				listener.removeElementAt(i);
				i--;
			}
		}
	}

	static String get_widget_construct_type()
	{
		return c_type;
	}
	
	static WIDGET_UID get_widget_construct_uid()
	{
		return c_uid;
	}
	
	static void set_widget_construct_uid(WIDGET_UID uid,String type)
	{
		c_uid = uid;
		c_type = type;
	}
	
	/**
	 * No duplicate check: a listener added twice is called twice, and remove_listener flags only
	 * its first entry.
	 */
	public void add_listener(WidgetListener cb)
	{
		listener item;
		
		if(cb!=null)
		{
			item = new listener();
			item.listener = cb;
			this.listener.addElement(item);
		}
		
	}
	
	void dealloc()
	{
		super.dealloc();
		listener.removeAllElements();
		num_listener = 0;
		
				
		// Clears the widget's own uid copy made in widget_construct, so the manager's uid object
		// is not affected.
		if(uid!=null)
		{
			uid.hAccount = null;
			uid.obj = null;
			uid.sid1 = null;
			uid = null;
		}
	}
	

	public void execute_callback(int ok_cancel,int value,String returndata,Object param[])
	{
		int i;
		
		bCallBack = true;
		// The size is read again on every pass, so listeners added during a callback are also
		// called in this loop.
		for(i=0; i<listener.size(); i++)
		{
			listener item = listener.elementAt(i);
			
			if((item.listener_mask & LISTENER_MASK_REMOVE) ==0)
				item.listener.widgetCallback(this,ok_cancel,value,returndata,param);
		}
		
		bCallBack = false;
		clean_listener();
	}

	/**
	 * Flagged entries count as not registered even before they are purged.
	 */
	public boolean is_listener(WidgetListener cb)
	{
		int i;
		

		for(i=0;i<listener.size();i++)
			if(listener.elementAt(i).listener==cb)
				if((listener.elementAt(i).listener_mask&LISTENER_MASK_REMOVE)==0)
					return true;
		
		return false;
	}
	
	protected void messageHandler(String sender,int ok_cancel,int value,Object data)
	{
	}

	public void remove_listener(WidgetListener cb)
	{
		int i;
		boolean remove=false;
		
		if(cb != null)
		{
			for(i=0;i < listener.size(); i++)
			{
				if( listener.elementAt(i).listener ==cb)
				{
					listener.elementAt(i).listener_mask |= LISTENER_MASK_REMOVE;
					remove = true;
					break;
				}
			}

			// While a callback loop runs, the entry stays in place and is purged by
			// execute_callback when the loop ends.
			if(remove && !bCallBack)
				clean_listener();
		}
	}

	public void send_message(String sender,int ok_cancel,int value,Object data[])
	{
		messageHandler(sender,ok_cancel,value,data);
	}
	
	
	void widget_construct()
	{
		// Copies the static uid so later changes to the manager's object do not reach this widget.
		type = c_type;
		uid = new WIDGET_UID(c_uid);
	}

}
