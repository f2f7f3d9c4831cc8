/*
 * Shows the phone's contacts in an alphabetically sectioned list and lets the user invite
 * unregistered contacts by SMS or follow registered ones. onCreate builds an empty adapter and
 * wires the views, then LoadContactTask reads and sorts contacts off the UI thread. Its result
 * goes to requestContacts, which sends the phone numbers to the server in batches. Each successful
 * reply runs syncContactsStatus, which marks matching contacts and hands the whole list to the
 * adapter, so the list only fills once a batch succeeds. SMS send results come back as a
 * broadcast, received only between onResume and onPause.
 */
package com.alvoria.mili.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.commons.contact.ContactsPicker;
import com.alvoria.mili.commons.contact.KXContact;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;
import com.alvoria.view.AlphabetIndexerBar;
import com.alvoria.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import model.Global;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import operation.StaticOperationHelper;

public class ContactsListActivity extends MiliBaseActivity implements AdapterView.OnItemClickListener,WidgetListener{
	
    /*
     * Data fields
     */
	protected ArrayList<KXContact> mContacts = null;
	protected ContactAdapter mContactAdapter = null;
	
    /*
     * View fields
     */
	private TitleBar mTitleBar = null;
	private PinnedHeaderListView mPinnedHeaderListView = null;
	private View mPinnedHeaderView = null;
	private AlphabetIndexerBar mAlphaSectionBar = null;
	private SendSmsResultReceiver mSendSmsResultReceiver = null;
	
	/**
	 * Contacts added to the current phone batch in requestContacts; kept as a field, so it carries
	 * over between calls.
	 */
	private int mCount=0;
	
