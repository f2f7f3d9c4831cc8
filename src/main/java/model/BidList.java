package model;

import java.util.Dictionary;

/**
 * Bids on one item, newest first. extra carries current_price, finished and the seller's
 * user_info. Built by BidlistActivity with uid = object id, cid = owner id, uid1 = stock.
 */
public class BidList extends SimpleList {

	long object_id;
	long user_id;
	int stock;
	
	public BidList(long object_id, long user_id, int stock)
	{
		super();
		this.object_id = object_id;
		this.user_id = user_id;
		this.stock = stock;
	}
	
	public long getObjId() {
		return object_id;
	}
	
	public long getUid() {
		return user_id;
	}
	
	public int getStock() {
		return stock;
	}
	
	public boolean isMultiSell() {
		return stock > 1;
	}
	
	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer url = new StringBuffer();
		url.append("/object/bid_list.json?&accessToken=");
		url.append("&num=20");
		url.append("&object_id=").append(object_id);
		url.append("&user_id=").append(user_id);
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
