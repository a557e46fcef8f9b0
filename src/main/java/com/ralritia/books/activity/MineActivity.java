/*
 * Shows the signed-in user's profile page: the avatar, the user name, the wish-list and comment
 * counts, and rows that open the order, address, account, comment, wish-list and settings screens.
 * onCreate reads the site key and user id from shared preferences, and starts the login screen for
 * a result when no id is stored. Each onResume rebinds the views and posts the id to the
 * information endpoint, and parseData fills the header from the Gson reply. Tapping the avatar
 * opens an image picker. onActivityResult resolves the picked file's path, shows the picture and
 * offers an upload, which networkTask runs on a new thread.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookInformationData;
import com.ralritia.books.tool.UploadUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.OptioanUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.ralritia.books.view.CircleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

/**
 *
 * 我的
 */
@SuppressLint("NewApi")
public class MineActivity extends BaseActivity implements View.OnClickListener{

    private RelativeLayout mine_myorder;
    private RelativeLayout mine_orderhistory;
    private RelativeLayout mine_changeaddress;
    private RelativeLayout mine_settings;
    private RelativeLayout mine_account;
    private LinearLayout mine_mycommentaries;
    private LinearLayout mine_mywishlist_value;
    private CircleImageView mine_head;//头像
    private TextView mine_head_email;
    private TextView mine_mycommentaries_value;
    private ImageView settings_iv;

    private TextView wishlistcount;

    /**
     * Read once in onCreate, with an empty string when nothing is stored. It is sent with the
     * information request and put into the upload URL.
     */
    private String _site_key;
    private String curLanguage;
    /**
     * Used only in onCreate to decide whether login is needed. Every later request and extra uses
     * currentUserId instead.
     */
    private String userId;
    Context context;
    /**
     * Request code for the login screen. onActivityResult also expects login to return this same
     * value as its result code, not RESULT_OK.
     */
    public  static final int REQUEST=2;

    /**
     * Re-read from preferences on every onResume and replaced by the id that login returns. It is
     * sent in the fetch, the upload URL and the child-screen extras.
     */
    private String currentUserId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MainApplication.getInstance().addActivity(this);
        _site_key = SharePrefUtil.getString(
                MainApplication.getContext(), "_site_key",
                "");
        setConView(R.layout.activity_mine, R.layout.activity_mine_ar);
        curLanguage = SharePrefUtil.getString(
                MainApplication.getContext(), "curLanguage",
                "");
        userId = SharePrefUtil.getString(
                MainApplication.getContext(), "userId",
                "");
        // With no stored id the login screen opens for a result, but initView and initClick still
        // run, so the page is built underneath it.
        if(userId.isEmpty()) {
            Intent intent = new Intent(this,LoginActivity.class);
            startActivityForResult(intent, REQUEST);
        }
        initView();
        initClick();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up and listeners set again on every resume. This only reassigns the
        // same references that onCreate already set.
        initView();
        initClick();
        // Reading preferences on each resume means an id saved while this screen was hidden is
        // used for the next fetch.
        currentUserId = SharePrefUtil.getString(
                MainApplication.getContext(), "userId",
                "");
        initdata(currentUserId, _site_key);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login branch needs both the request code and the result code to equal REQUEST (2).
        if(requestCode==REQUEST&&resultCode==REQUEST ){
            // The id comes from the login result's extra. onResume runs after this callback,
            // re-reads preferences and fetches again.
            currentUserId=data.getStringExtra(LoginActivity.KEY_USER_ID);
            initdata(currentUserId,_site_key);
        }


