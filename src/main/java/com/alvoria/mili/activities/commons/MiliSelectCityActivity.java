/*
 * Shows a sectioned, alphabet-indexed list of cities read from the bundled city.plist asset and
 * returns the tapped city name to the caller. onCreate parses the plist into mCityArray, a list of
 * pairs of a section title and a list of city names, before initViews hands it to
 * CitySectionAdapter. The adapter flattens the pairs into one row list plus the start position of
 * each section. While scrolling, the list asks the adapter for rows, section lookups and the
 * pinned-header state, and the side index bar maps a letter to a section and then to a flat
 * position. Back returns RESULT_CANCELED, and a tap returns RESULT_OK with the name under
 * RESULT_EXTRA_S_CITY.
 */
package com.alvoria.mili.activities.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.commons.plist.PlistHandler;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.view.AlphabetIndexerBar;
import com.alvoria.view.PinnedHeaderListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

public class MiliSelectCityActivity extends MiliBaseActivity {

	private static final String TAG = "MiliSelectCityActivity";
	public static final String RESULT_EXTRA_S_CITY = "S_CITY";
	/**
	 * Raw list whose elements must each be an ArrayList with a String title at index 0 and an
	 * ArrayList of city names at index 1; the adapter casts them that way.
	 */
	ArrayList mCityArray = null;
	private PinnedHeaderListView mPinnedHeaderListView = null;
	private View mPinnedHeaderView = null;
	private CitySectionAdapter mAdapter = null;
	private AlphabetIndexerBar mAlphaSectionBar = null;
	private TitleBar mTitleBar;
	
	private void initTitleBar() {
		mTitleBar.setCenterText(R.string.title_select_city);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
			}
			
