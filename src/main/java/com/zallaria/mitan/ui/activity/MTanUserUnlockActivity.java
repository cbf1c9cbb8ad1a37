/*
 * Shows a list of unlock items fetched from the server, and pays for the item the user taps.
 * onCreate wires the RecyclerView adapter, requests the list and initialises the JumPay SDK. The
 * init call uses the same app id string that later prefixes each pay id. Tapping an item sends its
 * fields to the server to create an order, and a non-blank order number from that reply goes to
 * JumPayPay. Both server requests need a logged-in user id from MTanUserAccountHelper; without one
 * they stop with a toast. The JumPayManager is held in a field and recycled in onDestroy.
 */
package com.zallaria.mitan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pro.jum.api.shell.JumPayManager;
import com.pro.jum.api.shell.OnInitJumPaySdkListener;
import com.pro.jum.api.shell.OnPaymentJumPaySdkListener;
import com.pro.jum.api.shell.PayInfo;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanUserPayInfoBean;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.adapter.BaseRecycleViewAdapter;
import com.zallaria.mitan.ui.adapter.MTanPayItemAdapter;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *用户解锁
*/
public class MTanUserUnlockActivity extends BaseMTanActivity implements View.OnClickListener{
	private TextView tvGoback   = null;
	private RecyclerView rvPayInfoList = null;
	private MTanPayItemAdapter payItemAdapter = null;
	/**
	 * Assigned in initJIANGLib during onCreate; goToJIANGPay returns silently while it is still
	 * null.
	 */
	private JumPayManager JIANGPAY = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mitan_ui_act_unlock);
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("解锁功能");
		
		tvGoback = (TextView)findViewById(R.id.tv_left);
		rvPayInfoList = (RecyclerView)findViewById(R.id.rv_payinfo);
	
		//设置适配器
		payItemAdapter = new MTanPayItemAdapter(this, null, new BaseRecycleViewAdapter.MTanBaseRecycleViewAdapterCB() {
			@Override
			public void onItemOPeration(View v, int operationCode, Map<String, Object> obj) {
				// Only operation code 100 with a non-null map starts an order. Each of the six
				// values is read by key and cast to String before being forwarded unchanged.
				if(operationCode == 100 && obj != null) {
					//点击了解锁选项且需要回传的参数不为空:执行下单
					String payid = (String) obj.get("payid");
					String payname = (String) obj.get("payname");
					String paydesp = (String) obj.get("paydesp");
					String payprice = (String) obj.get("payprice");
					String paymode = (String) obj.get("paymode");//支付方式
		            String paypipe = (String) obj.get("paypipe");//支付通道
					genOrderInfoWhileSelectPayItem(payid, payname, paydesp, payprice,paymode, paypipe);
				}
			}
		});
	    rvPayInfoList.setAdapter(payItemAdapter);
	    rvPayInfoList.setLayoutManager(new LinearLayoutManager(this));
	    
	    tvGoback.setOnClickListener(this);
	    
	    // The list request goes out before the SDK init. JIANGPAY is assigned synchronously inside
	    // initJIANGLib, so it is set before any tap can lead to goToJIANGPay.
	    getAppPayListInfo();//获取解锁清单
	    initJIANGLib();//初始化江支付
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the SDK through getInstance(this), the same accessor initJIANGLib uses.
		JumPayManager.getInstance(this).JumPayRecycle();//释放资源
	}
	
	//点击事件
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_left) {
			this.finish();
		}
	}
	
	//初始化
	private void initJIANGLib() {
		// The field is set before JumPayInit runs, so it stays non-null even if init later reports
		// initError. Both init outcomes are only logged.
		JIANGPAY = JumPayManager.getInstance(this);
		String appid ="AP9001";
		JIANGPAY.JumPayInit(appid, new OnInitJumPaySdkListener() {
			@Override
			public void initSuccess(String code, String msg) {
				//初始化成功
				LogUtils.log("JUMPAY initSuccess code:"+ code+",msg:"+ msg);
			}	
			@Override
			public void initError(String code, String msg) {
				//初始化失败
				LogUtils.log("JUMPAY initError code:"+ code+",msg:"+ msg);
			}
		});
	}
	
	//获取解锁清单
	private void getAppPayListInfo() {
		// Only the user id is checked; a blank phone number is still sent with the request.
		String userid = MTanUserAccountHelper.getInstance().getApp_userid();
		String phone = MTanUserAccountHelper.getInstance().getApp_phonenum();
		if (StringUtils.isBlank(userid)) {
			ToastUtils.showToast(this, "请先登录");
			return;
		}
		MTanHttpExecuter.getAppPayInfo(this, userid, phone, new PluginHttpListener() {
			@Override
			public void onCompleted(String recvStr, int eventCode, int mode) {
				LogUtils.log("getAppPayInfo -----recvStr: " + recvStr + " ----eventCode:"+ eventCode + "--- mode: "+ mode);
				String message = "";
				// Success needs eventCode 1 and a non-empty body. Any other case falls through to
				// the failure toast with an empty message.
				if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
					JSONObject js = PluginHttpProtocol.parseResponeToJson(recvStr);
					if (js != null) {
						int status = js.optInt("status");//基础码
						String msg = js.optString("msg");
						
						int result = js.optInt("result");//结果码
						// Both codes must be 0. optInt returns 0 for a missing key, so a reply
						// that lacks status and result is treated as success.
						if (status == 0 && result == 0) {
							// Stays null when "list" is missing or empty, and setBeanMapList then
							// receives null.
							List<MTanUserPayInfoBean> beanlst = null;
							
							JSONArray jsarr = js.optJSONArray("list");
							if (jsarr != null && jsarr.length() > 0) {
								// A JSONException on any element ends the loop, but the items
								// already parsed before it are kept.
								try {
									for (int i=0; i< jsarr.length(); i++) {
										JSONObject jsobj = jsarr.getJSONObject(i);
										MTanUserPayInfoBean infoObj = new MTanUserPayInfoBean();
										infoObj.setId(jsobj.optString("id"));
										infoObj.setName(jsobj.optString("name"));
										infoObj.setInfo(jsobj.optString("info"));
										infoObj.setPrice(jsobj.optString("price"));
										infoObj.setRemark(jsobj.optString("remark"));
										infoObj.setPaymode(jsobj.optString("paymode"));
										infoObj.setOrder(jsobj.optString("order"));
										infoObj.setPaypipe(jsobj.optString("paypipe"));
										
										//添加-数据解析完成
										if (beanlst == null) {
											beanlst = new ArrayList<>();//创建一个链表
										}
										beanlst.add(infoObj);//添加该数据
									}
								} catch(JSONException e) {
									e.printStackTrace();
								}
							}
							if (beanlst != null && payItemAdapter != null) {
								// Sorts the list in place and returns the same list, so the
								// reassignment keeps the same object.
								beanlst = sortByorderIndex(beanlst);//原地排序
							}
							//将有序数据交给适配器-重新更新整个列表
							payItemAdapter.setBeanMapList(beanlst);
							return;//函数返回
						} else {
							//将错误码转化成对应的描述
							String descStr = PluginHttpProtocol.parseResponseResultErrorCode(result);
							message = descStr;
						}
					} 
				}
				//失败进行提示-回传数据为空，json数据解析失败
				ToastUtils.showToast(MTanUserUnlockActivity.this, "获取列表失败 " + message);
			}
		});
	}
	
	//下单获取信息
	private void genOrderInfoWhileSelectPayItem(final String payid,final String payname, final String paydesp,final String payprice
			, final String paymode, final String paypipe) {
		String userid = MTanUserAccountHelper.getInstance().getApp_userid();
		String phone = MTanUserAccountHelper.getInstance().getApp_phonenum();
		if (StringUtils.isBlank(userid)) {
			ToastUtils.showToast(this, "请先登录");
			return;
		}
		// All six item fields are forwarded so the server can build an order for exactly that
		// item.
		MTanHttpExecuter.genPayItemOrderInfo(this, userid, phone,payid,payname,paydesp,payprice 
			,paymode,paypipe, new PluginHttpListener() {
			@Override
			public void onCompleted(String recvStr, int eventCode, int mode) {
				LogUtils.log("genPayItemOrderInfo -----recvStr: " + recvStr + " ----eventCode:"+ eventCode + "--- mode: "+ mode);
				String message = "";//消息体
				if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
					JSONObject js = PluginHttpProtocol.parseResponeToJson(recvStr);//解析得到 json对象
					if (js != null) {
						int status = js.optInt("status");//基础码
						String msg = js.optString("msg");
						
						int result = js.optInt("result");//结果码
						// A success reply with a blank payorder skips the payment and falls
						// through to the failure toast with an empty message.
						if (status == 0 && result == 0) {
							//成功
							String payorder = js.optString("payorder");//平台单号
							String paycbinfo = js.optString("paycbinfo");//回传信息
							if (StringUtils.isNotBlank(payorder)) {
								//获取订单成功
								goToJIANGPay(payname,paydesp,payprice,payorder,paycbinfo);
								return;
							}
						} else {
							//将错误码转化成对应的描述
							String descStr = PluginHttpProtocol.parseResponseResultErrorCode(result);
							message = descStr;
						}
					} 
				}
				//失败进行提示-回传数据为空，json数据解析失败，或平台单号为空
				ToastUtils.showToast(MTanUserUnlockActivity.this, "支付失败，请联系客服！ " + message);
			}
		});
	}
	
	//调用JIANG支付
	private void goToJIANGPay(String productNmae, String productDesp, String productPrice, String orderID,String cbInfo) {
		//跳转-执行支付操作
		if (StringUtils.isBlank(productPrice) || StringUtils.isBlank(orderID)) {
			return;
		}
		if (JIANGPAY == null) {
			return;
		}
		// Float.parseFloat throws NumberFormatException for a non-numeric price. A numeric price
		// is truncated toward zero: "12.8" gives paypoint 12, payid "AP900112" and product_price
		// "12".
		float orgPrice = Float.parseFloat(productPrice);
		int paypoint =  (int) orgPrice;
		
		PayInfo payInfo = new PayInfo();
		payInfo.setPayid("AP9001"+paypoint);             //支付id
		payInfo.setProduct_name(productNmae);       //商品名称
		payInfo.setProduct_price(String.valueOf(paypoint));     //商品单价
		payInfo.setProduct_desc(productDesp);   //商品描述
		payInfo.setCp_orderid(orderID);//平台单号
		payInfo.setCp_orderinfo(cbInfo);

		// Both payment callbacks log the SDK code and message and set result code 200; the
		// activity itself stays open.
		JIANGPAY.JumPayPay(payInfo, new OnPaymentJumPaySdkListener() {
			@Override
			public void paymentSuccess(String code, String msg) {
				//支付成功
				LogUtils.log("MTanUserUnlockActivity ---- paymentSuccess code:"+ code+",msg:"+ msg);
				MTanUserUnlockActivity.this.setResult(200);
			}	
			@Override
			public void paymentError(String code, String msg) {
				//支付失败
				LogUtils.log("MTanUserUnlockActivity ---- paymentError code:"+ code+",msg:"+ msg);
				MTanUserUnlockActivity.this.setResult(200);
			}
		});
	}
	
	//按order字段排序，数小的为头部
	private List<MTanUserPayInfoBean> sortByorderIndex(List<MTanUserPayInfoBean> oriList) {
		if (oriList != null) {
			// Sorts ascending by numeric order, so orders "3", "1", "2" come out as 1, 2, 3. A
			// null bean, a blank order or a non-integer order compares as equal to everything, and
			// Collections.sort is stable, so such items keep their relative positions.
			Collections.sort(oriList, new Comparator<MTanUserPayInfoBean>() {
				@Override
				public int compare(MTanUserPayInfoBean bean1, MTanUserPayInfoBean bean2) {
					int returnFlg = 0;
					if (bean1 != null && bean2 != null && StringUtils.isNotBlank(bean1.getOrder()) && StringUtils.isNotBlank(bean2.getOrder())) {
						String orderIndex1  = bean1.getOrder();//当前位置
						String orderIndex2 = bean2.getOrder();
						try {
							Integer order1 = Integer.parseInt(orderIndex1);
							Integer order2 = Integer.parseInt(orderIndex2);
							if (order1 < order2) {
								returnFlg = -1;
							} else if (order1 > order2){
								returnFlg = 1;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return returnFlg;
				}
			});
		}
		return oriList;
	}
}
