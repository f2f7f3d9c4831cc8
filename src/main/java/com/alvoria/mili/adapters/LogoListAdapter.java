/*
 * Drives the profile editor's logo grid: an add button, a delete/done toggle, then one cell per
 * logo in a LogoList model. The model is refreshed on construction, and each widgetCallback with
 * status 0 redraws the grid. getView keeps a selection mark on one logo cell, and tapping another
 * logo posts the new order with the chosen logo first. In delete mode each cell offers removal,
 * which posts a delete and drops the row on success. The owning Profile_edit is told through
 * logochange() when logos are added or deleted or the selection moves.
 */
package com.alvoria.mili.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.Profile_edit;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;

import java.util.Arrays;

import model.Global;
import model.LogoList;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class LogoListAdapter extends BaseAdapter implements WidgetListener {
	/**
	 * Obtained from the global widget manager when the adapter is built; the constructor registers
	 * this adapter as its listener before refreshing.
	 */
	public LogoList model_2 = (LogoList)Global.getSharedInstance().manager.create_widget("model.LogoList", null);
	private Profile_edit context;
	private boolean delete;
	/**
	 * mSelectedLogo is the holder showing the mark and mSelectedJson the selected entry;
	 * getSelectedLogo returns the JSON, not the holder.
	 */
	private LogoHolder mSelectedLogo;
	private Object mSelectedJson;
	
	public LogoListAdapter(Profile_edit context) {
		model_2.add_listener(this);
		// Passes this adapter's hash code to refresh; the outcome arrives through widgetCallback.
		model_2.refresh(this.hashCode());
		this.context = context;
	}
	
	public int getCount() {
		// Two fixed cells come before the logos, so with 3 logos the grid has 5 cells and logo i
		// sits at position i + 2.
		return model_2.list.length + 2;
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}
	
	public Object getSelectedLogo() {
		return mSelectedJson;
	}
	
	private View add_icon = null;
	private View delete_icon = null;
	public View getView(final int position, View convertView, ViewGroup parent) {
		View retView = convertView;
		LogoHolder holder = null;
		if (position == 0) {
			// Each button cell is inflated once and cached; later calls return the same view
			// whatever convertView is.
			if (add_icon!=null) retView = add_icon;
			else{
			retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_header_button, null);
			((ImageView)retView.findViewById(R.id.edit_profile_header_finish)).setBackgroundResource(R.drawable.profile_edit_photo_btn_add);
			retView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping add starts an upload through the editor and then reports a logo
					// change.
					context.uploadPic();
					context.logochange();
				}
			});
			add_icon =  retView;
			}
		} else if (position == 1) {
			if (delete_icon!=null){
				retView = delete_icon;
			}
			else{
			retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_header_button, null);
			final ImageView delete = (ImageView)retView.findViewById(R.id.edit_profile_header_del);
			final ImageView finish = (ImageView)retView.findViewById(R.id.edit_profile_header_finish);
			delete.setBackgroundResource(R.drawable.profile_edit_photo_btn_del);
			finish.setBackgroundResource(R.drawable.profile_edit_photo_btn_done);
			// The two buttons swap visibility and flip the delete flag; notifyDataSetChanged makes
			// every logo cell rebind and show or hide its delete badge.
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					delete.setVisibility(View.GONE);
					finish.setVisibility(View.VISIBLE);
					LogoListAdapter.this.delete = true;
					LogoListAdapter.this.notifyDataSetChanged();
				}
			});
			finish.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish.setVisibility(View.GONE);
					delete.setVisibility(View.VISIBLE);
					LogoListAdapter.this.delete = false;
					LogoListAdapter.this.notifyDataSetChanged();
				}
			});
			delete_icon = retView;
			}
		} else {
			// A cached button view may be handed back as convertView; it carries no LogoHolder
			// tag, so it is dropped and a fresh logo cell is inflated.
			if (retView == add_icon || retView == delete_icon)
				retView = null;
			final Object json = model_2.list[position - 2];
			if (retView == null) {
				final LogoHolder cellHolder = new LogoHolder();
				holder = cellHolder;
				retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_header_list_cell, null);
				holder.image = (URLImageView)retView.findViewById(R.id.edit_profile_header);
				holder.delImage = (ImageView)retView.findViewById(R.id.edit_profile_small_del);
				holder.selectedImage = (ImageView)retView.findViewById(R.id.selectedImageView);
				holder.json = json;
				retView.setTag(holder);
				// The image listener is set only when the cell is created and reads
				// cellHolder.json, which each later bind updates, so it acts on the logo the cell
				// shows now.
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// mSelectedLogo is null when no bound cell shows the selected logo.
						if (mSelectedLogo != cellHolder) {
							if (mSelectedLogo != null)
								mSelectedLogo.selectedImage.setVisibility(View.INVISIBLE);
							cellHolder.selectedImage.setVisibility(View.VISIBLE);
							mSelectedLogo = cellHolder;
							mSelectedJson = cellHolder.json;
							context.logochange();
							//获取往上传的logo id
							long logo_ids = JsonHelper.getLongForKey(cellHolder.json, "logo_id", 0);
							// The sort string puts the selected id first, then every other id in
							// list order: ids 5, 7, 9 with 7 selected give "7,5,9,", and the
							// trailing comma is cut to leave "7,5,9".
							String formatstring = String.valueOf(logo_ids) + ",";
							//先获取list的数组
							Object [] logo_list = model_2.list;
							//拼起来
							for(Object logo: logo_list){
								long id = JsonHelper.getLongForKey(logo, "logo_id", 0);
								//如果不是当前选中的logo，就加到串中
								if(id != logo_ids)
									formatstring = formatstring + String.valueOf(id)+",";
							}
							//去掉最后一个逗号
							formatstring = formatstring.substring(0, formatstring.length()-1);
							final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(context);
							alert.setLoadingText("正在上传设置...");
							alert.show();
							String url = "/user/logo_sort.json?&accessToken=&logo_ids="+formatstring;
							Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
								@Override
								public void http_upload_progress(int cur, int total, HttpParameter param) {
								}
								@Override
								public void http_download_progress(int cur, int total, HttpParameter param) {
								}
								@Override
								public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int status) {
									alert.dismiss();
									// A missing "ret" reads as -100, so a reply without it is
									// treated as a failure and shows the server's "error" text or
									// the fallback message.
									int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
									if(ret != 0) {
										CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
									}
								}
							}, null, 0);
						}
					}
				});
			} else {
				holder = (LogoHolder) retView.getTag();
				holder.json = json;
			}
			// The first logo is selected until the user picks another that is still in the list;
			// only the cell showing the selected logo carries the mark and becomes mSelectedLogo.
			if (position == 2 && !Arrays.asList(model_2.list).contains(mSelectedJson))
				mSelectedJson = json;
			if (json == mSelectedJson) {
				mSelectedLogo = holder;
				holder.selectedImage.setVisibility(View.VISIBLE);
			} else {
				if (mSelectedLogo == holder)
					mSelectedLogo = null;
				holder.selectedImage.setVisibility(View.INVISIBLE);
			}
			// In delete mode the click listener is reattached on each bind so it captures this
			// bind's json and position.
			if ( delete ) {
				holder.delImage.setVisibility(View.VISIBLE);
				holder.delImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog ad = null;
						// When only one logo remains, the dialog offers no delete action.
						if ( model_2.list.length == 1 ) {
							ad = new AlertDialog.Builder(context)
							.setMessage("最后一张头像不能删除")
							.setPositiveButton("确定", null)
							.create();
						}
						else {
							ad = new AlertDialog.Builder(context)
							.setMessage("确定要删除该头像")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									context.logochange();
									long logo_id = JsonHelper.getLongForKey(json, "logo_id", 0);
									final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(context);
									alert.setLoadingText("正在删除头像...");
									alert.show();
									String url = "/user/logo_delete.json?&accessToken=&logo_id="+String.valueOf(logo_id);
									Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
										@Override
										public void http_upload_progress(int cur, int total, HttpParameter param) {
										}
										@Override
										public void http_download_progress(int cur, int total, HttpParameter param) {
										}
										@Override
										public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int status) {
											alert.dismiss();
											int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
											if(ret == 0) {
												// On success the row at this cell's logo index is
												// removed from the model and the grid is redrawn.
												model_2.remove_row(position - 2);
												notifyDataSetChanged();
											} else {
												CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
											}
										}
									}, null, 0);
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.create();
						}
						ad.show();
					}
				});
			} else {
				holder.delImage.setVisibility(View.GONE);
			}
			// A missing "logo" passes null as the URL.
			String logoUrl = JsonHelper.getStrForKey(json, "logo", null);
			holder.image.setUrlWithType(logoUrl, 1);
		}
		return retView;
	}

	@Override
	public void widgetCallback(Widget widget, int status, int param,
			String error, Object[] args) {
		// Only status 0 redraws; other statuses leave the grid as it is.
		if(status == 0) {
			notifyDataSetChanged();
		}		
	}

}
