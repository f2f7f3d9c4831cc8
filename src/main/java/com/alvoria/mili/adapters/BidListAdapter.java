/*
 * Binds a pull-to-refresh list of bids on one object (the BidList model), picking one of two row
 * layouts per row and wiring the actions those rows offer. cellForRow sends rows to cellForSeller
 * only when the sale is finished, the signed-in account owns the object and it is a multi-sell;
 * every other row goes to cellForOther. Seller rows get a command pad. setCommandPadItemJson first
 * writes seller_info and object_id into the row JSON and tags each button with it.
 * setWinStateForMe then decides which buttons show. Each click handler reads the tag back and
 * opens a rating dialog or a chat, or posts to the agree_retrieve endpoint and refreshes the
 * BidlistActivity host.
 */
package com.alvoria.mili.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.ugc.BidlistActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.chat.chatting.ActivityChatting;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;

import model.BidList;
import model.Global;
import model.ObjectList;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import ugc.EvaluateDialog;

public class BidListAdapter extends SimpleAdapter {
	/**
	 * Used for resources, dialogs and starting activities. The network callbacks also cast it to
	 * BidlistActivity to refresh the list.
	 */
	private Context context;

	/**
	 * Sets hide_footer_view on the base adapter and installs the row click handler, which opens
	 * the bidder's profile.
	 */
	public BidListAdapter(Context context,ObjectList dataList,PullToRefreshListView listView) {
		super(context,dataList,listView);
		this.context=context;
		hide_footer_view=true;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// List positions run one ahead of the data index here, so tapping position 3 reads
				// item 2. The null check skips positions with no matching item.
				Object jsonItem = getItemJson(postion-1);
				if (jsonItem != null) {
					toPerson(jsonItem);
				}
			}
			
		});
	}

	//竞价
	private View cellForOther(int position, View convertView, ViewGroup parent, Object jsonItem,int flag){
		// Views are looked up once, when the cell is first inflated, and cached in the tag. A
		// recycled convertView reuses that holder, so every field below must be reset on each
		// bind.
		BidListHolder holder;
		if(convertView==null){
			holder = new BidListHolder();
			convertView = mInflater.inflate(R.layout.bidlist_cell_new, null);
			holder.leftLayout = (ViewGroup) convertView.findViewById(R.id.bidlist_user_imageView);
			holder.logo = (URLImageView) holder.leftLayout.findViewById(R.id.message_left_urlimage);
			holder.name = (TextView) convertView.findViewById(R.id.bidlist_name_textView);
			holder.des = (TextView) convertView.findViewById(R.id.bidlist_user_description_textView);
			holder.time = (TextView) convertView.findViewById(R.id.bidlist_time_textView);
			holder.money = (TextView) convertView.findViewById(R.id.bidlist_mili_num_textView);
			holder.num = (TextView) convertView.findViewById(R.id.bidlist_bid_num);
			holder.ruweiIcon = (ImageView) convertView.findViewById(R.id.group_sale_state_icon);
			holder.myPrice = (ViewGroup) convertView.findViewById(R.id.my_price_container);
			holder.miliIcon = (ImageView) convertView.findViewById(R.id.bidlist_mili_imageView);
			holder.miliIcon2 = (ImageView) convertView.findViewById(R.id.bidlist_mili_imageView2);
			// The corner image is made non-clickable so it does not take the tap meant for the
			// row.
			View cornerImage = holder.leftLayout.findViewById(R.id.browse_corner_left_imageView);
			cornerImage.setClickable(false);
			convertView.setTag(holder);
		}else{
			holder = (BidListHolder) convertView.getTag();
		}
		// Top padding is rebuilt on every bind because recycled cells keep their last padding.
		// With a bottom padding of 10, flag 1 gives a top of 10 and any other flag gives 0.
		int left = convertView.getPaddingLeft();
		int right = convertView.getPaddingRight();
		int bottom = convertView.getPaddingBottom();
		int top = flag==1?bottom:0;
		convertView.setPadding(left, top, right, bottom);
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(jsonItem, "logo", ""),1);
		holder.name.setText(JsonHelper.getStrForKey(jsonItem, "nick", ""));
		holder.des.setText(JsonHelper.getStrForKey(jsonItem, "orgnization", "")+" "+JsonHelper.getStrForKey(jsonItem, "career", ""));
		holder.time.setText(utils.getTimeForFormat(JsonHelper.getLongForKey(jsonItem, "created_at", 0)));
		
		// A missing key yields -1, so the row then counts as not current.
		int current = JsonHelper.getIntForKey(jsonItem, "current", -1);
		
		// extra_price is the object's current price and is the same for every row. my_price is
		// this row's own bid, and object_number is the stock.
		int extra_price = JsonHelper.getIntForKey(model.extra, "current_price", 0);
		int my_price = JsonHelper.getIntForKey(jsonItem, "bid_price", 0);
		int object_number = ((BidList)model).getStock();
		// The money field starts at the shared current price; the branches below may replace it
		// with the row's own bid.
		holder.money.setText(String.valueOf(extra_price));
		
		// With more than one unit in stock, money keeps the current price and the num line shows
		// this row's bid next to the second icon.
		if(object_number>1){
			holder.num.setVisibility(View.VISIBLE);
			if(isFinished()){
				holder.num.setText("出价："+my_price);
				holder.miliIcon2.setVisibility(View.VISIBLE);
			}else{
				holder.money.setText(String.valueOf(extra_price));
				holder.num.setText("出价："+my_price);
				holder.miliIcon2.setVisibility(View.VISIBLE);
			}
		}else{
			// With a single unit, money shows this row's own bid and the num line shows the
			// attempt number from the "num" key.
			holder.money.setText(String.valueOf(my_price));
			holder.num.setVisibility(View.VISIBLE);
			holder.num.setText("第"+JsonHelper.getIntForKey(jsonItem, "num", 0)+"次竞拍");
			holder.miliIcon2.setVisibility(View.GONE);
		}
		// A current row whose bid is below the current price is greyed and shows its own bid.
		// Otherwise it is orange and shows the my-price badge; a row that is not current is orange
		// without it.
		if(current>0){
			// A finished sale shows the win icon on current rows; an open one shows the
			// in-progress icon.
			if(isFinished()){
				holder.ruweiIcon.setImageResource(R.drawable.group_sale_win);
			}else{
				holder.ruweiIcon.setImageResource(R.drawable.group_sale_in);
			}
			holder.ruweiIcon.setVisibility(View.VISIBLE);
			// Example: a bid of 80 against a current price of 100 is greyed and shows 80. A bid of
			// 100 is not below 100, so it stays orange with the badge.
			if(my_price < extra_price){
				holder.money.setTextColor(context.getResources().getColor(R.color.gray99));
				holder.miliIcon.setImageResource(R.drawable.msg_mili_icon);
				holder.myPrice.setVisibility(View.GONE);
				holder.money.setText(String.valueOf(my_price));
			}else{
				holder.money.setTextColor(context.getResources().getColor(R.color.orange_1));
				holder.miliIcon.setImageResource(R.drawable.objectlist_icon_orangemili);
				holder.myPrice.setVisibility(View.VISIBLE);
			}
		}else{
			// For a finished sale, a non-current row drops the num line and second icon and shows
			// its own bid. While the sale is open, it keeps the texts set above.
			if(isFinished()){
				holder.miliIcon2.setVisibility(View.GONE);
				holder.num.setVisibility(View.GONE);
				holder.money.setText(String.valueOf(my_price));
			}
			holder.myPrice.setVisibility(View.GONE);
			holder.ruweiIcon.setVisibility(View.GONE);
			holder.money.setTextColor(context.getResources().getColor(R.color.orange_1));
			holder.miliIcon.setImageResource(R.drawable.objectlist_icon_orangemili);
		}
		
		
		
		return convertView;

	}
