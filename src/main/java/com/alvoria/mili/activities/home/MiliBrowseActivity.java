/*
 * Hosts the home browse screen: a ViewPager of four list fragments, one per tab title, with a tab
 * indicator, a title bar and a region panel that opens over the lists. Title-bar and panel clicks
 * store the chosen region in the shared Global instance and ask the current page's fragment to
 * reload. That fragment is found by the tag the pager adapter gives it, so an action reaches a
 * page only once it has been created. The activity also listens for location changes between
 * onStart and onStop, forwards picked or forced locations as broadcasts, and asks the update agent
 * about a new version in onCreate.
 */
package com.alvoria.mili.activities.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseFragmentActivity;
import com.alvoria.mili.activities.ugc.GuideGetMiliActivity;
import com.alvoria.mili.adapters.BrowseHotAdapter;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.DownloadAndInstallApkUtil;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;

import location.LocationData;
import location.LocationListener;

import model.Global;

public class MiliBrowseActivity extends MiliBaseFragmentActivity implements ViewPager.OnPageChangeListener, LocationListener {
    /**
     * Page indexes follow the order of tabCategorys; onPageSelected tests position 1, which is the
     * value of PAGE_TYPE_HOT.
     */
    public static final int PAGE_TYPE_BRANDNEW	= 0;
    public static final int PAGE_TYPE_HOT		= 1;
    public static final int PAGE_TYPE_FLASHDEAL = 2;
    public static final int PAGE_TYPE_SUCCDEAL	= 3;

    /**
     * Titles for the tabs; the length of this array sets the adapter's page count, so each entry
     * needs a fragment from BrowseListFragment.create.
     */
    public static final String[]	tabCategorys = {"最新", "热门", "秒杀", "成交"};

    public enum RegionType{
        ALL,
        CITY,
        STAND_BY;

        /**
         * The stored region is the ordinal, so ALL is 0, CITY 1 and STAND_BY 2; reordering the
         * constants changes what earlier stored values mean.
         */
        int getValue() {
            return ordinal();
        }

    }

    private static final int MSG_REFRESH_FRAGMENT = 100;

    private ViewPager 					mViewPager 					= null;
    private TabPageIndicator 			mPagerIndicator 			= null;
    private SelectRegionPanel 			sRegionPanel;

    private TitleBar					mTitleBar;
    private SampleFragmentPagerAdapter	fragmentAdapter;
    /**
     * Handles only MSG_REFRESH_FRAGMENT; returning false lets the Handler's own handleMessage run
     * after this callback as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_FRAGMENT) {
                refreshCurrentFragment();
            }
            return false;
        }
    });

    /**
     * Builds the region panel, adds it to the select_opt_panel container and wires its three rows.
     * Each row hides the panel, stores the region, swaps the title bar's left icon and reloads the
     * current page, passing 0, 50000 or 3000 unchanged to refreshRegionList.
     */
    private void RegionPanelCommand() {
        ViewGroup panel_container = (ViewGroup) findViewById(R.id.select_opt_panel);
        sRegionPanel = new SelectRegionPanel(this);
        panel_container.addView(sRegionPanel);
        sRegionPanel.setPanelClickListener(new SelectRegionPanel.PanelClickListener() {

            @Override
            public void onTopClick() {
                sRegionPanel.hide();
                Global.getSharedInstance().setRegion(RegionType.ALL.getValue());
                mTitleBar.setLeftButtonBack(R.drawable.btn_home_country);
                refreshNearBy(0);
            }

            @Override
            public void onMiddleClick() {
                sRegionPanel.hide();
                Global.getSharedInstance().setRegion(RegionType.CITY.getValue());
                mTitleBar.setLeftButtonBack(R.drawable.btn_home_samecity);
                refreshNearBy(50000);
            }

            @Override
            public void onBottomClick() {
                sRegionPanel.hide();
                Global.getSharedInstance().setRegion(RegionType.STAND_BY.getValue());
                mTitleBar.setLeftButtonBack(R.drawable.btn_home_nearby);
                refreshNearBy(3000);
            }
        });
    }

