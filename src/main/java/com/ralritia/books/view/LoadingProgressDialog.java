package com.ralritia.books.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.ralritia.books.R;

/**
 * 加载中对话框: a small dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingProgressDialog extends Dialog {

	public LoadingProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Builds a dialog that shows msg beside a spinner. It is not shown yet.
	 */
	public static LoadingProgressDialog create(Context context, String msg) {
		LoadingProgressDialog dialog = new LoadingProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.loading_progress_dialog);
		TextView message = (TextView) dialog.findViewById(R.id.loading_progress_dialog_message);
		message.setText(msg);
		return dialog;
	}
}