//	卖家查看的成交列表
	private View cellForSeller(int position, View convertView, ViewGroup parent, Object jsonItem,int flag){
		// Shows the buyer from to_user_info, the winning price, the transaction description, up to
		// two ratings and the command pad.
		BidListHolder holder;
		if(convertView==null){
			holder = new BidListHolder();
			convertView = mInflater.inflate(R.layout.bidlist_cell_4_seller, null);
			holder.logo = (URLImageView) convertView.findViewById(R.id.message_left_urlimage);
			holder.name = (TextView) convertView.findViewById(R.id.bidlist_name_textView);
			holder.money = (TextView) convertView.findViewById(R.id.bidlist_mili_num_textView);
			holder.trans_desc = (TextView) convertView.findViewById(R.id.desc);
			holder.evaluatePanel = (ViewGroup) convertView.findViewById(R.id.evaluate_container);
			holder.commandPad = (ViewGroup) convertView.findViewById(R.id.command_pad);
			View cornerImage = convertView.findViewById(R.id.browse_corner_left_imageView);
			cornerImage.setClickable(false);
			convertView.setTag(holder);
		}else{
			holder = (BidListHolder) convertView.getTag();
		}
		int left = convertView.getPaddingLeft();
		int right = convertView.getPaddingRight();
		int bottom = convertView.getPaddingBottom();
		int top = flag==1?bottom:0;
		convertView.setPadding(left, top, right, bottom);
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(JsonHelper.getJsonForKey(jsonItem, "to_user_info"), "logo", ""),1);
		String name = JsonHelper.getStrForKey(JsonHelper.getJsonForKey(jsonItem, "to_user_info"), "nick", "");
		
		// Rows with current above zero get the winner prefix before the buyer's nick.
		int current = JsonHelper.getIntForKey(jsonItem, "current", -1);
		if(current>0){
			name = "竞拍赢家："+name;
		}
		holder.name.setText(name);
		holder.money.setText(String.valueOf(JsonHelper.getIntForKey(jsonItem, "bid_price", 0)));
		// Must run before setWinStateForMe. The action handlers read seller_info and object_id
		// from the tag, and this call is what puts those keys into the row JSON.
		setCommandPadItemJson(holder.commandPad,jsonItem);
		// This view always passes MINE as the state, so the seller button set applies.
		setWinStateForMe(holder,jsonItem,UGCFinalActivity.ItemState.MINE);
		return convertView;

	}
	
	/**
	 * Example: a finished multi-sell viewed by its owner gets the seller cell. The same sale
	 * viewed by a bidder, or any sale still open, gets the bid cell.
	 */
	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,Object jsonItem,int flag) {
		if(isFinished()){
			if(isMine() && ((BidList)model).isMultiSell()){
				return cellForSeller(position, convertView, parent, jsonItem,flag);
			}else{
				
				return cellForOther(position, convertView, parent, jsonItem,flag);
			}
		}
		return cellForOther(position, convertView, parent, jsonItem,flag);
	}

	/**
	 * True only when the model, its extra and a "finished" value above zero all exist. A missing
	 * key reads as -1, which gives false.
	 */
	private Boolean isFinished(){
		Boolean isFinished = false;
		if(model != null){
			if(model.extra != null){
				if(JsonHelper.getIntForKey(model.extra, "finished", -1)>0){
					isFinished = true;
				}
			}
		}
		return isFinished;
	}
