/*
 * Stand-in for MuPDF's com.artifex.mupdfdemo.MuPDFActivity (the PDF renderer is served by no
 * registry): renders nothing, but shows in a TextView the path of the file it was asked to open:
 * the intent's data path (as MuPDF reads it), else the "readpath" extra.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		String path = uri != null && uri.getEncodedPath() != null
				? Uri.decode(uri.getEncodedPath())
				: getIntent().getStringExtra("readpath");
		TextView view = new TextView(this);
		view.setText(path);
		setContentView(view);
	}
}
