/*
 * Shows the phone's contacts in an alphabetically sectioned list and sends an SMS invitation to
 * the number the user picks. LoadContactTask reads and sorts the contacts off the main thread,
 * then hands them to ContactAdapter. The adapter turns that sorted list into section titles and
 * section start positions, which back the pinned header, the per-row headers and the
 * AlphabetIndexerBar jumps. A tap opens a dialog of the contact's numbers, and sendInviteMessageTo
 * sends the text with a PendingIntent whose result comes back to SendSmsResultReceiver. That
 * receiver is registered in onResume and unregistered in onPause on the application context.
 */
package com.alvoria.mili.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.commons.contact.ContactsPicker;
import com.alvoria.mili.commons.contact.KXContact;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.view.AlphabetIndexerBar;
import com.alvoria.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import model.Global;

import operation.StaticOperationHelper;

/**
 * 
  * <p>Title: InviteContactFriendActivity</p>
  * <p>Description: 邀请手机通讯录中的好友</p>
  *
 */
public class InviteContactFriendActivity extends MiliBaseActivity implements
        AdapterView.OnItemClickListener {
   
    private static final String TAG = InviteContactFriendActivity.class.getName();
    
    /**
     * The same list object the adapter holds as mPlaintArray; it stays null until LoadContactTask
     * finishes.
     */
    protected ArrayList<KXContact> mContacts = null;
    protected ContactAdapter mContactAdapter = null;
    
    private TitleBar mTitleBar = null;
    private PinnedHeaderListView mPinnedHeaderListView = null;
    private View mPinnedHeaderView = null;
    private AlphabetIndexerBar mAlphaSectionBar = null;
    private SendSmsResultReceiver mSendSmsResultReceiver = null;
    /**
     * Incremented on every send, so each SMS in this activity instance gets a distinct
     * PendingIntent request code.
     */
    private int mSmsRequestCode = 0;
    RelativeLayout bar_layout;
    /**
     * Static, so a value set through setBarLayoutGone applies to every later instance until it is
     * set again.
     */
    static boolean isGone = false ;


    /**
     * 初始化TitleBar
     * 标题：邀请好友
     */
    private void initTitle() {
        mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
        mTitleBar.setCenterText(R.string.title_invite_friend);
        mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
        mTitleBar.hideRight();
        // Only the left button does anything: it closes this screen.
        mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

            @Override
            public void onLeftButtonClick() {
                InviteContactFriendActivity.this.finish();
            }

            @Override
            public void onRightButtonClick() {
            }

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
        });
    }

    /**
     * 初始化好友列空间
     * 
     * 首先会笔初始化 PinnedHeaderListView 然后设置PinnedHeader View.
     * 然后设置 PinnedHeaderListView 的Adapter和Scroll变化的回调接口
     * 
     *  接着会初始化 AlphabetIndexerBar, 这是为好友列表添加索引进行搜索
     *  
     *  
     */
    private void initViews() {
        // mContactAdapter must already exist, because it is set here both as the list adapter and
        // as its scroll listener. onCreate therefore builds it before calling this method.
        LayoutInflater inflater = LayoutInflater.from(InviteContactFriendActivity.this);

        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.list);
       
       // 固定在顶部View
        mPinnedHeaderView = inflater.inflate(
                R.layout.section_header_defalut, mPinnedHeaderListView, false);

        mPinnedHeaderListView.setPinnedHeaderView(mPinnedHeaderView);
        mPinnedHeaderListView.setAdapter(mContactAdapter);

        // The adapter's onScroll refreshes the pinned header for the first visible row on every
        // scroll.
        mPinnedHeaderListView.setOnScrollListener(mContactAdapter);
        
        // 右侧的Section Bar
        mAlphaSectionBar = (AlphabetIndexerBar) findViewById(R.id.section_bar);
        // Maps a letter touched on the index bar to a list position. If no section matches, pos
        // stays -1 and the list does not move.
        mAlphaSectionBar.setOnIndexerChangedListener(new AlphabetIndexerBar.OnIndexerChangedListener() {

            @Override
            public void onIndexerChanged(String potentialSection) {
                if (potentialSection != null) {
                    // A blank entry jumps to the top of the list.
                    if (potentialSection.equals(" ")) {
                        mPinnedHeaderListView.setSelection(0);
                    } else {
                        Object[] sections = mContactAdapter.getSections();

                        if (sections != null && sections.length != 0) {
                            boolean isNumber = "#".equalsIgnoreCase(potentialSection);
                            int pos = -1;
                            
                            // 判断是否是 有#的情况，如果有，则 # 只匹配最后的 #号
                            if (isNumber) {
                                // "#" goes to the start of the last section, because the
                                // comparator sorts names that do not start with a letter to the
                                // end.
                                pos = mContactAdapter.getPositionForSection(sections.length - 1);
                            } else {
                                String lastSection = (String)sections[sections.length -1];
                                if ("#".equalsIgnoreCase(lastSection)) {
                                    // With a trailing "#" section, the scan runs backwards from
                                    // the section before it and takes the first title not greater
                                    // than the letter. For sections [A,C,F,#] and letter "D", F is
                                    // skipped and C's start position is chosen.
                                    for (int i = sections.length - 2; i >= 0; i--) {
                                        // 从尾部进行查找，如果匹配到，则跳出循环。
                                        if (potentialSection.compareTo(sections[i].toString()) >= 0) {
                                            pos = mContactAdapter.getPositionForSection(i);
                                            break;
                                        }
                                    }
                                } else {
                                    // Without a "#" section, only a section whose title matches
                                    // the letter exactly, ignoring case, is used.
                                    for (int i = sections.length - 1; i >= 0; i--) {
                                        // 从尾部进行查找，如果匹配到，则跳出循环。
                                        if (potentialSection.equalsIgnoreCase(sections[i].toString())) {
                                            pos = mContactAdapter.getPositionForSection(i);
                                            KXLog.w("$$$ seach result>> section=%d, position=%d", i, pos);
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            if (pos >= 0) {
                                mPinnedHeaderListView.setSelection(pos);
                            }
                        }
                    }
                }
            }
        });

        mPinnedHeaderListView.setOnItemClickListener(this);
    }

    /**
     * 启动InviteContactFriendActivity的Intent
     * @param context 当前Activity
     * @return Intent
     */
    public static Intent launch(Activity context) {
        // Only builds the Intent; the caller must start it.
        Intent intend = new Intent(context, InviteContactFriendActivity.class);
        return intend;
    }

    /**
     * 开始读取系统中的联系人
     * 
     * 在读人联系人后，会对联系人按照姓名中的中文的拼音的首字母进行排序。
     * @see com.alvoria.mili.commons.contact.ContactsPicker
     */
    private void loadContactData() {
        // The task's result reaches the adapter on the main thread. Until then the list shows zero
        // rows.
        new LoadContactTask().execute();
    }
    
    
    
    /**
     * 设置是否隐藏底部栏
     */
    public static void setBarLayoutGone(boolean aIsGone)
    {
    	// Read in onCreate. A true value hides the bottom bar whatever the launching Intent's
    	// extras say.
    	isGone = aIsGone ;
    }
    
    
   
    /** 读取联系人的任务
     */
    private class LoadContactTask extends AsyncTask<Void, Void, ArrayList<KXContact>> {

        @Override
        protected ArrayList<KXContact> doInBackground(Void... params) {
            ArrayList<KXContact> lContacts;

            // Runs on a background thread, so the contacts query stays off the UI thread.
            ContentResolver cr = getContentResolver();

            lContacts = ContactsPicker.getContacts(cr);
            
            // Orders contacts only by the first letter of their pinyin. Collections.sort is
            // stable, so contacts with the same first letter keep the order ContactsPicker
            // returned.
            Collections.sort(lContacts, new Comparator<KXContact>() {

                @Override
                public int compare(KXContact object1, KXContact object2) {
                    String pinyin1 = object1.getNamePinyin();
                    String pinyin2 = object2.getNamePinyin();
         
                    // 255 is larger than any letter, so contacts with an empty pinyin or a
                    // non-letter first character all sort after Z.
                    char firstChar1 = 255;
                    char firstChar2 = 255;
                    
                    if (!TextUtils.isEmpty(pinyin1)) {
                        firstChar1 = pinyin1.toUpperCase(Locale.ENGLISH).charAt(0);
                    }
                    
                    if (!TextUtils.isEmpty(pinyin2)) {
                        firstChar2 = pinyin2.toUpperCase(Locale.ENGLISH).charAt(0);
                    }
                    
                    //如果不是A-Z的话，则排到最后
                    if (!((firstChar1 >= 'a' && firstChar1 <= 'z') || (firstChar1 >= 'A' && firstChar1 <= 'Z'))) {
                        firstChar1 = 255;
                    }
                    
                    if (!((firstChar2 >= 'a' && firstChar2 <= 'z') || (firstChar2 >= 'A' && firstChar2 <= 'Z'))) {
                        firstChar2 = 255;
                    }
                    
                    // For example, "Li" against "Zhang" compares 'L' with 'Z' and returns -1,
                    // while "3D" against "Wang" compares 255 with 'W' and returns 1.
                    return firstChar1 == firstChar2 ? 0 : (firstChar1 < firstChar2 ? -1 : 1);
                }
            });

            return lContacts;

        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        

        protected void onPostExecute(ArrayList<KXContact> result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the adapter's data can be replaced and notified here.
            mContacts = result;
            
           
            mContactAdapter.setPlaintArrayData(mContacts);
        }
    }

/**
 * 邀请好友中，显示联系人列表的Adapter
 */
    private class ContactAdapter extends BaseAdapter implements SectionIndexer,
            PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

        LayoutInflater mInflater = null;

        /**
         * One title per section, "A" to "Z" or "#", in list order, built by computeSectionIndexer.
         */
        ArrayList<String> mSectionTitleArray = null;

        // PinnedHeaderListView 需要的是各段起始索引号的数组，所以这里保存为 Integer 数组，便于二分查找。
        Integer[] mSectionPositions = null;
        /**
         * Must keep the pinyin order from LoadContactTask, because sections are cut wherever the
         * first letter changes.
         */
        ArrayList<KXContact> mPlaintArray = null;

        /**
         * Caches the row's views in its tag, so a recycled row skips the findViewById calls.
         */
        private final class ContactViewHolder {
            TextView sectionTextView;
            View diverView;
            TextView name;

        }

        /**
         * Recomputes the sections before notifying, so getView never sees titles from the previous
         * list.
         */
        public void setPlaintArrayData(ArrayList<KXContact> plaintArray) {
            mPlaintArray = plaintArray;
            computeSectionIndexer();
            notifyDataSetChanged();
        }

        private void computeSectionIndexer() {
            // Builds parallel lists: each title, and the index of that section's first contact.
            // For first letters [A,A,C,C,C,#], titles are [A,C,#] and positions are [0,2,5].
            int size = mPlaintArray == null ? 0 : mPlaintArray.size();

            mSectionTitleArray = new ArrayList<String>();
            ArrayList<Integer> sectionPositions = new ArrayList<Integer>();

            String lastSection = null;
            String currentSection = "";
            for (int i = 0; i < size; i++) {
                String namePinyin = mPlaintArray.get(i).getNamePinyin();
                if (!TextUtils.isEmpty(namePinyin)) {
                    currentSection = namePinyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
                } else {
                	// An empty pinyin becomes a space, which the next check turns into "#".
                	currentSection = " " ;
                }
                
                //如果开头不是A-Z，则把全部作为 # 来处理
                char firstChar = currentSection.charAt(0);
                // The letter was uppercased, so anything outside A-Z, such as a digit, a space or
                // a non-Latin character, becomes "#".
                if (firstChar < 'A'
                        || firstChar > 'Z') {
                    currentSection = "#";
                }
                // A new section starts only when the title differs from the previous row's title.
                // This relies on the list being sorted so that equal letters are adjacent.
                if (lastSection == null || !lastSection.equals(currentSection)) {
                    mSectionTitleArray.add(currentSection);
                    sectionPositions.add(i);
                }

                lastSection = currentSection;
            }

            // 索引分组索引
            mSectionPositions = new Integer[sectionPositions.size()];
            // Kept as an Integer array so getSectionForPosition can binary-search it.
            mSectionPositions = sectionPositions.toArray(mSectionPositions);

        }

        public ContactAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // Called with no data, so the title and position arrays are empty but not null. That
            // lets the index bar and the pinned header query the adapter before contacts load.
            computeSectionIndexer();
        }

        /**
         * 获取每个联系人的视图，通过 ContactViewHolder 复用 convertView。
         * 
         * @param positionInSection 相对于所在section的Index
         * @param sectionIndex section的索引
         * @param contentIndex 联系人在列表中的索引
         * @return 构建后返回的视图
         */
        public View cellForRowAt(int positionInSection, int sectionIndex, int contentIndex, View convertView,
                ViewGroup root) {
            View view;
            String sectionText;
            KXContact contact;

            ContactViewHolder holder = null;

            // A null convertView means a fresh row: inflate it and fill a new holder. Otherwise
            // the holder stored in the recycled row's tag is reused.
            if (convertView == null) {
                holder = new ContactViewHolder();

                view = mInflater.inflate(R.layout.item_invite_contact, null);
                view.setTag(holder);

                holder.sectionTextView = (TextView) view.findViewById(com.alvoria.mili.R.id.section_header);
                holder.diverView = view.findViewById(R.id.divider_line);
                holder.name = (TextView) view.findViewById(R.id.name_textview);

            } else {
                holder = (ContactViewHolder) convertView.getTag();
                view = convertView;
            }
            
            // The section text is set on every row, but it is only visible on the first row of a
            // section.
            sectionText = mSectionTitleArray.get(sectionIndex);
            contact = mPlaintArray.get(contentIndex);
            
            holder.name.setText(contact.getDisplayName());
            holder.sectionTextView.setText(sectionText);

            // 每段第一项显示段标题，其余显示分割线
            if (positionInSection == 0) {
            	// The first row of a section shows its title in place of the divider line.
            	holder.diverView.setVisibility(View.GONE);
                holder.sectionTextView.setVisibility(View.VISIBLE);
                
            } else {
                holder.sectionTextView.setVisibility(View.GONE);
                holder.diverView.setVisibility(View.VISIBLE);
            }
            
            return view;

        }

        @Override
        public int getCount() {
            // Zero while no contacts are loaded, so the list asks for no rows.
            return mPlaintArray == null ? 0 : mPlaintArray.size();
        }

        @Override
        public KXContact getItem(int position) {
            // Assumes data is loaded. The list only requests positions below getCount.
            return mPlaintArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Converts the absolute position into a section and an offset. With section starts
            // [0,2,5], position 3 is section 1 with positionInSection 1.
            int sectionIndex = getSectionForPosition(position);

            int positionInSection = position - getPositionForSection(sectionIndex);

            return cellForRowAt(positionInSection, sectionIndex, position, convertView, parent);
        }

        @Override
        public Object[] getSections() {
            KXLog.w("^^^^^^^^ sections>>%s", mSectionTitleArray);
            // Returns a fresh array of the titles, which the index bar handler searches.
            return mSectionTitleArray.toArray();
        }

        @Override
        public int getSectionForPosition(int position) {
            if (position >= 0 && mPlaintArray != null
                    && position < JsonHelper.getCount(mPlaintArray)) {
                // Arrays.binarySearch returns -(insertionPoint)-1 when there is no exact match, so
                // -index-2 is the section that starts before the position. With starts [0,2,5] and
                // position 4, the search returns -3, giving section 1.
                int index = Arrays.binarySearch(mSectionPositions, position);

                return index >= 0 ? index : -index - 2;
            }
            return -1;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns -1 past the last section; getPinnedHeaderState uses that to detect the final
            // section.
            if (section >= 0 && section < mSectionPositions.length) {
                return mSectionPositions[section];
            }
            return -1;
        }

        @Override
        public int getPinnedHeaderState(int position) {

            // State 0 hides the pinned header, for example before any contacts have loaded.
            if (position < 0
                    || mSectionTitleArray == null
                    || mSectionTitleArray.size() == 0) {
                // 不显示固定头部
                return 0;
            }

            // When the position is the last row of its section, state 2 lets the next section's
            // header push the pinned one up. With starts [0,2,5], position 1 gives state 2 and
            // position 3 gives state 1.
            int section = getSectionForPosition(position);
            int nextSectionPosition = getPositionForSection(section + 1);
            if (nextSectionPosition != -1
                    && position == nextSectionPosition - 1) {
                // 固定头部被下一段推上去
                return 2;
            }

            // 固定头部可见
            return 1;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            if (header != null) {
                // The header view is cast to TextView, so the pinned header layout's root must be
                // a TextView. An unknown section shows an empty title.
                int section = getSectionForPosition(position);

                TextView lHeaderView = (TextView) header;
                if (mSectionTitleArray == null
                        || section < 0
                        || section >= mSectionTitleArray.size()) {
                    lHeaderView.setText("");
                } else {
                    lHeaderView.setText(mSectionTitleArray.get(section));
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // The list passes itself as the view, which lets the header be reconfigured for the
            // first visible row.
            if (view != null && view instanceof PinnedHeaderListView) {

                ((PinnedHeaderListView) view)
                        .configureHeaderView(firstVisibleItem);

            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 当滚动时，隐藏输入法
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                // A touch drag on the list hides the soft keyboard.
                AppUtils.hideInputMethod(InviteContactFriendActivity.this);
            }

        }

    }

    protected void sendInviteMessageTo(String smsReceiverName, String smsReceiverPhone) {
        // Does nothing for an empty number.
        if (TextUtils.isEmpty(smsReceiverPhone)) {
            return;
        }
        
        SmsManager smsMgr = SmsManager.getDefault();
        // The sender's nickname comes from the "nick" field under "basic" in the account profile
        // data. It defaults to an empty string, and it is formatted into the invite text.
        String nickName = JsonHelper.getStrForKey(JsonHelper.getJsonForKey(Global.getSharedInstance().getAccount().getProfile().getData(), "basic"), "nick", "");

        String content = getResources().getString(R.string.format_invite_sms_content, nickName);
        
        // The result Intent carries the recipient's name and number, so the receiver can tell
        // which send it reports. setPackage limits its delivery to this app.
        Intent smsSendedIntent = new Intent(SendSmsResultReceiver.ACTION_SEND_SMS_RESULT);
        smsSendedIntent.setPackage(getPackageName());
        smsSendedIntent.putExtra(SendSmsResultReceiver.EXTRA_STR_NAME, smsReceiverName);
        smsSendedIntent.putExtra(SendSmsResultReceiver.EXTRA_STR_PHONENUM, smsReceiverPhone);

        // Each send uses its own request code, so every PendingIntent keeps its own recipient's
        // extras.
        smsMgr.sendTextMessage(smsReceiverPhone, null, content, PendingIntent.getBroadcast(this.getApplicationContext(), mSmsRequestCode++, smsSendedIntent, PendingIntent.FLAG_UPDATE_CURRENT), null);
    }

    protected void didSendSmsSucc(String smsReceiverName, String smsReceiverPhone) {
        // The number is recorded through StaticOperationHelper only when isInvitingItem does not
        // already report it, so repeated successful sends do not record it twice.
        if (!StaticOperationHelper.isInvitingItem(smsReceiverPhone)) {
            StaticOperationHelper.inviteContactItem(smsReceiverPhone);
        }
    }

    private final class SendSmsResultReceiver extends BroadcastReceiver {
        
        /**
         * These keys must match those used in sendInviteMessageTo, because onReceive reads the
         * recipient back through them.
         */
        public static final String ACTION_SEND_SMS_RESULT = "com.alvoria.mili.ACTION_SEND_SMS_RESULT";
        public static final String EXTRA_STR_NAME         = "EXTRA_STR_NAME";
        public static final String EXTRA_STR_PHONENUM     = "EXTRA_STR_PHONENUM";

        @Override
        public void onReceive(Context context, Intent intent) {
            String smsReceiverName = intent.getStringExtra(EXTRA_STR_NAME);
            String smsReceiverPhone = intent.getStringExtra(EXTRA_STR_PHONENUM);

            KXLog.w("SendSmsResultReceiver", "On Receive: smsReceiverName=%s smsReceiverPhone=%s", smsReceiverName, smsReceiverPhone);

            // The SMS result code comes from the broadcast. RESULT_OK counts as sent, and any
            // other code shows a failure toast.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    didSendSmsSucc(smsReceiverName, smsReceiverPhone);
                    break;
                
                default:
                    CustomToast.showToast("发送短信失败", false, false);
                    break;
            }
        }
        
        
        public void registerMe(Context context) {
            IntentFilter filter = new IntentFilter(ACTION_SEND_SMS_RESULT);
            // From API 33 on, the receiver is registered as not exported, so only broadcasts from
            // this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }
    }  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contact);
        Intent intent = getIntent();
        Bundle bundle =intent.getExtras();
       

        // The adapter is created before initViews, which attaches it to the list. It uses the
        // application context only to get a LayoutInflater.
        mContactAdapter = new ContactAdapter(getApplicationContext());
        initTitle();
        initViews();
        
        // The bottom bar is looked up before the hide decision below uses it.
        bar_layout = (RelativeLayout) findViewById(R.id.bar_layout);
        loadContactData();
        
        // Only created here; onResume registers it and onPause unregisters it.
        mSendSmsResultReceiver = new SendSmsResultReceiver();
      //通过参数控制是否隐藏底部栏
        boolean hideBar = isGone;
        // The static flag wins when it is true. Otherwise the "isgone" extra decides, and
        // getBoolean returns false when the key is absent.
        if(!hideBar && bundle != null)
        {
           hideBar = bundle.getBoolean("isgone");
        }
        
        Log.i(TAG, "isgone:"+hideBar);
        
        if(hideBar)
        {
        	bar_layout.setVisibility(View.GONE);
        }
       
        
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {        
        // The position maps directly to the sorted contact list that the adapter holds.
        KXContact selectedItem = mContactAdapter.getItem(position);
        
        // The numbers become the dialog's choices, so one contact with several numbers can be
        // invited on any one of them.
        final String phoneNumbers[] = selectedItem.getPhoneNumberArray();
        final String nameString = selectedItem.getDisplayName();
        
        AlertDialog alertDialog = new AlertDialog.Builder(InviteContactFriendActivity.this).setItems(phoneNumbers, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 用户点下 选项后,
                String invitePhone = phoneNumbers[which].replaceAll(" ", "");
                // Spaces are stripped from the chosen number before it is sent. The dialog's item
                // index selects which number is used.
                sendInviteMessageTo(nameString, invitePhone);
                
                
            }
        }).setTitle(getResources().getString(R.string.format_invite_sms_title, nameString)).setNegativeButton(R.string.cancel, null).show();

        
    }
    
    
	@Override
	protected void onPause() {
		super.onPause();
		// It must be the same context used in registerMe, since the receiver was registered on the
		// application context.
		getApplicationContext().unregisterReceiver(mSendSmsResultReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and removed on every pause, so the send result only reaches
		// didSendSmsSucc while this screen is resumed.
		mSendSmsResultReceiver.registerMe(getApplicationContext());
	}

}
