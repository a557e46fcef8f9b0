/*
 * Shows the download tasks held by MainApplication as rows with cover, title, author and
 * percentage, and lets a tap pause or resume a task. onCreate binds the list and runs initload on
 * each task. Each bound row registers a progress callback on its task. The callback stores a
 * whole-number percent in the task and posts the task to handler, which updates the visible row in
 * place, or refreshes the whole list when the task has left it.
 */
package com.ralritia.books.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.along.mobile.netroid.toolbox.FileDownloader;
import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

public class LoadActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Taken from MainApplication in onCreate; the adapter, handler and click handler all index
	 * into it, so row positions equal list positions.
	 */
	private LinkedList<DownloadTask> mDownloadList;
	private ListView lsvTaskCollector;
	/**
	 * Reassigned on every getView to the bar of the row just bound; handler looks up its own bar
	 * per row instead.
	 */
	private ProgressBar progress_bar;
	private String _site_key;
 /**
  * Built while the activity is constructed on the main thread, so handleMessage runs there. Each
  * message carries one DownloadTask in obj, and a message without one is ignored.
  */
 @SuppressLint("HandlerLeak")
public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			DownloadTask task = (DownloadTask) msg.obj;
			if(task!=null){
				// lastIndexOf matches by equals(). A task no longer in the list gives -1: it has
				// ended, and the list is told so that its row leaves.
				int index = mDownloadList.lastIndexOf(task);
				if(index >=0){
					
					// ListView children are indexed from the first visible row
					View child = lsvTaskCollector.getChildAt(index - lsvTaskCollector.getFirstVisiblePosition());
					// Null when the row is scrolled off screen; nothing is drawn then, and getView
					// shows task.currentProgress when the row is bound again.
					if(child != null){
						 ProgressBar progress_bar = (ProgressBar) child.findViewById(R.id.progress_bar);
						progress_bar.setProgress((int)task.currentProgress);
						TextView tv_percent = (TextView) child.findViewById(R.id.tv_percent);
						tv_percent.setText(String.valueOf(task.currentProgress) + "%");
						// A finished task keeps its 100% text but hides its bar, as getView does
						// when binding.
						if(task.currentProgress == 100){
							progress_bar.setVisibility(View.GONE);
						}
					}
				}else{
					((BaseAdapter) lsvTaskCollector.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	};
	 
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Requested before setConView, because Android needs window features requested before
	        // content is added.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	        _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");   
	        setConView(R.layout.activity_load,R.layout.activity_load_ar);
	        ImageView iv_return_download=(ImageView) findViewById(R.id.iv_return_download);
	        iv_return_download.setOnClickListener(this);
	        mDownloadList = MainApplication.getInstance().getmDownloadList();
	        lsvTaskCollector = (ListView)findViewById(R.id.lsvTaskCollector);
	        MyAdapter mAdapter = new MyAdapter();
	        lsvTaskCollector.setAdapter(mAdapter);
	        lsvTaskCollector.setOnItemClickListener(this);
	        for (int i = 0; i < mDownloadList.size(); i++) {
	        	initload(mDownloadList.get(i));
			}
	 
	       
	    }
	 
	    /**
	     * A task that already has a controller is only invalidated. Otherwise a download starts
	     * into storeFileName from url, and the returned controller is kept on the task for pause
	     * and resume.
	     */
	    private void initload(DownloadTask task){	  
	    	if(task.getController()!= null){
	    		task.invalidate();
	    	}else{
	    		task.controller = LoadFileUtils.loadSDCardFileWithProgress(this, task.storeFileName, task.url,
		                task.bookSize,LoadFileUtils.getListener(this, task));
	    	}
	    	
	    }
	    
	   
	  
	    public class MyAdapter extends BaseAdapter{
	        @Override
	        public int getCount() {
	            return mDownloadList.size();
	        }
	 
	        @Override
	        public DownloadTask getItem(int position) {
	            return mDownloadList.get(position);
	        }
	 
	        @Override
	        public long getItemId(int position) {
	            return position;
	        }
	 
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            Holder holder;
	            
	            if(convertView == null){
	            	// A stored site key of "5" picks item_load_ar and any other value picks
	            	// item_load; both layouts are read with the same view ids.
	            	if(_site_key.equals("5")){
	            		convertView=View.inflate(LoadActivity.this, R.layout.item_load_ar, null);
	            	}else{
	            		convertView=View.inflate(LoadActivity.this, R.layout.item_load, null);
	            	}
	                holder=new Holder();
	                holder.txvDownloadedSize=(TextView) convertView.findViewById(R.id.txvDownloadedSize);
	                holder.btnStatus=(Button) convertView.findViewById(R.id.btnStatus);
	                holder.txvTaskName=(TextView) convertView.findViewById(R.id.tv_local_title);
	                holder.tv_local_author=(TextView) convertView.findViewById(R.id.tv_local_author);
	                holder.iv_local_pic=(ImageView) convertView.findViewById(R.id.iv_local_pic);
	                convertView.setTag(holder); 
	            }else{
	                holder=(Holder) convertView.getTag();
	            }
	            progress_bar = (ProgressBar)convertView.findViewById(R.id.progress_bar);	
	            // A max of 100 lets the whole-number percent go straight into setProgress.
	            progress_bar.setMax(100);
	            final DownloadTask task=getItem(position);
	            ImageLoader.getInstance().displayImage(task.pagepath+"?h=300",holder.iv_local_pic);
	            
	            String bookName = task.storeFileName;
	            holder.txvTaskName.setText(bookName);
	            holder.tv_local_author.setText(task.author);
	            // A reused row shows this task's progress, not the one it showed before.
	            progress_bar.setProgress(task.currentProgress);
	            progress_bar.setVisibility(task.currentProgress == 100 ? View.GONE : View.VISIBLE);
	            ((TextView) convertView.findViewById(R.id.tv_percent)).setText(String.valueOf(task.currentProgress) + "%");
	            // Replaces the task's listener on each bind. The listener captures this task, not
	            // the row, so its percent stays with the right task after the row is recycled.
	            task.setOnDownLoadStats(new DownloadTask.OnDownloadStats() {
					@Override
					public void onDownloadStatsProgressChange(long fileSize, long downloadedSize) {
						// fileSize is not read; the percent is downloaded bytes over the task's
						// bookSize, truncated. For 1,536,000 of 3,072,000 bytes: 0.5 × 100 = 50,
						// shown as 50%.
						long dlSize = downloadedSize;
						long bookSize = Long.valueOf(task.bookSize);
						float f1 = (float) dlSize;
						float f2 = (float) bookSize;
						double progress = (f1/f2) *100;
						 task.currentProgress = (int) progress;
						// Posted to handler so the row is changed on the main thread, whatever
						// thread calls back.
						Message msg = new Message();
						msg.obj = task;
						handler.sendMessage(msg);
					}
				});

	            
	            
	            return convertView;
	        }

	        public class Holder{
	            private TextView txvTaskName;
	            private TextView txvDownloadedSize;
	            private TextView tv_local_author;
	            private ImageView iv_local_pic;
	            private Button btnStatus;
	        }
	    }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Position indexes mDownloadList directly, matching getItem; initload set the
			// controller in onCreate.
			DownloadTask task = mDownloadList.get(position);
	
	        // A running download pauses and a paused one resumes; any other status does nothing.
	        switch (task.controller.getStatus()) {
	            case FileDownloader.DownloadController.STATUS_DOWNLOADING:{
	            	task.controller.pause();
	            	task.invalidate();
	            	break;
	            }
	            case FileDownloader.DownloadController.STATUS_PAUSE:{
	            	task.controller.resume();
	         
	            task.invalidate();
	            	break;
	            }
	            
	        }
		}
		  @Override
		    public void onClick(View v) {
		        switch (v.getId()) {
		            case R.id.iv_return_download:
		            	finish();
		            	break;
		            
		        }
		    }
		  @Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back finishes the activity, and the key still goes on to the base class.
				if (keyCode == KeyEvent.KEYCODE_BACK){
					finish();
				}
				return super.onKeyDown(keyCode, event);
			}
		 
}
