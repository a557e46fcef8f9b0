/*
 * Shows the stored user's shopping cart as a swipeable list in which rows can be ticked, have
 * their quantity changed or be deleted, and sends the ticked rows on to OrderActivity. A cart POST
 * feeds parseData, which builds a fresh ShoppingCartAdapter and wires the swipe delete menu and
 * the OnChangeCheckStats callbacks. The adapter keeps per-position tick state in selectedMap,
 * while the activity keeps the sum of ticked rows in selectedTotal. The select-all button, the
 * tick callbacks, the plus and minus buttons and each reload all change or reset that sum.
 * Checkout reads selectedMap against bookShoppingCartData.cartItem, so both must index the same
 * list.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.bean.BookShoppingCartData;
import com.ralritia.books.bean.BookShoppingCartData.ShoppingCartData;
import com.ralritia.books.bean.DeleteShoppingCartData;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.BitmapUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Header;

public class ShoppingCartActivity extends BaseFragmentActivity implements
		OnClickListener {

	private TextView shopping_num_price;
	private ShoppingCartAdapter adapter;
	private float total;

	private Button shopping_accounts;
	private SwipeMenuListView shopping_lv;
	private String userId;
	private String curLanguage;
	private String _site_key;
	/**
	 * Used both as the request code for the login screen and as the result code onActivityResult
	 * expects back from it.
	 */
	public static final int REQUEST = 2;

	private BookShoppingCartData bookShoppingCartData;
	DeleteShoppingCartData deleteShoppingCartData;
	private Button all;

	/**
	 * Running sum of price times count over ticked rows, mirrored in shopping_num_price; written
	 * by click handlers and by the background threads started in the tick callback.
	 */
	private float selectedTotal;
	/**
	 * Flips on each press of the select-all button; ticking rows one by one changes only the
	 * button's picture, not this flag.
	 */
	private boolean allSelected;
	private Typeface face;
	private String cartUserId;
	private int temptest = 0;
	/**
	 * The same list instance the adapter shows, so removing an entry here removes that row from
	 * the adapter.
	 */
	private List<ShoppingCartData> shoppingCartData;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this comes before
        // setConView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		setConView(R.layout.activity_fun_car, R.layout.activity_fun_car_ar);
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(),
				"curLanguage", "");

		face = Typeface.createFromAsset(getAssets(), "fonts/times.ttf");
		all = (Button) findViewById(R.id.shopping_all);
		shopping_num_price = (TextView) findViewById(R.id.shopping_num_price);
		shopping_accounts = (Button) findViewById(R.id.shopping_accounts);
		shopping_lv = (SwipeMenuListView) findViewById(R.id.shopping_lv);
		shopping_accounts.setOnClickListener(this);

		userId = SharePrefUtil.getString(MainApplication.getContext(),
				"userId", "");

		// With no stored user id the cart waits for login; with one, onStart also calls initdata,
		// so the first launch requests the cart twice.
		if (userId.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST);
		} else {
			cartUserId = SharePrefUtil.getString(MainApplication.getContext(),
					"userId", "");
			initdata(cartUserId, curLanguage, _site_key);
		}
		// Wired once; its handler does nothing useful until parseData has created an adapter.
		setCheckedStats();
	}

	private void setCheckedStats() {
		all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag flips before the null checks, so a press before any data has loaded
				// still changes it.
				allSelected = !allSelected;
				if (shoppingCartData != null) {
					if (shoppingCartData.size() >= 0) {
						if (adapter == null) {
							return;
						}
						if (allSelected) {
							total = 0;
							// Price and count come as strings, so the sum is exact: items 12.50 x
							// 2 and 3.10 x 1 give 25.00 + 3.10 = 28.10, shown as "28.10".
							BigDecimal sum = BigDecimal.ZERO;
							for (int i = 0; i < adapter.getCount(); i++) {
								adapter.selectedMap.put(i, true);
								sum = sum.add(new BigDecimal(shoppingCartData.get(i).getPrice())
										.multiply(new BigDecimal(shoppingCartData.get(i).getCount())));
							}
							selectedTotal = sum.floatValue();
							shopping_num_price.setText(sum.setScale(2, RoundingMode.HALF_UP).toString());
							all.setBackgroundResource(R.drawable.common_icon_selecte_choose);
							shopping_num_price.setTypeface(face);

							// Re-binding reapplies the ticks; getView detaches the checkbox
							// listener before setChecked, so these forced ticks do not fire
							// onChangeCheck and add each row twice.
							adapter.notifyDataSetChanged();
						} else {
							// Clearing every tick also zeroes the sum, since nothing stays
							// selected.
							int j = adapter.getCount();
							for (int i = 0; i < j; i++) {
								adapter.selectedMap.put(i, false);
							}
							selectedTotal = 0;
							all.setBackgroundResource(R.drawable.common_icon_selecte);
							shopping_num_price.setTypeface(face);

							adapter.notifyDataSetChanged();
							shopping_num_price.setText("0");
						}
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST) {
			// Any other result code from login leaves the cart unloaded.
			if (resultCode == REQUEST) {
				cartUserId = SharePrefUtil.getString(
						MainApplication.getContext(), "userId", "");
				initdata(cartUserId, curLanguage, _site_key);
			}
		}
	}

	/**
	 * Reloads on every start, so returning from login or the order screen shows the server's
	 * current cart.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// This local shadows the field; the delete request still sends the field read in onCreate.
		String curLanguage = SharePrefUtil.getString(
				MainApplication.getContext(), "curLanguage", "");
		cartUserId = SharePrefUtil.getString(MainApplication.getContext(),
				"userId", "");
		initdata(cartUserId, curLanguage, _site_key);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs before onStart when coming back, clearing the shown total before the reload
		// arrives.
		setDefaultStats();
	}

	/**
	 * Leaves allSelected and selectedMap alone; the adapter built by the next parseData starts
	 * with every row unticked.
	 */
	private void setDefaultStats() {
		shopping_num_price.setText("0");
		selectedTotal = 0;
		all.setBackgroundResource(R.drawable.common_icon_selecte);	
	}

	/**
	 * Sends language, site key and user id as form fields; only a 200 body reaches parseData, and
	 * failures are only logged, so the list keeps whatever it showed before.
	 */
	private void initdata(String userId, String curLanguage, String _site_key) {
		RequestParams params = new RequestParams();
		String URL = "http://shop.example/interface/mycart.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("userId", userId);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					String result = new String(responseBody);
					parseData(result);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
			}

		});

	}

	/**
	 * Totals are reset before parsing, so every reload starts with nothing selected and a shown
	 * total of "0".
	 */
	private void parseData(String result) {
		setDefaultStats();
		// Bodies shorter than three characters skip parsing and go to the last branch.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			try {
				bookShoppingCartData = gson.fromJson(result,
						BookShoppingCartData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				// Returning here keeps the previous adapter and list on screen.
				return;
			}

			shoppingCartData = bookShoppingCartData.cartItem;

			if (shoppingCartData != null && shoppingCartData.size() > 0) {
				shopping_lv.setVisibility(View.VISIBLE);
				// The adapter constructor fills selectedMap from bookShoppingCartData, which is
				// why that field is assigned above before this line runs.
				adapter = new ShoppingCartAdapter(getApplicationContext(),
						shoppingCartData);
				shopping_lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				// One menu item, a delete button 90 dp wide; it becomes index 0 in the click
				// listener below.
				SwipeMenuCreator creator = new SwipeMenuCreator() {

					@Override
					public void create(SwipeMenu menu) {
						SwipeMenuItem deleteItem = new SwipeMenuItem(
								getApplicationContext());
						deleteItem.setBackground(new ColorDrawable(Color.rgb(
								0xF9, 0x3F, 0x25)));
						deleteItem.setWidth(dp2px(90));
						deleteItem.setIcon(R.drawable.ic_delete);
						menu.addMenuItem(deleteItem);
					}
				};

				shopping_lv.setMenuCreator(creator);

				shopping_lv
						.setOnMenuItemClickListener(new OnMenuItemClickListener() {

							@Override
							public void onMenuItemClick(final int position,
									SwipeMenu menu, int index) {

								switch (index) {
								case 0:
									// position indexes the same list the adapter shows, so it
									// names the swiped row.
									String cartItem = shoppingCartData.get(
											position).getCartItemId();
									RequestParams params = new RequestParams();
									String URL = "http://shop.example/interface/deleteCartItem.jspx";
									params.put("curLanguage", curLanguage);
									params.put("_site_key", _site_key);
									params.put("userId", cartUserId);
									params.put("cartItem", cartItem);
									HttpClientUtils.post(URL, params,
											new AsyncHttpResponseHandler() {

												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														byte[] responseBody) {
													if (statusCode == 200) {
														String result = new String(
																responseBody);
														if (result == null) {
															Toast.makeText(
																	MainApplication
																			.getContext(),
																	getString(R.string.network_anomaly),
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Gson gson = new Gson();
															try {
																deleteShoppingCartData = gson
																		.fromJson(
																				result,
																				DeleteShoppingCartData.class);
															} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
																Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
																return;
															}
															// Status "1" means the server removed the item; the
															// row is dropped locally at once, then the whole
															// cart is reloaded, which builds a new adapter and
															// resets the totals.
															if (deleteShoppingCartData
																	.getStatus()
																	.equals("1")) {
																shoppingCartData
																		.remove(position);
																adapter.notifyDataSetChanged();
																// Until the reload's response arrives, select-all
																// does nothing and checkout shows the please-select
																// toast.
																adapter = null;
																initdata(
																		cartUserId,
																		curLanguage,
																		_site_key);
															} else {
																Toast.makeText(
																		MainApplication
																				.getContext(),
																		"delete failed!",
																		Toast.LENGTH_SHORT)
																		.show();
															}

														}

													}
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														byte[] responseBody,
														Throwable error) {
													error.printStackTrace();
												}
											});

									break;
								}
								
							}
						});

				// The adapter reports ticks, the select-all state and quantity taps here; the
				// activity owns the total.
				adapter.setOnChangeCheckStats(new OnChangeCheckStats() {
					
					@Override
					public void onChangeCheck(boolean isCheck, float price, float count) {

						if (isCheck) {

							// valueOf(float) widens to double first, so 0.1f becomes
							// 0.10000000149011612; the "0.00" formatting below rounds such tails
							// back off.
							BigDecimal priceBig = BigDecimal.valueOf(price);
							BigDecimal pricecount = BigDecimal.valueOf(count);
							final BigDecimal multiply = priceBig
									.multiply(pricecount);

							new Thread() {

								private BigDecimal changeAddBig;

								@Override
								public void run() { synchronized (ShoppingCartActivity.this) { // one total: the threads add in turn
									Locale locale = Locale.getDefault();
									// Under this locale DecimalFormat writes '.' as the decimal
									// mark, which Float.valueOf and new BigDecimal can parse; df
									// keeps the symbols in force when it was built, so the later
									// restores leave its output unchanged.
									Locale.setDefault(Locale.CHINA);
									DecimalFormat df = new DecimalFormat(
											"0.00");
									String format = df.format(multiply);
									Locale.setDefault(locale);

									BigDecimal subBig = new BigDecimal(format);
									String format2 = df.format(selectedTotal);
									Locale.setDefault(locale);
									selectedTotal = Float.valueOf(format2);
									BigDecimal tempBig = BigDecimal
											.valueOf(selectedTotal);
									changeAddBig = tempBig.add(subBig);
									selectedTotal = changeAddBig.floatValue();
									String format3 = df.format(selectedTotal);
									Locale.setDefault(locale);
									selectedTotal = Float.valueOf(format3);
									Locale.setDefault(locale);
									// The TextView may only be touched on the UI thread, so the
									// new total is posted there.
									CommonUtil.runOnUIThread(new Runnable() {

										@Override
										public void run() {
											shopping_num_price.setText(selectedTotal
													+ "");

										}
									});

								} }

							}.start();

						} else {
							// Same rounding steps as the tick branch, but the row's amount is
							// subtracted.
							BigDecimal priceBig = BigDecimal.valueOf(price);
							BigDecimal pricecount = BigDecimal.valueOf(count);
							final BigDecimal multiply = priceBig
									.multiply(pricecount);
							new Thread() {

								private BigDecimal changeSubBig;

								@Override
								public void run() { synchronized (ShoppingCartActivity.this) { // one total: the threads add in turn
									Locale locale = Locale.getDefault();
									Locale.setDefault(Locale.CHINA);
									DecimalFormat df = new DecimalFormat(
											"0.00");
									String format = df.format(multiply);
									Locale.setDefault(locale);

									BigDecimal subBig = new BigDecimal(format);
									String format2 = df.format(selectedTotal);
									Locale.setDefault(locale);
									selectedTotal = Float.valueOf(format2);
									BigDecimal tempBig = BigDecimal
											.valueOf(selectedTotal);
									changeSubBig = tempBig.subtract(subBig);
									selectedTotal = changeSubBig.floatValue();
									String format3 = df.format(selectedTotal);
									Locale.setDefault(locale);
									selectedTotal = Float.valueOf(format3);
									Locale.setDefault(locale);
									// Results at or below 0.01, float leftovers included, display
									// as "0.00"; selectedTotal itself keeps the computed value.
									if (selectedTotal > 0.01) {
										CommonUtil
												.runOnUIThread(new Runnable() {

													@Override
													public void run() {
														shopping_num_price
																.setText(selectedTotal
																		+ "");

													}
												});

									} else {
										CommonUtil
												.runOnUIThread(new Runnable() {

													@Override
													public void run() {
														shopping_num_price
																.setText("0.00");

													}
												});
									}
								} }

							}.start();
						}

					}

				
					// Only the button's picture follows the rows' state; allSelected is left as it
					// was.
					@Override
					public void onChangeAllCheck(boolean isAllSelected) {
						if (isAllSelected) {
							all.setBackgroundResource(R.drawable.common_icon_selecte_choose);
						} else {
							all.setBackgroundResource(R.drawable.common_icon_selecte);
						}
						
					}

					
					@Override
					public void onChangeDown(int position) {
						// A minus tap lowers the total by one unit price, but only if that row is
						// ticked.
						setDownUpSelect(true,position);
						
					}

					@Override
					public void onChangeUp(int position) {
						setDownUpSelect(false,position);
						
					}

				});

			} else {
				bookShoppingCartData = null;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					shopping_lv.setVisibility(View.GONE);
					adapter = null;

				}
			}

		} else {
			BookShoppingCartData temp = new BookShoppingCartData();
			List<ShoppingCartData> shopps = new ArrayList<ShoppingCartData>();
			temp.cartItem = shopps;
			boolean requestList = CommonUtil.isRequestList(shopps);
			if (requestList) {
				adapter = new ShoppingCartAdapter(getApplicationContext(),
						shopps);
				shopping_lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				bookShoppingCartData = temp;
			}
		}

	}

	
	/**
	 * The quantity has already changed in the row; this moves the total by one unit price rounded
	 * to two places, e.g. a ticked row at "9.99" moves a total of 19.98 up to 29.97 on a plus tap.
	 */
	private void setDownUpSelect(boolean isDown,int position) {
			Map<Integer, Boolean> selectedMap = adapter.getSelectedMap();
			Boolean tempBoolean = selectedMap.get(position);
			if (tempBoolean) {
				ShoppingCartData tempCar = (ShoppingCartData) adapter.getItem(position);			
				String price = tempCar.getPrice();
				Locale locale = Locale.getDefault();
				Locale.setDefault(Locale.CHINA);
				// Built while the default locale is switched so it writes '.', and reused in the
				// posted runnable after the locale is restored.
				final DecimalFormat fnum = new DecimalFormat("##0.00");
				final String tempStr = fnum.format(Float.valueOf(price));
				Float tempPrice = Float.valueOf(tempStr);
				Locale.setDefault(locale);
				if (isDown) {
					selectedTotal = selectedTotal - tempPrice;
				} else {
					selectedTotal = selectedTotal + tempPrice;
				}
				CommonUtil.runOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						String tempStr=fnum.format(selectedTotal);
						shopping_num_price.setText(tempStr);
						
					}
				});
					
		}

	}

	/**
	 * Callbacks from ShoppingCartAdapter to the activity, which keeps the selected total and the
	 * select-all button in step.
	 */
	public interface OnChangeCheckStats {
		
		public void  onChangeDown(int position); 
		public void  onChangeUp(int position); 
		/**
		 * ListView  check CheckBox change
		 * @param isCheck
		 * @param price
		 * @param count
		 */
		public void onChangeCheck(boolean isCheck , float price , float count);
		/**
		* ListView All check CheckBox change
		* @param isAllSelected
		*/

	   public void onChangeAllCheck(boolean isAllSelected);


	}

	/**
	 * Binds cart rows to item views; selectedMap keys are list positions and hold each row's tick.
	 */
	public class ShoppingCartAdapter extends BaseAdapter {

		private List<ShoppingCartData> shoppingCartDataTemp;
		Context context;
		private BitmapUtils utils;
		Holder h;
		private TextView countView;
		public Map<Integer, Boolean> selectedMap;
		private OnChangeCheckStats onChange;

		/**
		 * Positions must stay below this value for the modulo to recover them: row 3 is tagged
		 * 40003, and 40003 % 40000 = 3.
		 */
		private int TEMP_MAX = 40000;

		@SuppressLint("UseSparseArrays")
		public ShoppingCartAdapter(Context context,
				List<ShoppingCartData> shoppingCartDataTemp) {
			this.context = context;
			this.shoppingCartDataTemp = shoppingCartDataTemp;
			this.utils = new BitmapUtils(context);
			this.utils.configDefaultLoadingImage(R.drawable.common_book_background);
			selectedMap = new HashMap<Integer, Boolean>();
			initData();
		}

		public Map<Integer, Boolean> getSelectedMap() {
			return selectedMap;
		}

		public void setSelectedMap(Map<Integer, Boolean> selectedMap) {
			this.selectedMap = selectedMap;

		}

		public void setOnChangeCheckStats(OnChangeCheckStats onChange) {
			this.onChange = onChange;

		}
	


		/**
		 * Sizes the map from the field bookShoppingCartData.cartItem, not from the constructor
		 * argument; in parseData's main branch both are the same list.
		 */
		private void initData() {
			for (int i = 0; i < bookShoppingCartData.cartItem.size(); i++) {
				selectedMap.put(i, false);
			}

		}

		@Override
		public int getCount() {
			return shoppingCartDataTemp.size();
		}

		@Override
		public Object getItem(int position) {
			return shoppingCartDataTemp.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		int num = 0;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A view is inflated and given a holder and plus/minus listeners only once; every bind
			// then refreshes texts, tags, the image and the checkbox.
			View view = null;
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Site key "5" selects the _ar row layout.
				if(_site_key.equals("5")){
					view=mInflater.inflate(R.layout.shopping_item_layout_ar, null);
				}else{
					view=mInflater.inflate(R.layout.shopping_item_layout, null);
				}

				h = new Holder();
				h.money = (TextView) view.findViewById(R.id.money);
				h.money.setTypeface(face);
				h.price = (TextView) view.findViewById(R.id.item_account_newprice);
				h.price.setTypeface(face);
				h.priceTotal = (TextView) view.findViewById(R.id.item_account_oldprice);
				h.title = (TextView) view.findViewById(R.id.item_account_title);
				h.author = (TextView) view.findViewById(R.id.item_account_author);
				h.titleImg = (ImageView) view.findViewById(R.id.item_account_picture);
				h.item_account_cb = (CheckBox) view.findViewById(R.id.item_account_cb);
				h.shopping_count_down = (ImageView) view.findViewById(R.id.shopping_count_down);
				h.shopping_count_up = (ImageView) view.findViewById(R.id.shopping_count_up);
				h.shopping_count_down.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag is reset to the current position on every bind, so a recycled
						// view acts on the row it now shows.
						int position = (Integer) v.getTag();
                      if (position>=0&&position<shopping_lv.getCount()) {
                    	  // getChildAt counts only visible children: with the first visible row at
                    	  // 4, a tap on row 6 reads child 2.
                    	  View adapterItemView = shopping_lv.getChildAt(position - shopping_lv.getFirstVisiblePosition());
                    	  TextView tempCountView = (TextView) adapterItemView.findViewById(R.id.shopping_count);
                    	  int tempCount= Integer.valueOf(tempCountView.getText().toString())-1;
                    	  // A count never goes below 1; at 1 the minus tap does nothing.
                    	  if (tempCount>=1) {
							ShoppingCartData shopp = (ShoppingCartData) getItem(position);
							shopp.setCount(String.valueOf(tempCount));
							tempCountView.setText(shopp.getCount());
							onChange.onChangeDown(position);
						}
                    	 
						
						
					}
                      
						
					}

				});

				h.shopping_count_up.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// the up button's tag is offset by TEMP_MAX
						int position = (Integer) v.getTag();
						position = position%TEMP_MAX;
						if (position>=0&&position<shopping_lv.getCount()) {
							View adapterItemView = shopping_lv.getChildAt(position - shopping_lv.getFirstVisiblePosition());
						    TextView tempCountView = (TextView) adapterItemView.findViewById(R.id.shopping_count);
						    // There is no upper limit on the count.
						    int tempCount= Integer.valueOf(tempCountView.getText().toString())+1;
						
						ShoppingCartData shopp = (ShoppingCartData) getItem(position);
						shopp.setCount(String.valueOf(tempCount));
						tempCountView.setText(shopp.getCount());
						onChange.onChangeUp(position);
						}
	
					}

				});

				view.setTag(h);
			} else {

				view = convertView;
				h = (Holder) view.getTag();

			}
			
			
			countView = (TextView) view.findViewById(R.id.shopping_count);
			item = (ShoppingCartData) getItem(position);
			countView.setText(new StringBuilder().append(item.getCount())
					.toString());

			// The font is loaded from assets again on every bind.
			final Typeface face = Typeface.createFromAsset(context.getAssets(),
					"fonts/times.ttf");
			h.price.setTypeface(face);
			h.priceTotal.setTypeface(face);

			h.price.setText(new StringBuilder().append(item.getPrice())
					.toString());
			h.title.setText(item.getTitle());
			h.author.setText(item.getAuthor());
			h.shopping_count_down.setTag(position);
			h.shopping_count_up.setTag(position+TEMP_MAX);
			final int p = position;

			utils.display(h.titleImg, item.getTitleImg());
			// With the listener detached, setChecked neither changes the total nor updates
			// selectedMap.
			h.item_account_cb.setOnCheckedChangeListener(null); // a re-bound row keeps its check without telling the old listener
			h.item_account_cb.setChecked(selectedMap.get(position));
			h.item_account_cb
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {							

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChoice) {

							// Price and count are read when the box changes, so a quantity changed
							// earlier is included.
							ShoppingCartData tempShopping = (ShoppingCartData) getItem(position);
							float itemPrice = Float.valueOf(tempShopping
									.getPrice());
							float itemCount = Float.valueOf(tempShopping
									.getCount());
							onChange.onChangeCheck(isChoice,itemPrice,itemCount);
							// The map is updated after the total callback, and the all-ticked
							// state is then recounted from it.
							selectedMap.put(p, isChoice);
							setChangeAllCheckBox();
						}
					});

			return view;
		}

	
		


		/**
		 * Reports all-ticked when no entry is false; an empty map therefore counts as all ticked.
		 */
		private void setChangeAllCheckBox() {
		
			Set<Entry<Integer, Boolean>> entrySet = selectedMap.entrySet();
			int tempCount = 0;
			for (Entry<Integer, Boolean> entry : entrySet) {
				if (entry.getValue()) {
					tempCount ++;
				}
			}
			if (selectedMap.size()==tempCount) {
				onChange.onChangeAllCheck(true);
			}else{
				onChange.onChangeAllCheck(false);
			}
			
		}

		/**
		 * Row views are looked up once per inflated view and reused on every later bind.
		 */
		public class Holder {
			public TextView shopping_count;
			public TextView money;
			public TextView count;
			public TextView price;
			public TextView priceTotal;
			public TextView title;
			public TextView author;
			public ImageView titleImg;

			public CheckBox item_account_cb;
			public ImageView shopping_count_down;
			public ImageView shopping_count_up;
		}

		/**
		 * Holds the last bound item and is overwritten on each getView.
		 */
		ShoppingCartData item = null;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Collects the ticked rows, serializes them as a BookShoppingCartData and passes them with
		// the user id and the total text as it is shown, not recomputed.
		case R.id.shopping_accounts: // jump to order activity
			
			if(adapter!=null){
			Map<Integer, Boolean> selectedMap = adapter.getSelectedMap();	
			List<ShoppingCartData> shopps=new ArrayList<ShoppingCartData>();
			List<ShoppingCartData> tempShopps = bookShoppingCartData.cartItem;
			Set<Entry<Integer, Boolean>> entrySet = selectedMap.entrySet();
			for (Entry<Integer, Boolean> entry : entrySet) {
				if (entry.getValue()) {
                 // Map keys are positions in cartItem, which the adapter shows as the same list.
                 ShoppingCartData tempShopp = tempShopps.get(entry.getKey());
                 shopps.add(tempShopp);
				}
			}

				// With nothing ticked the user is asked to choose a book and no order screen
				// opens.
				if(shopps.size()<=0){
					Toast.makeText(this, getString(R.string.please_select_Book), Toast.LENGTH_LONG).show();			
					return;	
				}else {
				BookShoppingCartData tempBookShoppingCart=new BookShoppingCartData();
				tempBookShoppingCart.cartItem=shopps;
				Intent intent = new Intent(this, OrderActivity.class);
				Gson gson=new Gson();
				String json = gson.toJson(tempBookShoppingCart);
				String tempPrice = shopping_num_price.getText().toString();
				intent.putExtra("json", json);
				intent.putExtra("userId", cartUserId);
				intent.putExtra("tempPrice", tempPrice);
				startActivity(intent);
				break;
			}
			
		}else{	Toast.makeText(this, getString(R.string.please_select_Book), Toast.LENGTH_LONG).show();	}
	}

	}
	
		/**
		 * Scales by screen density and truncates: 90 dp at density 2.0 gives 180 px.
		 */
		private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
