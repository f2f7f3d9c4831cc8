/*
 * Runs a two-step form for publishing an item. Step one collects photos, name, description,
 * category, circle and, for vendors, stock. Step two collects start price, bid days, distance
 * limit, delivery type and remark. Every input lands in the shared content map, which is seeded
 * from the launch intent or saved state, pushed back into the views by the show methods, and
 * checked by publish before the subclass's upload runs. Each cropped photo is uploaded, cached at
 * several widths on a worker thread, then appended to content's images and to the draggable grid.
 * A pre_add request at creation refreshes the static limits that the bid-days and price inputs
 * use.
 */
package com.alvoria.mili.activities.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliSelectPicBaseActivity;
import com.alvoria.mili.activities.circle.CircleListActivity;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.ImageQueryQueue;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LocalDisplay;
import com.alvoria.mili.util.NumInputWatcher;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.SnsSelectView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.alvoria.view.HorizontalDraggableGridView;
import com.alvoria.view.OnRearrangeListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import model.Global;
import model.ItemInfo;
import model.WIDGET_UID;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONObject;

import ugc.ChooseTypeDialog;
import ugc.ItemCountDialog;

/**
 * Subclasses supply upload(), which publish calls only after validation passes. This base class
 * owns the form views, the content map and the photo grid.
 */
public abstract class NewPublishActivityBase extends MiliSelectPicBaseActivity implements ViewPager.OnPageChangeListener, ISetUgcType{
	
	/**
	 * Description height in pixels for an 854-pixel-tall screen; resetDescriptionHeight scales it
	 * to the real screen height.
	 */
	private final static int BASE_DESCRIPTION_HEIGHT_PIX = 186;
    /**
     * Latest live instance, so static callers such as showLocationBySearch can reach it. It is set
     * in onCreate and cleared in onDestroy only if it still points at the instance being
     * destroyed.
     */
    public static NewPublishActivityBase self;
    
    protected List<RelativeLayout> photoImageView;
    protected List<String> photoList;
    protected List<View> viewList;
    protected TitleBar titleBar;
    protected SnsSelectView snsSelectView;
    protected LinearLayout container;
    protected List<View> photoViewList;
    protected boolean deleteMode = false;
    /**
     * Holds everything the user has entered, keyed by name, description, type, loc, images, price,
     * bid_days, delivery_type, distance_limit, mail_remark and stock. onCreate guarantees it is
     * non-null, and it is saved whole in onSaveInstanceState.
     */
    protected HashMap<String, Object> content;
    
    /**
     * Hard upper bound enforced by the start-price NumInputWatcher. max_bid_price only changes the
     * hint text, not this bound.
     */
    private static final int TOP_BID_PRICE = 100000;
    private View addPhoto;
    private View deletePhoto;
    private HorizontalDraggableGridView gridView;
    /**
     * Counts every grid child, including the fixed add and delete tiles. That leaves room for 14
     * photos, the number the toast names.
     */
    private final static int MAX_PHOTO_NUM = 16; //最多16个格子（含添加、删除按钮）

    // 配送方式
    private static final CharSequence[] deliveryItems = { "卖家送货", "买家自取", "卖家包邮", "快递到付" };
    // 配送方式的值
    private static int[] deliveryTypeValues = { 2, 3, 4, 5 };
    
    /**
     * Entry i is the label for i + 1 days. The bid-days dialog shows only the first max_bid_days
     * entries, and showPrice indexes it with days - 1.
     */
    private static final String[] bidDays = { "1天", "2天", "3天", "4天", "5天" , "6天" , "7天" , "8天" , "9天" , "10天" , "11天" , "12天" , "13天" , "14天" , "15天" , "16天" , "17天" , "18天" , "19天" , "20天"};

    // 以下限制值由服务器 pre_add 接口更新
    static int break_send_count = 0;
    /**
     * When 1, the bid-days dialog uses the "shorter is faster" title. Otherwise a positive
     * break_send_count makes the title name how many items must be published to unlock more days.
     */
    static int unlocked = 0;
    /**
     * Defaults in use until the pre_add response overwrites them. They are static, so values
     * fetched once carry over to later instances of the screen.
     */
    private static int max_stock = 100;
    private static int max_bid_days = 20;
    private static int max_bid_price = 300;

