/*
 * Table of contents screen built from the NCX text passed as an argument. Every navPoint element
 * is collected in document order, and nested points follow their parent. Each row is indented by
 * its point's depth. Once the activity exists, the first point whose href without its fragment
 * equals the "spine" argument is selected. A tap returns that point's full href and finishes the
 * host activity.
 */
package com.zalrirex.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralritia.books.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 目录: lists the navPoints of the book's NCX (argument "ncx"), indented by depth, with the
 * current chapter (argument "spine") selected. A tap returns the navPoint's src as "to_spine".
 */
public class NaviPointView extends ListFragment {
	private ArrayList<EpubBook.NaviPoint> naviPoints = new ArrayList<EpubBook.NaviPoint>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String ncx = getArguments().getString("ncx");
		// With no NCX text the list is simply empty.
		if (ncx != null && ncx.length() > 0) {
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(ncx.getBytes("UTF-8")));
				// getElementsByTagName searches the whole tree, so points at every depth are
				// collected.
				NodeList nodes = doc.getElementsByTagName("navPoint");
				for (int i = 0; i < nodes.getLength(); i++) {
					naviPoints.add(new EpubBook.NaviPoint((Element) nodes.item(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The adapter is set even when the list is empty, so the fragment still shows a list.
		setListAdapter(new NaviAdapter());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 选中当前章节
		String spine = getArguments().getString("spine");
		if (spine != null) {
			for (int i = 0; i < naviPoints.size(); i++) {
				String href = naviPoints.get(i).href;
				// Example: href "ch3.html#s2" matches spine "ch3.html"; the first match wins.
				if (href != null && spine.equals(href.split("#")[0])) {
					setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity activity = getActivity();
		Intent intent = new Intent();
		// The href goes back whole, including any "#" fragment.
		intent.putExtra("to_spine", naviPoints.get(position).href);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	private class NaviAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return naviPoints.size();
		}

		@Override
		public Object getItem(int position) {
			return naviPoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id of their own, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_dir_listitem, parent, false);
			}
			EpubBook.NaviPoint np = naviPoints.get(position);
			TextView text = (TextView) convertView.findViewById(R.id.content_text);
			text.setText(np.text);
			// 按层级缩进, 每层20dp
			float dn = parent.getContext().getResources().getDisplayMetrics().density;
			// Example: depth 2 at density 1.5 gives a left padding of (10 + 40) × 1.5 = 75 px. It
			// is set on every bind, so recycled rows get the right indent.
			text.setPadding((int) ((10 + 20 * np.depth) * dn), text.getPaddingTop(),
					text.getPaddingRight(), text.getPaddingBottom());
			return convertView;
		}
	}
}