			@Override
			public void onLeftButtonClick() {
				// 返回
				MiliSelectCityActivity.this.setResult(Activity.RESULT_CANCELED);
				MiliSelectCityActivity.this.finish();
			}
			
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
		});
	}
	
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		
		mPinnedHeaderListView = (PinnedHeaderListView)findViewById(R.id.list);
		mPinnedHeaderView = inflater.inflate(R.layout.section_header_defalut, mPinnedHeaderListView, false);
		mPinnedHeaderListView.setPinnedHeaderView(mPinnedHeaderView);
		mAdapter = new CitySectionAdapter(getApplicationContext(), mCityArray);
		mPinnedHeaderListView.setAdapter(mAdapter);
		mPinnedHeaderListView.setOnScrollListener(mAdapter);
		
		//initial title bar
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
		initTitleBar();
		
		//initial indexer item click listener
		mAlphaSectionBar = (AlphabetIndexerBar)findViewById(R.id.section_bar);
		mAlphaSectionBar.setOnIndexerChangedListener(new AlphabetIndexerBar.OnIndexerChangedListener() {
			
			@Override
			public void onIndexerChanged(String alpha) {
				if (alpha != null) {
					// A single space from the index bar jumps to the top of the list.
					if (alpha.equals(" ")) {
						//搜索字符串
						mPinnedHeaderListView.setSelection(0);
					} else {
						//点击的是section
						int position = -1;
						Object[] sections = mAdapter.getSections();
						if (sections != null && sections.length != 0) {
							// "#" always maps to the last section, whatever that section's title
							// is.
							if ("#".equalsIgnoreCase(alpha)) {
								int i = sections.length - 1;
								position = mAdapter.getPositionForSection(i);
							} else {
								String lastSection = (String)sections[sections.length - 1];
								// When the last section is "#", it is left out of the letter
								// search; sections are scanned from the end, so the last matching
								// title wins. For sections [A, B, #] and letter "B", i starts at
								// 1, matches, and position becomes the start of B.
								if ("#".equalsIgnoreCase(lastSection)) {
									for (int i = sections.length - 2; i >= 0; i--) {
										String section = sections[i].toString();
										if (alpha.equalsIgnoreCase(section)) {
											position = mAdapter.getPositionForSection(i);
											break;
										}
									}
								} else {
									for (int i = sections.length - 1; i >= 0; i--) {
										String section = sections[i].toString();
										if (alpha.equalsIgnoreCase(section)) {
											position = mAdapter.getPositionForSection(i);
											KXLog.w("$$$ seach result>> section=%d, position=%d", i, position);
											break;
										}
									}
								}
							}
						}

						// A letter with no matching section leaves position at -1 and the list
						// where it is.
						if (position >= 0) {
							mPinnedHeaderListView.setSelection(position);
						}
					}
				}
			}
		});
		
		mPinnedHeaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			    // The position is an index into the flattened city list, so the item is the city
			    // name itself.
			    String selectedCity = (String)mAdapter.getItem(position);
			    KXLog.w("============== SELECTED CITY>> %s", selectedCity);
			    Intent intent = new Intent();
			    intent.putExtra(RESULT_EXTRA_S_CITY, selectedCity);
			    MiliSelectCityActivity.this.setResult(Activity.RESULT_OK, intent);
			    MiliSelectCityActivity.this.finish();
			}
		});
	}
	
	private void loadCityData() {
		InputStream inputStream = null;
		try {
			// Any read or parse failure is only printed, leaving mCityArray as it was before the
			// call.
			inputStream = getAssets().open("city.plist");
			
			PlistHandler plistHandler = new PlistHandler();
			
			// The SAX parse drives PlistHandler's callbacks, and getArrayResult is read only after
			// the parse completes.
			SAXParserFactory.newInstance().newSAXParser().parse(inputStream, plistHandler);
			
			mCityArray = (ArrayList)plistHandler.getArrayResult();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The asset stream is closed whether or not parsing succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void luanchForResult(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MiliSelectCityActivity.class);
		// Request code 104; entering slides in from the bottom, matching finish, which slides out
		// to the bottom.
		context.startActivityForResult(intent, 104);
		context.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_fadeout);
		KXLog.w(TAG, "launch context>>%s", new Object[]{context});
	}
	
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_fadein, R.anim.slide_out_to_bottom);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);
		//Initial DATA
		loadCityData();
		KXLog.w(TAG, "city data>>%s", new Object[]{mCityArray});
		
		//init listview
		initViews();
	}
	
	private class CitySectionAdapter extends BaseAdapter implements SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter , AbsListView.OnScrollListener {
		LayoutInflater mInflater = null;
		ArrayList mSectionableData = null;
		//base data set
		ArrayList<String> mPlaintArray = null;
		ArrayList<String> mSectionTitleArray = null;
		Integer [] mSectionPositions = null;
		
		public CitySectionAdapter(Context cxt, ArrayList sectionableData) {
			mInflater = LayoutInflater.from(cxt);
			mSectionableData = sectionableData;
			// The flattened rows, titles and section starts all derive from the section data, so
			// they are rebuilt here and again in setSectionableData.
			computeSectionIndexer();
		}
		
		private void computeSectionIndexer() {
			mPlaintArray = new ArrayList<String>();
			mSectionTitleArray = new ArrayList<String>();
			ArrayList sectionIndexerArray = new ArrayList();
			int sectionCount = mSectionableData.size();
			for (int i = 0; i < sectionCount; i++) {
				// Each section starts at the flattened size before its cities are appended. For A
				// with 3 cities and B with 2, mSectionPositions is [0, 3] and mPlaintArray holds 5
				// names; an empty section gets the same start as the next one.
				int position = mPlaintArray.size();
				sectionIndexerArray.add(position);
				
				ArrayList sectionItem = (ArrayList)mSectionableData.get(i);
				String sectionName = (String)sectionItem.get(0);
				ArrayList<String> cityArray = (ArrayList<String>)sectionItem.get(1);
				
				mSectionTitleArray.add(sectionName);
				mPlaintArray.addAll(cityArray);
			}
			
			mSectionPositions = new Integer[sectionIndexerArray.size()];
			sectionIndexerArray.toArray(mSectionPositions);
			
			KXLog.w("CitySectionAdapter", "-------------- compute section indexdexer result ---------");
			KXLog.w("CitySectionAdapter", "mPlaintArray>> %s", new Object[]{mPlaintArray});
			KXLog.w("CitySectionAdapter", "mSectionTitleArray>> %s", new Object[]{mSectionTitleArray});
			KXLog.w("CitySectionAdapter", "mSectionPositions>> %s", new Object[]{mSectionPositions.toString()});
			KXLog.w("CitySectionAdapter", "-------------- End compute section indexdexer result ---------");
		}
		
		private class CityViewHolder {
			TextView sectionTextView;
			View diverView;
			TextView cityTextView;
		}
		/**
		 * The row is the index inside a section and the column is the section index; titles and
		 * names are read from the activity's mCityArray.
		 */
		public View cellForRowAt(int row, int column, View convertView, ViewGroup parent) {
			ArrayList objectItem = (ArrayList)mCityArray.get(column);
			String sectionTitle = (String)objectItem.get(0);
			
			ArrayList<String> subArray = (ArrayList<String>)objectItem.get(1);
			
			String name = subArray.get(row);
			View cellView = null;
			CityViewHolder viewHolder = null;
			if (convertView == null) {
				cellView = mInflater.inflate(R.layout.item_city, null);
				viewHolder = new CityViewHolder();
				viewHolder.sectionTextView = (TextView)cellView.findViewById(R.id.section_header);
				viewHolder.diverView = cellView.findViewById(R.id.divider_line);
				viewHolder.cityTextView = (TextView)cellView.findViewById(R.id.city);
				cellView.setTag(viewHolder);
			} else {
				viewHolder = (CityViewHolder)convertView.getTag();
				cellView = convertView;
			}
			
			// The first row of each section shows the inline title and hides the divider, and
			// other rows do the reverse; both branches set visibility because cells are recycled.
			if (row == 0) {
				viewHolder.sectionTextView.setText(sectionTitle);
				viewHolder.sectionTextView.setVisibility(View.VISIBLE);
				viewHolder.diverView.setVisibility(View.GONE);
			} else {
				viewHolder.sectionTextView.setVisibility(View.GONE);
				viewHolder.diverView.setVisibility(View.VISIBLE);
			}
			viewHolder.cityTextView.setText(name);
			
			return cellView;
		}
		@Override
		public void configurePinnedHeader(View headerView, int position, int alpha) {
			if (headerView != null) {
				// The header shows the title of the section that holds the given position; a
				// position outside the list gives an empty title.
				int section = getSectionForPosition(position);
				TextView sectionHeaderView = (TextView)headerView;
				if (mSectionTitleArray != null && section >= 0 && section < mSectionTitleArray.size()) {
					sectionHeaderView.setText(mSectionTitleArray.get(section));
				} else {
					sectionHeaderView.setText("");
				}
			}
		}
		
		@Override
		public int getCount() {
			return mPlaintArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mPlaintArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getPinnedHeaderState(int position) {
			// 0: gone, 1: visible, 2: pushed up
			if (position < 0 || mSectionTitleArray == null || mSectionTitleArray.size() == 0) {
				return 0;
			}
			
			// Returns the pushed-up state on a section's last row so the next title can push it
			// away. With starts [0, 3], position 2 is in section 0 and nextPos is 3, so 2 == 3 - 1
			// gives 2; in the last section nextPos is -1, so the state is always 1.
			int section = getSectionForPosition(position);
			final int nextSection = section + 1;
			int nextPos = getPositionForSection(nextSection);
			if (nextPos != -1 && position == nextPos - 1) {
				return (2);
			}
			return (1);
		}

		@Override
		public int getPositionForSection(int section) {
			// Any section outside the table, including -1, gives -1.
			if (section >= 0 && section < mSectionPositions.length) {
				return mSectionPositions[section];	
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			if (position < 0 || mPlaintArray == null || position >= mPlaintArray.size()) {
				return -1;
			}
			
			// Binary search works because section starts are ascending. An exact hit is that
			// section; otherwise the result is -(insertion point) - 1, and -result - 2 is the
			// section that starts just before. With starts [0, 3], position 4 gives -3 and then 1.
			// When empty sections share a start, binarySearch does not specify which of them an
			// exact hit returns.
			int result = Arrays.binarySearch(mSectionPositions, position);
			if (result < 0) {
				result = -result - 2;
			}
			
			return result;
		}

		@Override
		public Object[] getSections() {
			KXLog.w("^^^^^^^^ sections>>%s", mSectionTitleArray);
			// These titles are what the index bar letters are compared against.
			return mSectionTitleArray.toArray();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int section = getSectionForPosition(position);
			// The row is the offset from the section's start: with starts [0, 3], position 4 is
			// section 1, row 4 - 3 = 1.
			int row = position - getPositionForSection(section);
			return cellForRowAt(row, section, convertView, parent);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// On each scroll, the pinned header is updated for the first visible row.
			if (view != null && view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		public void setSectionableData(ArrayList sectionableData) {
			mSectionableData = sectionableData;
			// Rebuilds the section tables before notifying, so the list never reads counts from
			// the old data.
			computeSectionIndexer();
			this.notifyDataSetChanged();
		}
		
	}
}
