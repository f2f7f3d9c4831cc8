/*
 * Keeps widgets in the item list inherited from OBJECT_LIST_MANAGER and hands out shared instances
 * keyed by class name and WIDGET_UID. create_widget returns a retained existing match or builds a
 * new widget by reflection. It passes uid fields to the first public constructor and publishes the
 * type and uid through Widget's static construct values around that call. board_cast_message sends
 * a message to every widget that matches an optional type and uid. compare_uid fills in missing
 * accounts before comparing.
 */
package model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

public class WidgetManager extends OBJECT_LIST_MANAGER 
{
	
	private static boolean compare_uid(WIDGET_UID uid1,WIDGET_UID uid2)
	{
		boolean same;
		
		// Covers the same object and the case where both are null.
		if(uid1==uid2)
			return true;
		
		// Works on copies so that filling in defaults leaves the callers' objects unchanged;
		// copying null gives an empty uid.
		uid1 = new WIDGET_UID(uid1);
		uid2 = new WIDGET_UID(uid2);
			
		// A missing account becomes the current account, or the default user if there is no
		// current account or it has no access token. A uid with no account therefore matches one
		// that holds the current account.
		if(uid1.hAccount==null)
		{
			uid1.hAccount = Global.getSharedInstance().getAccount();
			if(uid1.hAccount==null || uid1.hAccount.getAccess_token()==null)
				uid1.hAccount = Global.getSharedInstance().getDefaultuser();
		}


		if(uid2.hAccount==null)
		{
			uid2.hAccount = Global.getSharedInstance().getAccount();
			if(uid2.hAccount==null || uid2.hAccount.getAccess_token()==null)
				uid2.hAccount = Global.getSharedInstance().getDefaultuser();
		}

		// sid1 values match when both are null or the strings are equal; the first two terms
		// reject a pair where only one is null.
		same = (uid1.sid1 !=null ||uid2.sid1 ==null) &&(uid1.sid1 ==null ||uid2.sid1 !=null) &&
			   (uid1.sid1 ==null ||uid1.sid1.equals(uid2.sid1));

		// Accounts are compared by reference, not by content.
		same &= uid1.uid == uid2.uid && uid1.cid == uid2.cid && uid1.uid1 == uid2.uid1 && uid1.uid2== uid2.uid2 && uid1.uid3 == uid2.uid3 && uid1.hAccount == uid2.hAccount;
			
		uid1.hAccount = null;
		uid1.obj = null;
		uid1.sid1 = null;
		
		uid2.hAccount = null;
		uid2.obj = null;
		uid2.sid1 = null;
		
		return same;
	}
	
	public void board_cast_message(String type,WIDGET_UID uid,String sender,int ok_cancel,int value,Object data)
	{
		
		Widget obj1 = (Widget)this.items.next;
		
		while(obj1!=null)
		{
			// The next widget is read before the handler runs, so the walk does not rely on obj1's
			// link after the call.
			Widget obj2 = (Widget)obj1.next;
				if((type==null||type.equals(obj1.type)) &&
				   (uid==null||compare_uid(obj1.uid,uid)))
			{
				obj1.retain();
				obj1.messageHandler(sender,ok_cancel,value,data);
				obj1.release();
			}
			obj1 = obj2;
		}
	}
	

	public Widget create_widget(Class<?> class_widget,WIDGET_UID uid)
	{
		return create_widget(class_widget.getName(),uid);
	}

	public Widget create_widget(String type,WIDGET_UID uid)
	{
		Widget obj = null,r;
		
		
		r = (Widget)items.next;
		while(r!=null)
		{
			// An existing match is returned with one more retain, which the caller owns.
			if(r.type.equals(type) && compare_uid(r.uid,uid))
			{
				return (Widget)r.retain();
			}
			r = (Widget)r.next;
		}
		
		// Saves the current construct values and restores them after construction, so the static
		// state is put back even when construction fails.
		WIDGET_UID old_uid = Widget.get_widget_construct_uid();
		String old_type = Widget.get_widget_construct_type();
		
		uid = new WIDGET_UID(uid);
		
		if(uid.hAccount==null)
		{
			uid.hAccount = Global.getSharedInstance().getAccount();
			if(uid.hAccount==null || uid.hAccount.getAccess_token()==null)
				uid.hAccount = Global.getSharedInstance().getDefaultuser();
		}

		Widget.set_widget_construct_uid(uid,type);
		
		try 
		{
			@SuppressWarnings("unchecked")
			Class<Widget> class_widget = (Class<Widget>)Class.forName(type);
			Constructor<Widget> c[] = (Constructor<Widget> [])class_widget.getConstructors();
			
			if(c.length>0)
			{
				// Maps the constructor's parameters by type: a String gets sid1, ints get uid1,
				// uid2 and uid3 in order, longs get uid then cid, and everything else gets null.
				// Example: a constructor (long user_id, int type) receives uid.uid and uid.uid1.
				Type p[] = c[0].getGenericParameterTypes();
				Object param[] = new Object[p.length];
				int i,my_int=0,my_long=0;;
			
				for(i=0;i<param.length;i++)
				{
					if(p[i] == String.class)
						param[i] = uid.sid1;
					else if(p[i] == int.class)
					{
						if(my_int == 0)
							param[i] = uid.uid1;
						else if(my_int ==1)
							param[i] = uid.uid2;
						else if(my_int ==2)
							param[i] = uid.uid3;
						my_int++;
					}
					else if(p[i] == long.class)
					{
						if(my_long == 0)
							param[i] = uid.uid;
						else if(my_long ==1)
							param[i] = uid.cid;
						my_long++;
					}
					else 
						param[i] = null;
			   }
			
				obj = c[0].newInstance(param);
				
				assert obj.type!=null: "must retain the type";
				assert obj.uid!=null: "must retain the type";
				
			}
		} 
		catch (Exception e)
		{
			// Any reflection or constructor failure is printed and leaves obj null, so the method
			// returns null after restoring the construct values.
			e.printStackTrace();
			
		}
		
			

		Widget.set_widget_construct_uid(old_uid,old_type);

		if(obj==null)
			return null;

		// The new widget joins the list and is returned retained, the same as an existing match.
		add_item(obj);
		return (Widget)obj.retain();
	}

	
	/**
	 * Same match rule as create_widget, but returns the widget without retaining it and never
	 * creates one.
	 */
	public Widget find_widget(String type,WIDGET_UID uid)
	{
		Widget r;
		
		r = (Widget)items.next;
		while(r!=null)
		{
			if(r.type.equals(type) && compare_uid(r.uid,uid))
			{
				return r;
			}
			r = (Widget)r.next;
		}
	
		return null;
	}
	
}
