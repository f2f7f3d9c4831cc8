/*
 * Shows a browse screen with a search box, a barcode button, a ranking header and a category list
 * fed through initWith. Every way of picking something becomes an Intent for Explorer_Activity
 * carrying title, category_id, keyword, type and mail extras. A typed search sends category_id -1
 * with the text as keyword, and a tapped category sends its id with a null keyword; both send type
 * 5 and mail -1. The right title button opens UgcTypeListActivity2 with request 101, and
 * onActivityResult turns the sort and delivery codes it returns into the type and mail extras of
 * an advanced search.
 */
package com.alvoria.mili.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.home.RankingActivity;
import com.alvoria.mili.adapters.UgcTypeAdapter;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.TitleBar.TitleBarButtonClickListener;
import com.alvoria.mili.view.TitleBar.TitleMotionEvent;
import com.umeng.analytics.MobclickAgent;

public class UgcTypeListActivity extends SimpleActivity {
	String str;
	
	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText("浏览");
        mTitleBar.hideLeft();
        
        mTitleBar.setRightButtonText(R.string.gaoji);
        
		mTitleBar.setTitleBarButtonClickListener(new TitleBarButtonClickListener() {
			@Override
			public void clickCallBack(View v, TitleMotionEvent type) {}
			
			@Override
			public void onLeftButtonClick() {
				UgcTypeListActivity.this.setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onRightButtonClick() {
				// The current text goes over as searchword so the filter screen can show it.
				// Request code 101 is the value onActivityResult checks for.
				EditText edt = (EditText)findViewById(R.id.edit_text);
				Intent i = new Intent();
				i.setClass(UgcTypeListActivity.this, UgcTypeListActivity2.class);
				Bundle bundle = new Bundle();
				bundle.putString("searchword", edt.getText().toString());
				i.putExtras(bundle);
				startActivityForResult(i, 101);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only request 101 with RESULT_OK launches anything. A cancelled filter screen, whose
		 // back button sets RESULT_CANCELED, leaves this screen unchanged.
		 switch (requestCode) {
        case 101:
           switch (resultCode) {
                case RESULT_OK:
                	// UgcTypeListActivity2 puts search_select (7 to 10 for a sort row, 5
                	// otherwise) and mailstyle (2 to 5, or -1 when no delivery mode was picked)
                	// into the result Intent.
                	Bundle bundle = data.getExtras();
        			String str = ((EditText)findViewById(R.id.edit_text)).getText().toString();
        			Intent intent = new Intent();
        			int select = bundle.getInt("search_select");
        			int mailstyle = bundle.getInt("mailstyle");
        			Bundle bundle2 = new Bundle();
        			// -1 is the same value the plain text search sends in place of a category id.
        			// The keyword is read from the box on this screen, not from the filter screen.
        			bundle2.putLong("category_id", -1L);
        			bundle2.putString("keyword", str);
        			bundle2.putInt("type", select);
        			bundle2.putInt("mail", mailstyle);
        			bundle2.putString("title", "高级搜索");
        			intent.setClass(UgcTypeListActivity.this, Explorer_Activity.class);
        			intent.putExtras(bundle2);
        			startActivity(intent);
        			break;
           }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ugc_type_list);

        // Extras are optional here; when they are present, searchword pre-fills the box.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null)
        {
        	EditText edt = (EditText)findViewById(R.id.edit_text);
        	edt.setText(bundle.getString("searchword"));
        }
		((EditText) findViewById(R.id.edit_text)).setOnEditorActionListener(new OnEditorActionListener() {	
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action starts a search. Returning false for other actions leaves
				// them to the system's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					startSearch();
					handled = true;
				}
				return handled;
			}
		});
		findViewById(R.id.barcode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UgcTypeListActivity.this, BarcodeScannerActivity.class));
			}
		});
		((Button) findViewById(R.id.search_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});

        // listView and adapter are used right after this call, so they must be ready once it
        // returns.
        initWith("model.UgcTypeList", null, UgcTypeAdapter.class);
		View view = View.inflate(this, R.layout.ugc_type_list_cell_ranking, null);
        listView.addHeaderView(view);
        
        view.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(UgcTypeListActivity.this, RankingActivity.class));
			}
		});
		
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Data items are read with the position shifted by 2, and one of the rows above
                // them is the ranking header added here. Tapping position 2 reads item 0. A null
                // item launches nothing.
                Object obj = adapter.getItemJson(position - 2);
                if(obj!=null) {
	                // A missing category_id falls back to 0, and a missing name gives an empty
	                // title.
	                long iCategoryId = JsonHelper.getLongForKey(obj, "category_id", 0L);
	   				
	                Intent intent = new Intent();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("title", JsonHelper.getStrForKey(obj, "name", ""));
	    			bundle.putLong("category_id", iCategoryId);
	    			bundle.putString("keyword", null);
	    			bundle.putInt("type", 5);
	    			bundle.putInt("mail", -1);
	    			intent.setClass(UgcTypeListActivity.this, Explorer_Activity.class);
	    			intent.putExtras(bundle);
	    			startActivity(intent);
    			}
            }
        });
		
        listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The keyboard is hidden as soon as the user starts dragging the list, not on
				// fling or idle.
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					AppUtils.hideInputMethod(UgcTypeListActivity.this);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

        // Track PV for Explore
        MobclickAgent.onEvent(this, "explore_pv");
    }
	
	
	/**
	 * Hides the keyboard, then opens Explorer_Activity with the box text as both title and
	 * keyword. Typing "bike" sends title "bike", keyword "bike", category_id -1, type 5 and mail
	 * -1.
	 */
	void startSearch() {
		AppUtils.hideInputMethod(this);
		String str = ((EditText) findViewById(R.id.edit_text)).getText().toString();
		// Text equal to this exact literal is treated as no input, so it never becomes a keyword.
		if("查找物品".equals(str))
		{
            str = null;
		}
		// Empty or null text launches nothing and logs no analytics event.
		if (!TextUtils.isEmpty(str)) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("title", str);
			bundle.putLong("category_id", -1L);
			bundle.putString("keyword", str);
			bundle.putInt("type", 5);
			bundle.putInt("mail", -1);
			intent.setClass(UgcTypeListActivity.this, Explorer_Activity.class);
			intent.putExtras(bundle);
			startActivity(intent);
            // Track Edit Touch for Explore Search
            MobclickAgent.onEvent(UgcTypeListActivity.this, "explore_search_touch");
		}
	}
}
