/*
 * A ListView that shows log lines. It builds a fresh LogViewAdapter each time it is attached and
 * discards it on detach, so add and clear do nothing while the view is detached. Each change posts
 * a scroll to the last row.
 */
package tv.zaltato.android.player;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.ListView;

public class LogView extends ListView {
	LogViewAdapter mAdapter;
	private Handler mHandler = new Handler();

	public LogView(Context context) {
		super(context);
	}

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LogView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAdapter = new LogViewAdapter();
		setAdapter(mAdapter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setAdapter(null);
		if(mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}
		removeAllViewsInLayout();
	}

	public void clear() {
		if(mAdapter != null) {
			mAdapter.clear();
			scrollBottom();
		}
	}

	/**
	 * The scroll is posted rather than run at once, so the selection happens after the current
	 * call returns and the list has seen the new count. The adapter check covers a detach that
	 * happens in between.
	 */
	private void scrollBottom() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mAdapter!=null) setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	public void add(int level, String mess) {
		if(mAdapter != null) {
			mAdapter.add(new Pair<Integer, String>(level, mess));
			scrollBottom();
		}
	}


}
