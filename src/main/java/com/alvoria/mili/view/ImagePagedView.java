/*
 * Shows a JSON array of pictures as pages and opens a full-screen gallery activity when a picture
 * is clicked. setPicList stores the array that the inner adapter reads on every count and item
 * lookup. The first non-null list creates the adapter and installs it through the superclass, and
 * later lists only notify it. Each page binds one entry's "url" to a URLImageView, with a progress
 * bar shown while its bitmap is null. Window focus ties the shared query queue to this view's
 * hashCode: gaining focus marks that sequence as active and losing focus cancels its requests.
 */
package com.alvoria.mili.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.view.PagedAdapter;
import com.alvoria.view.PagedView;

public class ImagePagedView extends PagedView implements PagedView.PageItemClickListener
{
	/**
	 * Null until setPicList receives a non-null array; a null argument later keeps the previous
	 * list.
	 */
	JSONArray mPicList = null;
	
	protected PicPagedAdapter mPicPagedAdapter = null;

	public ImagePagedView(Context context) {
		this(context, null);
	}

	public ImagePagedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImagePagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Routes every page-item click to onPageItemClicked below.
		setOnItemClickListener(this);
	}
	
	@Override
	public void onPageItemClicked(PagedView parent, View view, int row, int page, int index) {
		final Context context = getContext();
		// The row is used as the picture index. Clicks past the end of the list, or from a context
		// that is not an Activity, do nothing, because launch needs an Activity.
		if ((row < JsonHelper.getCount(mPicList)) && (context instanceof Activity))
		{
			MiliPictureGalleryActivity.launch(((Activity)context), mPicList, row, "com.alvoria.mili.viewphoto.item_pics");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		// The hashCode is the same sequence id that fillWithData sets before each image load.
		if(hasWindowFocus)
		{
			KXLog.w("ImagePagedView reset QueryQueue seqs %d============", hashCode());
			QueryQueueHelper.setSeqs(new int[]{hashCode()});
		}
		else
		{
			KXLog.w("ImagePagedView cancel QueryQueue seqs %d============", hashCode());
			QueryQueueHelper.cancelWithSeqs(new int[]{hashCode()});
		}
	}

	// External adapters are ignored; the view always uses its own picture adapter.
	@Override
	public void setAdapter(PagedAdapter adapter) {
	}

	/**
	 * The adapter's image type is fixed when it is created. Calling the two-argument overload
	 * after this one only refreshes the data and does not change the type.
	 */
	public void setPicList(JSONArray picList) 
	{
		if(null != picList)
		{
			mPicList = picList;
			
			if(null == mPicPagedAdapter)
			{
				mPicPagedAdapter = new PicPagedAdapter(getContext());
				super.setAdapter(mPicPagedAdapter);
			}
			else
				mPicPagedAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * If an adapter already exists, imgType is ignored and only the data is refreshed.
	 */
	public void setPicList(JSONArray picList,int imgType) 
	{
		if(null != picList)
		{
			mPicList = picList;
			
			if(null == mPicPagedAdapter)
			{
				mPicPagedAdapter = new PicPagedAdapter(getContext(),imgType);
				super.setAdapter(mPicPagedAdapter);
			}
			else
				mPicPagedAdapter.notifyDataSetChanged();
		}
	}
	
	private class PicPagedAdapter extends PagedAdapter
	{
		LayoutInflater mLayoutInflater = null;
		
		/**
		 * Image type handed to every ViewHolder and later to setUrlWithType.
		 */
		int imgType;

		public PicPagedAdapter(Context context) 
		{
			mLayoutInflater = LayoutInflater.from(context);
			imgType = 0;
		}
		
		public PicPagedAdapter(Context context,int imageType) 
		{
			mLayoutInflater = LayoutInflater.from(context);
			imgType = imageType;
		}

		@Override
		public int getCount() 
		{
			int total = JsonHelper.getCount(mPicList);
			KXLog.w("ImagePagedView total count>>%d", total);
			return total;
		}

		@Override
		public Object getItem(int location) 
		{
			return JsonHelper.getJsonForIndex(mPicList, location);
		}

		@Override
		public long getItemId(int location) 
		{
			return location;
		}
		
		/**
		 * Cached child views of one page, stored as the root view's tag so recycled views skip
		 * findViewById.
		 */
		private class ViewHolder implements URLImageView.OnImageChangeListenner
		{
			URLImageView imageView;
			ProgressBar progressBar;
			
			int imgType;
			
			public ViewHolder(View rootView)
			{
				imageView = (URLImageView) rootView.findViewById(R.id.imageview);
				progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
				// Starts hidden; onBitmapImageChanged shows or hides it as the bitmap changes.
				progressBar.setVisibility(View.GONE);
				
				imageView.setOnImageChangeListenner(this);
				imgType = 0;
			}
			
			public ViewHolder(View rootView,int imageType)
			{
				imageView = (URLImageView) rootView.findViewById(R.id.imageview);
				progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
				
				imageView.setOnImageChangeListenner(this);
				imgType = imageType;
				// Only this constructor stretches the image. getView always uses it, so every page
				// is drawn FIT_XY.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			
			public void fillWithData(Object itemJson)
			{
				// Marks this view's sequence as active again before each load, the same id that
				// onWindowFocusChanged sets and cancels.
				QueryQueueHelper.setSeqs(new int[]{ImagePagedView.this.hashCode()});
				
				// An entry without a "url" key loads an empty string.
				String imageUrl = JsonHelper.getStrForKey(itemJson, "url", "");
				imageView.setUrlWithType(imageUrl,imgType);
			}

			@Override
			public void onBitmapImageChanged(URLImageView imageView, Bitmap bm) {
				if(null == bm)
					progressBar.setVisibility(View.VISIBLE);
				else
					progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public View getView(int location, View convertView, ViewGroup parent) 
		{
			View rootView;
			ViewHolder holder;
			
			// A new view is inflated without a parent; a recycled view reuses the holder from its
			// tag.
			if (convertView == null) 
			{
				rootView = mLayoutInflater.inflate(R.layout.item_ugc_final_pic, null);
				holder = new ViewHolder(rootView,imgType);
				rootView.setTag(holder);
			}
			else
			{
				rootView = convertView;
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Rebinding always happens because a recycled view may still show another page's
			// picture.
			Object itemJson = getItem(location);
			holder.fillWithData(itemJson);
			
			return rootView;
		}
	}
}
