/*
 * Keeps one item's detail JSON in step with events from elsewhere in the app. Follow and unfollow
 * results adjust the follow flag and count, and object pushes either replace the bid list or ask
 * the screen to reload. refresh_operation fetches the detail for the item and user ids given at
 * construction. Listeners get OPERATION_ codes, with 0 for success and -100 when a follow action
 * failed.
 */
package model;

import com.alvoria.mili.util.JsonHelper;

import network.SimpleRequestOperationQueue;

public class ItemInfo extends SimpleWidget {
	long object_id;
	long user_id;
	
	/**
	 * Operation codes passed as the second argument of execute_callback.
	 */
	public static final int OPERATION_FOLLOW_CHANGED = 2;
	public static final int OPERATION_BID_LIST_CHANGE = 3;
	public static final int OPERATION_NEED_REFRESH = 4;
	public static final int OPERATION_COMMENT_CHANGED = 5;
	
	public static final int ITEM_STATUS_NORMAL = 1;					// 正常
	public static final int ITEM_STATUS_AGREE_APPEL = 8;
	public static final int ITEM_STATUS_RECEIPET_UNAPPEL = 3;
	public static final int ITEM_STATUS_RECEIPET_REFUSE = 9;
	public static final int ITEM_STATUS_RECEIPET_APPEL = 4;
	public static final int ITEM_STATUS_RECEIPET_CANCEL_APPEL = 5;
	public static final int ITEM_STATUS_UNRECEIPET_APPEL = 6;
	public static final int ITEM_STATUS_UNRECEIPET_CANCEL_APPEL = 7;
	public static final int ITEM_STATUS_UNKNOW = 0;					// 未知
	public static final int ITEM_STATUS_UNRECEIPT_UNAPPEL = 2;
	
	
	public static final String distances[] = {"任意范围可拍", "同城可拍", "3千米内可拍", "1千米内可拍", "500米内可拍"};

	public static final String delivery_type[] = {"见面交付", "邮寄快递", "卖家送货", "买家自取", "卖家包邮", "快递到付"};
	
	public ItemInfo(long item_id, long uid)
	{
		super();
		object_id = item_id;
		user_id = uid;
	}
	@Override
	protected String getCacheFileKey() {
		return null;
	}

	@Override
	protected void messageHandler(String action, int result, int arg,
			Object obj) {
		if (action.equals("follow_item"))
		{
			long object_id = ((Long) (obj)).longValue();
			// Events for other items are ignored. The flag and count change only when result is 1,
			// so a failure leaves data untouched.
			if (this.object_id == object_id)
			{
				if (result == 1)
				{
					JsonHelper.setIntForKey(data, "is_followed", 1);
					JsonHelper.setIntForKey(data, "follow_num", JsonHelper.getIntForKey(data, "follow_num", 0) + 1);
					execute_callback(0, OPERATION_FOLLOW_CHANGED, null, null);
				}
				else
					execute_callback(-100, OPERATION_FOLLOW_CHANGED, null, null);
			}
		}
		else if (action.equals("unfollow_item"))
		{
			long object_id = ((Long) (obj)).longValue();
			if (this.object_id == object_id)
			{
				if (result == 1)
				{
					JsonHelper.setIntForKey(data, "is_followed", 0);
					JsonHelper.setIntForKey(data, "follow_num", JsonHelper.getIntForKey(data, "follow_num", 0) - 1);
					execute_callback(0, OPERATION_FOLLOW_CHANGED, null, null);
				}
				else
					execute_callback(-100, OPERATION_FOLLOW_CHANGED, null, null);
			}
		}
		else if (action.equals("mo.mili.object"))
		{
			// A push whose bid_info is reported as type 3 replaces the bid data; otherwise a
			// status of that type only signals a reload.
			if (JsonHelper.getTypeForKey(obj, "bid_info") == 3)
			{
				if (JsonHelper.getLongForKey(obj, "object_id", 0) == object_id)
				{
					Object bid_info = JsonHelper.getJsonForKey(obj, "bid_info");
					Object list = JsonHelper.getJsonForKey(bid_info, "list");
					Object extra_list = JsonHelper.getJsonForKey(bid_info, "extra_list");
					// extra_list entries are appended onto list, so the stored bid_list holds
					// both. bid_price is then read from the first entry, defaulting to 0.
					if (extra_list != null && JsonHelper.getCount(extra_list) > 0)
					{
						for (int i = 0; i < JsonHelper.getCount(extra_list); i++)
						{
							JsonHelper.addObjectToArray(JsonHelper.getJsonForIndex(extra_list, i), list);
						}
					}
					JsonHelper.setJsonForKey(data, "bid_list", list);
					JsonHelper.setIntForKey(data, "bid_num", JsonHelper.getIntForKey(bid_info, "num", 0));
					JsonHelper.setIntForKey(data, "bid_price", JsonHelper.getIntForKey(JsonHelper.getJsonForIndex(list, 0), "bid_price", 0));
					execute_callback(0, OPERATION_BID_LIST_CHANGE, null, null);
				}
			}
			else if (JsonHelper.getTypeForKey(obj, "status") == 3)			// 需要刷新
			{
				if (JsonHelper.getLongForKey(obj, "object_id", 0) == object_id)
				{
					execute_callback(0, OPERATION_NEED_REFRESH, null, null);
				}
			}
		}
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		// Both ids are sent on every request, along with flags for rich-text and paginated
		// comments.
		String purl = "/object/info.json?object_id="
			+ object_id
			+ "&comment_rich_text=1&comment_with_pagination=1&user_id="
			+ user_id + "&accessToken=";
		SimpleRequestOperationQueue queue = new SimpleRequestOperationQueue(purl); 
		return queue;
	}
}
