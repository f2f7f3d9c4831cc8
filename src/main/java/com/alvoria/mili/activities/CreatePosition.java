/*
 * Builds a screen with a title bar and a two-row list of label and hint pairs for a place and an
 * address. onCreate inflates the layout and sets up the title bar only if the layout contains one.
 * It then calls getDataSource1 to fill map_list1 before wrapping that field in a SimpleAdapter for
 * the list.
 */
package com.alvoria.mili.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.alvoria.mili.R;
import com.alvoria.mili.view.CornerListView;
import com.alvoria.mili.view.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;

public class CreatePosition extends MiliBaseActivity {
	
	private CornerListView mListView1 = null;
	
	private SimpleAdapter adapter1;
	
	ArrayList<HashMap<String, Object>> map_list1 = null;
	
	/**
	 * Each call replaces map_list1 with a fresh two-row list, the required place row first and the
	 * optional address row second; the returned list is the same object as the field.
	 */
	public ArrayList<HashMap<String, Object>> getDataSource1() {
		map_list1 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map.put("table1_title", "地点：");
		map.put("table1_content", "必填");
		map1.put("table1_title", "地址：");
		map1.put("table1_content", "选填");
		map_list1.add(map);
		map_list1.add(map1);
		return map_list1;
	}

	protected TitleBar mTitleBar;

    protected void initTitleBar(View title_layout) {
        mTitleBar = new TitleBar(this, title_layout);
        mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
        mTitleBar.hideRight();
        mTitleBar.setCenterText(R.string.create_poi);
        mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

            // Backing out reports RESULT_CANCELED to any caller waiting on this activity's result.
            @Override
            public void onLeftButtonClick() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onRightButtonClick() {
                
            }

            @Override
            public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
                
            }

        });
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_position);
	
		View title_layout = findViewById(R.id.title_bar);
        if(title_layout != null) {
            initTitleBar(title_layout);
        }
		
		
		// Must run before the adapter is built, because the adapter reads map_list1, which is null
		// until this call.
		getDataSource1();
		// Keys map to view ids by position: table1_title fills item_title and table1_content fills
		// item_content.
		adapter1 = new SimpleAdapter(this, map_list1, R.layout.simple_list_item, 
								new String[]{"table1_title", "table1_content"}, new int[]{R.id.item_title,R.id.item_content});
		mListView1 = (CornerListView) findViewById(R.id.list1);
		mListView1.setAdapter(adapter1);
		mListView1.setVerticalScrollBarEnabled(false);
	}
}
