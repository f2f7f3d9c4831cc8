/*
 * Supplies the cells of one page of a SmileyGrid, reading the page number, page size, totals and
 * type through the grid's static accessors. For types 0 and 1, each page shows itemsPerPage - 1
 * smileys followed by a delete button in the final cell. getView maps a cell position to a global
 * smiley index from the page number, and the last page is padded with blank cells past the final
 * smiley.
 */
package com.alvoria.mili.chat.chatting;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.view.EmojiDrawableUtil;

final class SmileyBaseAdapter extends BaseAdapter	
{
	public class SmileViewHolder
	{
		ImageView ivSmiley = null;
		TextView tvSmiley = null;
		View smileyBg = null;
	}
	private SmileyGrid mSmileyGrid = null;
	
	
	public SmileyBaseAdapter(SmileyGrid smileyGrid)
	{
		this.mSmileyGrid = smileyGrid;
	}
	@Override
	public final int getCount()
	{
		// Types 0 and 1 reach the type != 3 branch and, not being 2, return the full page size;
		// only types 2 and 3 shorten the last page.
		int type = SmileyGrid.getType(mSmileyGrid);
		int totalItem = SmileyGrid.getItemsPerPage(mSmileyGrid);
		int curPage = SmileyGrid.getCurPage(mSmileyGrid);
		int totalPage = SmileyGrid.getTotalPage(mSmileyGrid);
		int totalSmile = SmileyGrid.getTotalSmiles(mSmileyGrid);
		
		if (type == 0 && type == 1 )
		{
			return totalItem;		
		}
		else if (type != 3)
		{
			if (type != 2 || curPage != totalPage - 1)
				return totalItem;
			// A type 2 last page holds only the remaining smileys: with 50 smileys, 20 per page
			// and curPage 2, 50 - 40 = 10 cells.
			totalItem = totalSmile - curPage * totalItem;
			return totalItem;
		}
		else
		{
			if(curPage != totalPage - 1)
				return totalItem;
			// A type 3 last page reserves one extra cell: the same numbers give 50 + 1 - 40 = 11.
			totalItem = totalSmile + 1 - totalItem * curPage;
		}
		return totalItem;
	}
	
	
	public final EmojiRecord getEmojiRecord(int pos)
	{
		return null;
	}
	@Override
	public final Object getItem(int pos)
	{
		return getEmojiRecord(pos);
	}
	@Override
	public final long getItemId(int pos)
	{
		return 0;
	}
	
	@Override
	public final View getView(int pos, View view, ViewGroup group)
	{
		Activity activity = SmileyGrid.getActivity(mSmileyGrid);
		View v = view;
		int type = 0;
		SmileViewHolder smileViewHolder = null;
		type = SmileyGrid.getType(mSmileyGrid);
		switch(type)
		{
			case 0:
			case 1:
				if(view != null)
				{
					smileViewHolder = (SmileViewHolder)view.getTag();
				} else {
					// Inflates a new cell only when no recycled view is given; the holder is
					// stored as the tag, so recycled cells skip findViewById.
					v = View.inflate(activity, R.layout.smiley_grid_item_s, null);
					smileViewHolder = new SmileViewHolder();
					smileViewHolder.ivSmiley = (ImageView)v.findViewById(R.id.art_emoji_icon_iv);
					v.setTag(smileViewHolder);
				}
				break;
		}
		smileViewHolder = (SmileViewHolder)v.getTag();
		ImageView ivSmiley = null;
		int curPage = SmileyGrid.getCurPage(mSmileyGrid);
		int totalPage = SmileyGrid.getTotalPage(mSmileyGrid);
		int totalSmile = SmileyGrid.getTotalSmiles(mSmileyGrid);
		int totalItem = SmileyGrid.getItemsPerPage(mSmileyGrid);
		ivSmiley = smileViewHolder.ivSmiley;
		type = SmileyGrid.getType(mSmileyGrid);
		switch(type)
		{
		   case 1:
			  Drawable drawable = null;
			  // The final cell of every page is the delete button, and the other cells map to
			  // smileys.
			  if(pos != getCount() - 1)
			   {
				  // Reuses type as the global smiley index: each page holds itemsPerPage - 1
				  // smileys, so with 21 per page, page 2 and cell 5 the index is 2 * 20 + 5 = 45.
				  type = curPage * (totalItem - 1) + pos;
				  // Turns totalPage into the last page index for the comparison below.
				  totalPage--;
			      if(curPage != totalPage)
			      {
			    	  drawable = EmojiDrawableUtil.getEmojiDrawable(activity, EmojiDrawableUtil.getPositions(activity)[type]);
			    	  ivSmiley.setImageDrawable(drawable);	 
			      }else
			      {
			    	
			    	  // On the last page, cells past the final smiley get a null image, which also
			    	  // clears images left on recycled views: with 50 smileys, 21 per page and
			    	  // page 2, cells 10 and up are blank.
			    	  ivSmiley.setImageDrawable(pos < totalSmile - curPage * (totalItem - 1) ? EmojiDrawableUtil.getEmojiDrawable(activity,EmojiDrawableUtil.getPositions(activity)[type]) : null);
			    	   
			      }
			      break;
			   }else
		      {
				
				  drawable = activity.getResources().getDrawable(R.drawable.del_btn);
				  ivSmiley.setImageDrawable(drawable);
			
		      }
			 break;
		 case 0:
			    Drawable imageDrawable = null; 
				if( pos != getCount() - 1)
				{
					type = (totalItem - 1) * curPage + pos;
					// Type 0 loads from SmileArray by the same index instead of from the emoji
					// position table.
					imageDrawable = SmileArray.getSmileDrawable(activity, type);
					totalPage--;
					if(curPage != totalPage)
					{
					
						ivSmiley.setImageDrawable(imageDrawable);
					}else
					{
						
						ivSmiley.setImageDrawable(pos < totalSmile - curPage * (totalItem - 1) ? imageDrawable : null);
					}
				}else
				{
					Resources res = activity.getResources();
					drawable = res.getDrawable(R.drawable.del_btn);
					ivSmiley.setImageDrawable(drawable);
				}
				break;
		}
		return v;
	}
}
