/*
 * Base adapter that turns an ObjectList model into rows for a pull-to-refresh list or grid, adding
 * status cells around the subclass's data cells. Each constructor retains the model, registers as
 * its listener and hooks the pull-to-refresh and last-item-visible events. refresh and
 * onLastItemVisible ask the model for data, and widgetCallback tells the view to redraw when
 * results arrive. getCount, getItemJson and getView share one mapping from positions to an
 * optional header, a downloading, error or empty cell, the data rows and a trailing more-data or
 * footer cell. Data rows go to the abstract cellForRow, and dealloc undoes the retain and the
 * listener and cancels work tagged with seqs.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.util.LocalDisplay;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.TimerHelper;

import model.ObjectList;
import model.Widget;
import model.WidgetListener;

public abstract class SimpleAdapter extends BaseAdapter implements
		WidgetListener, PullToRefreshBase.OnLastItemVisibleListener {

	/**
	 * Set by whichever constructor ran; getView and widgetCallback use it to choose between grid
	 * and list behaviour.
	 */
	private RefreshType refreshType;

	private enum RefreshType {
		List, Grid
	}

	/**
	 * Public so the owner or a subclass can attach it; this class never reads it.
	 */
	public ImageView background;
	PullToRefreshBase<ListView> mPullRefreshListView;
	PullToRefreshBase<GridView> mPullRefreshGridView;
	ObjectList model;
	public ItemClickListener listener;
	/**
	 * Set through seq(); it ends with this adapter's hashCode and is used to tag and cancel queued
	 * queries and timers.
	 */
	int[] seqs;
	/**
	 * When true, the network-error status yields one error row instead of an empty list.
	 */
	boolean has_error_cell;
	/**
	 * When true and the model has no more pages, no footer row follows the data.
	 */
	boolean hide_footer_view;
	/**
	 * When non-null, the no-data status shows one row with this text instead of an empty list.
	 */
	String emptyDataTips;
	View headerView;
	/**
	 * These status cells are inflated lazily once and reused; getView keeps them out of
	 * cellForRow's recycling.
	 */
	View downloadingCell;
	View errorCell;
	View moreDataCell;
	View footerCell;
	LayoutInflater mInflater;

	/**
	 * Passed to cellForRow as cellStatus by getStatusForRow, so subclasses can pick top, middle,
	 * bottom or single-row backgrounds.
	 */
	public static final int POSITION_ONLY_ONE = 0;
	public static final int POSITION_FIRST = 1;
	public static final int POSITION_MIDDLE = 2;
	public static final int POSITION_LAST = 3;
	protected static int[] defaultPicPath = new int[] {
			R.drawable.object_default_0, R.drawable.object_default_1,
			R.drawable.object_default_2, R.drawable.object_default_3,
			R.drawable.object_default_4, R.drawable.object_default_5,
			R.drawable.object_default_6, R.drawable.object_default_7,
			R.drawable.object_default_8, R.drawable.object_default_9,
			R.drawable.object_default_10, R.drawable.object_default_11,
			R.drawable.object_default_12, R.drawable.object_default_13,
			R.drawable.object_default_14, R.drawable.object_default_15,
			R.drawable.object_default_16, R.drawable.object_default_17,
			R.drawable.object_default_18, R.drawable.object_default_19,
			R.drawable.object_default_20, R.drawable.object_default_21,
			R.drawable.object_default_22, R.drawable.object_default_23,
			R.drawable.object_default_24, R.drawable.object_default_25,
			R.drawable.object_default_26 };

	public SimpleAdapter(Context context, ObjectList model,
			PullToRefreshGridView refreshView) {
		this.model = model;
		// The model is retained here and released in dealloc; registering as listener is what
		// routes the model's results to widgetCallback.
		model.retain();
		mInflater = LayoutInflater.from(context);
		model.add_listener(this);
		refreshView.setOnRefreshListener(new PullRefreshGridViewRefreshListener(this));
		refreshView.setOnLastItemVisibleListener(this);
		this.mPullRefreshGridView = refreshView;
		GridView grideView = mPullRefreshGridView.getRefreshableView();
		int spPadding = LocalDisplay.getScaledWidthPixelsByDP(10);
		// Two columns share the width left after three 10dp paddings. For example, a 1080px screen
		// where 10dp is 30px gives (1080 - 90) / 2 = 495px per column.
		grideView.setColumnWidth((LocalDisplay.SCREEN_WIDTH_PIXELS - (3 * spPadding)) / 2);
		refreshType = RefreshType.Grid;
	}

	public SimpleAdapter(Context context, ObjectList model,
			PullToRefreshListView refreshView) {
		this.model = model;
		model.retain();
		mInflater = LayoutInflater.from(context);
		model.add_listener(this);
		refreshView.setOnRefreshListener(new PullRefreshListViewRefreshListener(this));
		refreshView.setOnLastItemVisibleListener(this);
		mPullRefreshListView = refreshView;
		refreshType = RefreshType.List;
	}

	public void refresh() {
		// Requests fresh data tagged with this adapter's hashCode. If a load is already reported
		// and no rows exist, notifying makes getCount return 1, so the downloading cell appears.
		model.refresh(hashCode());
		if (model.is_connection(1) && model.list.length == 0) {
			notifyDataSetChanged();
		}
	}

	public void dealloc() {
		// The request is cancelled and the listener removed before the model is released and the
		// reference dropped. After this, getCount reports 0 and onLastItemVisible does nothing.
		model.cancel_request(5, hashCode());
		model.remove_listener(this);
		model.release();
		model = null;
		notifyDataSetInvalidated();

		// Queries and timers tagged with the array built by seq() are cancelled.
		QueryQueueHelper.cancelWithSeqs(seqs);
		TimerHelper.cancelWithSeqs(seqs);
	}

	public void seq(int[] seqs) {
		// Copies the given numbers and appends this adapter's hashCode; for example, [7, 9]
		// becomes [7, 9, hashCode()].
		this.seqs = new int[seqs.length + 1];
		System.arraycopy(seqs, 0, this.seqs, 0, seqs.length);
		this.seqs[seqs.length] = hashCode();
	}

	int getRowNumber() {
		return model.list.length;
	}

	Object getItemForIndex(int index) {
		return model.list[index];
	}

	protected abstract View cellForRow(int row, View cell, ViewGroup parent,
			Object json, int cellStatus);

	public void setHeaderView(View headerView) {
		// Setting the same header again does nothing; a new or removed header shifts every
		// position by one, so the view is told to redraw.
		if (this.headerView == headerView)
			return;
		this.headerView = headerView;
		notifyDataSetChanged();
	}

	public void onLastItemVisible() {
		if (model != null) {
			// Loads the next page when the last item scrolls into view; model is null after
			// dealloc, hence the check.
			model.get_more(false, hashCode());
		}
	}

	/**
	 * Called through the refresh listener objects made in the constructors; the view is stored so
	 * widgetCallback can end its refresh animation.
	 */
	public void onRefreshListView(PullToRefreshBase<ListView> refreshView) {
		mPullRefreshListView = refreshView;
		refresh();
	}

	public void onRefreshGridView(PullToRefreshBase<GridView> refreshView) {
		mPullRefreshGridView = refreshView;
		refresh();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (model == null) {
			count = 0;
		} else {
			int status = model.status();
			// While is_connection(1) is true, an empty list shows one downloading row. Otherwise
			// the data rows are shown, plus one trailing row when there are more pages or the
			// footer is not hidden.
			if (model.is_connection(1) == true) {
				if (model.list.length == 0) {
					count = 1;
				} else {
					count = getRowNumber();
					if (model.has_more) {
						count++;
					} else if (!hide_footer_view) {
						count++;
					}
				}
			} else {
				if (status == 2) { // no data
					if (emptyDataTips == null) {
						count = 0;
					} else {
						count = 1;
					}
				} else if (status == 0) {
					count = 0;
				} else if (status == 1) { // network error
					if (has_error_cell) {
						count = 1;
					} else {
						count = 0;
					}
				} else if (status == 0 || status == 3) {
					count = getRowNumber();
					if (model.has_more) {
						count++;
					} else if (!hide_footer_view) {
						count++;
					}
				} else {
					// Any other status shows a single row.
					count = 1;
				}
			}
		}
		// The header adds one position at the front; for example, 5 rows with has_more and a
		// header give 5 + 1 + 1 = 7.
		if (null != headerView) {
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	/**
	 * The count excludes the header but includes any trailing row. With 3 rows and has_more, the
	 * count is 4, so row 0 is FIRST and rows 1 and 2 are MIDDLE; without the trailing row, row 2
	 * would be LAST.
	 */
	int getStatusForRow(int row) {
		int count = this.getCount();
		if (headerView != null) {
			count--;
		}
		if (count == 1) {
			return POSITION_ONLY_ONE;
		}
		if (row == 0) {
			return POSITION_FIRST;
		} else if (row == count - 1) {
			return POSITION_LAST;
		}
		return POSITION_MIDDLE;
	}

	/**
	 * Follows getCount's mapping, so header, loading, status and trailing positions return null;
	 * for example, with a header, position 0 gives null and position 1 gives row 0.
	 */
	public Object getItemJson(int position) {
		if (null != headerView) {
			position--;
			if (position == -1) { // the first is headerView
				return null;
			}
		}
		Object item = null;
		if (model == null) {
			item = null;
		} else {
			int status = model.status();
			if (model.is_connection(1) == true) {
				if (model.list.length == 0) {
					item = null;
				} else {
					if (position < this.getRowNumber() && position >= 0) {
						item = getItemForIndex(position);
					}
				}
			} else {
				if (status == 2) { // no data
					item = null;
				} else if (status == 0) {
					item = null;
				} else if (status == 1) { // network error
					item = null;
				} else if (status == 0 || status == 3) {
					if (position < this.getRowNumber() && position >= 0) {
						item = getItemForIndex(position);
					}
				} else {
					item = null;
				}
			}
		}
		return item;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Position 0 is the header when one is set; count below becomes the position among model
		// rows.
		if (null != headerView) {
			if (position == 0) {
				return headerView;
			}
		}

		int count = position;
		if (headerView != null) {
			count--;
		}

		int number = getRowNumber();
		int status = model.status;
		if (model.is_connection(1) == true) {
			// The same downloading cell is returned each time; on grids it stays invisible but
			// still fills the position.
			if (model.list.length == 0) { // loading, no records yet
				if (downloadingCell == null) {
					downloadingCell = mInflater.inflate(
							R.layout.downloading_cell, null);
				}
				downloadingCell
						.setVisibility((refreshType == RefreshType.Grid ? View.INVISIBLE
								: View.VISIBLE));
				return downloadingCell;
			}
		} else {
			if (status == 1) { // network error
				if (errorCell == null) {
					errorCell = mInflater.inflate(R.layout.network_error_cell,
							null);
				}
				// Error and no-data share one inflated cell, so its text is rewritten on every
				// call.
				TextView tv = (TextView) errorCell
						.findViewById(R.id.textView);
				tv.setText("网络错误，请稍候重试");
				return errorCell;
			} else if (status == 2) { // no records
				if (errorCell == null) {
					errorCell = mInflater.inflate(R.layout.network_error_cell,
							null);
				}
				if (emptyDataTips != null) {
					((TextView) errorCell.findViewById(R.id.textView))
							.setText(emptyDataTips);
				} else {
					((TextView) errorCell.findViewById(R.id.textView))
							.setText("没有数据");
				}
				return errorCell;
			}
		}

		// The position just past the last row is the trailing cell that getCount added.
		if (count == number) {
			if (model.has_more) {
				if (moreDataCell == null) {
					moreDataCell = mInflater.inflate(R.layout.more_data_cell,
							null);
					Button button = (Button) moreDataCell
							.findViewById(R.id.button);
					// The button asks for the next page, then shows the progress bar only if the
					// model reports is_connection(2).
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							model.get_more(false, hashCode());

							if (moreDataCell != null) {
								ProgressBar bar = (ProgressBar) moreDataCell
										.findViewById(R.id.progressBar);
								if (model.is_connection(2)) {
									bar.setVisibility(View.VISIBLE);
								} else {
									bar.setVisibility(View.INVISIBLE);
								}
							}
						}
					});
				}

				// Progress state is refreshed on every bind because the cell is shared;
				// widgetCallback hides the bar when request 2 completes.
				ProgressBar bar = (ProgressBar) moreDataCell
						.findViewById(R.id.progressBar);
				if (model.is_connection(2)) {
					bar.setVisibility(View.VISIBLE);
				} else {
					bar.setVisibility(View.INVISIBLE);
				}
				// Grids hide the more-data cell, so paging there relies on onLastItemVisible.
				if(refreshType == RefreshType.Grid) {
					moreDataCell.setVisibility(View.GONE);
				}
				return moreDataCell;
			} else {
				if (!hide_footer_view) {
					if (footerCell == null) {
						footerCell = mInflater.inflate(R.layout.footer_cell,
								null);
					}
					return footerCell;
				}
			}
		}
		// Status cells are never handed on for reuse, so cellForRow gets either null or a cell it
		// inflated itself, whose tag holds its holder.
		convertView = ((convertView == downloadingCell)
				|| (convertView == errorCell) || (convertView == moreDataCell)
				|| (convertView == footerCell) || (convertView == headerView)) ? null
				: convertView;
		// The seqs are made current before binding; dealloc later cancels with the same array.
		QueryQueueHelper.setSeqs(seqs);
		TimerHelper.setSeqs(seqs);
		return cellForRow(count, convertView, parent,
				getItemForIndex(count), getStatusForRow(count));
	}

	/**
	 * Returns the first visible position only when status is 3; otherwise it returns -1, or 0 with
	 * no model. setFirstPosition treats -1 as a cue to refresh.
	 */
	public int getFirstPosition(ListView listView) {
		int firstVisibleOne = -1;

		if (model == null) {
			return 0;
		}
		if (model.status() == 3) {
			firstVisibleOne = listView.getFirstVisiblePosition();
		}
		return firstVisibleOne;
	}

	public void setFirstPosition(ListView listView, int requestPosition) {
		// A negative position or an empty list triggers a reload instead of scrolling.
		if (requestPosition < 0 || model.list.length == 0) {
			refresh();
		} else {
			listView.setSelection(requestPosition);
		}
	}

	/**
	 * Grid form of the list version, with the same return rules.
	 */
	public int getFirstPosition(GridView gridView) {
		int firstVisibleOne = -1;

		if (model == null) {
			return 0;
		}
		if (model.status() == 3) {
			firstVisibleOne = gridView.getFirstVisiblePosition();
		}
		return firstVisibleOne;
	}

	public void setFirstPosition(GridView gridView, int requestPosition) {
		if (requestPosition < 0 || model.list.length == 0) {
			refresh();
		} else {
			gridView.setSelection(requestPosition);
		}
	}

	@Override
	public void widgetCallback(Widget widget, int status, int request,
			String desc, Object[] userDatas) {
		// Requests 3 and 4 redraw only on status 0; every other request redraws whatever its
		// status.
		if (request == 4) {
			if (status == 0) {
				this.notifyDataSetChanged();
			}
		} else if (request == 3) {
			if (status == 0) {
				this.notifyDataSetChanged();
			}
		} else {
			this.notifyDataSetChanged();
		}
		// Request 1 ends the pull-to-refresh animation of whichever view type this adapter drives;
		// request 2 hides the load-more spinner.
		if (request == 1) {
			if (refreshType == RefreshType.List) {
				if (mPullRefreshListView != null) {
					mPullRefreshListView.onRefreshComplete();
				}
			}
			if (refreshType == RefreshType.Grid) {
				if (mPullRefreshGridView != null) {
					mPullRefreshGridView.onRefreshComplete();
				}
			}
		} else if (request == 2) {
			if (moreDataCell != null) {
				ProgressBar bar = (ProgressBar) moreDataCell
						.findViewById(R.id.progressBar);
				bar.setVisibility(View.INVISIBLE);
			}
		}
	}

}
