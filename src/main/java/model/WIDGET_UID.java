/*
 * Identifies a widget instance by account, string id, two longs and three ints. The copy
 * constructor copies every field except obj; a null source leaves all fields null or zero.
 */
package model;

public class WIDGET_UID
{
	public Account				hAccount;
	public Object				obj;
	public String				sid1;
	public long					uid;
	public long					cid;
	public int					uid1,uid2,uid3;

	public WIDGET_UID()
	{
		
	}
	
	public WIDGET_UID(WIDGET_UID uid)
	{
		if(uid!=null)
		{
			hAccount = uid.hAccount;
			sid1 = uid.sid1;
			this.uid = uid.uid;
			this.cid = uid.cid;
			this.uid1 = uid.uid1;
			this.uid2 = uid.uid2;
			this.uid3 = uid.uid3;
			
		}
	}
}
