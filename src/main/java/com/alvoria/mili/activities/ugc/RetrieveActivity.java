/*
 * An Android screen where the user files a request to return an amount for an object. The user
 * enters a number and a description, picks one of three reasons and a returned/not-returned
 * option, and may attach photos. Photos arrive from the base class's picker in
 * onValidateImageCropped and are uploaded; each uploaded photo is added to the "images" JSON array
 * in content, which showLogos shows as a horizontal list ending in an add-photo cell. upload
 * checks the fields, builds a query string from them and the photo strings, and posts it, closing
 * the screen when the server answers ret 0.
 */
package com.alvoria.mili.activities.ugc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliSelectPicBaseActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.ImageQueryQueue;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.HorizontalListView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class RetrieveActivity extends MiliSelectPicBaseActivity {
	
	private static final String TAG = RetrieveActivity.class.getSimpleName();
	
	/**
	 * Holds the uploaded photos under "images", a JSON array of {imgstr, url} objects that the
	 * upload handler creates when the first photo is added; resetState swaps in a fresh map.
	 */
	HashMap<String, Object> content = new HashMap<String, Object>();
	private View addPhoto;
	/**
	 * -1 means no reason chosen yet, and upload refuses to submit until a reason button sets 0, 1
	 * or 2, which is sent unchanged as the reason parameter.
	 */
	private int reason = -1;
	/**
	 * Sent as-is as with_returned: 0 when the "no need" button was last tapped (its starting
	 * state), 1 after "need".
	 */
	private int with_returned = 0;
	
	private TitleBar mTitleBar;
	
	BaseAdapter photo_adapter;
	
	FrameLayout reason1;
	FrameLayout reason2;
	FrameLayout reason3;
	ArrayList<FrameLayout> reasonItems;
	ArrayList<Button> reasonBtn;
	
	/**
	 * Must run after setContentView because it looks the views up; resetState relies on reasonBtn
	 * and reason1 to reason3 being set here.
	 */
	private void reasonBtnClickEvent() {
		
		reason1 = (FrameLayout)findViewById(R.id.reason1);
		reason2 = (FrameLayout)findViewById(R.id.reason2);
		reason3 = (FrameLayout)findViewById(R.id.reason3);
		
		
		reasonItems = new ArrayList<FrameLayout>();
		reasonItems.add(reason1);
		reasonItems.add(reason2);
		reasonItems.add(reason3);
		
		reasonBtn = new ArrayList<Button>();
		reasonBtn.add((Button)reason1.findViewById(R.id.reason1_btn));
		reasonBtn.add((Button)reason2.findViewById(R.id.reason2_btn));
		reasonBtn.add((Button)reason3.findViewById(R.id.reason3_btn));
		
		
		
		// Each button gets its own listener, but the body compares the tapped view against all
		// three list entries, so one body serves the whole group. Tapping the second button sets
		// reason to 1, selects only that button and shows only reason2_selected.
		for(int i = 0; i < reasonBtn.size(); ++i) {
			reasonBtn.get(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(v == reasonBtn.get(0)) {
						reason = 0;
						((Button)reason2.findViewById(R.id.reason2_btn)).setSelected(false);
						((Button)reason3.findViewById(R.id.reason3_btn)).setSelected(false);
						((Button)reason1.findViewById(R.id.reason1_btn)).setSelected(true);
						reason2.findViewById(R.id.reason2_selected).setVisibility(View.GONE);
						reason3.findViewById(R.id.reason3_selected).setVisibility(View.GONE);
						reason1.findViewById(R.id.reason1_selected).setVisibility(View.VISIBLE);
					}else if(v == reasonBtn.get(1)){
						reason = 1;
						((Button)reason1.findViewById(R.id.reason1_btn)).setSelected(false);
						((Button)reason3.findViewById(R.id.reason3_btn)).setSelected(false);
						((Button)reason2.findViewById(R.id.reason2_btn)).setSelected(true);
						reason1.findViewById(R.id.reason1_selected).setVisibility(View.GONE);
						reason3.findViewById(R.id.reason3_selected).setVisibility(View.GONE);
						reason2.findViewById(R.id.reason2_selected).setVisibility(View.VISIBLE);
					}else if(v == reasonBtn.get(2)) {
						reason = 2;
						((Button)reason1.findViewById(R.id.reason1_btn)).setSelected(false);
						((Button)reason2.findViewById(R.id.reason2_btn)).setSelected(false);
						((Button)reason3.findViewById(R.id.reason3_btn)).setSelected(true);
						reason1.findViewById(R.id.reason1_selected).setVisibility(View.GONE);
						reason2.findViewById(R.id.reason2_selected).setVisibility(View.GONE);
						reason3.findViewById(R.id.reason3_selected).setVisibility(View.VISIBLE);
					}
				}
				
			});
		}
		Button need = (Button)findViewById(R.id.item_need);
		Button no_need = (Button)findViewById(R.id.item_no_need);
		// Starts selected so the screen matches with_returned's initial value of 0.
		no_need.setSelected(true);
		no_need.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.item_need).setSelected(false);
				v.setSelected(true);
				with_returned = 0;
			}
			
		});
		need.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.item_no_need).setSelected(false);
				v.setSelected(true);
				with_returned = 1;
			}
		});
	}
	
	/**
	 * Clears the form after a successful submit; both need/no-need buttons end unselected while
	 * with_returned goes back to 0.
	 */
	private void resetState() {
		this.reason = -1;
		this.with_returned = 0;
		((EditText)this.findViewById(R.id.mili_num)).setText("");
		// A new map rather than a cleared one, so the adapter's next content.get("images") finds
		// no array and the list shrinks to the add cell.
		this.content = new HashMap<String, Object>();
		if(photo_adapter != null)
			photo_adapter.notifyDataSetChanged();
		((EditText)this.findViewById(R.id.editText2)).setText("");
		final Button need = (Button)findViewById(R.id.item_need);
		final Button no_need = (Button)findViewById(R.id.item_no_need);
		need.setSelected(false);
		no_need.setSelected(false);
		for(int i = 0; i < this.reasonBtn.size(); ++i) {
			reasonBtn.get(i).setSelected(false);
		}
		reason1.findViewById(R.id.reason1_selected).setVisibility(View.GONE);
		reason2.findViewById(R.id.reason2_selected).setVisibility(View.GONE);
		reason3.findViewById(R.id.reason3_selected).setVisibility(View.GONE);
		
		
	}
	
	/**
	 * Starts the base class's picture flow; the chosen picture comes back through
	 * onValidateImageCropped.
	 */
	void addPhoto(){
		startPicImage();
	}
	
	
	/**
	 * Only the left button acts: it sets RESULT_CANCELED and closes the screen; the right button
	 * is hidden and the other callbacks do nothing.
	 */
	protected void initTitleBar(View navigationBar){
		mTitleBar = new TitleBar(this, navigationBar);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText("申请退米");
		
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				
		    	
			}
			
			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}
			
			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent eventId) {
			    
				
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById. showLogos then builds the list with only
		// the add cell, and reasonBtnClickEvent wires the choice buttons.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve);
		
		Button button = (Button)findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upload();
			}
		});
		initTitleBar(findViewById(R.id.title_bar));
		showLogos();
		
		reasonBtnClickEvent();
	}
	
	@Override
	protected void onValidateImageCropped(final Bitmap resultBitmap) {
		if(resultBitmap!=null){
			final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
	        alert.setLoadingText("正在上传图片");
	        alert.show();
			final Hashtable<String, Object> form_data = new Hashtable<String, Object>();
	        form_data.put("ufile", resultBitmap);
	        String command = "/object/upload_pic.json?&accessToken=";
	        Global.getSharedInstance().multiRequest.post_form(command, form_data, new HttpQueueListener() {
				@Override
				public void http_callback(HttpQueue queue, HttpResult res,
						HttpParameter parameter, int tag) {
					
					// -100 stands in when "ret" is absent, so a reply without it counts as a
					// failure.
					int ret = JsonHelper.getIntForKey(res.hjson, "ret", -100);
					
					if(ret == 0) {
						
						//图片上传成功
						Object data = JsonHelper.getJsonForKey(res.hjson, "data");
						final String img_str = JsonHelper.getStrForKey(data, "pic_str", null);
						final String url = JsonHelper.getStrForKey(data, "pic_url", null);
						
						 // Created inside the HTTP callback, so it posts to the looper of the
						 // thread running that callback. The what == 2 branch adds the photo's
						 // pic_str and pic_url to "images", creating the array on the first photo,
						 // then refreshes the list.
						 final Handler handler = new Handler() {
							 public void handleMessage(Message msg) {
							      super.handleMessage(msg);
							      if (msg.what == 1) {
							    	  alert.dismiss();
							    	  Bitmap bitmap = (Bitmap)msg.obj;
							    	  String image_url = QueryQueueHelper.construct_url_with_img_width(url, msg.arg1);
							    	  ImageQueryQueue.cacheImage(image_url, bitmap);
							      } else if (msg.what == 2) {
							    	  alert.dismiss();
							    	  
							    	  Object json = JsonHelper.createJson(false);
							    	  JsonHelper.setStrForKey(json, "imgstr", img_str);
							    	  JsonHelper.setStrForKey(json, "url", url);
						    		  Object array = content.get("images");
						    		  if(array == null){
						    			  array = JsonHelper.createJson(true);
						    			  content.put("images", array);
						    		  }
						    		  JsonHelper.addObjectToArray(json, array);
						    		  showLogos();
							      }
						    		  
						    }
						};
						// 在后台为各个宽度生成并缓存缩放后的图片
						Runnable runnable = new Runnable(){
					        @Override
					        public void run () {
					          try {
					        	  // The widths are in ascending order. Each width smaller than the
					        	  // source gets a scaled JPEG; the first width not smaller stores
					        	  // the unscaled bitmap as PNG under that width's key and ends the
					        	  // loop. A 320-wide source caches 50 through 300 scaled, 320 as
					        	  // the original, and nothing larger.
					        	  int[] widthArr = {50, 74, 100, 148, 160, 203, 300, 320, 325, 406, 640, 960};
					        	  int width = resultBitmap.getWidth(); 
					        	  int hight = resultBitmap.getHeight(); 
					        	  for(int j=0;j<widthArr.length;j++){
					        		  String key = ImageQueryQueue.get_file_cache_for_key(QueryQueueHelper.construct_url_with_img_width(url, widthArr[j]));
						        	  if(widthArr[j] < width){
						        		  int newWidth = widthArr[j];
						        		  // Keeps the aspect ratio using float math: a 400x300
						        		  // source scaled to width 100 gives height 100*300/400 =
						        		  // 75.
						        		  int newHight = (int) ((float) newWidth*hight/width);
						        		  
						        		  Bitmap scaledBitmap = Bitmap.createScaledBitmap(resultBitmap, newWidth, newHight, false);
						        		  
						        		  KXLog.w("Background Cache Image",
						        				  "source bitmap size(%d, %d), generated bitmap size(%d, %d)",
						        				  new Object[]{width, hight, scaledBitmap.getWidth(), scaledBitmap.getHeight()});
						        		  
						        		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
						        		  scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						        		  byte[] datas = baos.toByteArray();
						        		  baos.close();
						        		  MiliApplication.cacheFileManager.getImageCacheWorker().store(key, datas);
						        		  scaledBitmap.recycle();
						        	  }else{
						        		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
						        		  resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						        		  byte[] datas = baos.toByteArray();
						        		  baos.close();
						        		  MiliApplication.cacheFileManager.getImageCacheWorker().store(key, datas);
						        		  break;
						        	  }
					        	  }


								} catch (Exception e) {
									e.printStackTrace();
								} finally{
									// Runs after every cache write, so the cropped bitmap is freed
									// here and must not be used by the handler or anyone else
									// afterwards.
									if(resultBitmap != null && !resultBitmap.isRecycled()){
										resultBitmap.recycle();
									}
								}

					            // Sent even when caching threw, so the photo is still added to the
					            // list once the upload succeeded.
					            Message message = handler.obtainMessage();
								message.what = 2;
					            handler.sendMessage(message);
					            form_data.clear();
					        }
					    };
					    Thread localThread = new Thread(runnable);
					    localThread.start(); 
						
						
					}else {
						// On failure the waiting dialog stays open and only its title changes to
						// the server's error or the default text.
						String error = JsonHelper.getStrForKey(res.hjson, "error", "无法连接网络，请稍候重试");
				    	alert.setTitle(error);
					}
				}

				@Override
				public void http_upload_progress(int recvOrsend, int total,
						HttpParameter parameter) {
				}

				@Override
				public void http_download_progress(int received, int total,
						HttpParameter parameter) {
				}
			}, null, 0);
		}
		// Logs the cropped bitmap's size; it runs right after the upload is queued, before the
		// background thread can recycle the bitmap.
		if (resultBitmap!=null) {
			KXLog.w(TAG, "onValidateImageCropped:%s  [w:%d h:%d]", new Object[]{resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight()});
		}
		
	}

	void showLogos() {
		// The adapter and click listener are built only on the first call; later calls just
		// refresh the existing list.
		if(photo_adapter == null) {
			HorizontalListView photo_list = (HorizontalListView)findViewById(R.id.image_list_view);
			photo_adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					// One extra cell for the add button: with two photos the count is 3 and
					// position 2 is the add button.
					return JsonHelper.getCount(content.get("images")) + 1;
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
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = null;
					if(position == getCount() - 1){
						// The add button view is inflated once and reused for the last position.
						if(addPhoto == null){
							addPhoto = LayoutInflater.from(RetrieveActivity.this).inflate(R.layout.add_photo_button,null);
						}
						view = addPhoto;
					}else {
						// A recycled add-button view is not reused as a photo cell, since it is
						// the shared addPhoto view rather than a photo cell layout.
						view = (convertView == addPhoto) ? null : convertView;
						if(view == null){
							view = LayoutInflater.from(RetrieveActivity.this).inflate(R.layout.add_photo_cell, null);
						}
						Object photo = JsonHelper.getJsonForIndex(content.get("images"), position);
						String url = JsonHelper.getStrForKey(photo, "url", "");
						URLImageView imageView = ((URLImageView)view.findViewById(R.id.icon));
						imageView.setUrlWithType(url, 0);
					}
					return view;
				}
			};
			photo_list.setAdapter(photo_adapter);
			photo_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position, long arg3) {
					// Tapping a photo offers a single "remove" item, which deletes that index from
					// "images" and refreshes. Tapping the trailing add cell starts picking a new
					// picture.
					if(position < JsonHelper.getCount(content.get("images"))) {
						new AlertDialog.Builder(RetrieveActivity.this)
						.setItems(new String[]{"移除照片"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == 0){
									JsonHelper.removeForIndex(content.get("images"), position);
									photo_adapter.notifyDataSetChanged();
								}else{
									JsonHelper.removeForIndex(content.get("images"), position);
									addPhoto();
									photo_adapter.notifyDataSetChanged();
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
					}else {
						addPhoto();
					}
					
				}
				
			});
			
		}else {
			photo_adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * The checks run in order: empty number, then empty description, then no reason, each showing
	 * a dialog and returning before anything is sent. The number is not parsed; it is URL-encoded
	 * and sent as typed.
	 */
	void upload() {
		MobclickAgent.onEvent(this, "detail_return_commit");
		String num = (((EditText)this.findViewById(R.id.mili_num)).getText().toString());
		String reason_text = (((TextView)this.findViewById(R.id.editText2)).getText().toString());
		
		System.out.println("mili num = " + num);
		if(num.length() == 0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(RetrieveActivity.this);
			builder.setTitle("提示");
			builder.setMessage("请输入你要退还的米粒值");
			builder.setPositiveButton(R.string.good, null);
			builder.show();
			return;
		} else if(TextUtils.isEmpty(reason_text)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RetrieveActivity.this);
			builder.setTitle("提示");
			builder.setMessage("请输入退米理由说明");
			builder.setNegativeButton(R.string.good, null);
			builder.show();
			return;
		}else if(reason == -1){
			AlertDialog.Builder builder = new AlertDialog.Builder(RetrieveActivity.this);
			builder.setTitle("提示");
			builder.setMessage("请选择退米原因");
			builder.setNegativeButton(R.string.good, null);
			builder.show();
			return;
		} else {
			//非空
			final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
			alert.setTitle("正在提交");
			alert.show();
			
			// user_id and object_id come from the launching intent's extras; Bundle.getLong gives
			// 0 for a missing key.
			String command = "/object/retrieve.json?user_id=" + getIntent().getExtras().getLong("user_id") + "&object_id=" + getIntent().getExtras().getLong("object_id");
			command += ("&retrieve_price=" + utils.URLEncode(num));
			command += ("&reason=" + String.valueOf(reason));
			command += ("&description="+ utils.URLEncode(reason_text));
			command+=("&with_returned=" + with_returned);
			command+="&accessToken=";
			System.out.println("url = " + command);
			
			if(content != null && content.containsKey("images")){
			
				Object picArray = content.get("images");
				if(picArray != null && JsonHelper.getCount(picArray) > 0){
					// Joins the non-empty imgstr values with ";" and encodes the result once: "a",
					// "", "b" gives "a;b". If none are left, no pics parameter is added.
					String images = "";
					for(int i = 0, count = JsonHelper.getCount(picArray); i < count; ++ i){
						String img_str = JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(picArray, i), "imgstr", "");
						if (!TextUtils.isEmpty(img_str)) {
							if(TextUtils.isEmpty(images)){
								images = img_str;
							}else{
								images += ";" + img_str;
							}
						}
					}
					if(!TextUtils.isEmpty(images)){
						command += "&pics=" + utils.URLEncode(images);
					}
					
				}
			}
			
			// 提交
			Global.getSharedInstance().multiRequest.post_form(command, null, new HttpQueueListener() {
				@Override
				public void http_callback(HttpQueue queue, HttpResult res,
						HttpParameter parameter, int tag) {
					
					int ret = JsonHelper.getIntForKey(res.hjson, "ret", -100);
					
					// On success the screen closes and the form is reset. On failure the dialog
					// closes, the server's error (or the default text) is shown as a toast, and
					// the entered values stay for another try.
					if(ret == 0) {
						alert.cancel();
						CustomToast.showToast("已提交退米申请！", true, false);
						RetrieveActivity.this.finish();
						resetState();
					}else {
						alert.cancel();
						String error = JsonHelper.getStrForKey(res.hjson, "error", "无法连接网络，请稍候重试");
						CustomToast.showToast(error, false, false);
					}
				}

				@Override
				public void http_upload_progress(int recvOrsend, int total,
						HttpParameter parameter) {
				}

				@Override
				public void http_download_progress(int received, int total,
						HttpParameter parameter) {
				}
			}, null, 0);
			
			
		}
	}

}
