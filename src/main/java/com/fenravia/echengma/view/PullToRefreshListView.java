/*
 * ListView with a pull-to-refresh header and a load-more footer. Both are hidden by a negative top
 * padding equal to their measured height. onTouchEvent moves the header with the finger and
 * switches between 下拉刷新 and 松开刷新; a release past full height starts a refresh and calls onRefresh.
 * onScrollStateChanged shows the footer and calls onLoadMore once the last index is visible. The
 * listener must call onRefreshComplete after either callback: until then a refreshing state
 * ignores drags, and isLoadingMore blocks any further load-more.
 */
package com.fenravia.echengma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenravia.echengma.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull-down refresh header (its one own header view) and a load-more footer.
 * Pull the header fully out and release to refresh; reach the last row to load more;
 * onRefreshComplete hides both again.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	private static final int STATE_PULL_REFRESH = 0;// 下拉刷新
	private static final int STATE_RELEASE_REFRESH = 1;// 松开刷新
	private static final int STATE_REFRESHING = 2;// 正在刷新

	private View mHeaderView;
	/**
	 * Used as the negative top padding that hides the header, and as the drag distance it takes to
	 * pull the header fully out.
	 */
	private int mHeaderViewHeight;
	private ProgressBar pbHeader;
	private TextView tvTitle;
	private TextView tvTime;

	private View mFooterView;
	private int mFooterViewHeight;

	/**
	 * -1 means no gesture start is known yet; it is reset on every up or cancel.
	 */
	private int startY = -1;
	/**
	 * Starts as STATE_PULL_REFRESH and returns to it in onRefreshComplete.
	 */
	private int mCurrentState = STATE_PULL_REFRESH;
	/**
	 * True from the moment the footer is shown until onRefreshComplete, so one reach of the end
	 * asks for one page.
	 */
	private boolean isLoadingMore;

	private OnRefreshListener mListener;

	public PullToRefreshListView(Context context) {
		super(context);
		initHeaderView();
		initFooterView();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeaderView();
		initFooterView();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeaderView();
		initFooterView();
	}

	private void initHeaderView() {
		mHeaderView = View.inflate(getContext(), R.layout.pull_to_refresh_header, null);
		pbHeader = (ProgressBar) mHeaderView.findViewById(R.id.pb_header_refresh);
		tvTitle = (TextView) mHeaderView.findViewById(R.id.tv_header_title);
		tvTime = (TextView) mHeaderView.findViewById(R.id.tv_header_time);
		// Added in the constructor, so it comes before any setAdapter call by users of the list.
		addHeaderView(mHeaderView);

		// 隐藏头布局
		mHeaderView.measure(0, 0);
		// measure(0, 0) passes UNSPECIFIED specs, so the header reports its natural height before
		// it is ever laid out.
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		mHeaderView.setPadding(0, -mHeaderViewHeight, 0, 0);
	}

	private void initFooterView() {
		mFooterView = View.inflate(getContext(), R.layout.pull_to_refresh_footer, null);
		addFooterView(mFooterView);

		// 隐藏脚布局
		mFooterView.measure(0, 0);
		mFooterViewHeight = mFooterView.getMeasuredHeight();
		mFooterView.setPadding(0, -mFooterViewHeight, 0, 0);

		// The list listens to its own scrolling to spot when the footer is reached.
		setOnScrollListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The down event may have gone to a row, so the start is taken from the first move.
			if (startY == -1) {
				startY = (int) ev.getRawY();
			}
			if (mCurrentState == STATE_REFRESHING) {
				break;
			}
			// With a 120px header, a drag of 200 gives padding 80 (release state) and a drag of
			// 100 gives -20 (still pull state).
			int dy = (int) ev.getRawY() - startY;
			if (dy > 0 && getFirstVisiblePosition() == 0) {
				int padding = dy - mHeaderViewHeight;
				mHeaderView.setPadding(0, padding, 0, 0);
				if (padding > 0 && mCurrentState != STATE_RELEASE_REFRESH) {
					mCurrentState = STATE_RELEASE_REFRESH;
					refreshState();
				} else if (padding <= 0 && mCurrentState != STATE_PULL_REFRESH) {
					mCurrentState = STATE_PULL_REFRESH;
					refreshState();
				}
				// The move is consumed, so the list does not scroll while the header is being
				// pulled.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (mCurrentState == STATE_RELEASE_REFRESH) {
				mCurrentState = STATE_REFRESHING;
				// Padding 0 shows the header at full height for the whole refresh.
				mHeaderView.setPadding(0, 0, 0, 0);
				refreshState();
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (mCurrentState == STATE_PULL_REFRESH) {
				// Released before the header was fully out: it hides again and no refresh starts.
				// In the refreshing state an up changes nothing.
				mHeaderView.setPadding(0, -mHeaderViewHeight, 0, 0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Only sets the title text and progress visibility; callers handle the padding.
	 */
	private void refreshState() {
		switch (mCurrentState) {
		case STATE_PULL_REFRESH:
			tvTitle.setText("下拉刷新");
			pbHeader.setVisibility(View.INVISIBLE);
			break;
		case STATE_RELEASE_REFRESH:
			tvTitle.setText("松开刷新");
			pbHeader.setVisibility(View.INVISIBLE);
			break;
		case STATE_REFRESHING:
			tvTitle.setText("正在刷新...");
			pbHeader.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Also checked on FLING, so a fling that ends at the bottom still loads more.
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING) {
			// 滑到最后一条时加载更多; a pull that has started a refresh loads nothing more
			if (getLastVisiblePosition() == getCount() - 1 && !isLoadingMore
					&& mCurrentState != STATE_REFRESHING) {
				isLoadingMore = true;
				mFooterView.setPadding(0, 0, 0, 0);
				// getCount includes header and footer, so the last index is the footer; selecting
				// it scrolls the now visible footer into view.
				setSelection(getCount() - 1);
				if (mListener != null) {
					mListener.onLoadMore();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	/**
	 * 收起下拉刷新的头布局和加载更多的脚布局; success时更新最后刷新时间
	 */
	public void onRefreshComplete(boolean success) {
		// Either pending action is closed here, whichever one the listener has just finished.
		if (isLoadingMore) {
			isLoadingMore = false;
			mFooterView.setPadding(0, -mFooterViewHeight, 0, 0);
		}
		mCurrentState = STATE_PULL_REFRESH;
		refreshState();
		mHeaderView.setPadding(0, -mHeaderViewHeight, 0, 0);
		if (success) {
			// On failure the previous refresh time stays shown.
			tvTime.setText("最后刷新时间:" + getCurrentTime());
		}
	}

	private String getCurrentTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date());
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}
}
