/*
 * Base fragment for the browse tabs. A subclass supplies a widget type, a WIDGET_UID, an adapter
 * class and a list or grid view. From these, this class creates the SimpleList model through the
 * shared manager, wraps the pull-to-refresh widget and attaches an adapter built by reflection.
 * Each onResume builds a fresh adapter, and each onStop or adapter swap tears it down, saving the
 * first visible position so the next adapter can scroll back to it. Timers and queued queries are
 * tagged with the fragment's hashCode and cancelled with it, and location updates feed the model
 * while resumed unless coordinates are forced.
 */
package com.alvoria.mili.activities.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.adapters.BrowseAdapter;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.alvoria.mili.chat.chatting.DotView;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.view.BannerView;
import com.alvoria.view.PagedView;

import location.LocationData;
import location.LocationListener;

import model.DiscoveryList;
import model.Global;
import model.ObjectList;
import model.RankList;
import model.SimpleList;
import model.WIDGET_UID;

/**
 * 竞拍，逛，秒杀分页页面基类
 * 
 * */
public abstract class BrowseListFragment extends Fragment implements
		LocationListener, View.OnClickListener {
	
	//对应的竞拍，逛，秒杀集合页面标签对应Tab的index标识符
	public static final String PARAM_INT_PAGETYPE = "page_type";
	public static final String TAG = "BrowseListFragment";
	protected PullToRefreshGridView mPullGridView;
	protected PullToRefreshListView mPullListView;
	protected SimpleList model_2;
	/**
	 * Decides whether table is cast to ListView or GridView, and which pull widget is passed to
	 * the adapter constructor.
	 */
	private static enum ListType {
		List, Grid;
	}

	/**
	 * First visible item saved before an adapter is discarded; it is still -1 when the first
	 * resume passes it to setFirstPosition.
	 */
	protected int position = -1;

	protected SimpleAdapter adapter;
	/**
	 * Must name a class with a public constructor taking (Context, ObjectList,
	 * PullToRefreshListView) or (Context, ObjectList, PullToRefreshGridView), matching tableType,
	 * because getConstructor looks up exactly that signature.
	 */
	Class<SimpleAdapter> adapterClass;
	private ListType tableType;
	protected AbsListView table;//该属性对应ListView和GridView的超类，写 findView（）方法时需要返回ListView或GridView的实例

	protected View layout;//列表头部视图
	protected Button btnAll;//“全部”单选按钮
	protected Button btnNear;//“附近”单选按钮
	protected BannerView pageView;//广告view
	protected DotView banner_dotView;//轮播广告页码指示器
	/**
	 * Read from the arguments in onCreate; in this class it only appears in log lines.
	 */
	protected int mPage;//页面类型
	
	protected abstract String getWidgetType();

	protected abstract WIDGET_UID getWidgetUid();

	
	
	/**
	 * 初始化页面数据
	 * 
	*/
	private void bindModel2UI(String widgetType,WIDGET_UID uid, Class adapterClass,
			View container){
		// Runs from onCreateView, so model_2 is set before onResume first builds an adapter with
		// it.
		model_2 = (SimpleList)Global.getSharedInstance().manager.create_widget(widgetType,uid);
		tableType = ListType.List;
		// The mode is picked from the returned view's type: a pull list or a plain ListView stays
		// in List mode, and a pull grid switches to Grid; a plain ListView leaves both pull fields
		// null.
		View listOrGrid = findView(container);
		if (listOrGrid instanceof PullToRefreshListView){
			mPullListView = (PullToRefreshListView)listOrGrid;
			table = mPullListView.getRefreshableView();
		} else if (listOrGrid instanceof PullToRefreshGridView){
			mPullGridView = (PullToRefreshGridView)listOrGrid;
			table = mPullGridView.getRefreshableView();
			tableType = ListType.Grid;
		} else {
			table = (ListView)listOrGrid;
		}
		this.adapterClass = adapterClass;
	}

	
	/**
	* 在页面根视图中找到并显示列表或网格视图，返回该视图
	*/
	protected abstract View findView(View container);



	/**
	 * 根据Tab标识符创建对应的BrowseListFragment 
	 * @param pageIndex 对应的Tab 的各种index常量
	 * */
	public static BrowseListFragment create(int pageIndex) {
		// Indices 0 to 3 each map to a page, and the index is stored in the arguments for onCreate
		// to read back.
		BrowseListFragment fragment = null;
		switch (pageIndex) {
		case 0:
			fragment = new BrandNewFragment();
			break;
		case 1:
			fragment = new HotBidFragment();
			break;
		case 2:
			fragment = new FlashDealFragment();
			break;
		case 3:
			fragment = new SuccessDealFramgent();
			break;
		}
		Bundle args = new Bundle();
		args.putInt(PARAM_INT_PAGETYPE, pageIndex);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	/**
	 * Builds a RankingFragment whose argument is the given string under page_title, not a tab
	 * index.
	 */
	public static RankingFragment create(String pageIndex) {
		RankingFragment fragment = new RankingFragment();
		Bundle args = new Bundle();
		args.putString("page_title", pageIndex);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 整理广告数据：原url存入httpurl（若为空），url改为图片地址
	 * 
	*/
	private Object formatbannerData(Object jsonobj) {
		// The entries are changed in place and the same object is returned. Example: image_url
		// a.jpg with url b yields url a.jpg and httpurl b, while an entry that already has httpurl
		// c keeps c.
		int count = JsonHelper.getCount(jsonobj);
		for (int i = 0; i < count; i++) {
			Object branner = JsonHelper.getJsonForIndex(jsonobj, i);
			String imgUrl = JsonHelper.getStrForKey(branner, "image_url", "");
			String url = JsonHelper.getStrForKey(branner, "url", "");
			String httpUrl = JsonHelper.getStrForKey(branner, "httpurl", "");
			if (TextUtils.isEmpty(url) == false && TextUtils.isEmpty(httpUrl)) {
				JsonHelper.setStrForKey(branner, "httpurl", url);
			}
			JsonHelper.setStrForKey(branner, "url", imgUrl);
		}
		return jsonobj;
	}


	@Override
	public void LocationChanged(LocationData location) {
		// Only DiscoveryList and RankList models receive the coordinates and error code; any other
		// model ignores the update.
		if (model_2 != null)
			if (model_2 instanceof DiscoveryList)
				((DiscoveryList) model_2).setCoordinate(location.longitude,
						location.latitude, location.error_code);
			else if (model_2 instanceof RankList)
				((RankList) model_2).setCoordinate(location.longitude,
						location.latitude, location.error_code);
	}

	public SimpleAdapter getAdapter() {
		return adapter;
	}
	
	protected Class getAdapterClass(){
		return BrowseAdapter.class;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		KXLog.w(TAG, "onAttach at pageindex:%d", new Object[] { mPage });
	}

	@Override
	public void onClick(View v) {
		// The two header buttons work as a radio pair: the clicked one gets the pressed background
		// and the other the normal one. The nearby radius is then set to 0 for all or 5000 for
		// nearby before refresh reloads. The cast requires a DiscoveryList model.
		switch (v.getId()) {
		case R.id.browser_btn1:
			//加载全部
			btnAll.setBackgroundResource(R.drawable.browser_all_press);
			btnNear.setBackgroundResource(R.drawable.browser_near_normal);
			((DiscoveryList)model_2).setNearby(0);
			break;
		case R.id.browser_btn2:
			//加载附近
			btnAll.setBackgroundResource(R.drawable.browser_all_normal);
			btnNear.setBackgroundResource(R.drawable.browser_near_press);
			((DiscoveryList)model_2).setNearby(5000);
			break;
		}
		refresh();
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be present, as create(int) sets them.
		mPage = getArguments().getInt(PARAM_INT_PAGETYPE);
		KXLog.w(TAG, "onCreate at pageindex:%d", new Object[] { mPage });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_browse, container, false);
		
		// The subclass getters are called here, before the view is returned, so they must not
		// depend on the view already existing.
		bindModel2UI(this.getWidgetType(),this.getWidgetUid(),this.getAdapterClass(),rootView);
		// The header is inflated and its buttons are wired, but this class never attaches it to
		// the table.
		layout = inflater.inflate(R.layout.browser_list_header, null);
		btnAll = (Button) layout.findViewById(R.id.browser_btn1);
		btnNear = (Button) layout.findViewById(R.id.browser_btn2);
		btnAll.setOnClickListener(this);
		btnNear.setOnClickListener(this);
		banner = (ViewGroup) rootView.findViewById(R.id.banner_container);
		return rootView;
	}

	private ViewGroup banner;//广告容器
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		KXLog.w(TAG, "onDestroy at pageindex:%d", new Object[] { mPage });
	}

	@Override
	public void onDetach() {
		super.onDetach();
		KXLog.w(TAG, "onDetach at pageindex:%d", new Object[] { mPage });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		KXLog.w(TAG, "onResume at pageindex:%d", new Object[] { mPage });
		// Drops an adapter left from an earlier resume: it saves the scroll position, detaches and
		// frees the adapter, and cancels its timers and queued queries before a new one is built.
		if (adapter != null) {
			if (tableType == ListType.List) {
			 	position = adapter.getFirstPosition((ListView) table);
				((ListView) table).setAdapter(null);
			}
			else{
			 	position = adapter.getFirstPosition((GridView) table);
				((GridView) table).setAdapter(null);
			}
			adapter.dealloc();
			adapter = null;
			int[] seqs = { hashCode() };
			TimerHelper.cancelWithSeqs(seqs);
			QueryQueueHelper.cancelWithSeqs(seqs);
		}

		
		// Reflection picks the constructor for the current mode; exceptions are printed, not
		// rethrown.
		try {
			if (tableType == ListType.List)
				adapter = adapterClass.getConstructor(Context.class,
						ObjectList.class, PullToRefreshListView.class)
						.newInstance(getActivity(), model_2,
								mPullListView);
			else 
				adapter = adapterClass.getConstructor(Context.class,
						ObjectList.class, PullToRefreshGridView.class)
						.newInstance(getActivity(), model_2,
								mPullGridView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tags the adapter's work with this fragment's hashCode, the same key that onStop and the
		// swaps pass when cancelling timers and queries.
		adapter.seq(new int[] { hashCode() });
		
		if (tableType == ListType.List){
			((ListView) table).setAdapter(adapter);
			// Restores the saved first visible item, which is -1 on the first resume.
			adapter.setFirstPosition((ListView) table, position);
		}
		else{
			((GridView) table).setAdapter(adapter);
			adapter.setFirstPosition((GridView) table, position);
		}
		// Listens for location only when coordinates are not forced; onStop removes the listener
		// under the same test.
		if (!DiscoveryList.getUseForceCoordinate()) {
			Global.getSharedInstance().locationService.addListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		KXLog.w(TAG, "onPause at pageindex:%d", new Object[] { mPage });
		// Mirrors the teardown in onResume, so no adapter lives past onStop; timers and queries
		// are cancelled even when there is no adapter.
		if (adapter != null) {
			if (tableType == ListType.List){
			 	position = adapter.getFirstPosition((ListView) table);
				((ListView) table).setAdapter(null);
			}
			else{
			 	position = adapter.getFirstPosition((GridView) table);
				((GridView) table).setAdapter(null);
			}
			adapter.dealloc();
			adapter = null;
		}
		int[] seqs = { hashCode() };
		TimerHelper.cancelWithSeqs(seqs);
		QueryQueueHelper.cancelWithSeqs(seqs);
		if (!DiscoveryList.getUseForceCoordinate()) {
			Global.getSharedInstance().locationService.removeListener(this);
		}
	}


	
	public void refresh(){
		KXLog.w(TAG, "force refresh current fragment:%s", new Object[] { this });
		// Only adapter.refresh reloads data, so between onStop and the next onResume the call just
		// changes the spinner.
		if (tableType == ListType.List)
			mPullListView.setRefreshing();
		else if (tableType == ListType.Grid)
			mPullGridView.setRefreshing();
		// PullToRefresh 2.1.1's setRefreshing only shows the spinner; the reload is the pull's.
		if (adapter != null)
			adapter.refresh();
	}
	
	/**
	 * Ends the pull animation; each subclass completes the widget type it uses.
	 */
	public abstract void stopRefresh();
	
	public void refreshRegionList(int type) {
		// Models other than DiscoveryList are left alone and nothing refreshes; type becomes the
		// nearby radius, as onClick does with 0 and 5000.
		if (model_2 != null && model_2 instanceof DiscoveryList) {
			((DiscoveryList) model_2).setNearby(type);
			refresh();
		}
	}
	
	/**
	 * With no adapter the class is only stored for the next onResume; otherwise the current
	 * adapter is replaced at once and keeps the scroll position.
	 */
	public void setAdapterClass(Class adapterClass){
		this.adapterClass = adapterClass;
		if (adapter != null) {
			if (tableType == ListType.List){
			 	position = adapter.getFirstPosition((ListView) table);
				((ListView) table).setAdapter(null);
			}
			else{
			 	position = adapter.getFirstPosition((GridView) table);
				((GridView) table).setAdapter(null);
			}
			adapter.dealloc();
			adapter = null;
			int[] seqs = { hashCode() };
			TimerHelper.cancelWithSeqs(seqs);
			QueryQueueHelper.cancelWithSeqs(seqs);
			try {
				if (tableType == ListType.List)
					adapter = this.adapterClass.getConstructor(Context.class,
							ObjectList.class, PullToRefreshListView.class)
							.newInstance(getActivity(), model_2, mPullListView);
				else 
					adapter = this.adapterClass.getConstructor(Context.class,
							ObjectList.class, PullToRefreshGridView.class)
							.newInstance(getActivity(), model_2, mPullGridView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter.seq(new int[] { hashCode() });
			
			if (tableType == ListType.List){
				((ListView) table).setAdapter(adapter);
				adapter.setFirstPosition((ListView) table, position);
			}
			else{
				((GridView) table).setAdapter(adapter);
				adapter.setFirstPosition((GridView) table, position);
			}
		}
	}
	
	
	
	public void showBanner(Object adv) {
		// Runs only while the container is hidden and shows it at the end, so later calls keep the
		// first banners.
		if (banner.getVisibility() != View.VISIBLE) {
			pageView = (BannerView) banner.findViewById(R.id.banners);
			banner_dotView = (DotView) banner.findViewById(R.id.page_indicator);
			adv = formatbannerData(adv);
			pageView.setJsonData(adv);
			// The data must be a JSONArray for this cast and for the slide count.
			JSONArray slides = (JSONArray) adv;
			pageView.setPicList(slides, -1);
			int count = JsonHelper.getCount(slides);
			// Two or more slides get a dot indicator capped at five dots, kept in step with page
			// changes, and auto cycling. One slide cycles without dots. No slides stops cycling,
			// yet the container is still shown.
			if (count > 1) {
				banner_dotView.init(JsonHelper.getCount(slides));
				banner_dotView.setMaxTotalPoint(5);
				banner_dotView.setVisibility(View.VISIBLE);
				banner_dotView
						.setSelected(pageView.getCurrentPage());
				pageView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {

					@Override
					public void onStopTracking(PagedView pagedView) {
					}

					@Override
					public void onStartTracking(PagedView pagedView) {
					}

					@Override
					public void onPageChanged(PagedView pagedView, int oldPage,
							int newPage) {
						banner_dotView.setSelected(newPage);
					}
				});
				pageView.startAdvCycle();
			} else {
				if (count == 0) {
					pageView.stopAdvCycle();
				} else
					pageView.startAdvCycle();
				banner_dotView.setVisibility(View.GONE);
			}
			banner.setVisibility(View.VISIBLE);
		}
	}

}