    private void checkUpdateNewVersion() {
        // The agent's own popup is off so that this listener decides what to show; only status 0
        // opens a dialog with the update log, and any other status is ignored.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus, final UpdateResponse updateInfo) {
                switch(updateStatus){
                    case 0:
                        // The negative button has a null listener, so tapping it only closes the
                        // dialog and keeps the installed version.
                        new AlertDialog.Builder(MiliBrowseActivity.this).setMessage(updateInfo.updateLog)
                            .setPositiveButton("快乐的去升级", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UmengUpdateAgent.startDownload(MiliBrowseActivity.this,updateInfo);

                                }
                            }).setNegativeButton("悲伤的使用旧版", null)
                            .show();
                        break;
                    default:
                        break;
                }
            }
        });
        UmengUpdateAgent.update(this);
    }

    /**
     * Shows a progress dialog, then runs the download on a new thread. Callbacks that touch views
     * are posted to uiHandler, which is bound to the calling thread, so calling this from the main
     * thread keeps every view update on it.
     */
    private void downloadApk(String strURLofData) {
        final WaittingAlertView waittingView = WaittingAlertView.createWaittingAlertView(this);
        waittingView.setLoadingText("已下载0%");

        final DownloadAndInstallApkUtil downloader = new DownloadAndInstallApkUtil(this);
        final Handler uiHandler = new Handler();
        
        downloader.setDownloadParams(strURLofData);
        downloader.setListener(new DownloadAndInstallApkUtil.DownloadListener() {
            @Override
            public void onError(final String msg, final int code) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(msg + ", error code:" + code, false, true);
                        waittingView.dismiss();
                    }
                });
            }
            @Override
            public void onProcess(final int percent) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waittingView.setLoadingText("已下载" + percent + "%");
                    }
                });
            }
            @Override
            public void onComplete(File fDownloadedFile) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waittingView.dismiss();
                    }
                });

                // installApk runs on the thread that called onComplete, not through uiHandler, so
                // it can start before the posted dismiss has run.
                downloader.installApk(fDownloadedFile);
            }
        });
        // Shown before the thread starts so the first progress post updates a dialog that is
        // already visible.
        waittingView.show();
        new Thread(){
            @Override
            public void run() {
                downloader.downLoadFile();
            }
        }.start();
    }

    /**
     * Looks up a page's fragment by the tag FragmentPagerAdapter assigns, and returns null when
     * that page has not been created yet, which is why every caller checks for null.
     */
    public static Fragment getActiveFragment(FragmentManager fragmentManager,ViewPager container, int position) {
        String name = makeFragmentName(container.getId(), position);
        return fragmentManager.findFragmentByTag(name);
    }

    /**
     * Picks the left icon from the stored region: CITY and STAND_BY have their own icons, and ALL
     * or any other value falls back to the country icon.
     */
    private void initTitleBar()
    {
        View titlebar = findViewById(R.id.title_bar);
        mTitleBar = new TitleBar(this, titlebar);

        int leftButtonRes = R.drawable.btn_home_country;
        int currRegion = Global.getSharedInstance().getCurrentRegion();
        if (currRegion == RegionType.CITY.getValue()) {
            leftButtonRes = R.drawable.btn_home_samecity;
        } else if (currRegion == RegionType.STAND_BY.getValue()) {
            leftButtonRes = R.drawable.btn_home_nearby;
        }
        mTitleBar.setLeftButtonBack(leftButtonRes);
        
        mTitleBar.setRightButtonBack(R.drawable.btn_home_invite);
        mTitleBar.setCenterBack(R.drawable.global_titlebar_mili);
        mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

            @Override
            public void onRightButtonClick() {
                GuideGetMiliActivity.launch(MiliBrowseActivity.this );
                // After launching the guide screen, stops any refresh still running on the current
                // page.
                forceStopRefresh();
            }

            @Override
            public void onLeftButtonClick() {
                sRegionPanel.show();
            }

            @Override
            public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
                // Any title-bar event other than a left click closes the panel, so the left
                // click's own show is not undone here.
                if (event != TitleBar.TitleMotionEvent.LEFT_CLICK) {
                    sRegionPanel.hide();
                }
            }
        });

    }

    /**
     * Has to match the tag format of the support FragmentPagerAdapter; for example, pager id 7 and
     * index 1 give android:switcher:7:1. If the formats differ, every lookup returns null.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    private void refreshNearBy(int nType) {
        BrowseListFragment currFragment  = (BrowseListFragment)getActiveFragment(getSupportFragmentManager(),mViewPager, mViewPager.getCurrentItem());
        if (currFragment != null ) {
            currFragment.refreshRegionList(nType);
        }
    }

    /**
     * @see location.LocationListener#LocationChanged(location.LocationData)
     */
    @Override
    public void LocationChanged(LocationData location) {
        // Error code 1 shows the location prompt; any other code hides it with INVISIBLE, which
        // keeps its layout space.
        findViewById(R.id.lbs_prompt).setVisibility(location.error_code == 1 ? View.VISIBLE : View.INVISIBLE);

    }

    public void forceStopRefresh() {
        BrowseListFragment currFragment  = (BrowseListFragment)getActiveFragment(getSupportFragmentManager(),mViewPager, mViewPager.getCurrentItem());
        if (currFragment != null ) {
            currFragment.stopRefresh();
        }
    }

    public void hideRegionPanel() {
        if (sRegionPanel != null) {
            sRegionPanel.hide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only CANCELED and OK are handled. For request 100, a cancel carrying use_force
        // broadcasts the given latitude and longitude, while OK reads them from the poi object,
        // with x as longitude and y as latitude, each 0.0 when missing. Both send force_location
        // to model.DiscoveryList.
        switch (resultCode)
        {
            case RESULT_CANCELED:
                if (requestCode == 100) {
                    if (data != null) {
                        Bundle b = data.getExtras();
                        boolean force = b.getBoolean("use_force");
                        if (force) {
                            LocationData location = new LocationData();
                            location.latitude = b.getDouble("latitude");
                            location.longitude = b.getDouble("longitude");
                            Global.getSharedInstance().manager.board_cast_message("model.DiscoveryList", null, "force_location", 0, 0, location);
                        }
                    }
                }
                break;
            case RESULT_OK:
                if (requestCode == 100) {
                    Object poi = data.getExtras().get("poi");
                    LocationData location = new LocationData();
                    location.longitude = JsonHelper.getDoubleForKey(poi,     "x", 0.0);
                    location.latitude = JsonHelper.getDoubleForKey(poi,      "y", 0.0);
                    Global.getSharedInstance().manager.board_cast_message("model.DiscoveryList", null, "force_location", 0, 0, location);
                }
                else if (requestCode == 105) {
                    // Request 105 only logs the cropped bitmap's width and height.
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
        setContentView(R.layout.activity_milibrowse);

        //setup title and tags
        mViewPager = (ViewPager) findViewById(R.id.viewpage);
        fragmentAdapter = new SampleFragmentPagerAdapter();
        mViewPager.setAdapter(fragmentAdapter);

        mPagerIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        // The adapter is set before the indicator is bound because the indicator reads its titles
        // from the pager's adapter; the page listener goes on the indicator, which forwards the
        // pager's events.
        mPagerIndicator.setViewPager(mViewPager);
        mPagerIndicator.setOnPageChangeListener(this);

        initTitleBar();

        RegionPanelCommand();
        
        checkUpdateNewVersion();
    }

    @Override
	public void onPageScrollStateChanged(int state) {		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Any swipe closes the region panel.
		hideRegionPanel();		
	}

	@Override
	public void onPageSelected(int position) {
		hideRegionPanel();
        // Drops a queued refresh so it does not run against the page that was just selected.
        mHandler.removeMessages(MSG_REFRESH_FRAGMENT);
        
        // Only the hot tab can show a banner, and only when its adapter is a BrowseHotAdapter
        // holding a non-empty hot list.
        if (position == 1) {
            BrowseListFragment fragment = (BrowseListFragment)getActiveFragment(getSupportFragmentManager(), mViewPager, mViewPager.getCurrentItem());
            SimpleAdapter adapter = fragment.getAdapter();
            if (adapter != null && adapter instanceof BrowseHotAdapter) {        
                Object list = ((BrowseHotAdapter)adapter).getHotList();
                if (list != null && JsonHelper.getCount(list) > 0) {        
                    showBanner(list);
                }        
            }        
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with removeListener in onStop, so location updates reach this screen only while
		// it is visible.
		Global.getSharedInstance().locationService.addListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Global.getSharedInstance().locationService.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The update agent keeps its listener statically; an answer after this must not build a
		// dialog on this screen.
		UmengUpdateAgent.setUpdateListener(null);
	}

    /**
     * Lets a host that receives results meant for this screen route them through the same
     * handling.
     */
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment with the page's tag exists yet, so
     * each tab's fragment is created once and then reused from the FragmentManager.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = tabCategorys.length;

        public SampleFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return BrowseListFragment.create(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabCategorys[position];
        }
    }

    public void refreshCurrentFragment() {
		BrowseListFragment currFragment  = (BrowseListFragment)getActiveFragment(getSupportFragmentManager(),mViewPager, mViewPager.getCurrentItem());
		if (currFragment != null ) {
			currFragment.refresh();
		}    	
    }

    public boolean regionPanelIsVisible() {
        // Reports false until RegionPanelCommand has built the panel.
        return sRegionPanel != null ? sRegionPanel.isVisible() : false;
    }

    public void showBanner(Object list) {
        BrowseListFragment currFragment  = (BrowseListFragment)getActiveFragment(getSupportFragmentManager(),mViewPager, mViewPager.getCurrentItem());
        // A banner goes only to a HotBidFragment, even when the current page is some other
        // BrowseListFragment.
        if (currFragment != null && currFragment instanceof HotBidFragment) {
            currFragment.showBanner(list);
        }
    }
}
