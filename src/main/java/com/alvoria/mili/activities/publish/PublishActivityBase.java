/*
 * Base screen for composing an item listing: it collects name, description, category, start price,
 * circle and photos into one shared map and validates them before handing off to the subclass's
 * abstract upload step. The map is seeded from the launching intent or from saved state, and the
 * show methods render it. Category, price and circle come back through onActivityResult by request
 * code, and the circle is also read from the "circlelist" preferences. Cropped photos are
 * uploaded, cached at several widths on a background thread, then appended to the map's image
 * array and shown in a horizontal list. A static reference to the live instance lets
 * showLocationBySearch refresh the circle from outside.
 */
package com.alvoria.mili.activities.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliSelectPicBaseActivity;
import com.alvoria.mili.activities.circle.CircleListActivity;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.ImageQueryQueue;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.HorizontalListView;
import com.alvoria.mili.view.SnsSelectView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

import model.Global;
import model.ItemInfo;
import model.Profile;
import model.WIDGET_UID;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

import ugc.BindHintDialog;
import ugc.ItemCountDialog;

/**
 * Subclasses supply upload(), which publish_clicked calls only after every required field in
 * content is present.
 */
public abstract class PublishActivityBase extends MiliSelectPicBaseActivity {
	SnsSelectView sns_select;
	/**
	 * Shared state for the whole form: holds "name", "description", "type", "price", "loc",
	 * "images", "stock" and "bid_num". It is written into the saved-state bundle as a
	 * Serializable, so its values must survive that round trip.
	 */
	HashMap<String, Object> content = new HashMap<String, Object>(); 
	static private PublishActivityBase self = null;
	private static String TAG = PublishActivityBase.class.getSimpleName();
	
	/**
	 * Refreshes the circle on the live instance from the "last" entry of the "circlelist"
	 * preferences; does nothing when no instance is alive.
	 */
	public static void showLocationBySearch(Object result){
		if(self != null){
			SharedPreferences preferences = self.getSharedPreferences("circlelist", Activity.MODE_PRIVATE);
			String loc = preferences.getString("last", "");
			self.content.put("loc", loc);
			self.showLocation();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; a cancelled child screen leaves content untouched.
		switch (resultCode){ 
			case RESULT_OK:
			{
				// Request 100 is the circle search: the chosen circle is re-read from preferences
				// rather than from the returned intent, and the empty message makes the handler
				// call showLocation.
				if(requestCode == 100){
					SharedPreferences preferences = getSharedPreferences("circlelist", Activity.MODE_PRIVATE);
					String loc = preferences.getString("last", "");
					content.put("loc", loc);
					Log.i(TAG, "last:"+loc);
					Message msg = new Message();
					handler.sendMessage(msg);
					
				} else if(requestCode == 102){
					Object o = data.getExtras().get("type");
					content.put("type", o);
					showType();
				} else if(requestCode == 103){
					Object price = data.getExtras().get("price");
					content.put("price", price);
					showPrice();
				}
				break;
			}
		}
		
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   	setContentView(R.layout.activity_publish);
	   	
	   	// The static reference points at the most recently created instance until it is
	   	// destroyed, and showLocationBySearch writes into it.
	   	self = this;
	   	sns_select = (SnsSelectView) findViewById(R.id.sns_select);
	   	sns_select.bindData();
	   	
	   	View title_bar = findViewById(R.id.title_bar);
	   	if (title_bar != null)
	   	{
	   		initTitleBar(title_bar);
	   	}
	   	
	   	Bundle bundle = getIntent().getExtras();
	   	if(bundle != null){
	   		// Intent extras replace the empty default map; a saved state read afterwards takes
	   		// precedence, so a recreated activity keeps edits made after launch.
	   		content = (HashMap<String, Object>)bundle.get("content");
	   	}
	   	if(savedInstanceState != null){
	   		content = (HashMap<String, Object>)savedInstanceState.get("content");
	   		if(content == null){
	   			content = new HashMap<String, Object>();
	   		}
	   	}
	   	shouwAll();
	   	
	   	ScrollView scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
	   	// Hides the keyboard while the form is dragged; returning false leaves the event to the
	   	// ScrollView so scrolling still works.
	   	scrollView1.setOnTouchListener(new View.OnTouchListener() {
	   		
	   		@Override
	   		public boolean onTouch(View v, MotionEvent event) {
	   			if(event.getAction() == MotionEvent.ACTION_MOVE)
	   			{
	   				AppUtils.hideInputMethod(PublishActivityBase.this);
	   			}
	   			return false;
	   		}
	   	});
	   	
	   	// 加拍卖品数目
	   	if (Global.getSharedInstance().isVendor())
	   	{
	   		Button itemNumButton = (Button)findViewById(R.id.item_num);
	   		itemNumButton.setVisibility(View.VISIBLE);
	   	}
	}
	
	protected TitleBar mTitleBar;
	
	protected void initTitleBar(View title_bar){
		mTitleBar = new TitleBar(this, title_bar);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setRightButtonText(R.string.publish);
		mTitleBar.setCenterText(R.string.publish_title);
		// Back cancels with RESULT_CANCELED; the right button runs the same validation as the
		// publish button by calling publish_clicked with a null view.
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener(){

			@Override
			public void onLeftButtonClick() {	
				setResult(Activity.RESULT_CANCELED);
				finish();	
			}
			@Override
			public void clickCallBack(View view,TitleBar.TitleMotionEvent event) {
			}

			@Override
			public void onRightButtonClick() {
				publish_clicked(null);
				
			}});
	}
	
