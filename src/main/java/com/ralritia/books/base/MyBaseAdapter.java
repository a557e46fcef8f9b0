package com.ralritia.books.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;

import java.util.List;

/**
 * Base for the list adapters: holds the context and the rows, and picks the row layout by the
 * stored "_site_key" the same way BaseActivity and BaseFragment do. Subclasses write getView.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> models;

	public MyBaseAdapter(Context context, List<T> models) {
		this.context = context;
		this.models = models;
	}

	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates arLayout when "_site_key" is "5", otherwise layout.
	 */
	public View setContentView(int layout, int arLayout) {
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		View v;
		if (_site_key.equals("5")) {
			v = LayoutInflater.from(context).inflate(arLayout, null);
		} else {
			v = LayoutInflater.from(context).inflate(layout, null);
		}
		return v;
	}
}
