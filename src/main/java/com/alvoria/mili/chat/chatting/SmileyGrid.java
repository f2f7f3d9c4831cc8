/*
 * Shows one page of smileys as a GridView and holds the page state that its SmileyBaseAdapter
 * reads through package-level static accessors. setParameters fills that state and the column
 * count. A tap is turned back into a global smiley index or a delete action and passed to the
 * IonClickSmile listener. That listener, set by setOnClickSmile, must be set before the first tap,
 * since the click handler calls it without a null check.
 */
package com.alvoria.mili.chat.chatting;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alvoria.mili.R;

public class SmileyGrid extends GridView{
	
	private int columnWidth = 0;
	private int mType = 0;
	private SmileyBaseAdapter adapter = null;
	public Activity activity = null;
	private int totalNum = 0;;
	private int mItemsPerPage = 0;
	private int mTotalPage = 0;
	private int curPage = 0;

	private SmileyPanel.IonClickSmile onClickSmileL = null;
	
	private OnItemClickListener onItemClickListener = null;
	
	private void computeColumnWidth()
	{
	    columnWidth = activity.getResources().getDimensionPixelSize(R.dimen.chatting_emoji_smile_column_width);
	    setColumnWidth(columnWidth);
	}
	
	public SmileyGrid(Context context) {
		super(context);

		init(context);
	}

	public SmileyGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public SmileyGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * These static accessors give the adapter read access to the grid's private page state.
	 */
	static Activity getActivity(SmileyGrid smileyGrid)
	{
		return smileyGrid.activity;
	}
	
	static SmileyBaseAdapter getAdapter(SmileyGrid smileyGrid)
	{
		return smileyGrid.adapter;
	}
	
	static int getCurPage(SmileyGrid smileyGrid)
	{
		return smileyGrid.curPage;
	}
	
	static int getItemsPerPage(SmileyGrid smileyGrid)
	{
		return smileyGrid.mItemsPerPage;
	}
	
	static SmileyPanel.IonClickSmile getOnClickSmileListener(SmileyGrid smileyGrid)
	{
		return smileyGrid.onClickSmileL;
	}
	
	static int getTotalPage(SmileyGrid smileyGrid)
	{
		return smileyGrid.mTotalPage;
	}
	
	static int getTotalSmiles(SmileyGrid smileyGrid)
	{
		return smileyGrid.totalNum;
	}
	
	static int getType(SmileyGrid smileyGrid)
	{
		return smileyGrid.mType;
	}
	private void init(Context context) 
	{

		// Page size starts at zero, so the adapter reports no cells until setParameters is called.
		this.mItemsPerPage = 0;
		this.mTotalPage = 0;
		onItemClickListener = new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				int totalItem = 0;
				totalItem = totalNum;
				switch(mType)
			    {
			      case 0:
			      case 1:
			   	   // Types 0 and 1 keep a delete button in the last cell, and taps on other types
			   	   // are ignored.
			   	   if(pos != adapter.getCount() - 1)
			   	   {
			         int perPage = mItemsPerPage - 1;
			         // Taps on blank cells past the last smiley of the final page are dropped: the
			         // index curPage * (itemsPerPage - 1) + pos must be below totalNum.
			         if(curPage * perPage + pos < totalItem)
			         {
			          	  onClickSmileL.onClickSmile(SmileyGrid.this.mType,perPage * curPage + pos, "");
			         }
			         break;
			      }else{
			    	  // Type 4 with index -1 reports a tap on the delete button cell.
			    	  onClickSmileL.onClickSmile(4, -1, ""); 
			      }
			      break;
			      default:
			    	return;
				}
			}
			
		};
	    // The context must be an Activity, because the adapter uses it to inflate cells and load
	    // drawables.
	    activity = (Activity)context;
		this.mType = 0;
		adapter = new SmileyBaseAdapter(this);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setBackgroundResource(0);
		// 2 is GridView.STRETCH_COLUMN_WIDTH, so columns widen to fill spare space.
		setStretchMode(2);
		// Must run after activity is assigned, because it reads the column width dimension through
		// it.
		computeColumnWidth();
		setAdapter(adapter);
		setOnItemClickListener(onItemClickListener);
	}	

	public final void setOnClickSmile(SmileyPanel.IonClickSmile ionClickSmile)
	{
		onClickSmileL = ionClickSmile;
	}
	
	public final void setParameters(int type,int curPage,int totalNum, int itemsPerPage, int totalPage ,int colum)
	{
		this.mType = type;
	     this.curPage = curPage;
	     this.totalNum = totalNum;
	    this.mItemsPerPage = itemsPerPage;
	    this.mTotalPage = totalPage;
	    computeColumnWidth();
	    setNumColumns(colum);
	}
}