//	判断当前用户和发起者是否同一人
	private Boolean isMine(){
		// Compares the signed-in account's uid with the object's uid from the model.
		return Global.getSharedInstance().getAccount().getUid()==((BidList)model).getUid()?true:false;
	}
	
	/**
	 * Writes into the row JSON itself, copying user_info from the model extra as seller_info and
	 * the model's object id as object_id. All four buttons then carry that same object as their
	 * tag.
	 */
	private void setCommandPadItemJson(View commandPad ,Object jsonItem){
//		item的seller_info取自extra中的user_info
		JsonHelper.setJsonForKey(jsonItem, "seller_info", JsonHelper.getJsonForKey(model.extra, "user_info"));
		JsonHelper.setLongForKey(jsonItem, "object_id", ((BidList)model).getObjId());
		TextView command1 = (TextView) commandPad.findViewById(R.id.command_1);
		command1.setTag(jsonItem);
		TextView command2 = (TextView) commandPad.findViewById(R.id.command_2);
		command2.setTag(jsonItem);
		TextView command3 = (TextView) commandPad.findViewById(R.id.command_3);
		command3.setTag(jsonItem);
		TextView command4 = (TextView) commandPad.findViewById(R.id.command_4);
		command4.setTag(jsonItem);
	}
	
	/**
	 * Looks for the R.id.logo view inside parent and loads the user's logo, passing null as the
	 * URL when there is no "logo" key.
	 */
	private void setLogoUrl(View parent,Object user){
		URLImageView logo = (URLImageView) parent.findViewById(R.id.logo);
		String logoUrl = JsonHelper.getStrForKey(user,"logo",null);
		logo.setUrlWithType(logoUrl, 1);
	}
	
	/**
	 * A null item returns at once and leaves the recycled views as last bound. toInfo is the
	 * buyer, and fromInfo is the seller taken from the model extra.
	 */
	private void setWinStateForMe(BidListHolder holder,Object jsonItem,UGCFinalActivity.ItemState state){
		if(jsonItem == null){
			return;
		}
		Object toInfo = JsonHelper.getJsonForKey(jsonItem, "to_user_info");
		Object fromInfo = JsonHelper.getJsonForKey(model.extra,"user_info");
		Object transDesc = JsonHelper.getJsonForKey(jsonItem, "transaction_desc");
		if(transDesc != null){
			RichTextUtils.bindTextViewWithRichJson(holder.trans_desc, transDesc);
			holder.trans_desc.setVisibility(View.VISIBLE);
		}else{
			holder.trans_desc.setVisibility(View.GONE);
		}
		
		// hasJudge becomes 1 if any rating was written by the signed-in account. A missing or
		// empty judge_list counts as zero and leaves it at 0.
		Object judgeList = JsonHelper.getJsonForKey(jsonItem, "judge_list");
		int hasJudge = 0;
		int count = JsonHelper.getCount(judgeList);
		for(int i=0;i<count;i++){
			if(JsonHelper.getLongForKey(JsonHelper.getJsonForIndex(judgeList, i),"user_id", 0)==Global.getSharedInstance().getAccount().getUid()){
				hasJudge = 1;
				break;
			}
		}
		// Only the first two ratings are shown. A slot with no rating at its index is hidden, and
		// entries past the second are not displayed.
		for(int i=0;i<2;i++){
			View evaluateView = null;
//			获得两个评论view
			if(i==0){
				evaluateView = holder.evaluatePanel.findViewById(R.id.evaluate1);
			}else{
				evaluateView = holder.evaluatePanel.findViewById(R.id.evaluate2);
			}
			Object judge_item = JsonHelper.getJsonForIndex(judgeList,i);
			if(judge_item != null){
				evaluateView.setVisibility(View.VISIBLE);
//				评论数组顺序不固定,根据评论者是否为当前用户决定标题中的双方
				Object fromUser=null,toUser=null;
				// When the signed-in account wrote this rating, the seller info becomes toUser.
				// Otherwise the buyer info does. toUser supplies the logo and the first nick in
				// the title.
				if(JsonHelper.getLongForKey(judge_item, "user_id", 0)==Global.getSharedInstance().getAccount().getUid()){
					fromUser = toInfo;
					toUser = fromInfo;
				}else{
					fromUser =fromInfo;
					toUser = toInfo;
				}
				setLogoUrl(evaluateView.findViewById(R.id.user_logo), toUser);
				((TextView)evaluateView.findViewById(R.id.title)).setText(JsonHelper.getStrForKey(toUser, "nick", "")+"给"+JsonHelper.getStrForKey(fromUser, "nick", "")+"评星");
				int star =  JsonHelper.getIntForKey(judge_item, "star", 0);
				// Example: star 3 shows star1 to star3 and hides the other two. A star of 0 or a
				// missing key hides all five, and anything above 5 shows all five.
				int[] starId = new int[]{R.id.star1,R.id.star2,R.id.star3,R.id.star4,R.id.star5};
				for(int j=0;j<starId.length;j++){
					evaluateView.findViewById(starId[j]).setVisibility(j < star ? View.VISIBLE : View.GONE);
				}
				String word = JsonHelper.getStrForKey(judge_item, "word", "");
				// An empty or missing comment hides the value text instead of showing a blank
				// line.
				if(word.length()>0){
					((TextView)evaluateView.findViewById(R.id.value)).setText(word);
					evaluateView.findViewById(R.id.value).setVisibility(View.VISIBLE);
				}else{
					evaluateView.findViewById(R.id.value).setVisibility(View.GONE);
				}
			}else{
				evaluateView.setVisibility(View.GONE);
			}
		}
//		设置底部command
		int status = JsonHelper.getIntForKey(jsonItem, "status", 0);
		
		// Folds any non-zero can_modify_judge into 1. A missing key counts as 0.
		int canModify = JsonHelper.getIntForKey(jsonItem, "can_modify_judge", 0)==0?0:1;
		int withReturned = JsonHelper.getIntForKey(jsonItem, "with_returned",0);
		int commandCount = 0;
		// Slots fill from index 0 in the order added, and empty slots stay null. Example for MINE
		// with canModify 0, hasJudge 0 and status 4: rate, refuse refund, private message, one per
		// button.
		View.OnClickListener[] listeners = new View.OnClickListener[3];
		// The modify option takes priority over a first rating. The private message is always
		// added last for this state.
		if(state == UGCFinalActivity.ItemState.MINE){
			if(canModify != 0){
				listeners[commandCount++] = modify_evaluate;
			}else if(hasJudge == 0){
				listeners[commandCount++] = evaluate;
			}
			// Statuses 2 and 3 add no extra action. Statuses 4 and 6 add the refuse-refund action.
			if(status == 2 || status == 3){
				
			}else if(status == 4 || status == 6){
				listeners[commandCount++] = jujue_appel;
			}
			listeners[commandCount++] = private_message;
		}else{
			// In any other state, buttons appear only at status 8.
			if(status == 8){
				if(canModify != 0){
					listeners[commandCount++] = modify_evaluate;
				}else if(hasJudge == 0){
					listeners[commandCount++] = evaluate;
				}
				listeners[commandCount++] = private_message;
			}
		}
//		设置同意退米按钮
		TextView command4 = (TextView) holder.commandPad.findViewById(R.id.command_4);
		// With no actions, the whole pad is hidden and the method returns before command_4 or any
		// button text is touched.
		if(commandCount == 0){
			holder.commandPad.setVisibility(View.GONE);
			return;
		}
		// command_4 is set only for MINE. with_returned == 1 takes priority over status. Rows are
		// recycled, so it is hidden first.
		command4.setVisibility(View.GONE);
		if(state == UGCFinalActivity.ItemState.MINE){
			if(withReturned == 1){
				if(status == 8){
					command4.setText("同意退米");
					command4.setOnClickListener(agree_appel);
				}else{
					command4.setText("退货后退米");
					command4.setOnClickListener(reget_appel);
				}
				command4.setVisibility(View.VISIBLE);
			}else if(status == 4 && withReturned == 0){
				command4.setVisibility(View.VISIBLE);
				command4.setText("同意退米");
				command4.setOnClickListener(agree_appel);
			}else if(status == 6 && withReturned == 0){
				command4.setVisibility(View.VISIBLE);
				command4.setText("同意退米");
				command4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						agree_appel(v.getTag());
					}
				});
			}
		}
		// Buttons 1 to 3 take listener slots 0 to 2. Each label is chosen by comparing the
		// listener's identity with the listener fields, so only those field instances get a text.
		int[] commandId = new int[]{R.id.command_1,R.id.command_2,R.id.command_3};
		for(int i=0;i<commandId.length;i++){
			TextView textView = (TextView) holder.commandPad.findViewById(commandId[i]);
			
			if(listeners[i] == null){
				textView.setVisibility(View.GONE);
			}else{
				textView.setVisibility(View.VISIBLE);
				textView.setOnClickListener(listeners[i]);
				if(listeners[i] == modify_evaluate){
					textView.setText("修改评星");
				}else if(listeners[i] == evaluate){
					textView.setText("评星");
				}else if(listeners[i] == agree_appel){
					textView.setText("同意退米");
				}else if(listeners[i] == private_message){
					textView.setText("私信");
				}else if(listeners[i] == jujue_appel){
					textView.setText("拒绝退米");
				}
			}

		}
	}

	/**
	 * Each listener field reads the row JSON from the clicked view's tag, as set by
	 * setCommandPadItemJson, and hands it to the method of the same purpose.
	 */
	View.OnClickListener modify_evaluate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			modify_evaluate(item);
		}
	};
	
	View.OnClickListener evaluate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			evaluate(item);
		}
	};
	
	View.OnClickListener agree_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			agree_appel(item);
		}
	};
	
	View.OnClickListener private_message = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			private_message(item);
		}
	};

	View.OnClickListener reget_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			reget_appel(item);
		}
	};
	
	View.OnClickListener jujue_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			jujue_appeal(item);
		}
	};
	
	/**
	 * Searches judge_list for the signed-in account's rating and passes it to the dialog as the
	 * one to edit. If none is found, null is passed, the same as evaluate. Missing ids default to
	 * 0.
	 */
	void modify_evaluate(Object item){
		Object toInfo = JsonHelper.getJsonForKey(item, "to_user_info");
		Object sellerInfo = JsonHelper.getJsonForKey(item, "seller_info");
		long sellerId = JsonHelper.getLongForKey(sellerInfo, "user_id", 0);
		long objectId = JsonHelper.getLongForKey(item,"object_id",0);
		long buyerId = JsonHelper.getLongForKey(toInfo, "user_id", 0);
		Object myJudge = null;
		Object judgeList = JsonHelper.getJsonForKey(item, "judge_list");
		for(int i=0,num=JsonHelper.getCount(judgeList);i<num;i++){
			Object judge = JsonHelper.getJsonForIndex(judgeList, i);
			if(JsonHelper.getLongForKey(judge, "user_id", 0)==Global.getSharedInstance().getAccount().getUid()){
				myJudge = judge;
				break;
			}
		}
		EvaluateDialog.createDialog(context, sellerId, objectId,buyerId, myJudge);
	}
	
	/**
	 * Opens the rating dialog for this seller, object and buyer, with no existing rating.
	 */
	void evaluate(Object item){
		Object toInfo = JsonHelper.getJsonForKey(item, "to_user_info");
		Object sellerInfo = JsonHelper.getJsonForKey(item, "seller_info");
		long sellerId = JsonHelper.getLongForKey(sellerInfo, "user_id", 0);
		long objectId = JsonHelper.getLongForKey(item,"object_id",0);
		long buyerId = JsonHelper.getLongForKey(toInfo, "user_id", 0);
		EvaluateDialog.createDialog(context, sellerId, objectId,buyerId, null);
	}
	
	/**
	 * The buyer and object ids are read before the dialog opens and captured as finals for the
	 * async callback. Nothing is sent unless the positive button is pressed. The negative button
	 * has no listener and only closes the dialog.
	 */
	void agree_appel(Object item){
		final long bid_user_id = JsonHelper.getLongForKey(JsonHelper.getJsonForKey(item, "to_user_info"), "user_id", 0);
		final long object_id= JsonHelper.getLongForKey(item, "object_id", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("同意退米");
		builder.setMessage("同意退还米粒吗？同意后米粒将从你的账户扣除，返还给对方");
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(context);
				alert.setLoadingText("正在提交...");
				alert.show();
				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id +
						"&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter parameter, int failCount) {
						// A missing "ret" reads as -100, so any reply without ret 0 takes the
						// error branch. That branch shows the server's "error" text or a fallback
						// network message.
						int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
						if(ret == 0){
							// Only a BidlistActivity host is refreshed. Any other host just gets
							// the toast.
							if (context != null && context instanceof BidlistActivity) {
								((BidlistActivity)context).refresh();
							}
							// The waiting alert is cancelled on both branches so it never stays on
							// screen after a reply.
							alert.cancel();
							CustomToast.showToast("已同意退米申请，米粒已返还对方帐户", true, false);
						}else{
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}

					@Override
					public void http_download_progress(int current,int total, HttpParameter parameter) {

					}

					@Override
					public void http_upload_progress(int current,int total, HttpParameter parameter) {

					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("不同意", null);
		builder.show();
	}
	
	/**
	 * Uses the same endpoint with disagree=1.
	 */
	void jujue_appeal(Object item){
		// Builds its buyer and object ids the same way as agree_appel. Only the dialog text, the
		// success toast and the extra query flag differ.
		final long bid_user_id = JsonHelper.getLongForKey(JsonHelper.getJsonForKey(item, "to_user_info"), "user_id", 0);
		final long object_id= JsonHelper.getLongForKey(item, "object_id", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("拒绝退米");
		builder.setMessage("确定要拒绝对方的退米申请吗");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(context);
				alert.setLoadingText("正在提交...");
				alert.show();
				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id +
						"&disagree=1&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter parameter, int failCount) {
						int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
						if(ret == 0){
							if (context != null && context instanceof BidlistActivity) {
								((BidlistActivity)context).refresh();
							}
							alert.cancel();
							CustomToast.showToast("已拒绝对方的退米申请", true, false);
							
						}else{
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}

					@Override
					public void http_download_progress(int current,int total, HttpParameter parameter) {

					}

					@Override
					public void http_upload_progress(int current,int total, HttpParameter parameter) {

					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("不同意", null);
		builder.show();
	}
	
	/**
	 * Opens a chat with the buyer from to_user_info and passes the whole row, serialised by
	 * JsonHelper.toString, along with it.
	 */
	void private_message(Object item){
		Object toInfo = JsonHelper.getJsonForKey(item, "to_user_info");
		ActivityChatting.gotoMessageFinalWithJson(context, toInfo, JsonHelper.toString(item), false, 0);
	}
	
	/**
	 * The dialog title and message depend on with_returned. A value of 1 gives the
	 * return-then-refund wording, and anything else gives the plain refund wording. The request
	 * sent is the same agree_retrieve call as in agree_appel.
	 */
	void reget_appel(Object item){
		final long bid_user_id = JsonHelper.getLongForKey(JsonHelper.getJsonForKey(item, "to_user_info"), "user_id", 0);
		final long object_id= JsonHelper.getLongForKey(item, "object_id", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message;
		if(JsonHelper.getIntForKey(item, "with_returned",0)==1){
			builder.setTitle("退货后退米");
			message = "确定退货后退还米粒吗？当买家退还物品之后，你需要将米粒返还买家。";
		}else{
			builder.setTitle("同意退米");
			message = "确定同意退还米粒吗？确认后米粒将从你的账户扣除，返还给买家";
		}
		builder.setMessage(message);
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(context);
				alert.setLoadingText("正在提交...");
				alert.show();
				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id +
						"&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter parameter, int failCount) {
						int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
						if(ret == 0){
							if (context != null && context instanceof BidlistActivity) {
								((BidlistActivity)context).refresh();
							}
							alert.cancel();
							CustomToast.showToast("已同意退米申请，米粒已返还对方帐户", true, false);
						}else{
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}

					@Override
					public void http_download_progress(int current,int total, HttpParameter parameter) {

					}

					@Override
					public void http_upload_progress(int current,int total, HttpParameter parameter) {

					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("不同意", null);
		builder.show();
	}
	
	/**
	 * Sends the same request as agree_appel and handles the reply the same way, behind its own
	 * confirmation title and message.
	 */
	void confirm_appel(Object item){
		final long bid_user_id = JsonHelper.getLongForKey(JsonHelper.getJsonForKey(item, "to_user_info"), "user_id", 0);
		final long object_id= JsonHelper.getLongForKey(item, "object_id", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确认退米");
		builder.setMessage("确定同意退还米粒吗？确认后米粒将从你的账户扣除，返还给买家");
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(context);
				alert.setLoadingText("正在提交...");
				alert.show();
				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id +
						"&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter parameter, int failCount) {
						int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
						if(ret == 0){
							if (context != null && context instanceof BidlistActivity) {
								((BidlistActivity)context).refresh();
							}
							alert.cancel();
							CustomToast.showToast("已同意退米申请，米粒已返还对方帐户", true, false);
						}else{
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}

					@Override
					public void http_download_progress(int current,int total, HttpParameter parameter) {

					}

					@Override
					public void http_upload_progress(int current,int total, HttpParameter parameter) {

					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("不同意", null);
		builder.show();
	}
	
	/**
	 * Opens the profile for the row's user_id, which defaults to 0 when the key is missing.
	 */
	private void toPerson(Object userJson) {
		Intent intent = new Intent();
	    intent.putExtra("user_id", JsonHelper.getLongForKey(userJson, "user_id", 0));
	    intent.setClass(context, ProfileActivity.class);
	    context.startActivity(intent);
	}
}
