/*
 * Shows a grid of share targets as image icons, one ImageView per row of shareItemIcons. bindData
 * builds a fresh adapter, loads the SnsList once through Global and refreshes the grid, while
 * releaseData frees that list. Cells before SNS_SHARE_LENGTH take their icon and tag from the
 * matching sns.list entry, choosing the highlighted or gray icon by its bind and expiry flags.
 * Later cells always show the highlighted icon with no tag. bindData must run before releaseData,
 * because only init creates the adapter that releaseData notifies.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;

import model.Global;
import model.SnsList;

/**
 * 第三方分享对象选择视图
 */
public class SnsShareSelectorView extends GridView {
	/** 分享第三方数量 */
	public static final int SNS_SHARE_LENGTH = 3;

	/**
	 * Loaded lazily in bindData and set back to null by releaseData; while it is null, the first
	 * SNS_SHARE_LENGTH cells come out blank.
	 */
	private SnsList sns;
	/** 分享第三方渲染 */
	private final int shareItemIcons[][] = {
			{R.drawable.mili_share_object_qqweibo_logo_light, R.drawable.mili_share_object_qqweibo_logo_light_gray},
			{R.drawable.mili_share_object_kaixin_logo_light, R.drawable.mili_share_object_kaixin_logo_gray},
			{R.drawable.mili_share_object_sina_logo_light, R.drawable.mili_share_object_sina_logo_gray},
			{R.drawable.mili_share_object_wx_logo_light, R.drawable.mili_share_object_wx_logo_gray},
			{R.drawable.mili_share_object_wxcircle_logo_light, R.drawable.mili_share_object_wxcircle_logo_gray},
			{R.drawable.mili_share_object_qq_logo_light, R.drawable.mili_share_object_qq_logo_gray},
	};

	private BaseAdapter adapter;

	public SnsShareSelectorView(Context context) {
		super(context);
	}

	public SnsShareSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnsShareSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 初始化适配器
	 * 
	 * @param categoryId
	 *            第三方ID
	 * @param contentId
	 *            分享的素材ID
	 */
	private void init(final long categoryId, final long contentId) {
		// A new adapter replaces any earlier one on every bindData call.
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Six rows give six cells: positions 0 to 2 go to getSnsView and 3 to 5 to
				// getLocalSnsView.
				return shareItemIcons.length;
			}

			@Override
			public Object getItem(int index) {
				return null;
			}

			@Override
			public long getItemId(int index) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				if (view == null) {
					// Recycled views are reused as they are; both branches below treat the view as
					// an ImageView.
					view = new ImageView(getContext());
				}

				if (position < SNS_SHARE_LENGTH) {
					return getSnsView(position, view, parent);
				} else {
					return getLocalSnsView(position, view, parent);
				}
			}

			/**
			 * 本地分享方式，始终显示高亮图标
			 */
			private View getLocalSnsView(int position, View view, ViewGroup parent) {
				ImageView imageView = (ImageView) view;
				imageView.setImageResource(shareItemIcons[position][0]);
				view.setTag(null);
				return view;
			}

			/**
			 * 第三方分享，已绑定且未过期时显示高亮图标，否则显示灰色图标
			 */
			private View getSnsView(int position, View view, ViewGroup parent) {
				// If sns is null or shorter than position, the view comes back with no image
				// or tag.
				((ImageView) view).setImageDrawable(null);
				view.setTag(null);
				if (sns != null && position < sns.list.length) {
					Object data = sns.list[position];
					long site_id = JsonHelper.getLongForKey(data, "site_id", 0L);
					// A missing key falls back to 0, so an entry without is_expired counts as not
					// expired and one without is_bind counts as not bound.
					boolean is_expired = JsonHelper.getIntForKey(data, "is_expired", 0) != 0;
					boolean is_shareable = JsonHelper.getIntForKey(data, "is_bind", 0) != 0;
					// Example: is_bind 1 and is_expired 0 give valid true and the light icon;
					// is_bind 1 with is_expired 1 gives the gray one.
					boolean valid = !is_expired && is_shareable;

					ImageView imageView = (ImageView) view;
					// The icon row is picked by site_id, not by position. site_id 4 picks row 0, 1
					// picks row 1 and 2 picks row 2. Column 0 is the highlighted icon and column 1
					// the gray one. Any other id sets no image, so the view stays blank.
					switch ((int) site_id) {
					case 4:
						imageView.setImageResource(shareItemIcons[0][valid ? 0 : 1]);
						break;
					case 1:
						imageView.setImageResource(shareItemIcons[1][valid ? 0 : 1]);
						break;
					case 2:
						imageView.setImageResource(shareItemIcons[2][valid ? 0 : 1]);
						break;
					default:
						break;
					}

					// The entry is attached even when site_id matched no case, so a blank cell
					// still carries its data.
					view.setTag(data);
				}

				return view;
			}
		};
		setAdapter(adapter);
	}

	/**
	 * 数据绑定
	 * 
	 * @param categoryId
	 *            第三方分享ID
	 * @param contentId
	 *            分享的素材ID
	 */
	public void bindData(long categoryId, long contentId) {
		init(categoryId, contentId);

		// Repeated bindData calls keep the existing list and only rebuild the adapter.
		if (sns == null) {
			sns = (SnsList) Global.getSharedInstance().manager.create_widget("model.SnsList", null);
			sns.refresh(hashCode());
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * 数据解绑定
	 */
	public void releaseData() {
		if (sns != null) {
			sns.release();
			sns = null;
		}

		adapter.notifyDataSetChanged();
	}

}
