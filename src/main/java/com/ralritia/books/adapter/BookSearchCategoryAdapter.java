/*
 * Lists category search results as rows with title, author, date, cover and a download checkbox,
 * and starts book downloads from that checkbox. getView binds a row and sets the checkbox from
 * whether the database holds the book under its contentId + bookType key. Changing the checkbox
 * looks the book up again and, depending on the network state and the saved "ischeck" flag, arms a
 * BookSearchListener, asks in a dialog first, or refuses. That listener's onClick checks the
 * application's shared download list and the database for the book, writes its row, starts the
 * file download and adds the task to the shared list.
 */
package com.ralritia.books.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.along.mobile.netroid.toolbox.FileDownloader;
import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookSearchCategoryData;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.LinkedList;
import java.util.List;

public class BookSearchCategoryAdapter extends MyBaseAdapter<BookSearchCategoryData.SearchCategoryData> {

    private BitmapUtils utils;//display图片加载

    public BookSearchCategoryAdapter(Context context, List<BookSearchCategoryData.SearchCategoryData> models) {
        super(context, models);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Holder holder;
        // A new loader is built on every bind; the book background drawable stands in until the
        // cover arrives.
        utils = new BitmapUtils(context);
        utils.configDefaultLoadingImage(R.drawable.common_book_background);
        if (view == null) {
            // The layout is chosen only when a row is first inflated: a saved "_site_key" of "5"
            // picks item_clude_ar, anything else item_clude, and a recycled row keeps the layout
            // it was built with.
            String sitekey = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
            if (sitekey.toString().equals("5")){
                view = View.inflate(context, R.layout.item_clude_ar, null);
            }else {
                view = View.inflate(context, R.layout.item_clude, null);
            }
            holder = new Holder();
            holder.contentTitle = (TextView) view.findViewById(R.id.textView_title);
            holder.contentAuthor = (TextView) view.findViewById(R.id.tv_cloud_author);
            holder.contentPubDate = (TextView) view.findViewById(R.id.tv_cloud_date);
            holder.contentTitleImg = (ImageView) view.findViewById(R.id.iv_cloud_pic);
            holder.cb_download = (CheckBox) view.findViewById(R.id.cb_download);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // getItem returns Object here, hence the cast to the row type.
        BookSearchCategoryData.SearchCategoryData data = (BookSearchCategoryData.SearchCategoryData) getItem(position);
        holder.contentTitle.setText(CommonUtil.nullToEmpty(data.getContentTitle()));
        holder.contentAuthor.setText((CommonUtil.nullToEmpty(data.getContentAuthor())));
        holder.contentPubDate.setText(CommonUtil.nullToEmpty(data.getContentPubDate()));

        utils.display(holder.contentTitleImg, CommonUtil.nullToEmpty(data.getContentTitleImg()+"?h=300"));
        final DatabaseConnection db_Connection = new DatabaseConnection(context);
        // The same contentId + bookType key is built again inside the check listener, so both
        // lookups name the same book.
        String bookId = String.valueOf(models.get(position).getContentId() + models.get(position).getBookType());
        boolean downloaded = db_Connection.findbookBybookId(bookId);
        holder.cb_download.setOnCheckedChangeListener(null); // a re-bound row keeps its check without telling the old listener
        holder.cb_download.setOnClickListener(null); // nor keeps the download listener of the book it showed before
        // Both listeners were cleared just above, so setting the state from the database fires no
        // download logic for this bind.
        if (downloaded) {
            holder.cb_download.setChecked(true);
        } else {
            holder.cb_download.setChecked(false);
        }
        // The database is queried again when the check changes, because a download may have
        // finished since the row was bound.
        holder.cb_download.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Uses the position captured when the row was bound, so it reads whichever item
                // sits there in models at the time of the change.
                String bookId = String.valueOf(models.get(position).getContentId() + models.get(position).getBookType());
                DatabaseConnection db_Connection = new DatabaseConnection(context);
                boolean downloaded = db_Connection.findbookBybookId(bookId);
                // For a book already stored, unchecking is undone by setting the check back and
                // showing the already-downloaded message.
                if (downloaded) {
                    holder.cb_download.setOnClickListener(null); // the tap that downloaded left its listener: this tap queues nothing
                    holder.cb_download.setChecked(true);
                    Toast.makeText(context, R.string.You_have_to_download_the_book, Toast.LENGTH_SHORT).show();
                } else {
                    // A netState of 0 shows the no-network message; 1 arms the download at once;
                    // any other value arms it at once only when the saved "ischeck" flag is true,
                    // and otherwise asks in a dialog.
                    boolean state = SharePrefUtil.getBoolean(MainApplication.getContext(),"ischeck", false);
                    int netState = CommonUtil.isNetworkAvailable(MainApplication.getContext());
                    if (netState == 0) {
                        Toast.makeText(context,context.getString(R.string.currently_there_is_no_network_please_link_to_the_network_after_artificial_) , Toast.LENGTH_SHORT).show();
                    } else if (netState == 1) {
                        // CompoundButton.performClick toggles the check before calling the click
                        // listener, so a listener set here runs for this same tap and starts the
                        // download.
                        holder.cb_download.setOnClickListener(new BookSearchListener(holder.cb_download, models.get(position), position));
                        holder.cb_download.setChecked(true);
                    } else if (state) {
                        holder.cb_download.setOnClickListener(new BookSearchListener(holder.cb_download, models.get(position), position));
                        holder.cb_download.setChecked(true);
                    } else {
                        // The checkbox stays checked while the dialog is open; the two button
                        // labels here are literal strings, not resources.
                        new AlertDialog.Builder(context).setMessage(R.string.the_current_state_is_not_wifi_network_whether_to_download_)
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        holder.cb_download.setOnClickListener(new BookSearchListener(holder.cb_download, models.get(position), position));
                                        holder.cb_download.setChecked(true);
                                        holder.cb_download.callOnClick(); // the tap that asked has finished: download now, as on WiFi
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                notifyDataSetChanged(); // the row is drawn again: unchecked
                            }
                        }).show();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Holds the views found once per inflated row; it is kept as the row's tag and reused on
     * recycling.
     */
    class Holder {
        TextView contentTitle;//云库列表名
        TextView contentAuthor;
        TextView contentPrice;
        TextView contentPubDate;
        ImageView contentTitleImg;
        CheckBox cb_download;//下载按钮
    }

    /**
     * Bound to one checkbox, item and list position; each click runs the duplicate checks again
     * before anything is downloaded.
     */
    class BookSearchListener implements View.OnClickListener {
        private CheckBox cb_download;
        private BookSearchCategoryData.SearchCategoryData searchCategoryData;//图书详情对象
        private int position;//列表下标

        BookSearchListener(CheckBox cb_download, BookSearchCategoryData.SearchCategoryData searchCategoryData, int pos) {
            this.position = pos;//列表下标值
            this.searchCategoryData = searchCategoryData;//列表详情对象
            this.cb_download = cb_download;//下载按钮
        }

        @Override
        public void onClick(View view) {
            // Only clicks coming from the bound checkbox are handled; any other view is ignored.
            int vid = view.getId();
            if (vid == cb_download.getId()) {//下载按钮
                LinkedList<DownloadTask> mTaskList = MainApplication.getInstance().getmDownloadList();
                // Only a hasDownLoad of "1" allows a download, and the value must be non-null
                // because equals is called on it.
                if (models.get(position).getHasDownLoad().equals("1")) {//判断是否可以下载
                    // The toast appears before the duplicate checks, so a repeated tap on a book
                    // already downloading still shows it.
                    Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
                    // The list is the one held by MainApplication, so tasks started from any
                    // adapter using that list count as duplicates.
                    for (DownloadTask task : mTaskList) {
                        if (task.bookId.equals(searchCategoryData.getContentId()) && task.bookType.equals(searchCategoryData.getBookType())) {
                            return; // its download has started already: a second tap starts no other
                        }
                    }
                    if (new DatabaseConnection(context).findbookRowBybookId(searchCategoryData.getContentId() + searchCategoryData.getBookType())) {
                        return; // its row stands while the downloaded book is unzipped: no second copy
                    }
                    String filename = searchCategoryData.getContentTitle();//书名
                    // Title, path, content id and book size must all be non-null; otherwise
                    // nothing is stored or downloaded and only a console line is printed.
                    if(!(filename == null) && !(searchCategoryData.getPath() == null) && !(searchCategoryData.getContentId() == null) && !(searchCategoryData.getBookSize() == null)){
                        String userId = SharePrefUtil.getString(MainApplication.getContext(),"userId","");
                        // Drops the last character of the size text, e.g. "12X" becomes "12"; an
                        // empty size would throw here.
                        String booksize = searchCategoryData.getBookSize().substring(0,searchCategoryData.getBookSize().length()-1);
                        //创建下载队列
                        DownloadTask downloadTask = new DownloadTask(context, filename, searchCategoryData.getPath(), searchCategoryData.getContentTitleImg(), searchCategoryData.getContentAuthor(), searchCategoryData.getContentId(),searchCategoryData.getBookType(),booksize);
                        // A fresh connection is opened for the write, separate from the one used
                        // for the row check.
                        DatabaseConnection db_Connection = new DatabaseConnection(context);
                        // The book is written to the database, not yet loaded, before the download
                        // starts. The checkbox check counts it once the unzip has loaded it; until then,
                        // the list and row checks above stop a second download.
                        db_Connection.insertToBookBySearchCatDetails(searchCategoryData, false, "", userId);
                        //开始下载
                        FileDownloader.DownloadController downloadController = LoadFileUtils.loadSDCardFileWithProgress(context, downloadTask.storeFileName, downloadTask.url,
                                downloadTask.bookSize, LoadFileUtils.getListener(context, downloadTask));
                        // The controller returned by loadSDCardFileWithProgress is kept with its
                        // task, so the task in the shared list refers to the running download.
                        downloadTask.setController(downloadController);
                        // The task joins the list only after its download has started, and the
                        // list is set back on the application so later taps find it in the
                        // duplicate loop.
                        mTaskList.add(downloadTask);
                        MainApplication.getInstance().setmDownloadList(mTaskList);
                    }else{
                        System.out.println("下载的必要条件有空！");
                    }
                } else {
                    Toast.makeText(context, R.string.the_book_no_reources, Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged(); // the row is drawn again: unchecked
                }
            }
        }
    }
}
