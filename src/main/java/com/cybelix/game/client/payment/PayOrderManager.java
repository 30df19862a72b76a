/*
 * Holds the numeric ids for payment providers and the result codes, and turns the provider lists
 * in CommonSettings into registered implementation classes. configPaymentSetup clears the
 * registries in PaymentJavaExports. It then registers the login class and each listed SMS and
 * third-party payment class, and ends by calling initPaymentSDK. getSupportedProviders filters the
 * same lists against the current SIM. pendingSecurityVerify and paymentSecurityVerify share the
 * static pendingVerify: the first prepares an SMS from the order id before a payment starts, and
 * the second sends it only when that provider reports a pending success.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.AppUtils;
import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.GameActivityBase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class PayOrderManager {
	
	/**
	 * Provider ids shared with native code. Ids 100 to 106 all map to the Diandian class in
	 * getPaymentClassName, and they are registered with it whenever id 1 is listed. Each
	 * constant's name, without its prefix, becomes its label in the provider picker.
	 */
	public final static int
		PayOrder_Dpay_AliPay = 100,
		PayOrder_Dpay_TenPay = 101,
		PayOrder_Dpay_PhCard = 102,
		PayOrder_Dpay_GCard = 103,
		PayOrder_Dpay_CreditCard = 104,
		PayOrder_Dpay_CashCard = 105,
		PayOrder_Dpay_DefPay = 106,
		PayOrder_Diandian = 1,      //点点先
		PayOrder_NdStore = 2,       //ND商店
		PayOrder_MMBilling = 6,     //移动支付
		PayOrder_CTEStore = 7,      //电信9800
		PayOrder_MMSMSBilling = 12,  //移动支付-短信
		PayOrder_QIHUBilling = 13,  //360支付
		PayOrder_G3Billing = 14,    //G3支付
		PayOrder_LenovoStore = 15,  //联想商店
		PayOrder_UniPay = 16,      //联通支付
		PayOrder_BaiduStore = 17,     //百度手机助手支付
		Payorder_XiaomiPay = 18,  //小米支付
		PayOrder_WPay = 93;
		
	public final static int PayOrder_UniconStore	= 10;	//联通WO+
	
	/**
	 * A result value keeps flags in the top byte and a status in the low 24 bits. For example,
	 * PendingOK is 1<<24 | 0 = 16777216: masking it with StatusMask gives OK, and masking it with
	 * FlagMask gives Pending.
	 */
	public final static int PayOrder_Result_FlagMask		= 0xFF<<24;
	public final static int PayOrder_Result_StatusMask		= 0x00FFFFFF;
	public final static int PayOrder_Result_Pending			= 1<<24;
	/**
	 * The OK constant is declared later, so it is qualified with the class name here; both are
	 * compile-time constants.
	 */
	public final static int PayOrder_Result_PendingOK		= PayOrderManager.PayOrder_Result_OK|PayOrder_Result_Pending;
	public final static int PayOrder_Result_OK			=  0;
	public final static int PayOrder_Result_Failed		=  1;
	public final static int PayOrder_Result_Cancelled	=  2;
	public final static int PayOrder_Result_Unspecified	=  3;


    /**
     * Sentinel ids that are skipped whenever the configured provider lists are parsed.
     */
    public final static int Provider_Not_Selected = 0;
    public final static int Provider_InvalidPlatform = -1;

    /**
     * Configured provider lists are '|'-separated ids such as "6| 13"; each entry is trimmed
     * before it is parsed.
     */
    static final Pattern PRODUCT_ID_SPLITTER = Pattern.compile("\\|");
    static final Pattern ORDER_ID_SPLITTER = Pattern.compile(":");
    
    /**
     * Set by pendingSecurityVerify and consumed by paymentSecurityVerify. It holds at most one
     * message, so a later payment with a usable order id replaces an earlier unsent one.
     */
    static stVerifyContent pendingVerify = null;//等待安全验证的消息
    
    static boolean USE_LAN_IP = false;
    
    /**
     * Both lookups return null for an id that has no entry in PAYORDER_CONFIGS.
     */
    public static final String getCallbackServer(int paymentId) {
    	PayOrderConfig config = PAYORDER_CONFIGS.get(paymentId);
    	return config != null ? config.callbackAddress : null;
    }

    public static final String getNotifyServer(int paymentId) {
        PayOrderConfig config = PAYORDER_CONFIGS.get(paymentId);
        return config != null ? config.notifyAddress : null;
    }

    /**
     * Only ids 13 and 18 have a login class; any other id yields null, which callers treat as no
     * login support.
     */
    private static final String getLoginClassName(int provider) {
        String classname = null;

            switch (provider) {
            case PayOrder_QIHUBilling:
            	classname = "com.cybelix.game.client.payment.login.QihuUserLogin";
            	break;
            case Payorder_XiaomiPay:
                classname = "com.cybelix.game.client.payment.login.XiaomiLogin";
                break;
            }
        return classname;
    }

    /**
     * Maps a provider id to the class name used for reflection. An id with no case here, such as
     * 12 or 2, yields null.
     */
    private static final String getPaymentClassName(int provider) {
        String classname = null;

            switch (provider) {
            case PayOrder_QIHUBilling:
            	classname = "com.cybelix.game.client.payment.QihuPaySDK";
                break;
            case PayOrder_CTEStore:
                classname = "com.cybelix.game.client.payment.CTEStorePaySDK";
                break;
            case PayOrder_MMBilling:
                classname = "com.cybelix.game.client.payment.MMBillingPaySDK";
                break;
            case PayOrder_UniPay:
                classname = "com.cybelix.game.client.payment.UniPaySDK";
                break;
            case PayOrder_Diandian:
            case PayOrder_Dpay_AliPay:
            case PayOrder_Dpay_TenPay:
            case PayOrder_Dpay_PhCard:
            case PayOrder_Dpay_GCard:
            case PayOrder_Dpay_CreditCard:
            case PayOrder_Dpay_CashCard:
            case PayOrder_Dpay_DefPay:
                classname = "com.cybelix.game.client.payment.DiandianPaySDK";
                break;
            case PayOrder_WPay:
            	classname = "com.cybelix.game.client.payment.WiiPaySDK";
            	break;
            case Payorder_XiaomiPay:
                classname = "com.cybelix.game.client.payment.XiaomiPaySDK";
            	break;	            	
            }


        return classname;
    }
    
    /**
     * Must run before any payment or account call, because PaymentJavaExports looks up classes
     * only in the registries filled here. Calling it again rebuilds them from the current
     * settings.
     */
    public static void configPaymentSetup() {
        PaymentJavaExports.clearPaymentListeners();
        
        int paymentLoginProvider = CommonSettings.getSharedInstance().getPaymentLoginProvider();
        String paymentLoginClassName = getLoginClassName(paymentLoginProvider);
        Class<?> clazz;
        try {
            // A failure in Class.forName is caught, so a missing login class leaves login
            // unregistered while payment setup continues.
            if (!TextUtils.isEmpty(paymentLoginClassName)) {
				clazz = Class.forName(paymentLoginClassName);
				PaymentJavaExports.addPaymentLoginListener(paymentLoginProvider, clazz);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        String smsProvidersStr = CommonSettings.getSharedInstance().getPaymentSMSProviders();
        if (!TextUtils.isEmpty(smsProvidersStr)) {
        	String[] smsProviders = PRODUCT_ID_SPLITTER.split(smsProvidersStr);
        	// The try wraps the whole loop, so the first entry that fails to parse or to load
        	// (Class.forName also throws on a null name) stops registration of every later entry
        	// in this list.
        	try {
				for (String s : smsProviders) {
					int provider = Integer.parseInt(s.trim());
					
					if (provider != Provider_Not_Selected && provider != Provider_InvalidPlatform) {
						clazz = Class.forName(getPaymentClassName(provider));
						PaymentJavaExports.addPaymentImpleListener(provider, clazz);
					}
				}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        
        String thirdPayProvider = CommonSettings.getSharedInstance().getPaymentThirdProviders();
        if (!TextUtils.isEmpty(thirdPayProvider)) {
        	String[] thirdPayProviders = PRODUCT_ID_SPLITTER.split(thirdPayProvider);
        	try {
				for (String s : thirdPayProviders) {
					int provider = Integer.parseInt(s.trim());
					
					if (provider != Provider_Not_Selected && provider != Provider_InvalidPlatform) {
						clazz = Class.forName(getPaymentClassName(provider));
						PaymentJavaExports.addPaymentImpleListener(provider, clazz);
		            	//添加迅联的class
		            	if (provider == PayOrder_Diandian) {
		                    PaymentJavaExports.addPaymentImpleListener(PayOrder_Dpay_AliPay, clazz);
		                    PaymentJavaExports.addPaymentImpleListener(PayOrder_Dpay_TenPay, clazz);
		                    PaymentJavaExports.addPaymentImpleListener(PayOrder_Dpay_PhCard, clazz);
		                    PaymentJavaExports.addPaymentImpleListener(PayOrder_Dpay_GCard, clazz);
		                    PaymentJavaExports.addPaymentImpleListener(PayOrder_Dpay_CreditCard, clazz);
		                    PaymentJavaExports.addPaymentImpleListener(PayOrder_Dpay_CashCard, clazz);
		                    PaymentJavaExports.addPaymentImpleListener(PayOrder_Dpay_DefPay, clazz);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // Init runs last, after both registries are filled.
        initPaymentSDK();
    }
    
    /**
     * The init-provider setting selects a login class, and only ids 13 and 18 qualify. That
     * class's onSDKInit(int, Activity) is invoked with the provider id and the current game
     * activity; any other id does nothing.
     */
    private static void initPaymentSDK() {
        int paymentInitProvider = CommonSettings.getSharedInstance().getPaymentNeedInitProvider();
        String paymentInitClassName = null;

        //根据支付提供商id获取支付提供商的className
        switch(paymentInitProvider) {
        case PayOrder_QIHUBilling:
            paymentInitClassName = getLoginClassName(paymentInitProvider);
        	break;
        case Payorder_XiaomiPay:
            paymentInitClassName = getLoginClassName(paymentInitProvider);
        	break;
        }
        
        //调用支付提供商的onSDKInit方法
        if(!TextUtils.isEmpty(paymentInitClassName)) {
            Class<?> clazz;
            Class<?>[] paramTypes = new Class<?>[] { int.class, Activity.class };
            try {
				clazz = Class.forName(paymentInitClassName);
	            // Invoking with a null receiver requires onSDKInit to be static; any reflection
	            // error is only printed.
	            Method initMethod = clazz.getMethod("onSDKInit", paramTypes);   	
	            initMethod.invoke(null, paymentInitProvider, GameActivityBase.getInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

    }
    
    /**
     * Carrier SMS ids 6, 7 and 16 are kept only when the SIM belongs to the matching carrier;
     * other SMS ids pass as listed, except the sentinels 0 and -1. A parse error keeps the entries
     * before it. An id present in both lists appears twice.
     */
    public static final int[]  getSupportedProviders() {
        ArrayList<Integer> providers = new ArrayList<Integer>();
        
        String smsProvidersStr = CommonSettings.getSharedInstance().getPaymentSMSProviders();
        if (!TextUtils.isEmpty(smsProvidersStr)) {
        	String[] smsProviders = PRODUCT_ID_SPLITTER.split(smsProvidersStr);
        	try {
				for (String s : smsProviders) {
					int provider = Integer.parseInt(s.trim());
					if (provider == PayOrder_MMBilling) {    //如果支付渠道是移动支付
						if (AppUtils.isChinaMobile()) {  //如果用户是移动的SIM卡用户
							providers.add(PayOrder_MMBilling);
						}
					} else if (provider == PayOrder_CTEStore) {
						if (AppUtils.isChinaTelcom()) {
							providers.add(PayOrder_CTEStore);
						}
					} else if (provider == PayOrder_UniPay) {
						if (AppUtils.isChinaUnicon()) {
							providers.add(PayOrder_UniPay);
						}
					} else if (provider != Provider_Not_Selected && provider != Provider_InvalidPlatform) {
						providers.add(provider);
					}
				}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        
        String thirdPayProvider = CommonSettings.getSharedInstance().getPaymentThirdProviders();
        if (!TextUtils.isEmpty(thirdPayProvider)) {
        	String[] thirdPayProviders = PRODUCT_ID_SPLITTER.split(thirdPayProvider);
        	try {
				for (String s : thirdPayProviders) {
					int provider = Integer.parseInt(s.trim());
					
					if (provider != Provider_Not_Selected && provider != Provider_InvalidPlatform) {
						providers.add(provider);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // Copies the list in order into a primitive array, with the SMS ids first and the
        // third-party ids after them.
        int[] supportedProvider = new int[providers.size()];
        for (int i = 0; i < providers.size(); ++i)
        	supportedProvider[i] = providers.get(i);
        
        return supportedProvider;
    }
    
    /**
     * Example: for id 16 with extend string "abc" and API version 3, the result is "abc|#ver:3".
     * For any other id, or when the extend string is empty, it is "ver:3".
     */
    public static String getPaymentExtendStr(int provider) {
        String value = null;
        switch(provider) {
        	case PayOrder_UniPay:
        		value = UniPaySDK.getExtendStr();
        		break;
        }
        
        int version = CommonSettings.getSharedInstance().getPaymentAPIVersion();

        if (TextUtils.isEmpty(value)) {
        	value = String.format("ver:%d", version);
        } else {
        	value = String.format("%s|#ver:%d", value, version);
        }
        
        return value;
    }
    
    /**
     * The message waiting to be sent: the target number, the SMS text, and the provider whose
     * result releases it.
     */
    private static class stVerifyContent {
    	public String number;
    	public String msg;
    	public int provider;
    }
    
    /**
     * Called on the UI thread by payByProvider, just before the provider's payment method runs.
     */
    public static void pendingSecurityVerify(int provider, BuyInfo buyInfo) {
    	//Order id 使用:符号分割关键信息
    	//orderId最前方的是游戏生成的订单号，最后是需要发送验证短信的目标号码信息
        String[] productInfo = buyInfo.getOrderId().split(":");
        // An order id with fewer than two parts leaves pendingVerify untouched. For "A:B:C", the
        // product id is "A" and the number is "C"; the middle parts are ignored. String.split
        // drops trailing empty parts, so "A:" has only one part.
        if (productInfo.length >= 2) {
        	String productId = productInfo[0];
        	String number = productInfo[productInfo.length - 1];
        	
        	pendingVerify = new stVerifyContent();
        	pendingVerify.number = number;
        	pendingVerify.provider = provider;
        	// The text is P.S#appId#playerId#productId, for example "P.S#app#42#A" for player 42,
        	// followed by the app-named notice added below.
        	pendingVerify.msg = String.format("P.S#%s#%d#%s", CommonSettings.getSharedInstance().getPaymentNotifyAppId(), buyInfo.getPlayerId(),productId);
        	
            Context context = AppConfig.getInstance().getAppContext();
            String appName = AppUtils.getAppName(context);
            String tip = String.format(":本条为%s安全支付验证短信，不会产生任何额外费用。", appName);
            pendingVerify.msg += tip;
        }        
    }
    
    /**
     * Called on the UI thread by PaymentNativeExports for every finished payment. A result from a
     * different provider leaves the message waiting.
     */
    public static void paymentSecurityVerify(int provider, int result) {
    	if (pendingVerify == null || pendingVerify.provider != provider) {
    		return;
    	}
    	
    	// Only an exact PendingOK sends the SMS. Plain OK, Failed or Cancelled, or Pending
    	// combined with any other status, all drop it.
    	if (result == PayOrder_Result_PendingOK) {
            Context context = AppConfig.getInstance().getAppContext();
    		AppUtils.sendSMS(context, 1, pendingVerify.number, pendingVerify.msg);
    	}
    	
    	// Cleared after any result from the matching provider, so the message is sent at most
    	// once.
    	pendingVerify = null;
    }
    
    /**
     * An immutable pair of server addresses for one provider id.
     */
    static final class PayOrderConfig {
    	public final String callbackAddress;
    	public final String notifyAddress;
    	
    	PayOrderConfig(String callback, String notify) {
    		callbackAddress = callback;
    		notifyAddress = notify;
    	}
    }
    
    /**
     * Keyed by provider id; getCallbackServer and getNotifyServer read from it.
     */
    final static SparseArray<PayOrderConfig> PAYORDER_CONFIGS = new SparseArray<PayOrderConfig>();
}
