/*
 * Backs a log list. add and clear change the backing list and tell the attached list to redraw,
 * and getView turns each entry into one recycled TextView.
 */
package tv.zaltato.android.player;

import android.graphics.Color;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lines of LogView: each entry is (level, text), with level an android.util.Log priority. Errors
 * are shown red, warnings yellow, anything else white, on a translucent black row.
 */
public class LogViewAdapter extends BaseAdapter {

	private final ArrayList<Pair<Integer, String>> mItems = new ArrayList<>();

	public void add(Pair<Integer, String> item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Pair<Integer, String> getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it is a TextView; otherwise a new one is made.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		// Text size and the translucent background are set only when no row is handed in for
		// reuse.
		if (convertView == null) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			view.setBackgroundColor(0x80000000);
		}
		Pair<Integer, String> item = getItem(position);
		// An entry with a null level counts as INFO, so it shows white.
		int level = item.first != null ? item.first : Log.INFO;
		// Log.ASSERT, which is above ERROR, also shows red; VERBOSE, DEBUG and INFO show white.
		view.setTextColor(level >= Log.ERROR ? Color.RED : level == Log.WARN ? Color.YELLOW : Color.WHITE);
		view.setText(item.second);
		return view;
	}
}
