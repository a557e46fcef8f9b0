/*
 * Shows the order-confirmation screen and submits the order. onCreate takes the chosen address,
 * shipping and payment ids from the launching intent, falling back to ids saved in SharePrefUtil,
 * and shows their labels. It also parses the cart JSON into the list and joins cart item ids and
 * counts into comma-separated strings. Each of the three selection rows opens a picker screen,
 * hands it every current selection plus the cart JSON and price, and closes this screen. Placing
 * an order needs all three ids: initRegionData posts the address to the delivery check,
 * parseRegionData calls initdata only on status "1", and parseData opens BooksOrderListActivity
 * with the returned order details.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.InformationAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookCreateOrderData;
import com.ralritia.books.bean.BookRegion;
import com.ralritia.books.bean.BookShoppingCartData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.paypal.android.sdk.payments.PayPalService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 确认订单页面
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Language code read from preferences and sent with both the delivery check and the order
	 * request.
	 */
	private String curLanguage;
	Context context;
	private RelativeLayout delivery_method, delivert_address, patment_method;
	private ListView information_lv;
	private TextView information_address_value, information_method_value, information_patment_value, freight, information_price;
	private Button information_place_order;
	private String userId;
	/**
	 * Ids submitted with the order; each starts from the intent extra and falls back to the id
	 * saved by the last order submission.
	 */
	private String paymentMethodId, deliveryInfo, shippingMethodId;
	/**
	 * name, paymentName and address are display labels forwarded to the pickers; tempprice is the
	 * raw price string forwarded unchanged; json is the cart JSON forwarded unchanged.
	 */
	private String name, paymentName, address, tempprice, json;
	private float price;
	/**
	 * Passed through the picker intents untouched; each defaults to 0 when the extra is absent.
	 */
	private int deliveryCount, shippingMethodCount, paymentMethodIdCount;
	BookShoppingCartData bookShoppingCartData;
	private List<BookShoppingCartData.ShoppingCartData> shoppingCartData;
	/**
	 * Comma-joined cart item ids and counts in the same order, so position i of each string refers
	 * to the same item.
	 */
	private String cartItemId, counts;
	/**
	 * weight holds the summed count-times-weight total as a string; weights is the comma-joined
	 * per-item weights.
	 */
	private String weight, weights;
	/**
	 * Filled from the order-creation response and forwarded to the order list screen.
	 */
	private String freightStr, payment;// 运费, 付款方式
	private String orderNumber;
	private String orderId;
	/**
	 * Site key read from preferences and sent with both requests.
	 */
	private String _site_key;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this call comes before
		// setConView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.order_information, R.layout.order_information_ar);

		curLanguage = SharePrefUtil.getString((MainApplication.getContext()), "curLanguage", "");
		userId = SharePrefUtil.getString((MainApplication.getContext()), "userId", "");
		information_lv = (ListView) findViewById(R.id.information_lv);
		delivery_method = (RelativeLayout) findViewById(R.id.delivery_method);
		delivert_address = (RelativeLayout) findViewById(R.id.delivert_address);
		patment_method = (RelativeLayout) findViewById(R.id.patment_method);
		freight = (TextView) findViewById(R.id.freight);
		information_address_value = (TextView) findViewById(R.id.information_address_value);
		information_method_value = (TextView) findViewById(R.id.information_method_value);
		information_patment_value = (TextView) findViewById(R.id.information_patment_value);
		information_price = (TextView) findViewById(R.id.information_price);
		information_place_order = (Button) findViewById(R.id.information_place_order);

		delivery_method.setOnClickListener(this);
		delivert_address.setOnClickListener(this);
		patment_method.setOnClickListener(this);
		information_place_order.setOnClickListener(this);
		// Extras from a picker screen override the saved ids; a null or empty extra falls back to
		// the ids saved when an order was last placed.
		deliveryInfo = getIntent().getStringExtra("deliveryInfo");
		shippingMethodId = getIntent().getStringExtra("shippingMethodId");
		paymentMethodId = getIntent().getStringExtra("paymentMethodId");

		if (deliveryInfo == null || deliveryInfo.equals("")) {
			deliveryInfo = SharePrefUtil.getString((MainApplication.getContext()), "addressId", "");
		}
		if (shippingMethodId == null || shippingMethodId.equals("")) {
			shippingMethodId = SharePrefUtil.getString((MainApplication.getContext()), "wayId", "");
		}
		if (paymentMethodId == null || paymentMethodId.equals("")) {
			paymentMethodId = SharePrefUtil.getString((MainApplication.getContext()), "paymentId", "");
		}
		deliveryCount = getIntent().getIntExtra("deliveryCount", 0);
		shippingMethodCount = getIntent().getIntExtra("shippingMethodCount", 0);
		paymentMethodIdCount = getIntent().getIntExtra("paymentMethodIdCount", 0);
		// Unlike the ids, these labels have no fallback here and stay null when the extra is
		// absent; the blocks below fill the views from preferences in that case.
		address = getIntent().getStringExtra("deliveryInfo_value");
		name = getIntent().getStringExtra("shippingMethodId_value");
		paymentName = getIntent().getStringExtra("paymentMethodId_value");
		
		
		// A missing label shows the last saved one, and a
		// present label replaces the saved one. The delivery-method check reads this saved value.
		if (address == null || address.toString().trim().equals("")) {
			information_address_value.setVisibility(View.VISIBLE);
			String s = SharePrefUtil.getString((MainApplication.getContext()), "receiptaddress", "");
			information_address_value.setText(s);
		} else {

			information_address_value.setText(address);
			SharePrefUtil.saveString(MainApplication.getContext(), "receiptaddress", address);
		}

		// Same pattern for the shipping label, stored under the key "Express way".
		if (name == null || name.toString().trim().equals("")) {

			information_method_value.setVisibility(View.VISIBLE);
			String expressway = SharePrefUtil.getString((MainApplication.getContext()), "Express way", "");
			information_method_value.setText(expressway);
		} else {

			information_method_value.setText(name);
			SharePrefUtil.saveString(MainApplication.getContext(), "Express way", name);
		}

		// Same pattern for the payment label, stored under "Payment method".
		if (paymentName == null || paymentName.toString().trim().equals("")) {
			information_patment_value.setVisibility(View.VISIBLE);
			String payname = SharePrefUtil.getString((MainApplication.getContext()), "Payment method", "");
			information_patment_value.setText(payname);
		} else {
			
			information_patment_value.setText(paymentName);
			SharePrefUtil.saveString(MainApplication.getContext(), "Payment method", paymentName);
		}

		// Starts the PayPal service with the shared configuration from MainApplication.
		Intent intent = new Intent(this, PayPalService.class);
		intent.setPackage(MainApplication.getContext().getPackageName());
		intent.putExtra("com.paypal.android.sdk.paypalConfiguration", MainApplication.config);
		startService(intent);
		json = getIntent().getStringExtra("json");
		tempprice = getIntent().getStringExtra("tempPrice");
		// The string is kept in tempprice for forwarding and parsed only for display, e.g. "12.5"
		// shows as "$12.5".
		price = Float.parseFloat(tempprice);
		information_price.setText("$" + price);

		// Without cart JSON the screen stops setup here, and cartItemId and counts keep their
		// unset values.
		if (json == null) {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		} else {

			Gson gson = new Gson();
			bookShoppingCartData = gson.fromJson(json, BookShoppingCartData.class);
			shoppingCartData = new ArrayList<BookShoppingCartData.ShoppingCartData>();
			// The freshly created list is replaced by the parsed cartItem list, which is null when
			// the JSON has no such field.
			shoppingCartData = bookShoppingCartData.cartItem;
			if(shoppingCartData!=null){
			InformationAdapter adapter = new InformationAdapter(getApplicationContext(), shoppingCartData);
			information_lv.setAdapter(adapter);}
			if (shoppingCartData != null) {

				List<String> itemidList = new ArrayList<String>();
				List<String> itemCountList = new ArrayList<String>();
				List<String> weightsList = new ArrayList<String>();
				// Builds three parallel lists so that index i holds the count, id and weight of
				// the same cart item.
				for (int i = 0; i < shoppingCartData.size(); i++) {
					itemCountList.add(shoppingCartData.get(i).getCount());
					itemidList.add(shoppingCartData.get(i).getCartItemId());
					weightsList.add(shoppingCartData.get(i).getWeight());
				}
				StringBuffer itemidbuffer = new StringBuffer();
				StringBuffer itemCountbuffer = new StringBuffer();
				StringBuffer weightsbuffer = new StringBuffer();
				// Joins each list with commas and skips the separator after index j-1, e.g. ids
				// [7, 9] give "7,9". An empty cart gives "" for all three strings.
				if (itemidList.size() > 0) {
					for (int i = 0, j = itemidList.size(); i < j; i++) {
						itemidbuffer.append(itemidList.get(i));
						itemCountbuffer.append(itemCountList.get(i));
						weightsbuffer.append(weightsList.get(i));
						if (i != j - 1) {
							itemidbuffer.append(",");
							itemCountbuffer.append(",");
							weightsbuffer.append(",");
						}
					}
				}
				cartItemId = itemidbuffer.toString();
				counts = itemCountbuffer.toString();
				weights = weightsbuffer.toString();

				// Sums count times weight, parsing the running total back from its string each
				// round. For counts 2 and 1 with weights 0.5 and 1.2: 0 + 2*0.5 = 1.0, then 1.0 +
				// 1*1.2 = 2.2, stored as "2.2".
				Object[] cartItemIdArray = itemidList.toArray();
				Object[] countsArray = itemCountList.toArray();
				Object[] weightsArray = weightsList.toArray();
				weight = "0";
				for (int i = 0; i < cartItemIdArray.length; i++) {
					weight = String.valueOf(Double.parseDouble(weight) + Double.parseDouble(countsArray[i] + "") * Double.parseDouble(weightsArray[i] + ""));

				}

			} else {
				// A null cart list also stops setup, again leaving cartItemId and counts unset.
				return;
			}

		}

	}

	@Override
	public void onClick(View v) {
		// Each row click forwards the full current state, so whichever picker opens receives every
		// selection made so far.
		int viewId = v.getId();
		if (viewId == R.id.delivert_address) {// 选择地址
			Intent intent_deliveryAddress = new Intent(MainApplication.getContext(), GetAddressActivity.class);
			intent_deliveryAddress.putExtra("json", json);
			intent_deliveryAddress.putExtra("tempPrice", tempprice);

			intent_deliveryAddress.putExtra("deliveryCount", deliveryCount);
			intent_deliveryAddress.putExtra("deliveryInfo_value", address);
			intent_deliveryAddress.putExtra("deliveryInfo", deliveryInfo);

			intent_deliveryAddress.putExtra("shippingMethodId", shippingMethodId);
			intent_deliveryAddress.putExtra("shippingMethodId_value", name);
			intent_deliveryAddress.putExtra("shippingMethodCount", shippingMethodCount);

			intent_deliveryAddress.putExtra("paymentMethodId", paymentMethodId);
			intent_deliveryAddress.putExtra("paymentMethodId_value", paymentName);
			intent_deliveryAddress.putExtra("paymentMethodIdCount", paymentMethodIdCount);

			startActivity(intent_deliveryAddress);
			// Closing this screen means it will not stay behind the picker.
			finish();

		} else if (viewId == R.id.delivery_method) {// 选择物流方式

			// The check reads the saved address label, not deliveryInfo, so a label saved in an
			// earlier visit also lets the shipping picker open.
			String isCheckAddress =SharePrefUtil.getString((MainApplication.getContext()), "receiptaddress", "");
			if(isCheckAddress==null || isCheckAddress.equals("")){
			
				Toast.makeText(MainApplication.getContext(), MainApplication.getContext().getString(R.string.please_choose_shipping_address), Toast.LENGTH_SHORT).show();
				
				
			}else{
			Intent intent_deliveryMethod = new Intent(MainApplication.getContext(), Delivery_MethodActivity.class);
			intent_deliveryMethod.putExtra("json", json);
			intent_deliveryMethod.putExtra("tempPrice", tempprice);
			intent_deliveryMethod.putExtra("deliveryCount", deliveryCount);
			intent_deliveryMethod.putExtra("deliveryInfo_value", address);
			intent_deliveryMethod.putExtra("deliveryInfo", deliveryInfo);

			intent_deliveryMethod.putExtra("shippingMethodId", shippingMethodId);
			intent_deliveryMethod.putExtra("shippingMethodId_value", name);
			intent_deliveryMethod.putExtra("shippingMethodCount", shippingMethodCount);

			intent_deliveryMethod.putExtra("paymentMethodId", paymentMethodId);
			intent_deliveryMethod.putExtra("paymentMethodId_value", paymentName);
			intent_deliveryMethod.putExtra("paymentMethodIdCount", paymentMethodIdCount);

			startActivity(intent_deliveryMethod);
			finish();}
		} else if (viewId == R.id.patment_method) {// 选择付款方式
			// The payment picker has no precondition and gets the same extras as the other two
			// pickers.
			Intent intent = new Intent(MainApplication.getContext(), Payment_MethodActivity.class);
			intent.putExtra("json", json);
			intent.putExtra("tempPrice", tempprice);
			intent.putExtra("deliveryCount", deliveryCount);
			intent.putExtra("deliveryInfo", deliveryInfo);
			intent.putExtra("deliveryInfo_value", address);
			intent.putExtra("shippingMethodId", shippingMethodId);
			intent.putExtra("shippingMethodId_value", name);
			intent.putExtra("shippingMethodCount", shippingMethodCount);
			intent.putExtra("paymentMethodId", paymentMethodId);
			intent.putExtra("paymentMethodId_value", paymentName);
			intent.putExtra("paymentMethodIdCount", paymentMethodIdCount);
			startActivity(intent);
			finish();
		} else if (viewId == R.id.information_place_order) {// 点击下单

			// The ids are checked in a fixed order (address, shipping, payment), and only the
			// first missing one is reported.
			if (deliveryInfo == null || deliveryInfo.equals("")) {
				Toast.makeText(MainApplication.getContext(), getString(R.string.please_Choose_shipping_address), Toast.LENGTH_SHORT).show();
			} else {
				if (shippingMethodId == null || shippingMethodId.equals("")) {
					Toast.makeText(MainApplication.getContext(),getString(R.string.Please_select_shipping_method), Toast.LENGTH_SHORT).show();
				} else {
					if (paymentMethodId == null || paymentMethodId.equals("")) {
						Toast.makeText(MainApplication.getContext(), getString(R.string.Please_select_payment_method), Toast.LENGTH_SHORT).show();
					} else {
						// The delivery check runs asynchronously. The three ids are saved right
						// after the request starts, whatever the check returns, and later visits
						// fall back to them.
						initRegionData(_site_key,curLanguage,deliveryInfo);
					SharePrefUtil.saveString((MainApplication.getContext()), "addressId", deliveryInfo);
					SharePrefUtil.saveString((MainApplication.getContext()), "wayId", shippingMethodId);
					SharePrefUtil.saveString((MainApplication.getContext()), "paymentId", paymentMethodId);
					
					}
				}
			}
		}
	}

	/**
	 * Posts the order through xUtils HttpUtils. It is reached only from parseRegionData after the
	 * address check returns status "1".
	 */
	private void initdata(String deliveryInfo, String shippingMethodId, String paymentMethodId, String userId,
			String _site_key, String curLanguage, String cartItemId, String counts) {
		String URL = "https://shop.example/interface/buildOrder.jspx";
		HttpUtils http = new HttpUtils();
		RequestParams postParams = new RequestParams();
		postParams.addBodyParameter("deliveryInfo", deliveryInfo);
		postParams.addBodyParameter("shippingMethodId", shippingMethodId);
		postParams.addBodyParameter("paymentMethodId", paymentMethodId);
		postParams.addBodyParameter("userId", userId);
		postParams.addBodyParameter("_site_key", _site_key);
		postParams.addBodyParameter("curLanguage", curLanguage);
		postParams.addBodyParameter("cartItemId", cartItemId);
		postParams.addBodyParameter("counts", counts);
		http.send(HttpRequest.HttpMethod.POST, URL, postParams, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				
				// An empty or null body counts as an access error; any other body goes to
				// parseData.
				if (result != null && result.length() > 0) {
					parseData(result);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.access_error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed request is only printed, so the user sees no message.
				System.out.println("hhh:" + msg);
			}
		});
	}

	private void parseData(String result) {
		// Bodies shorter than three characters are treated as a network anomaly; e.g. "{}" has
		// length 2.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			BookCreateOrderData createOrder;
			try {
				createOrder = gson.fromJson(result, BookCreateOrderData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}

			List<BookCreateOrderData.OrderData> orderlist = new ArrayList<BookCreateOrderData.OrderData>();
			// The new list is replaced by the parsed orderInformation list.
			orderlist = createOrder.orderInformation;

			if (orderlist != null && orderlist.size() > 0) {

				// Only the first entry's error field decides the outcome; any non-null value, even
				// an empty string, counts as failure.
				String error = orderlist.get(0).getError();
				if (error != null) {
					Toast.makeText(MainApplication.getContext(), MainApplication.getContext().getString(R.string.caeate_order_faild), Toast.LENGTH_SHORT).show();
				} else {
					orderId = createOrder.getOrderId();
					orderNumber = createOrder.getOrderNum();
					freightStr = createOrder.getFreight();// 运费
					payment = createOrder.getPaymentName();
					// The freight is shown here, but this screen finishes right after, once the
					// next screen starts.
					freight.setText("$" + freightStr);
					Intent intent = new Intent(getApplicationContext(), BooksOrderListActivity.class);
					intent.putExtra("orderId", orderId);
					intent.putExtra("orderNumber", orderNumber);
					// Forwards the raw price string, not the parsed float, and sends the freight
					// as a separate extra.
					intent.putExtra("total", tempprice);
					
					// The first cart item's title names the whole order.
					intent.putExtra("trade_name", shoppingCartData.get(0).getTitle());
					intent.putExtra("payment", payment);
					intent.putExtra("freightStr", freightStr);
					startActivity(intent);
					finish();
				}
			}

		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * 判断收货地址是否可用
	 */
	private void initRegionData(String _site_key,String curLanguage ,String deliveryInfo) {
		// Uses the loopj client through HttpClientUtils, while the order request uses xUtils. The
		// parameters shadow the fields of the same name.
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		String URL ="https://shop.example/interface/checkDelivery.jspx";
		params.put("deliveryInfo", deliveryInfo);
		params.put("_site_key", _site_key);
		params.put("curLanguage", curLanguage);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Only status 200 is parsed; any other success status shows an access error.
				if (statusCode == 200) {
					// The bytes are decoded with the platform default charset.
					String result = new String(response);
					parseRegionData(result);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.access_error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), getString(R.string.access_error), Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseRegionData(String result) {
		// Uses the same three-character minimum as parseData.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			BookRegion region;
			try {
				region = gson.fromJson(result, BookRegion.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			// Status "1" means the address can receive shipments. The order is then built from the
			// fields set in onCreate, not from the values passed to initRegionData.
			if (region.getStatus().equals("1")) {
				initdata(deliveryInfo, shippingMethodId, paymentMethodId, userId, _site_key,
						curLanguage, cartItemId, counts);
			} else {
				Toast.makeText(MainApplication.getContext(), MainApplication.getContext().getString(R.string.shipping_is_not_available_at_your_address), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}
}
