/*
 * Bridges web-view calls to the Alipay SDK's pay and auth tasks: each jsmethod_ entry reads its
 * arguments from its UZModuleContext, runs the blocking SDK call on a new thread and answers
 * through that context. jsmethod_config must succeed before jsmethod_pay, because pay builds and
 * signs the order from the mAppId and mRsaPriKey that config stores. Auth strings are built and
 * signed the same way via OrderInfoUtil2_0, but with a key taken from the arguments or
 * getSecureValue. handlePayResult parses the raw SDK strings and picks its branch by RQF_PAY or
 * RQF_LOGIN.
 */
package com.dorrobex.alipayplus;

import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Map;

import org.json.JSONObject;

public class UzAliPayPlus extends UZModule {

	/**
	 * Written only by a successful jsmethod_config and read later on worker threads, so it stays
	 * null until config has run.
	 */
	private String mAppId;
	/**
	 * Used by jsmethod_pay only; getAuthInfo never reads it.
	 */
	private String mRsaPriKey;
	
	/**
	 * Any other value passed to handlePayResult falls through its switch and sends no callback.
	 */
	private final static int RQF_PAY = 1;
	private final static int RQF_LOGIN = 2;

	public UzAliPayPlus(UZWebView webView) {
		super(webView);
	}
	