        //照片的路径
        if (resultCode == RESULT_OK) {
            //获取选中图片的地址
            Uri uri = data.getData();
            // MediaStore's DATA column holds the file-system path of the picked item.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            if (filePathColumn != null && filePathColumn.length > 0) {
                // Queries the content provider behind the picker's Uri for that single column.
                Cursor cursor = getContentResolver().query(uri,filePathColumn, null, null, null);
                boolean moveToFirst = cursor.moveToFirst();
                if (moveToFirst) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String path = cursor.getString(columnIndex);
                    cursor.close();
                    // Only paths ending in jpg or png pass. For example, a path ending ".jpeg" or
                    // a null path opens the invalid-picture dialog instead.
                    if (path != null && (path.endsWith("jpg") || path.endsWith("png"))) {
                        // networkTask later turns picPath into the File it uploads.
                        picPath = path;
                        Bitmap bitmap = null;
                        try {
                            // The preview is decoded from the Uri stream, not from the path. If
                            // the stream can't be opened, the bitmap stays null.
                            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        //加载选中的图片
                        mine_head.setImageBitmap(bitmap);
                        //上传图片
                        uploadpic();
                    } else {
                        alert();
                    }
                }
            }

        }


    }
    /**
     * Posts userId and _site_key to the information endpoint. The parameters shadow the fields of
     * the same name. The reply arrives on the async handler's callback and goes to parseData.
     */
    private void initdata(String currentUserId,String _site_key) {
        RequestParams params = new RequestParams();
        String URL = "http://books.example/interface/information.jspx";
        params.put("userId", currentUserId);
        params.put("_site_key", _site_key);
        HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 is parsed; any other success code shows the access-error toast.
                if(statusCode == 200) {
                    String result = new String(responseBody);
                    parseData(result);
                } else {
                    Toast.makeText(getApplicationContext(),R.string.access_error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // A failed request only prints the error, so the header keeps its current values.
                error.printStackTrace();
            }
        });
    }

    private void parseData(String result) {
        // Replies shorter than three characters count as empty and show the network-anomaly toast.
        // For example, "{}" is only 2 characters and is rejected.
        if (result != null && result.length() >= 3) {
            Gson gson  = new Gson();
            BookInformationData informationData;
            try {
                informationData = gson.fromJson(result,BookInformationData.class);
            } catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
                Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
                return;
            }
            // ImageLoader loads the avatar from the returned photo path in the background, using
            // the person display options.
            ImageLoader.getInstance().displayImage(informationData.getPhotoPath(),mine_head, OptioanUtils.getPersonOptions());
            String photoPath = informationData.getPhotoPath();
            String username = informationData.getUsername();
            // The user name goes into the view whose name says email.
            mine_head_email.setText(username);
            wishlistcount.setText(informationData.getWishListCount());
            mine_mycommentaries_value.setText(informationData.getCommentCount());
        } else {
            Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly),Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        wishlistcount= (TextView) findViewById(R.id.wishlistcount);
        mine_mycommentaries_value= (TextView) findViewById(R.id.mine_mycommentaries_value);
        mine_head= (CircleImageView) findViewById(R.id.mine_head);
        mine_head_email= (TextView) findViewById(R.id.mine_head_email);
        mine_myorder=(RelativeLayout) findViewById(R.id.mine_myorder);
        mine_orderhistory=(RelativeLayout) findViewById(R.id.mine_orderhistory);
        mine_changeaddress=(RelativeLayout) findViewById(R.id.mine_changeaddress);
        mine_settings=(RelativeLayout) findViewById(R.id.mine_settings);
        mine_account=(RelativeLayout) findViewById(R.id.mine_account);
        mine_mycommentaries=(LinearLayout) findViewById(R.id.mine_mycommentaries);
        mine_mywishlist_value=(LinearLayout) findViewById(R.id.mine_mywishlist_value);
        settings_iv=(ImageView) findViewById(R.id.settings_iv);
    }

    /**
     * initView must run first so that every field is set before a listener is attached to it.
     */
    private void initClick() {
        mine_head.setOnClickListener(this);
        mine_myorder.setOnClickListener(this);
        mine_orderhistory.setOnClickListener(this);
        mine_changeaddress.setOnClickListener(this);
        mine_settings.setOnClickListener(this);
        mine_account.setOnClickListener(this);
        mine_mycommentaries.setOnClickListener(this);
        mine_mywishlist_value.setOnClickListener(this);
        settings_iv.setOnClickListener(this);
    }

    /**
     * Every row except the two settings entries passes currentUserId as a userId extra.
     * MyOrderActivity, however, reads its id from preferences.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_myorder:
                Intent myorder = new Intent(getApplicationContext(),MyOrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("userId",currentUserId);
                myorder.putExtras(bundle);
                startActivity(myorder);
                break;
            case R.id.mine_orderhistory:
                Intent orderhistory = new Intent(getApplicationContext(),OrderHistoryActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putString("userId",currentUserId);
                orderhistory.putExtras(bundle1);
                startActivity(orderhistory);
                break;
            case R.id.mine_changeaddress:
                Intent changeaddress = new Intent(getApplicationContext(),ChangeAddressActivity.class);
                changeaddress.putExtra("userId", currentUserId);
                startActivity(changeaddress);
                break;
            // The settings row and the settings icon both open SettingsActivity.
            case R.id.mine_settings:
                Intent settings_tv = new Intent(getApplicationContext(),SettingsActivity.class);
                startActivity(settings_tv);
                break;
            case R.id.mine_account:
                Intent account = new Intent(getApplicationContext(),AccountPwdActivity.class);
                account.putExtra("userId",currentUserId);
                startActivity(account);
                break;
            case R.id.mine_mycommentaries:
                Intent mycommentaries = new Intent(getApplicationContext(), MyCommentariesActivity.class);
                mycommentaries.putExtra("userId", currentUserId);
                startActivity(mycommentaries);
                break;
            case R.id.mine_mywishlist_value:
                Intent mywishlist_value = new Intent(getApplicationContext(), MyWishListActivity.class);
                mywishlist_value.putExtra("userId", currentUserId);
                startActivity(mywishlist_value);
                break;
            case R.id.settings_iv:
                Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settings);
                break;
            case R.id.mine_head:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picker uses request code 1. onActivityResult does not check this code; it
                // enters the image branch on RESULT_OK alone.
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    private static final String TAG = "uploadImage";
    /**
     * Set only when a picked path passes the jpg/png check, and cleared when the invalid-picture
     * dialog is confirmed.
     */
    private String picPath = null;
    /**
     * 图片格式无效的提示框
     */

    private void alert() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.not_valid_picture)
                .setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picPath = null;
                    }
                })
                .create();

        dialog.show();
    }
    /**
     * The upload confirmation dialog. It is kept as a field so the two button listeners inside
     * uploadpic can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Runs on the thread that created it and reads the upload reply from the message bundle entry
     * named value.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String value =msg.getData().getString("value");
        }
    };
    /**
     * Runs on the plain thread started by the upload dialog's confirm button. It reads picPath,
     * _site_key, curLanguage and currentUserId from the activity.
     */
    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            File file = new File(picPath);
            // The site key, language and user id travel in the query string, and the file is sent
            // to that URL.
            String requestURL = "http://books.example/interface/uploadimage.jspx?_site_key="+_site_key + "&curLanguage=" + curLanguage
                    + "&userId=" + currentUserId;
            String value =UploadUtil.uploadFile(file,requestURL);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value", value);
            msg.setData(data);
            // The reply string is handed back through the handler rather than being touched from
            // this thread.
            handler.sendMessage(msg);
        }
    };
    /**
     * Builds a custom dialog from dialog_success_uploadpic. Confirm starts networkTask on a new
     * thread and closes the dialog; cancel only closes it. The avatar keeps the local preview
     * either way.
     */
    private void uploadpic() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.create();
        View view = View.inflate(getApplicationContext(), R.layout.dialog_success_uploadpic, null);
        dialog.setView(view);
        Button upload_btn_ok= (Button) view.findViewById(R.id.upload_btn_ok);
        Button upload_btn_no= (Button) view.findViewById(R.id.upload_btn_no);
        upload_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //上传图片
                new Thread(networkTask).start();
                dialog.dismiss();
            }
        });
        upload_btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
