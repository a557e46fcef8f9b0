/*
 * Lists books found by a name search as rows with title, author, date, cover and a download
 * checkbox, and starts book downloads from that checkbox. getView binds a row and sets the
 * checkbox from whether the database holds the book under its contentId + bookType key. Changing
 * the checkbox looks the book up again and, depending on the network state and the saved "ischeck"
 * flag, arms a BookSearchForNameListener, asks in a dialog first, or refuses. That listener's
 * onClick checks the application's shared download list and the database for the book, writes its
 * row, starts the file download and adds the task to the shared list.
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
import com.ralritia.books.bean.BookShelfSearchContent;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.LinkedList;
import java.util.List;

public class BookShelfSearchContentAdapter extends MyBaseAdapter<BookShelfSearchContent.SearchContent> {

    private BitmapUtils utils;//display图片加载

    public BookShelfSearchContentAdapter(Context context, List<BookShelfSearchContent.SearchContent> models) {
        super(context, models);
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Holder holder;
        // A new loader is built on every bind; the book background drawable is shown until the
        // cover loads.
        utils = new BitmapUtils(context);
        utils.configDefaultLoadingImage(R.drawable.common_book_background);
        if (view == null) {
            // setContentView receives the normal and the _ar layout; the choice is made only when
            // the row is first inflated.
            view = setContentView(R.layout.item_clude,R.layout.item_clude_ar);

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
        // Final so the check listener below reads the same item this row was bound to, not
        // whatever sits at the position later.
        final BookShelfSearchContent.SearchContent data = models.get(position);
        holder.contentTitle.setText(CommonUtil.nullToEmpty(data.getContentTitle()));
        holder.contentAuthor.setText((CommonUtil.nullToEmpty( data.getContentAuthor())));
        holder.contentPubDate.setText(CommonUtil.nullToEmpty(data.getContentPubDate()));

        utils.display(holder.contentTitleImg,CommonUtil.nullToEmpty( data.getContentTitleImg()+"?h=300"));
        final DatabaseConnection db_Connection = new DatabaseConnection(context);
        // The same contentId + bookType key is built again inside the check listener, so both
        // lookups name the same book.
        String bookId = String.valueOf(data.getContentId() + data.getBookType());
        boolean downloaded = db_Connection.findbookBybookId(bookId);
        holder.cb_download.setOnCheckedChangeListener(null); // a re-bound row keeps its check without telling the old listener
        holder.cb_download.setOnClickListener(null); // nor keeps the download listener of the book it showed before
        // Both listeners were cleared just above, so setting the state from the database triggers
        // no download logic.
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
                String bookId = String.valueOf(data.getContentId() + data.getBookType());
                DatabaseConnection db_Connection = new DatabaseConnection(context);
                boolean downloaded = db_Connection.findbookBybookId(bookId);
                // For a book already stored, unchecking is undone by setting the check back and
                // showing the already-downloaded message.
                if (downloaded) {
                    holder.cb_download.setOnClickListener(null); // the tap that downloaded left its listener: this tap queues nothing
                    holder.cb_download.setChecked(true);
                    Toast.makeText(context,R.string.You_have_to_download_the_book, Toast.LENGTH_SHORT).show();
                } else {
                    // A netState of 0 shows the no-network message; 1 arms the download at once;
                    // any other value arms it at once only when the saved "ischeck" flag is true,
                    // and otherwise asks in a dialog.
                    boolean state = SharePrefUtil.getBoolean(MainApplication.getContext(),"ischeck", false);
                    int netState = CommonUtil.isNetworkAvailable(MainApplication.getContext());
                    if (netState == 0) {
                        Toast.makeText(context, R.string.currently_there_is_no_network_please_link_to_the_network_after_artificial_, Toast.LENGTH_SHORT).show();
                    } else if (netState == 1) {
                        // CompoundButton.performClick toggles the check before calling the click
                        // listener, so a listener set here runs for this same tap and starts the
                        // download.
                        holder.cb_download.setOnClickListener(new BookSearchForNameListener(holder.cb_download, models.get(position), position));
                        holder.cb_download.setChecked(true);
                    } else if (state) {
                        holder.cb_download.setOnClickListener(new BookSearchForNameListener(holder.cb_download, models.get(position), position));
                        holder.cb_download.setChecked(true);
                    } else {
                        // The checkbox stays checked while the dialog is open; message and button
                        // labels come from string resources.
                        new AlertDialog.Builder(context).setMessage(MainApplication.getContext().getString(R.string.the_current_state_is_not_wifi_network_whether_to_download_))
                                .setPositiveButton(MainApplication.getContext().getString(R.string.continues), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        holder.cb_download.setOnClickListener(new BookSearchForNameListener(holder.cb_download, models.get(position), position));
                                        holder.cb_download.setChecked(true);
                                        holder.cb_download.callOnClick(); // the tap that asked has finished: download now, as on WiFi
                                    }
                                }).setNegativeButton(MainApplication.getContext().getString(R.string.cancel_cancel), new DialogInterface.OnClickListener() {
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
    class BookSearchForNameListener implements View.OnClickListener {
        private CheckBox cb_download;
        private BookShelfSearchContent.SearchContent searchContent;//图书详情对象
        private int position;//列表下标

        BookSearchForNameListener(CheckBox cb_download, BookShelfSearchContent.SearchContent searchContent, int pos) {
            this.position = pos;//列表下标值
            this.searchContent = searchContent;//列表详情对象
            this.cb_download = cb_download;//下载按钮
        }

        @Override
        public void onClick(View v) {
            // Only clicks from the bound checkbox are handled; any other view is ignored.
            int vid = v.getId();
            if (vid == cb_download.getId()) {//下载按钮
                LinkedList<DownloadTask> mTaskList = MainApplication.getInstance().getmDownloadList();
                // Only a hasDownLoad of "1" allows a download, and the value must be non-null
                // because equals is called on it.
                if (models.get(position).getHasDownLoad().equals("1")) {//判断是否可以下载
                    Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
                    for (DownloadTask task : mTaskList) {
                        // Ids are read through models.get(position) rather than the stored
                        // searchContent; both are the same item unless the list changed after
                        // binding.
                        if (task.bookId.equals(models.get(position).getContentId()) && task.bookType.equals(models.get(position).getBookType())) {
                            return; // its download has started already: a second tap starts no other
                        }
                    }
                    if (new DatabaseConnection(context).findbookRowBybookId(models.get(position).getContentId() + models.get(position).getBookType())) {
                        return; // its row stands while the downloaded book is unzipped: no second copy
                    }
                    String filename = models.get(position).getContentTitle();//书名
                    // Title, path, content id and book size must all be non-null; otherwise
                    // nothing is stored or downloaded and only a console line is printed.
                    if(!(filename == null) && !(models.get(position).getPath() == null) && !(models.get(position).getContentId() == null) && !(models.get(position).getBookSize() == null)){
                        String userId = SharePrefUtil.getString(MainApplication.getContext(),"userId","");
                        // Drops the last character of the size text, e.g. "12X" becomes "12"; an
                        // empty size would throw here.
                        String booksize = models.get(position).getBookSize().substring(0,models.get(position).getBookSize().length()-1);
                        //创建下载队列
                        DownloadTask downloadTask = new DownloadTask(context, filename, models.get(position).getPath(), models.get(position).getContentTitleImg(), models.get(position).getContentAuthor(), models.get(position).getContentId(),models.get(position).getBookType(),booksize);
                        // The row written below comes from the stored searchContent, while the
                        // task built above uses models.get(position).
                        DatabaseConnection db_Connection = new DatabaseConnection(context);
                        // The book is stored, not yet loaded, before the download starts. The
                        // checkbox check counts it once the unzip has loaded it; until then, the
                        // list and row checks above stop a second download.
                        db_Connection.insertToBookBySearchword(searchContent, false, "", userId);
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
