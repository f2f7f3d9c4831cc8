/*
 * Runs a queue of validation-code requests, one at a time. "start validate" messages queue an
 * entry keyed by id, and validate_tick moves the head into current_validate and fires
 * VALIDATE_START. request_validate_code downloads the entry's image with mask 2, and http_callback
 * stores the bytes and fires VALIDATE_GETCODE. do_validate passes the entered code to RequestQueue
 * or sends a mask-4 request, whose callback posts "validate compelete"; that clears the entry on
 * ok_cancel 0 and moves to the next one.
 */
package model;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;
import network.RequestQueue;

public class Validate extends Widget implements HttpQueueListener
{
	/**
	 * Pending entries in arrival order, each a string dictionary keyed by the KX_ constants, with
	 * the id stored as text.
	 */
	Vector <Dictionary<String,String>> validate_code_all = new Vector<Dictionary<String,String>>();
	Dictionary<String,String> current_validate;
	byte[] pictureData;
	
	public final static int VALIDATE_START				= 0x0;
	public final static int VALIDATE_GETCODE			= 0x1;
	public final static int VALIDATE_COMPELETE			= 0x2;
	
	/**
	 * messageHandler stores the incoming code under KX_RCODE and the incoming rcode under
	 * KX_ACTION, and do_validate reads them back in that order for set_code_and_rcode.
	 */
	private final static String KX_RCODE = "r";
	private final static String KX_ACTION = "u";	
	private final static String KX_ID = "o";
	private final static String KX_IMGURL = "i";

	int connections;
	
	public boolean cancel_validate()
	{
		if(current_validate!=null)
		{
			int id = Integer.parseInt(current_validate.get(KX_ID));
			HttpParameter param = new HttpParameter();
			// Mask 4 selects the completion requests sent by do_validate.
			param.mask = 4;
			Global.getSharedInstance().http.cancel(param);
			// Cleared here without calling validate_tick, so queued entries wait for the next
			// start or completion.
			current_validate = null;
			return RequestQueue.cancel_validate(id);
		}
		return false;
	}

	void dealloc()
	{
		super.dealloc();
		current_validate = null;
		validate_code_all = null;

	}
	
	public boolean do_validate(String code)
	{
		
		if(current_validate!=null)
		{
			int id;
			String rcode = current_validate.get(KX_RCODE);
			String action = current_validate.get(KX_ACTION);
			
			id = Integer.parseInt(current_validate.get(KX_ID));
			
			// A true result from RequestQueue ends the call. Otherwise the mask-4 request's
			// callback completes the entry with ok_cancel 0, and the method returns false.
			if(RequestQueue.set_code_and_rcode(id,code,rcode,action))
				return true;

			HttpParameter param;
			param = new HttpParameter();
			param.mask = 4;
			Global.getSharedInstance().http.get("http://haijiao", (HttpQueueListener)this, param, null, 2, false,false);
			
		}
		
		return false;
	}
	
	public void http_callback(HttpQueue obj,HttpResult result,HttpParameter param,int http_code)
	{
		
		// The mask set when the request was made tells which reply this is: bit 2 for the image,
		// bit 4 for completion.
		if((param.mask&2)!=0)
		{
			if(http_code ==200 && result.resultData!=null)
				pictureData = result.resultData;
			
			// Passes 0 on HTTP 200 and the HTTP code otherwise; after a failure pictureData keeps
			// its previous bytes.
			execute_callback(http_code==200?0:http_code,VALIDATE_GETCODE,null,null);
		}
		else if((param.mask&4)!=0)
			messageHandler("validate compelete",0,0,null);
			
	}
	
	public void http_download_progress(int download,int total,HttpParameter param)
	{
	}
	public void http_upload_progress(int upload,int total,HttpParameter param)
	{
	}
	
	
	protected void messageHandler(String sender,int ok_cancel,int value,Object data[])
	{

		if(sender.equals("start validate"))
		{
			int id = (Integer)data[0];
			String code = (String)data[1];
			String rcode = (String)data[2];
			String url = (String)data[3];
			
			// A new id is queued. A resend for the current id only updates that entry in place,
			// with no tick and no callback.
			if(current_validate==null || id != Integer.parseInt(current_validate.get(KX_ID)))
			{
				Hashtable<String,String> ht;
				int i,total;
			
				ht = new Hashtable<String,String>();
				ht.put(KX_ID, ""+id);
				ht.put(KX_RCODE, code);
				ht.put(KX_ACTION, rcode);
				ht.put(KX_IMGURL, url);
			
				total = validate_code_all.size();
			
				// replace a queued request with the same id instead of queueing it twice
				for(i=0;i<total;i++)
				{
					if(Integer.parseInt(validate_code_all.elementAt(i).get(KX_ID)) == id)
					{
						validate_code_all.setElementAt(ht, i);
						ht = null;
						break;
					}
				}
			
				if(ht!=null)
					validate_code_all.addElement(ht);
			
				validate_tick();
			}
			else
			{
				current_validate.put(KX_RCODE, code);
				current_validate.put(KX_ACTION, rcode);
				current_validate.put(KX_IMGURL, url);
			}
		}
		else if(sender.equals("validate compelete"))
		{
			if(current_validate!=null)
			{
				// Only ok_cancel 0 drops the current entry and advances the queue. Other values
				// keep it for another try, and listeners get the callback either way.
				if(ok_cancel==0)
					current_validate = null;
				
				execute_callback(ok_cancel,VALIDATE_COMPELETE,"verify error",null);
				
				if(ok_cancel==0)
					validate_tick();
			}
		}
	}
	
	public byte[] validate_get_picture_data()
	{
		return pictureData;
	}
	
	public boolean request_validate_code()
	{
		if(current_validate!=null)
		{
			HttpParameter param = new HttpParameter();
			param.mask = 2;
			Global.getSharedInstance().http.get(current_validate.get(KX_IMGURL), (HttpQueueListener)this, param, null, 2, false,false);
			
			return true;
		}

		return false;
	}
	
	public boolean validate_cancel_request(int connection)
	{
		HttpParameter param;
		
		// Only connection 1, the image download, can be cancelled here.
		if(connection==1)
		{
			param = new HttpParameter();
			param.mask = 2;
			Global.getSharedInstance().http.cancel(param);
			return true;
		}
		
		return false;
	}
	
	void validate_tick()
	{
		// Takes the oldest queued entry only when none is current. VALIDATE_START fires whenever
		// an entry is current, so queuing a second id while one is active notifies listeners again
		// about the current one.
		if(current_validate==null && validate_code_all.size()>0)
		{
			current_validate = validate_code_all.elementAt(0);
			validate_code_all.removeElementAt(0);
		}
		
		if(current_validate!=null)
			execute_callback(0,VALIDATE_START,null,null);
	}


}