	/**
	 * Hands orderInfo to the SDK as given, so unlike jsmethod_pay it neither needs config nor
	 * signs anything.
	 */
	public void jsmethod_payOrder(final UZModuleContext moduleContext) {
		final String payInfo = moduleContext.optString("orderInfo");
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(mContext);
				String result = alipay.pay(payInfo, true);
				handlePayResult(moduleContext, RQF_PAY, result);
			}
		};
		// pay returns only when the flow ends, so it runs off the caller's thread, and the
		// callback fires from this worker thread.
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * config: { appId: "支付宝分配给开发者的应用ID", rsaPriKey: "商户私钥，pkcs8格式的" }
	 */
	public void jsmethod_config(final UZModuleContext moduleContext) {
		String appId = moduleContext.optString("appId");
		String rsaPriKey = moduleContext.optString("rsaPriKey");

		// An argument wins; getSecureValue is consulted only when the argument is null or empty.
		if (appId == null || appId.isEmpty()) {
			appId = getSecureValue("aliPayPlus_appId");
		}

		if (rsaPriKey == null || rsaPriKey.isEmpty()) {
			rsaPriKey = getSecureValue("aliPayPlus_rsaPriKey");
		}
		
		// Both missing-value cases report code 1, and the stored fields keep their previous
		// values.
		if (appId == null || appId.isEmpty()) {
			configCallBack(moduleContext, false, 1);
			return;
		}
		
		if (rsaPriKey == null || rsaPriKey.isEmpty()) {
			configCallBack(moduleContext, false, 1);
			return;
		}
		this.mAppId = appId;
		this.mRsaPriKey = rsaPriKey;
		
		configCallBack(moduleContext, true, 0);
	}
	
	/**
	 * orderInfo: { subject: "商品的标题/交易标题/订单标题/订单关键字等", 
	 * 				  body: "对一笔交易的具体描述信息。如果是多种商品，请将商品描述字符串累加传给body。",
	 * 				  amount: "订单总金额",
	 * 				  tradeNO: "订单ID" 
	 * 				}
	 */
	public void jsmethod_pay(final UZModuleContext moduleContext) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(mContext);
				String result = alipay.pay(getOrderInfo(moduleContext), true);
				handlePayResult(moduleContext, RQF_PAY, result);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	public void jsmethod_auth(final UZModuleContext moduleContext) {
		Runnable authRunnable = new Runnable() {
			@Override
			public void run() {
				AuthTask authTask = new AuthTask(mContext);
				String result = authTask.auth(getAuthInfo(moduleContext), true);
				handlePayResult(moduleContext, RQF_LOGIN, result);
			}
		};
		Thread authThread = new Thread(authRunnable);
		authThread.start();
	}

	public void jsmethod_authDirect(final UZModuleContext moduleContext) {
		// Passed to authV2 as given; nothing is built or signed here, unlike jsmethod_auth.
		final String authInfoStr = moduleContext.optString("authInfoStr","");
		Runnable authV2Runnable = new Runnable() {
			@Override
			public void run() {
				AuthTask authTask = new AuthTask(mContext);
				Map<String, String> result = authTask.authV2(authInfoStr, true);
				handlePayResultV2(moduleContext, result);
			}
		};
		Thread authThread = new Thread(authV2Runnable);
		authThread.start();
	}

	private void handlePayResultV2(UZModuleContext jsCallback, Map<String, String> result) {
		AuthResult authResult = new AuthResult(result, true);
		String resultStatus = authResult.getResultStatus();
		String resultStr = authResult.getResult();
		String memo = authResult.getMemo();
		callbackToJsWithResult(jsCallback,resultStatus, memo,resultStr.toString());
	}

	private void callbackToJsWithResult(UZModuleContext jsCallback,Object code, String msg,String result) {
		JSONObject json = new JSONObject();
		// A failed put is only logged; success still fires with the fields already set.
		try {
			json.put("resultStatus", code);
			json.put("result", result);
			json.put("memo", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		jsCallback.success(json, true);
	}

	private String getOrderInfo(UZModuleContext moduleContext) {
		// 商品名称
		String subject = moduleContext.optString("subject");
		// 商品详情
		String body = moduleContext.optString("body");
		// 商品金额
		String amount = moduleContext.optString("amount");
		// 订单ID
		String tradeNO = moduleContext.optString("tradeNO");
		Map<String, String> keyValues = OrderInfoUtil2_0.buildOrderParamMap(mAppId,
                subject, body, amount, tradeNO);

        // The parameter string and the signature both come from the same keyValues map and are
        // joined with "&".
        String orderParam = OrderInfoUtil2_0.buildOrderParam(keyValues);

        String sign = OrderInfoUtil2_0.getSign(keyValues, mRsaPriKey);

        return orderParam + "&" + sign;
		
	}

	private String getAuthInfo(UZModuleContext moduleContext) {
		String appId = moduleContext.optString("appId");
		// Uses mAppId only when the argument is empty and config has run; targetId has no
		// fallback.
		if ((appId == null || appId.isEmpty()) && mAppId != null) {
			appId = mAppId;
		}
		String pid = moduleContext.optString("partner");
		if (pid == null || pid.isEmpty()) {
			pid = getSecureValue("aliPayPlus_partner");
		}
		String targetId = moduleContext.optString("targetId");
		String privateKey = moduleContext.optString("rsaPriKey");
		if (privateKey == null || privateKey.isEmpty()) {
			privateKey = getSecureValue("aliPayPlus_rsaPriKey");
		}
		
		Map<String, String> keyValues = OrderInfoUtil2_0.buildAuthInfoMap(pid, appId, targetId);

		String info = OrderInfoUtil2_0.buildOrderParam(keyValues);

		String sign = OrderInfoUtil2_0.getSign(keyValues, privateKey);

		return info + "&" + sign;
	}

	private void configCallBack(UZModuleContext moduleContext, boolean status, int code) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", status);
			// Failure sends {status:false} plus a separate err object that holds code.
			if (status) {
				moduleContext.success(ret, true);
			} else {
				err.put("code", code);
				moduleContext.error(ret, err, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	private void handlePayResult(UZModuleContext jsCallback,int opration, String payResult) {
		switch (opration) {
		case RQF_PAY:
			try {
				// Braces are stripped from resultStatus, e.g. "{9000}" becomes "9000", and only
				// that value is returned as code; an exception anywhere here drops the callback.
				JSONObject resultJson = Result.string2JSON(payResult, ";");
				String resultStatusStr = resultJson.optString("resultStatus");
				if (!TextUtils.isEmpty(resultStatusStr)){
					resultStatusStr = resultStatusStr.replace("{", "").replace("}", "");
				}
				JSONObject result = new JSONObject();
				result.put("code",resultStatusStr);
				jsCallback.success(result, false);
			} catch (Exception e) {
			}
			break;
		case RQF_LOGIN:
			// 解析 auth code
			String resultInfo = "";
			String resultStatus = "";
			String memo = "";
			try {
				JSONObject resultJson = Result.string2JSON(payResult, ";");
				resultStatus = resultJson.optString("resultStatus");
				if (!TextUtils.isEmpty(resultStatus)){
					resultStatus = resultStatus.replace("{", "").replace("}", "");
				}
				resultInfo = resultJson.optString("result");
				// Drops the first and last character, e.g. "{abc}" gives "abc"; with fewer than
				// two characters substring throws, the catch logs it, resultInfo stays unstripped
				// and memo stays empty.
				resultInfo = resultInfo.substring(1, resultInfo.length()-1);
				memo = resultJson.optString("memo");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside the try, so the login branch always answers, with empty strings for any
			// field not reached.
			callBackLogin(jsCallback,resultStatus,resultInfo,memo);
			break;
		}
	}

	private void callBackLogin(UZModuleContext jsCallback,String code, String result,String memo){
		try {
			JSONObject json = new JSONObject();
			json.put("resultStatus", code);
			json.put("result", result);
			json.put("memo", memo);
			jsCallback.success(json, false);
		} catch (Exception e) {
		}
	}

	/**
	 * 安全支付服务所返回的信息
	 */
	private void callbackToJs(UZModuleContext jsCallback, Object code, Object msg) {
		JSONObject json = new JSONObject();
		try {
			// status is true only for the String "9000": equals also compares type, so an Integer
			// 9000 gives false.
			if (code.equals("9000")) {
				json.put("status", true);
			} else {
				json.put("status", false);
			}
			json.put("code", code);
			json.put("statusMessage", msg);
			json.put("statusCode", code);
		} catch (Exception e) {
		}
		jsCallback.success(json, true);

	}

}
