/*
 * Lets the user pick one of four sort orders from a checkmarked list, and a delivery mode from a
 * dialog, then returns both to the caller as result extras. The list rows and the confirm button
 * share the select field. A row tap stores its position and redraws the list, and confirm maps
 * that position to a code from 7 to 10, or to 5 when no row was chosen, stored under search_select
 * beside mailstyle. The back button returns RESULT_CANCELED, so nothing is reported. onCreate
 * needs the launching Intent to carry extras, as UgcTypeListActivity's filter button supplies.
 */
package com.alvoria.mili.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.TitleBar.TitleBarButtonClickListener;
import com.alvoria.mili.view.TitleBar.TitleMotionEvent;

public class UgcTypeListActivity2 extends MiliBaseActivity {
    /**
     * Parallel arrays: the dialog position indexes both, so the label shown and the code sent
     * always match. Picking the third entry sets mailstyle to 4.
     */
    private static CharSequence[] deliveryItems = {"卖家送货", "买家自取", "卖家包邮", "快递到付",};
    private static int[] deliveryTypeValues = {2, 3, 4, 5,};

    protected TitleBar mTitleBar;

    /**
     * Index into orderby. The list shows only rows 0 to 3, so 4 means no row is chosen and no
     * checkmark is drawn.
     */
    int select = 4;
    int selectitem;
    /**
     * -1 stays in the result when no delivery mode is picked.
     */
    int mailstyle = -1;

    private TextView txtDeliveryType;

	private void showSelectDeliveryTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("交易方式");
		builder.setItems(deliveryItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mailstyle = deliveryTypeValues[which];
                txtDeliveryType.setText(deliveryItems[which]);
			}
		});
		builder.show();
	}

	/**
	 * Called from onCreate only after mTitleBar has been built from the layout.
	 */
	protected void initTitleBar() {
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setCenterText(R.string.gaoji_filter);
		mTitleBar.hideRight();
		
		mTitleBar.setTitleBarButtonClickListener(new TitleBarButtonClickListener() {
			@Override
			public void clickCallBack(View v, TitleMotionEvent type) {}
			
			@Override
			public void onLeftButtonClick() {
                KXLog.w("UgcTypeListActivity2 back clicked...........");
				EditText edt = (EditText)findViewById(R.id.edit_text2);
				Intent i = new Intent();
				i.setClass(UgcTypeListActivity2.this, UgcTypeListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("searchword", edt.getText().toString());
				i.putExtras(bundle);
				// RESULT_CANCELED makes UgcTypeListActivity.onActivityResult skip its search.
				UgcTypeListActivity2.this.setResult(RESULT_CANCELED);
				finish();
				}

			@Override
			public void onRightButtonClick() {}
		});
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ugc_type_list_gaoji);
final String orderby[] = { "按物品价格从低到高",
						   "按物品距离从近到远",
						   "按竞拍截止时间",
						   "按商品发布时间",
						   "按照交易方式" };
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
        initTitleBar();
        
		((Button) findViewById(R.id.gaoji_shaixuan_button)).setOnClickListener(new  OnClickListener() {
		@Override
		public void onClick(View v) {
	        KXLog.w("UgcTypeListActivity2 confirm clicked...........");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			
			// With select 4 the label is cleared, so none of the comparisons below match and the
			// code falls through to 5.
			if(select == 4)
			{
				orderby[select] = null;
			}
			// == matches here because orderby holds the very literal constants compared, and Java
			// interns string literals. Row 0 gives 7, row 1 gives 8 and row 3 gives 10.
			if(orderby[select] == "按物品价格从低到高")
			{
				selectitem = 7;
			}
			else if(orderby[select] == "按物品距离从近到远")
			{
				selectitem = 8;
			}
			else if(orderby[select] == "按竞拍截止时间")
			{
				selectitem = 9;
			}
			else if(orderby[select] == "按商品发布时间")
			{
				selectitem = 10;
			}
			else
				selectitem = 5;
			
			
			bundle.putInt("search_select", selectitem);
			bundle.putInt("mailstyle", mailstyle);
			intent.putExtras(bundle);

			// UgcTypeListActivity.onActivityResult receives this result under request 101.
			setResult(RESULT_OK, intent);

			finish();
		}
		});
	        
		final BaseAdapter gaojiAdapter = new BaseAdapter(){
			@Override
			public int getCount() {
				// Only the first four orderby labels become rows; the fifth is never listed.
				return 4;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so each call resets both the text and the checkmark
				// visibility rather than trusting the reused row's old state.
				if (convertView == null) {
					convertView = LayoutInflater.from(UgcTypeListActivity2.this).inflate(R.layout.ugc_type_gaojilist, null);
				}
		
				((TextView) convertView.findViewById(R.id.gaoji_list_text)).setText(orderby[position]);
				((ImageView) convertView.findViewById(R.id.gaoji_list_image)).setImageResource(R.drawable.browser_filter_icon_select);
				
				if(position == select)
					convertView.findViewById(R.id.gaoji_list_image).setVisibility(View.VISIBLE);
				else
					convertView.findViewById(R.id.gaoji_list_image).setVisibility(View.INVISIBLE);
				return convertView;
		      }
		};
	
		ListView list = (ListView) findViewById(R.id.listView01);
		list.setAdapter(gaojiAdapter);
	    list.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // Storing the position and calling notifyDataSetChanged redraws every row, so only
	            // the tapped row keeps the checkmark.
	            select = position;
				gaojiAdapter.notifyDataSetChanged();
	        }
	    });
        Bundle bundle = getIntent().getExtras();
		EditText edt= (EditText)findViewById(R.id.edit_text2);
		// Mirrors the text from the calling screen's search box.
		edt.setText(bundle.getString("searchword"));
		txtDeliveryType = (TextView) findViewById(R.id.deliveryType);
		txtDeliveryType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectDeliveryTypeDialog();		
			}
		});
    }
}
