/*
 * Shows ranking lists in a ViewPager whose pages come from a RankList widget rather than from the
 * tab titles. The widget is created and refreshed in onResume and detached in onPause, with this
 * activity's hashCode tagging its requests. widgetCallback answers each successful load by
 * notifying the adapter and rebinding the current page's RankingFragment from the matching list
 * entry. Location and city results from other screens reach the widget either by broadcast or by
 * setCity followed by a refresh.
 */
package com.alvoria.mili.activities.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseFragmentActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.TitleBar;

import location.LocationData;

import model.Global;
import model.RankList;
import model.Widget;
import model.WidgetListener;

public class RankingActivity extends MiliBaseFragmentActivity
	implements WidgetListener, ViewPager.OnPageChangeListener
{
	
    /**
     * Its length sets PAGE_COUNT, but getCount uses the widget's list length instead.
     */
    public static final String[]	tabCategorys = {"榜单"};
    private ViewPager 					mViewPager 					= null;
    private TitleBar					titleBar;
    private SampleFragmentPagerAdapter	pagerAdapter;
    
    /**
     * A new widget is assigned in each onResume, so this stays null between onCreate and the first
     * onResume.
     */
    private RankList rankList;
    
    public static Fragment getActiveFragment(FragmentManager fragmentManager,ViewPager container, int position) {
        String name = makeFragmentName(container.getId(), position);
        return fragmentManager.findFragmentByTag(name);
    }
    
    /**
     * Mirrors the tag FragmentPagerAdapter gives each page, so getActiveFragment returns null for
     * a page that has not been created.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // For request 100, a cancel with use_force and an OK with a poi both broadcast
        // force_location to model.RankList; the poi's x becomes longitude and its y latitude, each
        // 0.0 when absent.
        switch (resultCode)
        {
            case RESULT_CANCELED:
                if (requestCode == 100) 
                {
                    if (data != null) 
                    {
                        Bundle b = data.getExtras();
                        boolean force = b.getBoolean("use_force");
                        if (force) 
                        {
                            LocationData location = new LocationData();
                            location.latitude = b.getDouble("latitude");
                            location.longitude = b.getDouble("longitude");
                            Global.getSharedInstance().manager.board_cast_message(
                            		"model.RankList", null, "force_location", 
                            		0, 0, location);
                        }
                    }
                }
                break;
            case RESULT_OK:
                if (requestCode == 100) 
                {
                    Object poi = data.getExtras().get("poi");
                    LocationData location = new LocationData();
                    location.longitude = JsonHelper.getDoubleForKey(poi,     "x", 0.0);
                    location.latitude = JsonHelper.getDoubleForKey(poi,      "y", 0.0);
                    Global.getSharedInstance().manager.board_cast_message(
                    		"model.RankList", null, "force_location", 
                    		0, 0, location);
                }
                else if (requestCode == 104 && data != null) 
                {
                	// Request 104 stores the chosen city, refreshes the visible fragment, then
                	// reloads the widget with this activity's request id.
                	String city = data.getStringExtra("S_CITY");
                	rankList.setCity(city);
                	RankingFragment fragment = (RankingFragment) getActiveFragment(getSupportFragmentManager(),
                			mViewPager, mViewPager.getCurrentItem());
                	if (fragment != null)
                		fragment.refresh();
                	rankList.refresh(this.hashCode());
                }
                else if (requestCode == 105) 
                {
                    // Request 105 only logs the cropped image's size.
                    Bitmap bmp = (Bitmap) data.getParcelableExtra("EXTRA_BMP_CROPEDIMAG");
                    KXLog.w("MiliBrowseActivity", "got croped image: w=%d, h=%d", 
                            new Object[]{Integer.valueOf(bmp.getWidth()), Integer.valueOf(bmp.getHeight())});
                }
                break;
            default:
                break;
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking);
		
        mViewPager = (ViewPager) findViewById(R.id.viewpage);
        // The adapter reports zero pages at this point because rankList stays null until onResume.
        mViewPager.setAdapter(pagerAdapter = new SampleFragmentPagerAdapter());
        mViewPager.setOnPageChangeListener(this);
        
        titleBar = new TitleBar(this, findViewById(R.id.title_bar));
        titleBar.hideRight();
        titleBar.setLeftButtonBack(R.drawable.system_btn_back);
        titleBar.setCenterText(R.string.title_ranking);
        titleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() 
        {
			
			@Override
			public void onRightButtonClick() 
			{
			}
			
			@Override
			public void onLeftButtonClick() 
			{
				// Back returns RESULT_CANCELED to the caller before closing.
				setResult(RESULT_CANCELED);
				finish();
			}
			
			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent event) 
			{
				
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// Cancels with the same hashCode that was passed to refresh, then removes the listener
		// added in onResume.
		rankList.cancel_request(1, this.hashCode());
		rankList.remove_listener(this);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Gets a fresh widget on every resume; the listener is added before refresh is requested,
		// so the answer finds it in place.
		rankList = (RankList) Global.getSharedInstance().manager.create_widget("model.RankList", null);
		rankList.add_listener(this);
		rankList.refresh(this.hashCode());
	}

	@Override
	public void widgetCallback(Widget widget, int error, int op, String str_error,
			Object[] args) 
	{
		Log.w("test", "error : " + error + "  op:" + op + " str_error:" + str_error);
		// Only error 0 rebuilds the pages; any other result is just logged above.
		if(error == 0)
		{
			// notifyDataSetChanged lets getCount pick up the new list length. The current page is
			// then rebound from the rankList.list entry at its index, reading rank, extra and
			// name, with name falling back to an empty string.
			if(pagerAdapter!=null)
				pagerAdapter.notifyDataSetChanged();
			Fragment fragment = getActiveFragment(getSupportFragmentManager(),
					mViewPager, mViewPager.getCurrentItem());
			if(fragment!=null && fragment instanceof RankingFragment)
			{
				Object user = JsonHelper.getJsonForKey(rankList.list[mViewPager.getCurrentItem()], "rank");
				Object extra = JsonHelper.getJsonForKey(rankList.list[mViewPager.getCurrentItem()], "extra");
				String father = JsonHelper.getStrForKey(rankList.list[mViewPager.getCurrentItem()], "name", "");
				((RankingFragment) fragment).bindData(user,extra,father);
				((RankingFragment) fragment).onRefreshComplete();
			}
		}
	}
	
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = tabCategorys.length;

        public SampleFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }
        
        @Override
        public int getCount() 
        {
        	// Zero while the widget or its list is missing; otherwise one page per list entry, so
        	// a list of 3 gives 3 pages.
        	return rankList==null?0:rankList.list==null?0:rankList.list.length;
        }

        @Override
        public Fragment getItem(int position) {
        	// Each new fragment is bound to the entry at its position when it is created; later
        	// data reaches it through widgetCallback.
        	if(rankList==null)return null;
        	RankingFragment fragment = new RankingFragment();
    		Object user = JsonHelper.getJsonForKey(rankList.list[position], "rank");
    		Object extra = JsonHelper.getJsonForKey(rankList.list[position], "extra");
    		String father = JsonHelper.getStrForKey(rankList.list[position], "name", "");
    		fragment.bindData(user,extra,father);
            return fragment;
        }
    }
	
}