	private void initTitle(){
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
		mTitleBar.setCenterText(R.string.title_invite_friend);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			public void onRightButtonClick() {
			}
			public void onLeftButtonClick() {
				finish();
			}
			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
			}
		});
	}
	
	private void initViews(){
		final LayoutInflater inflater = LayoutInflater.from(this);
		mPinnedHeaderListView = (PinnedHeaderListView)findViewById(R.id.list);
		mPinnedHeaderView = inflater.inflate(R.layout.section_header_defalut, mPinnedHeaderListView, false);
		mPinnedHeaderListView.setPinnedHeaderView(mPinnedHeaderView);
		mPinnedHeaderListView.setAdapter(mContactAdapter);
		mPinnedHeaderListView.setOnScrollListener(mContactAdapter);
		
		mAlphaSectionBar = (AlphabetIndexerBar)this.findViewById(R.id.section_bar);
		mAlphaSectionBar.setOnIndexerChangedListener(new AlphabetIndexerBar.OnIndexerChangedListener() {

			@Override
			public void onIndexerChanged(String letter) {
				if (letter == null) { return; }
				// A space jumps to the top. "#" jumps to the start of the last section, since the
				// sort puts non-letter names last.
				if (" ".equals(letter)) {
					mPinnedHeaderListView.setSelection(0);
				} else {
					Object[] sections = mContactAdapter.getSections();
					if (sections == null || sections.length == 0) { return; }
					int position = -1;
					if ("#".equalsIgnoreCase(letter)) {
						position = mContactAdapter.getPositionForSection(sections.length - 1);
					} else if ("#".equalsIgnoreCase((String)sections[sections.length - 1])) {
						for (int i = sections.length - 2; i >= 0; --i) {
							if (letter.compareTo(sections[i].toString()) >= 0) {
								position = mContactAdapter.getPositionForSection(i);
								break;
							}
						}
					}else{
						// Without a "#" section only an exact, case-insensitive title match
						// scrolls; otherwise position stays -1 and nothing moves.
						for (int i = sections.length - 1; i >= 0; --i) {
							if (letter.equalsIgnoreCase(sections[i].toString())) {
								position = mContactAdapter.getPositionForSection(i);
								KXLog.w("$$$ seach result>> section=%d, position=%d", i, position);
								break;
							}
						}
					}
					
					if (position >= 0) {
						mPinnedHeaderListView.setSelection(position);
					}
				}
			}
		});
		mPinnedHeaderListView.setOnItemClickListener(this);
	}
	
	public static void launch(Activity mActivity) {
		Intent mIntent = new Intent(mActivity, ContactsListActivity.class);
		mActivity.startActivity(mIntent);
	}

	private LoadContactTask mTask;

	private void loadContactData() {
		mTask = new LoadContactTask();
		mTask.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_contact);
		
		// Built before initViews because the list and its scroll listener are both bound to this
		// adapter there.
		mContactAdapter = new ContactAdapter(getApplicationContext());
		
		initTitle();
		initViews();
		loadContactData();
		
        mSendSmsResultReceiver = new SendSmsResultReceiver();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		KXContact contactItem = mContactAdapter.getItem(position);

		// A user_id of 0 means the server found no account for the contact, so an SMS invite is
		// offered; a registered contact with is_friend 0 is followed instead. Friends and other
		// is_friend values do nothing.
		if (contactItem.getUser_id() == 0 || contactItem.getIsFriend() != 1) {

			if(contactItem.getUser_id() == 0){
				final String[] phoneNumbers = contactItem.getPhoneNumberArray();
				final String nameString = contactItem.getDisplayName();

				new AlertDialog.Builder(this)
				.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						// Spaces are stripped so the chosen number is sent in compact form.
						String phoneNumber = phoneNumbers[which].replaceAll(" ", "");

						//发送短信
						sendInviteMessageTo(nameString, phoneNumber);
					}
				})
				.setTitle(getResources().getString(R.string.format_invite_sms_title, nameString))
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
			else if(contactItem.getIsFriend() == 0){
				StaticOperationHelper.AddFriend(contactItem.getUser_id());
				// Marked as a friend locally right after the request starts, so the row switches
				// to the followed icon without waiting for a reply.
				contactItem.setIsFriend(1);
				mContactAdapter.notifyDataSetChanged();
			}
		}
	}

    /*
     * 发送短信结果回调(成功方案)
     */
    protected void didSendSmsSucc(String smsReceiverName, String smsReceiverPhone) {
    	// Records the invite once per phone number, even when several successful sends are
    	// reported for it.
    	if (!StaticOperationHelper.isInvitingItem(smsReceiverPhone)) {
    		StaticOperationHelper.inviteContactItem(smsReceiverPhone);
    	}
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes would otherwise show its wait dialog on it.
        mTask.cancel(false);
    }
    @Override protected void onPause() {
        super.onPause();
        // Paired with registerMe in onResume; results that arrive while the screen is paused are
        // not received.
        getApplicationContext().unregisterReceiver(mSendSmsResultReceiver);
    }
    @Override protected void onResume() {
        super.onResume();
        mSendSmsResultReceiver.registerMe(getApplicationContext());
    }
    private final class SendSmsResultReceiver extends BroadcastReceiver {
        public static final  String ACTION_SEND_SMS_RESULT  = "com.alvoria.mili.ACTION_SEND_SMS_RESULT";
        public static final  String EXTRA_STR_NAME 			= "EXTRA_STR_NAME";
        public static final  String EXTRA_STR_PHONENUM 		= "EXTRA_STR_PHONENUM";        
        @Override public void onReceive(Context context, Intent intent) {
        	String smsReceiverName = intent.getStringExtra(EXTRA_STR_NAME), smsReceiverPhone = intent.getStringExtra(EXTRA_STR_PHONENUM);
        	KXLog.w(SendSmsResultReceiver.class.getSimpleName(), "On Receive: smsReceiverName=%s smsReceiverPhone=%s", new Object[]{smsReceiverName, smsReceiverPhone});
        	// The result code is the one the SMS service sets on the sent PendingIntent broadcast;
        	// anything other than RESULT_OK shows a failure toast.
        	switch (getResultCode()) {
        	case Activity.RESULT_OK:
        		didSendSmsSucc(smsReceiverName, smsReceiverPhone);
        		break;
        	default:
        		CustomToast.showToast("发送短信失败", false, false);
        	}
        }
        public void registerMe(Context context) {
            context.registerReceiver(this, new IntentFilter(ACTION_SEND_SMS_RESULT));
        }
        
    }
    protected void sendInviteMessageTo(String smsReceiverName, String smsReceiverPhone) {
    	//发送短信邀请
		if (!TextUtils.isEmpty(smsReceiverPhone)) {
			SmsManager smsManager = SmsManager.getDefault();

			// The invite text includes the user's nick from the profile's "basic" object, with an
			// empty string when it is absent.
			String smsMessage = JsonHelper.getStrForKey(JsonHelper.getJsonForKey(Global.getSharedInstance().getAccount().getProfile().getData(), "basic"), "nick", "");
			smsMessage = getResources().getString(R.string.format_invite_sms_content, smsMessage);
			
    		// The name and number travel in the broadcast so the receiver knows which send the
    		// result belongs to.
    		final Intent smsSentIntent = new Intent(SendSmsResultReceiver.ACTION_SEND_SMS_RESULT);
        	smsSentIntent.putExtra(SendSmsResultReceiver.EXTRA_STR_NAME	 , smsReceiverName);
        	smsSentIntent.putExtra(SendSmsResultReceiver.EXTRA_STR_PHONENUM, smsReceiverPhone);
            
            //发送短信
			smsManager.sendTextMessage(smsReceiverPhone, null, smsMessage, PendingIntent.getBroadcast(getApplicationContext(),
                    0 , smsSentIntent, PendingIntent.FLAG_UPDATE_CURRENT), null);
		}    	
    }
	/**
	 * For each server entry, the first contact holding that number gets its user_id and is_friend;
	 * later contacts with the same number stay unchanged. The number is parsed as a long and
	 * compared in its decimal string form, so a missing "mobile" becomes "0".
	 */
	protected void syncContactsStatus(Object result) {
		Object phoneList = JsonHelper.getJsonForKey(result, "list");
		int count = JsonHelper.getCount(phoneList);
		for (int i = 0; i < count; ++i) {
			Object keyInfo = JsonHelper.getJsonForIndex(phoneList, i);
			long phoneNum = JsonHelper.getLongForKey(keyInfo, "mobile", 0l);
			for (int j = 0; j < mContacts.size(); ++j) {
				KXContact contact = mContacts.get(j);
				if (contact.hasPhoneNum(String.valueOf(phoneNum))) {
					contact.setUser_id(JsonHelper.getLongForKey(keyInfo, "user_id", 0l));
					contact.setIsFriend(JsonHelper.getIntForKey(keyInfo, "is_friend", 0));
					break;
				}
			}
		}
		
		// The whole list is pushed each time a batch replies, which also recomputes sections.
		mContactAdapter.setPlaintArrayData(mContacts);
		mContactAdapter.notifyDataSetChanged();
	}

	public void requestContacts(ArrayList<KXContact> mContacts){
		final WaittingAlertView alert;
		// A null list, from a failed contact read, sends nothing and shows no dialog.
		if(mContacts != null){
			alert = WaittingAlertView.createWaittingAlertView(this);
			alert.setLoadingText("请稍等...");
			alert.show();	
			// A contact's numbers are joined by commas and contacts by semicolons: two contacts
			// with "1,2" and "3" give "1,2;3;".
			StringBuilder splitPhones = new StringBuilder();
			for (KXContact item : mContacts) {
				String[] tmpArr = item.getPhoneNumberArray();
				for (int i = 0; i < tmpArr.length; ++i) {
					splitPhones.append(tmpArr[i]);
					if (i < tmpArr.length - 1) {
						splitPhones.append(',');
					}
				}
				splitPhones.append(';');
				// send a batch every 100 contacts, and the remainder after the last one
				if(mCount >= 100 || item == mContacts.get(mContacts.size() - 1)){
					String request = "/user/contacts_suggestion.json?mobiles=" + utils.URLEncode(splitPhones.toString()) + "&accessToken=";
					Global.getSharedInstance().multiRequest.send(request, new HttpQueueListener() {
						public void http_download_progress(int done, int total, HttpParameter result) {
						}							
						public void http_upload_progress(int done, int total, HttpParameter result) {
						}
						public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int status) {
							int retcode = JsonHelper.getIntForKey(result.hjson, "ret", -100);
							switch(retcode){
							case 0:
								// Whichever batch replies first dismisses the shared wait dialog;
								// later replies find it already gone.
								if (alert != null && alert.isShowing()) {
									alert.cancel();
								}
								syncContactsStatus(JsonHelper.getJsonForKey(result.hjson, "data"));
								break;
							default:
								if (alert != null && alert.isShowing()) {
									alert.cancel();
								}
								String msg = JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试");
								CustomToast.showToast(msg, false, false);
								break;
							}
						}
					}, null, 0);
					splitPhones = new StringBuilder();
					mCount = 0;
				}
				mCount++;
			}			
		}
	}
	private class LoadContactTask extends AsyncTask<Void, Void, ArrayList<KXContact>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected ArrayList<KXContact> doInBackground(Void... params) {
			final ArrayList<KXContact> contactList = ContactsPicker.getContacts(getContentResolver());
			Comparator<KXContact> comparator = new Comparator<KXContact>() {
				@Override
				public int compare(KXContact lhs, KXContact rhs) {
					String lhsPinyin = lhs.getNamePinyin();
					String rhsPinyin = rhs.getNamePinyin();
					// Names without pinyin or with a non-letter first character get 0xFF, which
					// sorts after every uppercase letter.
					char lhsFirst = (char)0xFF, rhsFirst = (char)0xFF;
					if (!TextUtils.isEmpty(lhsPinyin)) {
						lhsFirst = lhsPinyin.toUpperCase(Locale.ENGLISH).charAt(0);
					}
					if (!TextUtils.isEmpty(rhsPinyin)) {
						rhsFirst = rhsPinyin.toUpperCase(Locale.ENGLISH).charAt(0);
					}
					if (!((lhsFirst >= 'a' && lhsFirst <= 'z') || (lhsFirst >= 'A' && lhsFirst <= 'Z'))) {
						lhsFirst = (char)0xFF;
					}
					if (!((rhsFirst >= 'a' && rhsFirst <= 'z') || (rhsFirst >= 'A' && rhsFirst <= 'Z'))) {
						rhsFirst = (char)0xFF;
					}
					// Only the first letter is compared, so names sharing a letter tie, and
					// Collections.sort, being stable, keeps the order from ContactsPicker within
					// each letter.
					return (lhsFirst == rhsFirst ? 0 : (lhsFirst < rhsFirst ? -1 : 1));
				}
			};
			if (contactList != null && contactList.size() > 0) {
				Collections.sort(contactList, comparator);
			}
			return contactList;
		}

		@Override
		protected void onPostExecute(ArrayList<KXContact> result) {
			super.onPostExecute(result);
			// Stored before requestContacts so syncContactsStatus, run from the server callbacks,
			// can search it.
			mContacts = result;
			requestContacts(result);
		}
	}

	private class ContactAdapter extends BaseAdapter implements SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener{

		LayoutInflater mInflater = null;
		/**
		 * Section titles and their start positions are parallel and in list order;
		 * mSectionPositions rises strictly, which getSectionForPosition's binary search needs.
		 */
		ArrayList<String> mSectionTitleArray = null;
		Integer[] mSectionPositions = null;
		ArrayList<KXContact> mPlaintArray = null;

		private final class ContactViewHolder {
			TextView sectionTextView;
			View diverView;
			TextView name;
			ImageView inviteBtn;
		}
		
		public ContactAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// With no data yet this leaves both section arrays empty, so lookups return -1 instead
			// of failing before the first sync.
			computeSectionIndexer();
		}

		public void setPlaintArrayData(ArrayList<KXContact> array) {
			mPlaintArray = array;
			computeSectionIndexer();
			notifyDataSetChanged();
		}

		/**
		 * Consecutive contacts with the same first letter form one section. Empty pinyin becomes "
		 * " and then "#" with every other non-letter, so " " is never a title. Pinyins "an", "bo",
		 * "bi", "3x" give titles A, B, # starting at 0, 1 and 3.
		 */
		private void computeSectionIndexer() {
			int count = mPlaintArray == null ? 0 : mPlaintArray.size();
			mSectionTitleArray = new ArrayList<String>();
			ArrayList<Integer> positionsArray = new ArrayList<Integer>();
			String lastSection = null;
			for (int i = 0; i < count; ++i) {
				KXContact friendItem = mPlaintArray.get(i);
				String section = friendItem.getNamePinyin();
				if (!TextUtils.isEmpty(section)) {
					section = section.substring(0, 1).toUpperCase(Locale.ENGLISH);
				} else {
					section = " ";
				}
				final char firstCh = section.charAt(0);
				if (firstCh < 'A' || firstCh > 'Z') {
					section = "#";
				}
				if (lastSection == null || !lastSection.equals(section)) {
					lastSection = section;
					mSectionTitleArray.add(section);
					positionsArray.add(i);
				} else {
					section = lastSection;
				}
			}
			mSectionPositions = new Integer[positionsArray.size()];
			mSectionPositions = positionsArray.toArray(mSectionPositions);
		}
		
		@Override
		public KXContact getItem(int position) {
			return mPlaintArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * row is the position inside the section, section the section index and groupRow the
		 * absolute position in the list.
		 */
		public View cellForRowAt(int row, int section, int groupRow, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			final View rowView;
			if (convertView == null) {
				holder = new ContactViewHolder();
				rowView = mInflater.inflate(R.layout.item_invite_contact, null);
				rowView.setTag(holder);
				holder.sectionTextView = (TextView) rowView.findViewById(R.id.section_header);
				holder.diverView = rowView.findViewById(R.id.divider_line);
				holder.name = (TextView) rowView.findViewById(R.id.name_textview);
				holder.inviteBtn = (ImageView)rowView.findViewById(R.id.invite_btn);
			}else{
				rowView = convertView;
				holder = (ContactViewHolder)convertView.getTag();
			}
			
			final String sectionTitle = mSectionTitleArray.get(section);
			KXContact contactItem = mPlaintArray.get(groupRow);
			// The icon follows the same states onItemClick acts on: invite for unregistered,
			// follow for registered non-friends, followed for friends.
			if (contactItem.getUser_id() == 0 || contactItem.getIsFriend() != 1) {
				if ((contactItem.getUser_id() == 0)){
					holder.inviteBtn.setImageResource(R.drawable.friend_btn_invite);
				}
				else if((contactItem.getIsFriend() == 0)){
					holder.inviteBtn.setImageResource(R.drawable.msg_btn_follow);
				}
			}
			//朋友
			else{
				holder.inviteBtn.setImageResource(R.drawable.msg_btn_followed);
			}
			
			holder.name.setText(contactItem.getDisplayName());
			holder.sectionTextView.setText(sectionTitle);
			// The first row of each section shows the section title inside the cell; other rows
			// show a divider instead.
			if (row == 0) {
				holder.sectionTextView.setVisibility(View.VISIBLE);
				holder.diverView.setVisibility(View.GONE);
			} 
			else {
				holder.sectionTextView.setVisibility(View.GONE);
				holder.diverView.setVisibility(View.VISIBLE);
			}
			return rowView;
		}

		@Override 
		public void configurePinnedHeader(View header, int position, int alpha) {
			if (header != null) {
				int section = getSectionForPosition(position);
				TextView head = (TextView)header;
				if (mSectionTitleArray != null && section >= 0 && section < mSectionTitleArray.size()) {
					head.setText(mSectionTitleArray.get(section));
				} else {
					head.setText("");
				}
			}
		}
	
		@Override
		public int getCount() {
			return mPlaintArray == null ? 0 : mPlaintArray.size();
		}

		@Override
		public int getPinnedHeaderState(int position) {
			int retVal = 0;
			if (position < 0 || mSectionTitleArray == null || mSectionTitleArray.size() == 0) {
				retVal = 0;		//PINNED_HEADER_GONE
			} else {
				int section = getSectionForPosition(position);
				// Asks for the next section's start; -1 means the current section is the last one.
				int nextSectionPosition = getPositionForSection(section + 1);
				// The header is pushed up on the last row before the next section: starts [0, 1,
				// 3] and position 2 give section 1, next start 3, so state 2.
				if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
					retVal = 2;	//PINNED_HEADER_PUSHED_UP
				} else {
					retVal = 1;	//PINNED_HEADER_VISIBLE
				}
			}
			return retVal;
		}

		public int getPositionForSection(int section) {
			if (section < 0 || section >= mSectionPositions.length) {
				return -1;
			}
			return mSectionPositions[section];
		}
		public int getSectionForPosition(int position) {
			if (position < 0 || mPlaintArray == null || position >= JsonHelper.getCount(mPlaintArray)) {
				return -1;
			}
			// A miss returns -(insertion point) - 1, so -index - 2 is the section starting before
			// the position: for starts [0, 1, 3], position 2 gives -3 and thus section 1.
			int index = Arrays.binarySearch(mSectionPositions, position);
			return index >= 0 ? index : -index - 2;
		}

		public Object[] getSections() {
			KXLog.w("^^^^^^^^ sections>>%s", mSectionTitleArray);
			// Returns a new array each call, so callers cannot change the adapter's titles.
			return mSectionTitleArray.toArray();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionIndex = getSectionForPosition(position);
			// Subtracting the section's start gives the row inside it: position 2 in a section
			// starting at 1 is row 1, so its header is hidden.
			return cellForRowAt(position - getPositionForSection(sectionIndex), sectionIndex, position, convertView, parent);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Keeps the pinned header matched to the first visible row while scrolling.
			if (view != null && view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// A touch-driven scroll hides the soft keyboard.
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				AppUtils.hideInputMethod(ContactsListActivity.this);
				break;
			}
		}
		
	}

	@Override
	public void widgetCallback(Widget who, int event, int layoutStyle, String elementId, Object[] param) {
		// Only layout style 1 triggers a refresh of the list; other styles are ignored.
		switch(layoutStyle){
		case 1:
			mContactAdapter.notifyDataSetChanged();
			break;
		}		
	}

}