	public void item_num_clicked(View view){
		// bid_num may be stored as any type, so it is turned into text and parsed; once bids exist
		// the stock count is locked and only a toast is shown.
		int bid_num = content.containsKey("bid_num") ? Integer.parseInt(String.valueOf(content.get("bid_num"))) : 0;
		Button itemNumButton = (Button)findViewById(R.id.item_num);
		if(bid_num > 0){
			CustomToast.showToast(getString(R.string.group_sale_can_not_change_price), false, false);
		}else{
			ItemCountDialog.createDialog(this, 100, itemNumButton);
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    sns_select.releaseData();
	    sns_select = null;
	    // The identity check keeps an older instance's destroy from clearing a reference that a
	    // newer instance has already taken.
	    if(self == this){
	    	self = null;
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Copies the current EditText text into content first, so typed but unsaved name and
	    // description survive recreation.
	    buidContent();
	    outState.putSerializable("content", content);
	}
	
	@Override
	protected void onValidateImageCropped(final Bitmap bitmap) {
		if(bitmap != null){
			final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
			alert.setLoadingText("正在上传图片");
			alert.show();
			final Hashtable form_data = new Hashtable();
			form_data.put("ufile", bitmap);
			// Sends the cropped bitmap as the form field "ufile"; the callback works only when the
			// JSON field "ret" is 0, with -100 used when it is absent.
			Global.getSharedInstance().multiRequest.post_form("/object/upload_pic.json?&accessToken=", form_data, new HttpQueueListener() {
				
				@Override
				public void http_callback(HttpQueue queue, HttpResult result, HttpParameter parameter, int tag) {
					if(JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0){
						Object data = JsonHelper.getJsonForKey(result.hjson, "data");
						final String img_str = JsonHelper.getStrForKey(data, "pic_str", null);
						final String url = JsonHelper.getStrForKey(data, "pic_url", null);
						// Created inside the HTTP callback, so it posts to the looper of the
						// thread running that callback; message 2 finishes the flow by adding the
						// image to content.
						final Handler uploadHandler = new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								if(msg.what == 1){
									alert.dismiss();
									ImageQueryQueue.cacheImage(QueryQueueHelper.construct_url_with_img_width(url, msg.arg1), (Bitmap)msg.obj);
								}else if(msg.what == 2){
									alert.dismiss();
									Object image = JsonHelper.createJson(false);
									JsonHelper.setStrForKey(image, "imgstr", img_str);
									JsonHelper.setStrForKey(image, "url", url);
									// "images" is created lazily as a JSON array; each entry holds
									// the server's image string and URL, which the adapter reads
									// back by "url".
									Object images = content.get("images");
									if(images == null){
										images = JsonHelper.createJson(true);
										content.put("images", images);
									}
									JsonHelper.addObjectToArray(image, images);
									showLogos();
								}
								return false;
							}
						});
						// cache the picture in several widths in the background
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									int[] widths = {50, 74, 100, 148, 160, 203, 300, 320, 325, 406, 640, 960};
									int width = bitmap.getWidth();
									int height = bitmap.getHeight();
									// Widths ascend: every width below the bitmap's width gets a
									// JPEG copy scaled with the aspect ratio kept, and the first
									// width at or above it stores the original as PNG and stops.
									// For a 320x240 bitmap, widths 50 through 300 produce seven
									// scaled copies (50 gives 50x37), then the 320 key receives
									// the original.
									for(int i = 0; i < widths.length; i++){
										String key = ImageQueryQueue.get_file_cache_for_key(QueryQueueHelper.construct_url_with_img_width(url, widths[i]));
										if(widths[i] < width){
											int w = widths[i];
											Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, (int)((float)w * height / width), false);
											KXLog.w("Background Cache Image", "source bitmap size(%d, %d), generated bitmap size(%d, %d)",
													new Object[]{Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(scaled.getWidth()), Integer.valueOf(scaled.getHeight())});
											ByteArrayOutputStream stream = new ByteArrayOutputStream();
											scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
											byte[] bytes = stream.toByteArray();
											stream.close();
											MiliApplication.cacheFileManager.getImageCacheWorker().store(key, bytes);
											scaled.recycle();
										}else{
											ByteArrayOutputStream stream = new ByteArrayOutputStream();
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
											byte[] bytes = stream.toByteArray();
											stream.close();
											MiliApplication.cacheFileManager.getImageCacheWorker().store(key, bytes);
											break;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// The bitmap is recycled here whether caching succeeded or
									// not, so nothing may use it after this thread runs.
									if(bitmap != null && !bitmap.isRecycled()){
										bitmap.recycle();
									}
								}
								// Sent after the finally block, so the image is added to content
								// even if caching threw.
								Message msg = uploadHandler.obtainMessage();
								msg.what = 2;
								uploadHandler.sendMessage(msg);
								form_data.clear();
							}
						}).start();
					}else{
						// On a nonzero "ret" the server's "error" text, or a default message,
						// becomes the alert's title.
						alert.setTitle(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"));
					}
				}
				
				@Override
				public void http_download_progress(int current, int total, HttpParameter parameter) {
				}
				
				@Override
				public void http_upload_progress(int current, int total, HttpParameter parameter) {
				}
			}, null, 0);
		}
		if(bitmap != null){
			KXLog.w(TAG, "onValidateImageCropped:%s  [w:%d h:%d]",
					new Object[]{bitmap, Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight())});
		}
	}
	
	BaseAdapter photo_adapter;
	public void category_clicked(View view){
		ChooseUgcTypeActivity.chooseType(PublishActivityBase.this);
	}
	
	void showType(){
		Object o = content.get("type");
		Button category = (Button)findViewById(R.id.category);
		if(o != null){
			// Only the type's "name" is shown; the full type object stays in content for upload.
			category.setText(JsonHelper.getStrForKey(o,"name", null));
		}
	}
	private View addPhoto;
	void  addPhoto (){
		startPicImage();
	}
	
	abstract void upload ();
	
	void buidContent(){
		// Reads the EditTexts directly, so any caller that needs current text must call this
		// before reading content.
		content.put("name", ((EditText)findViewById(R.id.name)).getText().toString());
		content.put("description", ((EditText)findViewById(R.id.description)).getText().toString());
		
		if (Global.getSharedInstance().isVendor())
		{
			try {
				Button numButton = (Button)findViewById(R.id.item_num);
				// The stock count is taken from the button's tag; a non-String tag throws and
				// falls back to a stock of "1", and an empty tag leaves any earlier "stock" in
				// place.
				String num = (String) numButton.getTag();
				if (num != null && !TextUtils.isEmpty(num))
				{
					content.put("stock", num);
				}
			} catch (Exception e) {
				e.printStackTrace();
				content.put("stock", "1");
			}
		}
	}
	
	void shouwAll(){
		RichTextUtils.bindTextViewWithRichJson((TextView)findViewById(R.id.name), content.get("name"));
		showDescription();
		showLocation();
		showType();
		showPrice();
		showLogos();
	}
	
	void showDescription(){
		RichTextUtils.bindTextViewWithRichJson((TextView)findViewById(R.id.description), content.get("description"));
	}
	
	void showPrice(){
		Object o = content.get("price");
		Button price = (Button)findViewById(R.id.price);
		if(o != null){
			// Defaults are a start price of 0, one bidding day and distance index 0; for example
			// start_price 50 and bid_days 3 give text with 50 and 3 followed by
			// ItemInfo.distances[0].
			int start_price = JsonHelper.getIntForKey(o,"start_price", 0);
			int bid_days = JsonHelper.getIntForKey(o,"bid_days", 1);
			int dist = JsonHelper.getIntForKey(o,"distance_limit", 0);
			
			String price_str = "起拍"+start_price+"米 竞拍"+bid_days+"天 "+ItemInfo.distances[dist];
			price.setText(price_str);
		}
	}
	
	void showLogos(){
		// The adapter and click listener are built once; later calls only refresh, because
		// getCount reads content live.
		if(photo_adapter == null){
			HorizontalListView list_view = (HorizontalListView)findViewById(R.id.logo_list_view);
	
			photo_adapter = new BaseAdapter(){
	
				@Override
				public int getCount() {
					// One extra cell follows the photos: with two images the count is 3, positions
					// 0 and 1 show images, and position 2 is the add button.
					return JsonHelper.getCount(content.get("images")) +1;
				}
	
				@Override
				public Object getItem(int position) {
					return null;
				}
	
				@Override
				public long getItemId(int position) {
					return 0;
				}
	
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = null;
					// The add button is a single inflated view reused each time, so a recycled
					// view equal to it is rejected for photo cells to avoid showing it twice.
					if(position == getCount()-1){
						if(addPhoto == null){
							addPhoto = LayoutInflater.from(PublishActivityBase.this).inflate(R.layout.add_photo_button, null);
						}
						view = addPhoto;
					}else{
						view = convertView;
						if(view == addPhoto) view = null;
						if(view == null){
							view = LayoutInflater.from(PublishActivityBase.this).inflate(R.layout.add_photo_cell, null);
						}
						URLImageView imageView = (URLImageView) view.findViewById(R.id.icon);
						imageView.setUrlWithType(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(content.get("images"),position),"url",""), 0);
					}
					
					return view;
				}
			};
	
			list_view.setAdapter(photo_adapter);
			list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// Tapping a photo offers only removal, since the dialog has one item; tapping
					// the trailing cell starts picking a new image.
					if(position < JsonHelper.getCount(content.get("images"))){
						AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivityBase.this);
						builder.setItems(new String[]{"移除照片"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which ==0){
									JsonHelper.removeForIndex(content.get("images"), position);
									photo_adapter.notifyDataSetChanged();
								}else{
									JsonHelper.removeForIndex(content.get("images"), position);
									addPhoto();
									photo_adapter.notifyDataSetChanged();
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
					}else{
						addPhoto ();
					}
				}
			});
			
		}else{
			photo_adapter.notifyDataSetChanged();
		}
	}
	
	public void price_clicked(View view){
		Intent intent = new Intent();
		intent.setClass(PublishActivityBase.this, PublishUGCPriceSettingActivity.class);
		// The current price map is passed along so the settings screen can start from it; its
		// answer arrives under request 103.
		HashMap<String, Object> hashmap = (HashMap<String, Object>)content.get("price");
		if(hashmap != null){
			intent.putExtra("price", hashmap);
		}
		PublishActivityBase.this.startActivityForResult(intent, 103);
	}
	
	public void location_clicked(View view){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择圈子");
			// "last" and "previous" hold circle JSON strings, and their "name" fields label the
			// menu; a parse failure is caught at the end of this method and no menu appears.
			final SharedPreferences preferences = getSharedPreferences("circlelist", Activity.MODE_PRIVATE);
			String last = preferences.getString("last", "");
			String previous = preferences.getString("previous", "");
			String last_name = null;
			if(last != null && !last.equals("")){
				last_name = new JSONObject(last).getString("name");
			}
			String previous_name = null;
			if(previous != null && !previous.equals("")){
				previous_name = new JSONObject(previous).getString("name");
			}
			Log.i(TAG, "last:"+last);
			Log.i(TAG, "lastName:"+last_name);
			Log.i(TAG, "previous:"+previous);
			Log.i(TAG, "previousName:"+previous_name);
			String[] items = {previous_name, last_name, "查找圈子"};
			final String flast_name = last_name;
			final String fprevious = previous;
			final String flast = last;
			// With no stored circle the search opens directly with type "office".
			if(last == null || last.equals("")){
				Log.i(TAG, "上两次全部为空");
				Intent intent = new Intent();
				intent.setClass(PublishActivityBase.self, CircleListActivity.class);
				Bundle b = new Bundle();
				b.putString("type", "office");
				intent.putExtras(b);
				PublishActivityBase.this.startActivityForResult(intent, 100);
			}else if(previous ==null  || previous.equals("")){
				Log.i(TAG, "上上次为空");
				String[] type = {"subdistrict", "office"};
				final String[] ftype = type;
				// With only a last circle, the menu is that circle or search; search is index 1,
				// so ftype[1] sends "office".
				builder.setItems(new String[]{flast_name, "查找圈子"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "which:"+which);
						if(which == 0){
							content.put("loc", flast);
							Message msg = new Message();
							handler.sendMessage(msg);
						}else if(which ==1){
							Intent intent = new Intent();
							intent.setClass(PublishActivityBase.self, CircleListActivity.class);
							Bundle b = new Bundle();
							b.putString("type", ftype[which]);
							intent.putExtras(b);
							PublishActivityBase.this.startActivityForResult(intent, 100);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
			else{
				Log.i(TAG, "都不为空");
				String[] type = {"subdistrict", "school", "office"};
				final String[] ftype = type;
				// With both circles, items are previous, last, search in that order; search is
				// index 2, so ftype[2] again sends "office".
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "which:"+which);
						if(which == 0){
							content.put("loc", fprevious);
							Message msg = new Message();
							handler.sendMessage(msg);
						}else if(which ==1){
							content.put("loc", flast);
							Message msg = new Message();
							handler.sendMessage(msg);
						}else if(which == 2){
							Intent intent = new Intent();
							intent.setClass(PublishActivityBase.self, CircleListActivity.class);
							Bundle b = new Bundle();
							b.putString("type", ftype[which]);
							intent.putExtras(b);
							PublishActivityBase.this.startActivityForResult(intent, 100);
						}
						
					}
				}).setNegativeButton(R.string.cancel, null).show();
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Built when the activity object is constructed on the main thread, so showLocation runs
	 * there; the message content is ignored.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			showLocation();
			return false;
		}
	});
	
	void showLocation(){
		Object o = content.get("loc");
		Button location = (Button)findViewById(R.id.location);
		if(o != null){
			try {
				Log.i(TAG, "js:"+o.toString());
				// Concatenating with an empty string turns the stored value into text whether it
				// is a String or another object; the name is shown only when "circle_id" is
				// positive, and a missing key throws and leaves the button unchanged.
				JSONObject j = new JSONObject(o+"");
				if(j.getLong("circle_id")>0){
					String name = j.getString("name");
					location.setText(name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void publish_clicked(View view) {
		
		WIDGET_UID wuid = new WIDGET_UID();
		wuid.uid = Global.getSharedInstance().getAccount().getUid();
		// The profile's "basic.logo" is passed to the bind hint check, which runs before and apart
		// from the validation below.
		Profile profile = (Profile)Global.getSharedInstance().manager.create_widget("model.Profile", wuid);
		Object jdata = profile.getData();
		Object jbasic = JsonHelper.getJsonForKey(jdata, "basic");
		String logo = JsonHelper.getStrForKey(jbasic, "logo", null);
		
		BindHintDialog.checkAndShowDialog(this, logo);
		buidContent();
		String name = (String)content.get("name");
		String description = (String)content.get("description");
		Object price = content.get("price");
		Object type = content.get("type");
		Object loc = content.get("loc");
		// Checks run in a fixed order and stop at the first gap with a toast: name, description
		// (skipped for ModifyActivity), type, price, circle; upload runs only when all pass.
		if(name == null || name.length() == 0){
			CustomToast.showToast("请输入物品名称", false, false);
		}else if( !(PublishActivityBase.this instanceof  ModifyActivity)  && (description ==null || description.length() ==0)){
			CustomToast.showToast("请输入物品描述", false, false);
		}else if(type == null){
			CustomToast.showToast("请选择物品类别", false, false);
		}else if(price == null){
			CustomToast.showToast("请设置起拍价格和时间", false, false);
		}else if(loc == null){
			CustomToast.showToast("请选择物品交换圈子", false, false);
		}else{
			upload();
		}
	}
}
