package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.ralritia.books.base.MyBaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Rows with a check box, one of them chosen at most: a tap on a row or its box selects it and clears every other
 * row. isSelected is what the activities preselect and read (DeliveryMethodAdapter, GetAddressAdapter).
 */
public abstract class SingleChoiceAdapter<T> extends MyBaseAdapter<T> {
	/** 每行的选中状态 (position -> checked) */
	private HashMap<Integer, Boolean> isSelected;

	public SingleChoiceAdapter(Context context, List<T> models) {
		super(context, models);
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < models.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/** Shows the row's choice in its box; a tap on the row or on the box selects it. */
	protected void bindChoice(View row, CheckBox box, final int position) {
		box.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		View.OnClickListener choose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(position);
			}
		};
		row.setOnClickListener(choose);
		box.setOnClickListener(choose);
	}

	/** 单选: 只保留当前行为选中 */
	private void select(int position) {
		for (Integer key : isSelected.keySet()) {
			isSelected.put(key, false);
		}
		isSelected.put(position, true);
		notifyDataSetChanged();
	}
}
