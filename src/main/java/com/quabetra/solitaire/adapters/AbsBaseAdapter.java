/*
 * Base list adapter that keeps its items in a list guarded by lock for clearing and removal, and
 * binds itself to at most one ListView. Counts and positions come from filteredItems when that
 * list is set, and from items otherwise. Subclasses supply the name used in toString.
 */
package com.quabetra.solitaire.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;

import java.util.ArrayList;

public abstract class AbsBaseAdapter extends BaseAdapter {
	protected final Object lock = new Object();
	protected final ArrayList items = new ArrayList();
	protected ListView listView;
	protected String label = "";
	protected int index = 0;

	private ArrayList filteredItems;

	public abstract String getName();

	public void clearItems() {
		synchronized (lock) {
			items.clear();
		}
	}

	public void detachListView() {
		try {
			if (listView != null) {
				listView.setAdapter(null);
				listView = null;
			}
		} catch (Exception e) {
			Debugging.logException(e);
		}
	}

	/**
	 * Returns false when the object is absent, so callers can tell whether anything was removed.
	 */
	public boolean remove(Object o) {
		synchronized (lock) {
			if (!items.contains(o))
				return false;

			items.remove(o);
		}

		return true;
	}

	/**
	 * The view's current adapter is unwrapped from any header wrapper, so another AbsBaseAdapter
	 * bound to the view is detached first. Passing null only drops this adapter's reference and
	 * leaves the view untouched.
	 */
	public void attachListView(ListView listView) {
		if (listView == null) {
			this.listView = null;
		} else {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter ha = (HeaderViewListAdapter) adapter;
				adapter = ha.getWrappedAdapter();
			}

			if (adapter instanceof AbsBaseAdapter && adapter != this)
				((AbsBaseAdapter) adapter).detachListView();

			this.listView = listView;
			listView.setAdapter(this);
		}
	}

	@Override
	public int getCount() {
		if (filteredItems != null)
			return filteredItems.size();

		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, including negative ones, return null instead of throwing.
		if (filteredItems != null) {
			if (position >= 0 && position < filteredItems.size())
				return filteredItems.get(position);
		} else {
			if (position >= 0 && position < items.size())
				return items.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, null);
	}

	@Override
	public String toString() {
		return getName() + ":" + label;
	}
}