	/**
	 * Created with the activity, so it posts to the main looper. onStart uses it to delay the
	 * image reload.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_publish_activity);
		self = this;
		viewList = new ArrayList<View>();
		// Both pages are inflated up front, and only one is attached to container at a time. The
		// title bar handlers tell which page is showing by comparing container.getChildAt(0) with
		// viewList.get(0).
		viewList.add(getLayoutInflater().inflate(R.layout.publish_step_1, null));
		viewList.add(getLayoutInflater().inflate(R.layout.publish_step_2, null));
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The launch intent can carry a prefilled content map.
			content = (HashMap<String, Object>) bundle.get("content");
		}

		// Saved state wins over the intent's map. Every branch ends with a non-null content, so
		// later code never null-checks it.
		if (savedInstanceState != null) {
			content = (HashMap<String, Object>) savedInstanceState
					.get("content");
			if (content == null) {
				content = new HashMap<String, Object>();
			}
		} else if (content == null) {
			content = new HashMap<String, Object>();
		}

		container = (LinearLayout) this.findViewById(R.id.viewPager1);

		initTitleBar();
		// initStep1 runs initImagePanel, which must create the add and delete tiles before
		// onStart's delayed reloadImages inserts them into the grid.
		initStep1(viewList.get(0));
		initStep2(viewList.get(1));

		container.addView(viewList.get(0));
		// Runs after both pages are built, because it writes into views on both.
		showAll();

		// The pre_add response only refreshes limits and hints. A failed or unparsed response
		// leaves the defaults and the form stays usable.
		Global.getSharedInstance().multiRequest.send("/object/pre_add.json?&accessToken=",
				new HttpQueueListener() {

					@Override
					public void http_upload_progress(int total_bytes, int bytes_sent,
							HttpParameter param) {
					}

					@Override
					public void http_download_progress(int total_bytes, int bytes_received,
							HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, HttpResult result,
							HttpParameter param, int flags) {
						// -100 is the fallback when ret is missing, so an unreadable response is
						// treated as a failure. Each limit also keeps its previous value when its
						// own key is absent from data.
						int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
						if (ret == 0) {
							Object data = JsonHelper.getJsonForKey(result.hjson,
									"data");
							if (data != null) {
								max_stock = JsonHelper.getIntForKey(data,
										"max_stock", max_stock);
								max_bid_days = JsonHelper.getIntForKey(data,
										"max_bid_days", max_bid_days);
								max_bid_price = JsonHelper.getIntForKey(data,
										"max_bid_price", max_bid_price);
								break_send_count = JsonHelper.getIntForKey(data,
										"break_send_count", break_send_count);
								unlocked = JsonHelper.getIntForKey(data, "unlocked", unlocked);
								
								// Page two's hints are refreshed even when page two is not
								// attached, because its views already exist in viewList.
								Button bidDays = (Button)viewList.get(1).findViewById(R.id.bid_days);
								bidDays.setHint("1-"+max_bid_days);
								
								EditText startPrice = (EditText)viewList.get(1).findViewById(R.id.start_price);
								startPrice.setHint("0-"+max_bid_price);
							}
						}
					}
				}, null, 0);
	}
	
	/**
	 * Both control tiles use the photo_add layout and differ only in their background and click
	 * handler. They are re-inserted at positions 0 and 1 every time reloadImages runs.
	 */
	private void initImagePanel(){
		addPhoto = getLayoutInflater().inflate(R.layout.photo_add, null);
		addPhoto.findViewById(R.id.btn).setBackgroundResource(R.drawable.mili_profile_pic_add);
		
		addPhoto.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The count includes the add and delete tiles and any untagged placeholder tile,
				// all measured against the 16-child limit.
				if (gridView==null || gridView.getChildCount()<MAX_PHOTO_NUM){
					startPicImage();
				}else{
					CustomToast.showToast("最多只能上传14张照片", false, false);
				}
			}
		});	
		
		deletePhoto = getLayoutInflater().inflate(R.layout.photo_add, null);
		deletePhoto.findViewById(R.id.btn).setBackgroundResource(R.drawable.mili_profile_pic_delete);
		deletePhoto.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//切换删除模式
				deleteMode = !deleteMode;
				
				// Dragging is turned off while in delete mode, so taps on the delete badges cannot
				// start a rearrange.
				gridView.setEnableDragDrop(!deleteMode);

				addPhoto.setEnabled(!deleteMode);
				deletePhoto.findViewById(R.id.btn).setBackgroundResource(deleteMode?R.drawable.mili_profile_pic_delete_done:R.drawable.mili_profile_pic_delete);
				
				for(int test=0;test<gridView.getChildCount();test++){
					final View subview = gridView.getChildAt(test);
					// Only tiles tagged with an image JSON show a delete badge. That skips the two
					// control tiles and the untagged empty placeholder.
					if(subview.getTag()!=null  && subview != addPhoto && subview !=deletePhoto){
						subview.findViewById(R.id.delete).setVisibility(deleteMode?View.VISIBLE:View.INVISIBLE);
					}
				}
                // Leaving delete mode rewrites content's images from the grid, so the list matches
                // the tiles that remain and their order.
                if (!deleteMode) {
                    /*
                     * 退出删除模式，更新images。
                    */
                    resetContentImageByGrid();
                }

			}
			
		});
		
		gridView = (HorizontalDraggableGridView) viewList.get(0).findViewById(R.id.horizontalDraggableGridView);
		gridView.setOnRearrangeListener(rearrange_callback);
	}
	
	/**
	 * Replaces content's images with the array built by getChildrenTagsArray. It never creates the
	 * images key: when content has no images yet, or the grid returns null, content is left
	 * untouched.
	 */
	private  void resetContentImageByGrid() {

		if (gridView != null) {
			if (content.containsKey("images")) {
				Object images = gridView.getChildrenTagsArray();
				if (images != null) {
					content.remove("images");
					content.put("images", images);
				}
			}
		}

	}
	
	/**
	 * Both hooks do no work. Image order is synced into content later by resetContentImageByGrid,
	 * when delete mode ends and at publish.
	 */
	OnRearrangeListener rearrange_callback = new OnRearrangeListener() {
	    
	    @Override
	    public boolean onRearrange(int oldIndex, int newIndex) {
	        return false;
	    }
	    
	    @Override
	    public boolean beforeRearrange(int index) {
	        return false;
	    }
	};
	
	private void initStep1(View view) {
		
		initImagePanel();
		
		// Only vendors see and can edit the stock count. For other users the row is hidden and
		// buidContent/publish never write stock.
		if (Global.getSharedInstance().isVendor()) {
			Button item_num_btn = (Button) view.findViewById(R.id.item_num);
			View tableRow = view.findViewById(R.id.item_num_container);
			tableRow.setVisibility(View.VISIBLE);
			item_num_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					item_num_clicked(v);
				}
			});
		} else {
			view.findViewById(R.id.item_num_container).setVisibility(View.GONE);
		}

		Button location = (Button) view.findViewById(R.id.location);
		location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							NewPublishActivityBase.this);
					builder.setTitle("选择圈子");

					// The "circlelist" preferences hold up to two recent circles as JSON strings
					// under "last" and "previous". No "last" opens the circle list directly. Only
					// "last" offers it plus a search entry. Both offer previous, last and search.
					String last = getSharedPreferences("circlelist",
							Context.MODE_PRIVATE).getString("last", "");
					String previous = getSharedPreferences("circlelist",
							Context.MODE_PRIVATE).getString("previous",
							"");
					String previousName = null;
					String lastName = null;
					JSONObject jo = null;
					if (last != null && !last.equals("")) {

						jo = new JSONObject(last);
						// getString throws if the stored JSON has no name. The catch below then
						// logs the error and no dialog is shown.
						lastName = jo.getString("name");
					}
					if (previous != null && !previous.equals("")) {
						jo = new JSONObject(previous);
						previousName = jo.getString("name");
					}

					// Request code 100 is handled in onActivityResult, which reads "last" back
					// from preferences rather than from the returned intent.
					if (last == null || last.equals("")) {
						// 第一次进入选择圈子状态
						Intent intent = new Intent();
						intent.setClass(NewPublishActivityBase.this,
								CircleListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("type", "office");
						intent.putExtras(bundle);
						startActivityForResult(intent, 100);

					} else {

						if (previous == null || previous.equals("")) {
							// Indexed by the tapped item, so only the search entry (item 1)
							// reaches this array, and it picks type[1], "office".
							final String[] type = { "subdistrict", "office" };
							builder.setItems(new String[] { lastName,
									"查找圈子" }, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int item) {

									if (item == 0) {
										// Stores the raw JSON string. showLocation parses it and
										// shows its name only when circle_id is positive.
										content.put("loc", last);
										showLocation();
									} else if (item == 1) {
										Intent intent = new Intent();
										intent.setClass(
												NewPublishActivityBase.this,
												CircleListActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("type", type[item]);
										intent.putExtras(bundle);
										startActivityForResult(intent, 100);
									}
								}
							});
							builder.setNegativeButton(R.string.cancel, null);
							builder.show();
						} else {
							// With three entries, the search entry is item 2, so type[2],
							// "office", is passed.
							final String[] type = { "subdistrict", "school",
									"office" };
							builder.setItems((new String[] { previousName,
									lastName, "查找圈子" }), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int item) {

									if (item == 0) {
										content.put("loc", previous);
										showLocation();
									} else if (item == 1) {
										content.put("loc", last);
										showLocation();
									} else if (item == 2) {
										Intent intent = new Intent();
										intent.setClass(
												NewPublishActivityBase.this,
												CircleListActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("type", type[item]);
										intent.putExtras(bundle);
										startActivityForResult(intent, 100);
									}
								}
							});
							builder.setNegativeButton(R.string.cancel, null);
							builder.show();
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button category = (Button) view.findViewById(R.id.category);
		category.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The dialog receives this activity, which implements ISetUgcType; setType stores
				// the chosen type into content and the category button.
				ChooseTypeDialog.createDialog(NewPublishActivityBase.this);

			}
		});

		EditText description = (EditText) view.findViewById(R.id.description);
		// The description box height is set in code from the screen height, not from the layout.
		resetDescriptionHeight(description);
	}

	private void initStep2(View view) {
		snsSelectView = (SnsSelectView) view.findViewById(R.id.sns_select);
		// Paired with releaseData in onDestroy.
		snsSelectView.bindData();
		
		EditText startPrice = (EditText) view.findViewById(R.id.start_price);
		// Limits typed input to the range 0 to 100000, whatever hint is shown.
		NumInputWatcher watcher = new NumInputWatcher(startPrice, 0, TOP_BID_PRICE);
		startPrice.addTextChangedListener(watcher);
		// The vendor/non-vendor hint set just below replaces this one until the pre_add response
		// sets it again.
		startPrice.setHint("0-"+max_bid_price);
		
		// 商家与普通用户的起拍价提示范围不同
		if(Global.getSharedInstance().isVendor()){
			startPrice.setHint("0-1000");
		} else {
			
			startPrice.setHint("0-300");
		}

		if (content.containsKey("mail_remark")){
			EditText remark = (EditText) view.findViewById(R.id.remark);
			remark.setText((String)content.get("mail_remark"));
		}
		// distance_limit is an index into ItemInfo.distances. Out-of-range values are left unshown
		// instead of throwing.
		Integer distance_limit = (Integer)content.get("distance_limit");
		if(distance_limit!=null) {
			int distance = distance_limit.intValue();
			if (distance>=0 && distance<ItemInfo.distances.length) {
			  ((TextView) view.findViewById( R.id.textview_distance_limit ) )
			  .setText( ItemInfo.distances[distance] );
			}
		}
		
		view.findViewById(R.id.distance_limit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								NewPublishActivityBase.this);
						builder.setItems(ItemInfo.distances,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int item) {
										// Stores the index, not the label, matching how it is read
										// back above.
										content.put("distance_limit", item);
										((TextView) view
												.findViewById(R.id.textview_distance_limit))
												.setText(ItemInfo.distances[item]);
									}
								});
						builder.show();
					}
				});
		
		Integer deliveryType = (Integer)content.get("delivery_type");
		if(deliveryType!=null) {
			// Delivery values start at 2, so value 4 maps to index 2, the third label. Values
			// below 2 or above 5 fall outside the range and are not shown.
			int itemType = deliveryType.intValue() - 2;
			if (itemType>=0 && itemType<deliveryItems.length) {
			  ((TextView) view.findViewById( R.id.textview_deliveryType ) )
			  .setText( deliveryItems[itemType] );
			}
		}
		view.findViewById(R.id.deliveryType).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								NewPublishActivityBase.this);
						builder.setTitle("请选择交付方式");
						 builder.setItems(deliveryItems,
	                  new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int item) {
	                     // Maps dialog position to stored value: position 0 stores 2 and position
	                     // 3 stores 5.
	                     content.put("delivery_type", deliveryTypeValues[item]);
	                     ((TextView) view.findViewById( R.id.textview_deliveryType ) )
	                           .setText( deliveryItems[item] );
	                   }
	              });
						
						builder.show();
					}
				});

		Button bidDays = (Button) view.findViewById(R.id.bid_days);
		bidDays.setHint("1-"+max_bid_days);
		bidDays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NewPublishActivityBase.this);
				// Rebuilt on every tap, so a max_bid_days updated by pre_add takes effect without
				// re-creating the view.
				String [] items = new String[max_bid_days];
				System.arraycopy(NewPublishActivityBase.bidDays, 0, items, 0, max_bid_days);
                // When unlocked is not 1 and break_send_count is 0, the dialog has no title.
                if (unlocked == 1) {
                    builder.setTitle("时间越短，成交越快");
                } else if (break_send_count>0){
                    builder.setTitle("发布"+break_send_count+"件物品，解锁更多天数");
                }
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Position is zero-based, so picking the third entry stores 3 days.
						// bid_days_modified marks that the user chose a value explicitly.
						content.put("bid_days", item + 1);
						content.put("bid_days_modified", 1);
						((Button) view.findViewById(R.id.bid_days))
								.setText(NewPublishActivityBase.bidDays[item]);
					}
				});
				builder.show();
			}
		});
	}
   
	/**
	 * Static entry point for other screens after a circle search. It re-reads "last" from
	 * preferences and does nothing when no instance is live.
	 */
	public static void showLocationBySearch(Object param) {
		if(self != null)
		{
			String last = self.getSharedPreferences("circlelist", Context.MODE_PRIVATE).getString("last", "");
			self.content.put("loc", last);
			self.showLocation();
		}
	}
	
	private void showAll() {
		// Name and description may hold rich-text JSON, so they go through RichTextUtils instead
		// of a plain setText.
		RichTextUtils.bindTextViewWithRichJson((EditText) viewList.get(0).findViewById(R.id.name), content.get("name"));
		showDescription();
		showLocation();
		showType();
		showPrice();
	}

	void showDescription() {
		RichTextUtils.bindTextViewWithRichJson(
				(EditText) viewList.get(0).findViewById(R.id.description),
				content.get("description"));
	}

	/**
	 * loc may be a String or another object; concatenating with "" turns either into text to
	 * parse. Parse errors and a circle_id of 0 or below leave the button text unchanged.
	 */
	void showLocation() {
		Object loc = content.get("loc");
		Button location = (Button) viewList.get(0).findViewById(R.id.location);
		if (loc != null) {
			JSONObject jsonObject = null;
			try {
				String json = loc + "";
				jsonObject = new JSONObject(json);
				long id = jsonObject.getLong("circle_id");
				if(id > 0)
					location.setText(jsonObject.getString("name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills page two from a price object in content, such as one returned by request 103. Without
	 * a price object, nothing on page two is changed.
	 */
	void showPrice() {
		Object price = content.get("price");
		EditText startPrice = (EditText) viewList.get(1).findViewById(
				R.id.start_price);
		Button bidDays = (Button) viewList.get(1).findViewById(R.id.bid_days);
		TextView textUnitDistanceView = (TextView) viewList.get(1).findViewById( R.id.textview_distance_limit);
		TextView textViewDeliveryType = (TextView) viewList.get(1).findViewById( R.id.textview_deliveryType);
		if (price != null) {
			int start_price = JsonHelper.getIntForKey(price, "start_price", 0);
			int days = JsonHelper.getIntForKey(price, "bid_days", 1);
			int distance_value = JsonHelper.getIntForKey(price, "distance_limit", 0);
			int delivery_type = JsonHelper.getIntForKey(price, "mail", 0);
			startPrice.setText(start_price + "");
			// Days over 20 have no label in bidDays, so they are reset to 1 and written back into
			// the price object.
			if (days > 20) {
				days = 1;
				JsonHelper.setIntForKey(price, "bid_days", days);
			}
			bidDays.setText(NewPublishActivityBase.bidDays[days - 1]);
			textUnitDistanceView.setText(ItemInfo.distances[distance_value]);
			// The price object's mail field uses the same 2–5 encoding as delivery_type. For
			// example, mail 3 shows the second label.
			if (delivery_type > 1) {//交付方式的值从2开始
				textViewDeliveryType.setText(deliveryItems[delivery_type-2]);
			}
		}
	}

	void showType() {
		Object type = content.get("type");
		Button category = (Button) viewList.get(0).findViewById(R.id.category);
		if (type != null) {
			category.setText(JsonHelper.getStrForKey(type, "name", null));
		}
	}

	/**
	 * Right button on page one swaps in page two and relabels itself "publish"; on page two it
	 * calls publish. Left button on page one cancels and finishes; on page two it returns to page
	 * one. Both update the step indicator image.
	 */
	protected void initTitleBar() {
		titleBar = new TitleBar(this, findViewById(R.id.title_bar));
		titleBar.setLeftButtonBack(R.drawable.system_btn_back);
		titleBar.setRightButtonText(R.string.next);
		titleBar.setCenterText(R.string.publish_title);
		titleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

					@Override
					public void onRightButtonClick() {
						if (container.getChildAt(0) == viewList.get(0)) {
							container.removeAllViews();
							container.addView(viewList.get(1));
							titleBar.setRightButtonText(R.string.publish);
							((ImageView) findViewById(R.id.imageView1))
									.setImageResource(R.drawable.mili_publish_step_1);
						} else {
							publish();
						}
					}

					@Override
					public void onLeftButtonClick() {
						if (container.getChildAt(0) == viewList.get(0)) {
							setResult(Activity.RESULT_CANCELED);
							finish();
						} else {
							container.removeAllViews();
							container.addView(viewList.get(0));
							titleBar.setRightButtonText(R.string.next);
							((ImageView) findViewById(R.id.imageView1))
									.setImageResource(R.drawable.mili_publish_step_0);
						}
					}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. Request codes: 100 is the circle list, 102 a category result,
		// and 103 a price object; any other code is ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (requestCode == 102) {
				Bundle bundle = data.getExtras();
				Object type = bundle.get("type");
				content.put("type", type);
				Button category = (Button) viewList.get(0).findViewById(
						R.id.category);
				category.setText(JsonHelper.getStrForKey(type, "name", null));
			} else if (requestCode == 100) {

				String last = getSharedPreferences("circlelist",
						Context.MODE_PRIVATE).getString("last", "");
				content.put("loc", last);
				showLocation();
			} else if (requestCode == 103) {
				Bundle bundle = data.getExtras();
				Object price = bundle.get("price");
				content.put("price", price);
				showPrice();
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		snsSelectView.releaseData();
		snsSelectView = null;
		// The check keeps a newer instance's self from being cleared when an older instance is
		// destroyed after it.
		if (self == this) {
			self = null;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Mirrors the title-bar step switch for a pager position: 0 is the first step, any other
	 * position the publish step.
	 */
	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			titleBar.setRightButtonText(R.string.next);
			((ImageView) findViewById(R.id.imageView1))
					.setImageResource(R.drawable.mili_publish_step_0);
		} else {
			titleBar.setRightButtonText(R.string.publish);
			((ImageView) findViewById(R.id.imageView1))
					.setImageResource(R.drawable.mili_publish_step_1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the current text fields into content first, so typed text that has not been
		// published survives re-creation through the "content" key read in onCreate.
		buidContent();
		outState.putSerializable("content", content);
	}

	@Override
	public void onStart() {
		super.onStart();
		// 延迟加载图片列表，优先使用已保存的内容，否则取启动参数中的图片
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Object images = content.get("images");
				if (images == null && getIntent().getExtras() != null) {
					images = getIntent().getExtras().get("images");
					// Intent images are copied into content only when non-empty. An empty array is
					// still passed to reloadImages, which then shows a placeholder tile.
					if (images != null && JsonHelper.getCount(images) > 0) {
						content.put("images", images);
					}
				}
				reloadImages(images);
			}
		}, 300L);
	}

	@Override
	protected void onValidateImageCropped(Bitmap bitmap) {
		// A null crop result is ignored; nothing is uploaded.
		if (bitmap!=null){
			uploadImage(bitmap);
		}
	}

	/**
	 * Leaves the grid as add tile, delete tile, then one tile per image tagged with its JSON. When
	 * there are no images, a single untagged placeholder takes the third slot, where addImage
	 * reuses it.
	 */
	protected void reloadImages(Object images) {
		gridView.removeAllViews();
		if (images != null) {
			int len = JsonHelper.getCount(images);
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					Object image = JsonHelper.getJsonForIndex(images, i);
					View aView = getLayoutInflater().inflate(R.layout.publish_photo_view, null);
					aView.setTag(image);
					URLImageView imageView = (URLImageView) aView.findViewById(R.id.image);
					imageView.setUrlWithType(JsonHelper.getStrForKey(image, "url", ""), 0);
					gridView.addView(aView);
					aView.setVisibility(View.VISIBLE);
					aView.findViewById(R.id.delete).setOnClickListener(delete_photo);
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ShowPictureGallary();
						}
					});
				}
			} else {
				gridView.addView(getLayoutInflater().inflate(R.layout.publish_photo_view, null));
			}
		} else {
			gridView.addView(getLayoutInflater().inflate(R.layout.publish_photo_view, null));
		}
		// 添加、删除按钮固定在前两个位置
		gridView.addView(addPhoto, 0);
		gridView.addView(deletePhoto, 1);
		gridView.setFreezedView(0, 0, true);
		gridView.setFreezedView(0, 1, true);
	}

	private void ShowPictureGallary() {
		// Taps on photos do nothing in delete mode, so they cannot open the gallery.
		if (deleteMode){
			return;
		}
		// images may be a fastjson JSONArray or, after a saved-state restore, a plain ArrayList,
		// which is copied into a JSONArray. The gallery always opens at index 0.
		if (content.get("images") instanceof JSONArray)
			MiliPictureGalleryActivity.launch(NewPublishActivityBase.this, (JSONArray) content.get("images"), 0, "com.alvoria.mili.viewphoto.item_pics");
		else {
			JSONArray ja = new JSONArray();
			ja.addAll((ArrayList) content.get("images"));
			MiliPictureGalleryActivity.launch(NewPublishActivityBase.this, ja, 0, "com.alvoria.mili.viewphoto.item_pics");
		}
	}

	View.OnClickListener delete_photo = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(NewPublishActivityBase.this);
			builder.setItems(new String[] { "删除照片",  "取消" }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if(gridView != null)
						{
							// The delete badge sits inside the photo tile, so its parent is the
							// tile to remove.
							View view = (View) v.getParent();
							gridView.removeView(view);
							final Object tag = view.getTag();
							
							if(tag !=null)
							{
							  if (content.containsKey("images")) {
								Object images = content.get("images");
								int len = JsonHelper.getCount(images);
								
								// Removes the first image whose url equals the tile tag's url,
								// then stops. If two images share a url, only one is removed.
								for (int i = 0; i < len; i++) {
									Object image = JsonHelper.getJsonForIndex(images, i);
									String url = JsonHelper.getStrForKey(image, "url", null);
									String tagUrl = JsonHelper.getStrForKey(tag, "url", null);
									if (url!=null && tagUrl!=null && url.equals(tagUrl)) {
										JsonHelper.removeForIndex(images, i);
										break;
									}
                                }
							  }
							}
						}
						break;
					case 1:
						break;
					default:
						break;
					}
				}
			});
			builder.show();
		}
	};

	/**
	 * Index 2 is the first slot after the add and delete tiles. An untagged view there is the
	 * placeholder from reloadImages and is reused; otherwise a new tile is appended at the end.
	 */
	private void addImage(String imgUrl, Object tag) {

		View aView;
		URLImageView imageView;

		// 如果第一个图片位置是未使用的占位视图，则直接使用；否则新建一张图片，放入grid中
		aView = gridView.getChildAt(2);
		if(aView != null && aView.getTag() == null)
		{
			imageView = (URLImageView) aView.findViewById(R.id.image);
			imageView.setUrlWithType(imgUrl, 0);
			aView.setTag(tag);
		}
		else
		{
			aView = getLayoutInflater().inflate( R.layout.publish_photo_view, null);
			aView.setTag(tag);
			imageView = (URLImageView) aView.findViewById(R.id.image);
			Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.profile_edit_photo_btn_done)).getBitmap();   
			imageView.setPlaceholder(bitmap);
			imageView.setUrlWithType(imgUrl, 0);		
			gridView.addView(aView);
		}
		aView.setVisibility(View.VISIBLE);
		aView.findViewById(R.id.delete).setOnClickListener(delete_photo);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowPictureGallary();
			}
		});
		if(gridView != null)
			gridView.scrollToLastOne();
    }

	/**
	 * Flow: show a waiting alert, POST the bitmap as "ufile", and on ret 0 start a worker that
	 * writes resized cache copies. When it finishes, a what = 2 message adds the image to content
	 * and the grid. The bitmap is recycled by the worker, so callers must not use it afterwards.
	 */
	private void uploadImage(final Bitmap bitmap) {
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在上传图片");
		alert.show();

		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ufile", bitmap);

		Global.getSharedInstance().multiRequest.post_form("/object/upload_pic.json?&accessToken=",
				params, new HttpQueueListener() {

					@Override
					public void http_upload_progress(int total_bytes, int bytes_sent,
							HttpParameter param) {
					}

					@Override
					public void http_download_progress(int total_bytes, int bytes_received,
							HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, final HttpResult result,
							HttpParameter param, int flags) {

						int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
						if (ret == 0) {
							final Object data = JsonHelper.getJsonForKey(result.hjson, "data");

							// pic_str is stored in the image JSON as "imgstr", next to "url", and
							// each grid tile's tag refers to that same object.
							final String img_str = JsonHelper.getStrForKey(data, "pic_str", null);
							final String url = JsonHelper.getStrForKey(data, "pic_url", null);
							
							final Handler handler = new Handler(new Handler.Callback() {
								
								@Override
								public boolean handleMessage(Message msg) {
									// What 1 puts a single bitmap into the image memory cache
									// under the width-specific url. The worker here only sends
									// what 2.
									if (msg.what == 1) {
										alert.dismiss();
										ImageQueryQueue.cacheImage(
												QueryQueueHelper.construct_url_with_img_width(url, msg.arg1), (Bitmap) msg.obj);
									} else if (msg.what == 2) {
										alert.dismiss();
										Object newImage = JsonHelper.createJson(false);
										JsonHelper.setStrForKey(newImage, "imgstr", img_str);
										JsonHelper.setStrForKey(newImage, "url", url);
										Object images = content.get("images");
										// Creates the images array on first upload, so
										// resetContentImageByGrid has a key to update afterwards.
										if (images == null) {
											images = JsonHelper.createJson(true);
											content.put("images", images);
										}
										JsonHelper.addObjectToArray(newImage, images);
										addImage(url, newImage);
									}
									
									return false;
								}
							});
							
							final Runnable task = new Runnable() {
								
								@Override
								public void run() {
									// 按各种宽度生成缓存图片
									int []widths = {
											50,
											74,
											100,
											148,
											160,
											203,
											300,
											320,
											325,
											406,
											640,
											960
									};
									
									try {
										int width = bitmap.getWidth();
										int height = bitmap.getHeight();
										for (int i = 0; i < widths.length; i++) {
											String keyName = ImageQueryQueue.get_file_cache_for_key(
													QueryQueueHelper.construct_url_with_img_width(url, 
															widths[i]));

											// Each width narrower than the source gets a scaled
											// JPEG. The first width at or above the source width
											// gets the original as PNG, and the loop stops. For a
											// 500×375 source, the ten widths 50–406 are scaled,
											// 640 stores the original, and 960 is skipped.
											if (widths[i] < width) {
												int newWidth = widths[i];
												// Keeps the aspect ratio, computed in float then
												// truncated. For 406 on a 500×375 source: 406 × 375
												// / 500 = 304.5, giving 304.
												int newHeight = (int) ((float) newWidth * height / width); 
												Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

												KXLog.w("Background Cache Image", 
														"source bitmap size(%d, %d), generated bitmap size(%d, %d)",
														new Object[] { Integer.valueOf(width), Integer.valueOf(height),
																Integer.valueOf(tmpBitmap.getWidth()),
																Integer.valueOf(tmpBitmap.getHeight()) });

												ByteArrayOutputStream outByteArrayOutputStream = new ByteArrayOutputStream();
												tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outByteArrayOutputStream);
												byte [] bytes = outByteArrayOutputStream.toByteArray();
												outByteArrayOutputStream.close();
												
												MiliApplication.cacheFileManager.getImageCacheWorker().store(keyName, bytes);

												tmpBitmap.recycle();
											} else {
												ByteArrayOutputStream outByteArrayOutputStream = new ByteArrayOutputStream();
												bitmap.compress(Bitmap.CompressFormat.PNG, 100, outByteArrayOutputStream);
												byte [] bytes = outByteArrayOutputStream.toByteArray();
												outByteArrayOutputStream.close();
								
												MiliApplication.cacheFileManager.getImageCacheWorker().store(keyName, bytes);
												
												break;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										// In finally, so the source bitmap is freed even when
										// caching throws partway.
										if (bitmap != null && bitmap.isRecycled() == false) {
											bitmap.recycle();
										}
									}
									
									// Sent whether or not caching succeeded, so the image is still
									// added to content and the grid after a cache failure.
									Message msg = handler.obtainMessage();
									msg.what = 2;
									handler.sendMessage(msg);
									
									params.clear();
								}
							};
							
        					new Thread(task).start();
						} else {
							// On failure the alert shows the server's error text, or the network
							// fallback message when there is none.
							alert.setTitle(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"));
						}

					}
				}, null, 0);
	}
	
	public void item_num_clicked(View v) {
		int bid_num = 0;
		// bid_num is parsed from its string form, so it may be stored as an Integer or a numeric
		// String.
		if (content.containsKey("bid_num")) {
			bid_num = Integer.parseInt(String.valueOf(content.get("bid_num")));
		}
		Button item_num_btn = (Button)findViewById(R.id.item_num);
		// A positive bid_num blocks changing the stock count. Otherwise the count dialog is capped
		// at max_stock from pre_add.
		if (bid_num>0) {
			CustomToast.showToast(getString(R.string.group_sale_can_not_change_price),  false, false);
		}else {
			ItemCountDialog.createDialog(this, max_stock, item_num_btn);
		}

	}

	/**
	 * Captures the text fields and, for vendors, stock before saving state. Stock is read from the
	 * item_num button's tag; a non-String tag throws into the catch, which stores "1".
	 */
	void buidContent() {
		content.put("name",
				((EditText) viewList.get(0).findViewById(R.id.name))
						.getText().toString());
		content.put("description",
				((EditText) viewList.get(0).findViewById(R.id.description))
						.getText().toString());
		if (Global.getSharedInstance().isVendor()) {
			try {
				String item_num = (String)((Button) viewList.get(0).findViewById(
						R.id.item_num)).getTag();
				if (item_num!=null && !TextUtils.isEmpty(item_num)) {
					content.put("stock", item_num);
				}
			} catch (Exception e) {
				e.printStackTrace();
				content.put("stock", "1");
			}
			
		}
	}

	/**
	 * Fills content from both pages, syncs the image order, fills bid days and delivery from the
	 * price object when they were not set directly, then checks fields in a fixed order. Only the
	 * first missing field is reported, and upload runs only when every check passes.
	 */
	private void publish() {
		WIDGET_UID widgetUID = new WIDGET_UID();
		widgetUID.uid = Global.getSharedInstance().getAccount().getUid();

		content.put("name",
				((EditText) viewList.get(0).findViewById(R.id.name))
						.getText().toString());
		content.put("description",
				((EditText) viewList.get(0).findViewById(R.id.description))
						.getText().toString());
		content.put("start_price",
				((EditText) viewList.get(1).findViewById(R.id.start_price))
						.getText().toString());
		content.put("auto_rebid",
				((CheckBox) this.findViewById(R.id.auto_rebid)).isChecked());
		content.put("mail_remark",
				((EditText) this.findViewById(R.id.remark)).getText().toString());

		if (Global.getSharedInstance().isVendor()) {
			try {
				String item_num = (String)((Button) viewList.get(0).findViewById(
						R.id.item_num)).getTag();
				if (item_num != null && !TextUtils.isEmpty(item_num)) {
					content.put("stock", item_num);
				}
			} catch (Exception  e) {
				content.put("stock", "1");
			}
		}
		
		// Brings the grid's current tile order into content's images before upload reads them.
		resetContentImageByGrid();

		String name = (String) content.get("name");
		String description = (String) content.get("description");
		Object type = content.get("type");
		Object loc = content.get("loc");
		Object bid_days = content.get("bid_days");
		Object delivery = content.get("delivery_type");
		Object price = content.get("price");	
		
		// Example: with no bid_days and a price of {"bid_days":3}, bid_days becomes "3" for the
		// check and content gets the int 3.
		if (bid_days == null) {
			// price_object({..., "bid_days":1, ...})
			if (price != null) {
				int bid_days_int = JsonHelper.getIntForKey(price, "bid_days", -1);
				if (bid_days_int > 0) {
					bid_days = String.valueOf(bid_days_int);
					
					content.put("bid_days", bid_days_int);
				}
			}
		}
		
		// The price object's "mail" field supplies delivery_type when none was picked. Values of 0
		// or below leave delivery unset, so the check below asks for it.
		if (delivery == null) {
			int mail_int = JsonHelper.getIntForKey(price, "mail", -1);
			if (mail_int > 0) {
				delivery = String.valueOf(mail_int);
				
				content.put("delivery_type", mail_int);
			}
		}

		if (name == null || name.length() == 0) {
			CustomToast.showToast("请输入物品名称", false, false);
		} else if ((description == null || description.length() == 0)&&(this instanceof NewPublishActivity)) {
			CustomToast.showToast("请输入物品描述", false, false);
		} else if (type == null) {
			CustomToast.showToast("请选择物品类别", false, false);
		} else if (loc == null) {
			CustomToast.showToast("请选择物品交换圈子", false, false);
		} else if (bid_days == null || TextUtils.isEmpty(String.valueOf(bid_days))) {
			CustomToast.showToast("请选择适当的拍卖有效期", false, false);
		} else if (delivery == null || TextUtils.isEmpty(String.valueOf(delivery))){
			CustomToast.showToast("请选择物品的交付方式", false, false);
		} else {
			upload();
		}
	}

	/**
	 * Called only from publish after validation. At that point content holds name, description,
	 * type, loc, bid_days and delivery_type, plus images when any were uploaded.
	 */
	abstract void upload();

	@Override
	public void setType(Object objType) {
		// A null type is ignored, so content and the category button keep their previous value.
		Object type = objType;
		
		if (type != null) {
			content.put("type", type);
			Button category = (Button) viewList.get(0).findViewById(
					R.id.category);
			category.setText(JsonHelper.getStrForKey(type, "name", null));
		}
	}
	
	/**
	 * Pages are added at child index 0 of the pager container, and a view matches its page object
	 * only when it is the identical instance.
	 */
	public  class ViewPagerAdapter extends PagerAdapter {
		// 界面列表  
		  private List<View> viewList;
		  
		  public ViewPagerAdapter (List<View> views){
		   viewList = views;
		  }
		 
		  @Override
		  public int getCount() {
		   return viewList.size();//返回页卡的数量  
		  }
		 
		  @Override
		  public Object instantiateItem(ViewGroup container, int position) {
		   container.addView(viewList.get(position), 0);//添加页卡  
		   return viewList.get(position);
		  }
		 
		  @Override
		  public boolean isViewFromObject(View view, Object object) {
		   return view == object;
		  }
		  
		}
	
	// 重新设置描述的高度
	private void resetDescriptionHeight(EditText et) {
		
		int h = LocalDisplay.SCREEN_HEIGHT_PIXELS;
		
		// Integer math scales 186 by screen height over 854. On a 1280-pixel-tall screen, 1280 ×
		// 186 / 854 = 278 pixels after truncation.
		int height = h * BASE_DESCRIPTION_HEIGHT_PIX / 854;
		
		et.getLayoutParams().height =height;
	}
}
