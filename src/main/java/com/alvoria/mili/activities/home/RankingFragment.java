/*
 * Shows a ranked list of users, with a header that sums up the viewer's own rank for the page's
 * city. The host passes in the list payload and an extra object through bindData. The nested
 * adapter reads rows from data through JsonHelper, and showUserRank fills the header from extra
 * and from Global's login state. onCreateView builds the pull-to-refresh list and its header, and
 * onRefreshComplete stops the pull animation and redraws both from the data bound most recently.
 */
package com.alvoria.mili.activities.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.commons.MiliSelectCityActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;

import model.Global;

public class RankingFragment extends Fragment {

	private CharSequence pageName;
	private View mMyRankInfoHeader;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView table;
	private Object data;
	private Object extra;
	private RankingAdapter adapter;
	/**
	 * Placeholder avatars indexed by a row's gender value: 0 is the male image and 1 the female
	 * one, so gender must be 0 or 1.
	 */
	private static int[] defaultPicPath = new int[] {
			R.drawable.global_head_default_male_75,
			R.drawable.global_head_default_female_75 };

	/**
	 * Only stores the values. Nothing is redrawn until showUserRank runs and the adapter is
	 * notified, as onRefreshComplete does, or until the view is first created.
	 */
	public void bindData(Object data, Object extra, String pageName) {
		this.data = data;
		this.extra = extra;
		this.pageName = pageName;
		Log.w("test", "data:" + data);
		Log.w("test", "extra:" + extra);
		Log.w("test", "pageName:" + pageName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.w("test", "create View");
		View rootView = inflater.inflate(R.layout.fragment_browse, container,
				false);
		View listView = rootView.findViewById(R.id.list);
		rootView.findViewById(R.id.list_container).setVisibility(View.VISIBLE);

		mPullToRefreshListView = (PullToRefreshListView) listView;
		table = mPullToRefreshListView.getRefreshableView();
		// header
		mMyRankInfoHeader = inflater.inflate(R.layout.my_rank_header, null);

		mMyRankInfoHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MiliSelectCityActivity.luanchForResult(getActivity());
			}

		});
		table.setDivider(null);
		// The header is added before setAdapter, which older ListView versions require. ListView
		// then wraps the adapter, so getView positions count data rows only, not the header.
		table.addHeaderView(mMyRankInfoHeader);
		this.adapter = new RankingAdapter();
		table.setAdapter(adapter);
		Log.w("test", "create View 2");
		showUserRank();
		Log.w("test", "create View 3");
		return rootView;
	}

	/**
	 * Called once new data has arrived. Before onCreateView all three steps do nothing, because
	 * the view fields are still null.
	 */
	public void onRefreshComplete() {
		if (mPullToRefreshListView != null)
			mPullToRefreshListView.onRefreshComplete();
		showUserRank();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The row count and each row are read from data at call time, so rebinding and then calling
	 * notifyDataSetChanged is enough to refresh the list.
	 */
	private class RankingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int c = JsonHelper.getCount(data);
			Log.w("test", "count:" + c);
			return c;
		}

		@Override
		public Object getItem(int index) {
			Log.w("test", "get Item:" + index);
			return null;
		}

		@Override
		public long getItemId(int id) {
			Log.w("test", "get Item id:" + id);
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Log.w("test", "getView position:" + position);
			TopHolder holder;
			View view = null;
			// A new row inflates the cell and caches its child views in a TopHolder tag, while a
			// recycled convertView gets its holder back from that tag.
			if (null == convertView) {
				holder = new TopHolder();

				view = View.inflate(getActivity(),
						R.layout.browse_top_list_cell, null);

				// rank top
				holder.rank = (TextView) view
						.findViewById(R.id.top_rank_textView);
				// user image
				holder.imageViewLayout = (RelativeLayout) view
						.findViewById(R.id.top_user_imageView);
				holder.image = (URLImageView) holder.imageViewLayout
						.findViewById(R.id.browse_logo_imageView);
				// user name
				holder.name = (TextView) view
						.findViewById(R.id.top_name_textView);
				// user description
				holder.description = (TextView) view
						.findViewById(R.id.top_user_description_textView);
				// user loc
				holder.loc = (TextView) view.findViewById(R.id.top_loc_textView);
				// user mili num
				holder.miliNum = (TextView) view
						.findViewById(R.id.top_mili_num_textView);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (TopHolder) view.getTag();
			}

			Object topItem = JsonHelper.getJsonForIndex(data, position);

			int genderInt = JsonHelper.getIntForKey(topItem, "gender", 0);

			// The value read here is the "logo" string, which is passed to the image view as its
			// URL.
			String gender = JsonHelper.getStrForKey(topItem, "logo", null);
			holder.image.setUrlWithType(gender, 1);
			// genderInt picks the placeholder; a missing gender key defaults to 0, the male image.
			BitmapDrawable drawable = (BitmapDrawable) getActivity()
					.getResources().getDrawable(defaultPicPath[genderInt]);

			Bitmap placeHoler = drawable.getBitmap();
			holder.image.setPlaceholder(placeHoler);

			// Ranks are one-based: position 0, the first data row below the header, shows 1.
			holder.rank.setText(String.valueOf(position + 1));
			holder.name.setText(JsonHelper.getStrForKey(topItem, "nick", ""));
			holder.description.setText(JsonHelper.getStrForKey(topItem, "info",
					""));
			holder.loc
					.setText(JsonHelper.getStrForKey(topItem, "poi_name", ""));
			holder.miliNum.setText(String.valueOf(JsonHelper.getIntForKey(
					topItem, "mili", 0)));
			// The int id is widened to long and stored under "user_id", so the profile screen must
			// read it as a long extra. The listener is set again on every bind, so a recycled row
			// opens the user it now shows.
			final long uid = JsonHelper.getIntForKey(topItem, "user_id", 0);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newIntent = new Intent();
					newIntent.putExtra("user_id", uid);
					newIntent.setClass(getActivity(), ProfileActivity.class);
					getActivity().startActivity(newIntent);
				}

			});
			return view;
		}
	}

	/**
	 * Needs onCreateView to have run first, because mPullToRefreshListView is unset before that.
	 */
	public void refresh() {
		mPullToRefreshListView.setRefreshing();
	}

	void showUserRank() {

		if (mMyRankInfoHeader != null) {
			TextView nameView = (TextView) mMyRankInfoHeader
					.findViewById(R.id.tv_name);
			nameView.setText(pageName);

			// The rank and mili count come from the nested "user_rank" object, while both cities
			// come from extra itself.
			Object user_rank = JsonHelper.getJsonForKey(extra, "user_rank");

			String rankNum = JsonHelper.getStrForKey(user_rank, "rank", "");
			String pageCity = JsonHelper.getStrForKey(extra, "city", "");
			String userCity = JsonHelper.getStrForKey(extra, "user_city", "");
			TextView dangqianpaimingView = (TextView) mMyRankInfoHeader
					.findViewById(R.id.dangqianpaiming);
			TextView milishuView = (TextView) mMyRankInfoHeader
					.findViewById(R.id.milishu);
			boolean hasLogin = Global.getSharedInstance().getAccount()
					.hasLogin();

			// The personal line appears only for a logged-in user, and only when the page is the
			// 全国榜 list or the page city equals the user's city. For example, userCity "A",
			// pageCity "A" and rank "12" give "你在A排名: 12" plus the mili count. A logged-out user
			// sees pageCity formatted into "%s榜单" instead, and the count is hidden.
			if (hasLogin
					&& ("全国榜".equals(pageCity) || userCity
							.equals(pageCity))) {
				dangqianpaimingView.setText(String.format("你在%s排名: %s",
						userCity, rankNum));
				milishuView.setText("米粒数: "
						+ JsonHelper.getIntForKey(user_rank, "mili", 0));
				milishuView.setVisibility(View.VISIBLE);
			} else {
				dangqianpaimingView.setText(String.format("%s榜单", pageCity));
				milishuView.setVisibility(View.GONE);
			}

			String rank_map_url = JsonHelper.getStrForKey(extra,
					"rank_map_url", "");
			URLImageView city_map = ((URLImageView) mMyRankInfoHeader
					.findViewById(R.id.city_map));
			city_map.setUrlWithType(rank_map_url, -1);
		}
	}
}
