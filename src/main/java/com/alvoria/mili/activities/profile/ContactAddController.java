/*
 * Shows a three-column grid of invite methods: one cell per SnsList entry, then a final
 * address-book cell. Tapping a site cell opens InviteFriendsListActivity for that entry, and
 * tapping the last cell opens InviteContactFriendActivity. The widget is created in onCreate,
 * refreshed and listened to while the activity is resumed, and released in onDestroy. Its callback
 * with widget_id 0 redraws the grid.
 */
package com.alvoria.mili.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;

import model.Global;
import model.SnsList;
import model.Widget;
import model.WidgetListener;

public class ContactAddController extends MiliBaseActivity implements WidgetListener{

	protected TitleBar mTitleBar;
	
	/**
	 * Source of the grid's item count and its site cells; null after onDestroy.
	 */
	SnsList sns;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_add);
		
		View layout = findViewById(R.id.title_bar);
		if (layout != null) {
			initTitleBar(layout);
		}
		
		sns = (SnsList) Global.getSharedInstance().manager.create_widget("model.SnsList", null); 
		
		GridView grid = (GridView) this.findViewById(R.id.gridView);
		grid.setAdapter(adapter);
		
		grid.setNumColumns(3);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		//点击item事件
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Same count as getCount, sites plus one: with three sites, positions 0 to 2 are
				// sites and 3 is the address book.
				int count = (ContactAddController.this.sns != null)?ContactAddController.this.sns.list.length+1:1;
				if(position == count -1)//最后一项为通讯录
				{
					Intent intent = InviteContactFriendActivity.launch(ContactAddController.this);
					startActivity(intent);
				}
				else
				{
					// The position indexes sns.list directly, because the address-book cell comes
					// after all site cells.
					Object current = sns.list[position];
					// Sets a static flag on the target activity before each launch.
					InviteFriendsListActivity.setBarLayoutGone(false);
		    		Intent intent = InviteFriendsListActivity.launch(ContactAddController.this,current);
					startActivity(intent);
				}
			}
			
		});
	}

	BaseAdapter adapter = new BaseAdapter()
	{
		@Override
		public int getCount() {
			// One extra cell for the address book; with no widget the grid shows only that cell.
			return (ContactAddController.this.sns != null)?ContactAddController.this.sns.list.length+1:1;
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootView = convertView;
			Context ctx = parent.getContext();
			// Cells are recycled, so each branch below sets both the image URL and the placeholder
			// to overwrite whatever the previous cell left.
			if(rootView == null)
			{
				rootView = LayoutInflater.from(ctx).inflate(R.layout.contact_add_icon, null);
			}
			URLImageView icon = (URLImageView) rootView.findViewById(R.id.icon);
			TextView tv = (TextView)rootView.findViewById(R.id.title);
			if(position == getCount() - 1)
			{
				tv.setText("通讯录");
				// Clears any URL left from a recycled site cell, so the bundled contact icon shows
				// as the placeholder.
				icon.setUrlWithType(null, -1);
				Resources resources = ctx.getResources();
		        Drawable defaultIcon = resources.getDrawable(R.drawable.invite_method_btn_contact);
		        BitmapDrawable bitmapDrawable = (BitmapDrawable)defaultIcon;
		        Bitmap defaultBmp = bitmapDrawable.getBitmap();
				icon.setPlaceholder(defaultBmp);
			}
			else
			{
				// Each site entry's logo1 and name fields fill the cell; a missing field gives
				// null.
				String url = JsonHelper.getStrForKey(sns.list[position], "logo1", null);
				icon.setUrlWithType(url, -1);
				icon.setPlaceholder(null);
				String name = JsonHelper.getStrForKey(sns.list[position], "name", null);
				tv.setText(name);
			}
			return rootView;
		}
	};
	
	protected void initTitleBar(View layout) {
		mTitleBar = new TitleBar(this, layout);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.title_add_invite_friend);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void onLeftButtonClick() {
				ContactAddController.this.setResult(RESULT_CANCELED);
				ContactAddController.this.finish();
			}
			
			@Override
			public void onRightButtonClick() {				
			}
			
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The listener is attached only while resumed; onResume refreshes again to catch changes
		// made meanwhile.
		sns.remove_listener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity's hashCode is passed as the refresh tag.
		sns.refresh(hashCode());
		sns.add_listener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sns.release();
		// With sns null, the count falls back to the single address-book cell.
		sns = null;
	}

	@Override
	public void widgetCallback(Widget sender, int widget_id, int status,
			String desc, Object[] args) {
		// Only widget_id 0 redraws the grid; other ids are ignored.
		if(widget_id == 0)
		{
			//刷新列表
			adapter.notifyDataSetChanged();
		}
	}

}
