/*
 * Bridges native payment requests to the provider classes registered by PayOrderManager, calling
 * their static methods by reflection. Two SparseArrays keyed by provider id hold the login classes
 * and the payment classes, and lookups in them run on the UI thread. A purchase goes through
 * selectProvider, then a picker dialog, then payByProvider, then the class's onSDKPayment; results
 * return through PaymentNativeExports. Activity results reach this class because its static block
 * registers it with GameActivityBase when the class loads.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PaymentJavaExports {

    private static final String TAG = PaymentJavaExports.class.getSimpleName();

    // ////////////////////////////////////////////////////////////////////////////////////
    // 支付平台账号
    public static void addPaymentLoginListener(Integer platId, Class<?> clz) {
        if (mPaymentLoginListener == null) {
            mPaymentLoginListener = new SparseArray<Class<?>>();
        }
        mPaymentLoginListener.put(platId, clz);
    }

    public static void addPaymentImpleListener(Integer platId, Class<?> clz) {
        if (mPaymentImpleListener == null) {
            mPaymentImpleListener = new SparseArray<Class<?>>();
        }
        mPaymentImpleListener.put(platId, clz);
    }
    
    /**
     * Empties both registries but keeps the arrays, so later lookups find no ids rather than a
     * null array.
     */
    public static void clearPaymentListeners() {
    	if (mPaymentLoginListener != null)
    		mPaymentLoginListener.clear();
    	
    	if (mPaymentImpleListener != null)
    		mPaymentImpleListener.clear();
    }

    private static SparseArray<Class<?>> mPaymentLoginListener;
    private static SparseArray<Class<?>> mPaymentImpleListener;

    // ///////////////////////////////////////////////////////////////////////////////
    // 调整到JAVA计费流程
    public static void selectProvider(final int []providers, final BuyInfo buyInfo) {
    	Log.d(TAG, "OnAndroidGeneralPayOrder payOrders:" + providers);
    	final Activity activity = GameActivityBase.getInstance();
    	
    	Runnable uiRunnable = new Runnable() {
			@Override
			public void run() {
				showProviderSelectView(activity, providers, buyInfo);
			}
		};
		
		UIThread.run(uiRunnable);
    }

    /**
     * Item i in the dialog stands for providers[i], so the click index maps straight back to the
     * id. The selection is reported to native code before the payment starts.
     */
    private static void showProviderSelectView(final Activity context, final int[] providers, final BuyInfo buyInfo) {
        String[] names = new String[providers.length];
        for (int i = 0; i < providers.length; ++i) {
            names[i] = getProviderName(providers[i]);
        }
        new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PaymentNativeExports.onProviderSelectedSafe(providers[which]);
                payByProvider(providers[which], buyInfo);
            }
        }).show();
    }

    /**
     * The provider's constant name in PayOrderManager without its prefix ("MMBilling" for 6), or
     * the id itself when no constant names it.
     */
    private static String getProviderName(int provider) {
        for (Field field : PayOrderManager.class.getFields()) {
            String name = field.getName();
            try {
                // The prefix match ignores case, so Payorder_XiaomiPay gives "XiaomiPay".
                // Result-code constants are skipped, and 9 is the length of the prefix.
                if (name.regionMatches(true, 0, "PayOrder_", 0, 9) && !name.startsWith("PayOrder_Result")
                        && field.getInt(null) == provider) {
                    return name.substring(9);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return String.valueOf(provider);
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // 账号
    public static void onPlatformLogin(final int provider) {
        Log.d(TAG, "onSDKLogin" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKLogin");
    }

    public static void onPlatformSwitch(final int provider) {
        Log.d(TAG, "onSDKSwitch" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKSwitch");
    }
    
    public static void onPlatformCommunity(final int provider) {
        Log.d(TAG, "onSDKCommunity" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKCommunity");
    }

    public static void onPlatformLogout(final int provider) {
        Log.d(TAG, "onSDKLogout" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKLogout");
    }

    /**
     * On the UI thread, finds the login class registered for the id and invokes its static method
     * of the given name with (int, Activity). Reflection errors are only printed.
     */
    private static void onPlatformAccountMethod(final int provider, final String methodStr) {
        UIThread.run(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "payment account provider:" + String.valueOf(provider) + "method:" + methodStr);
		        try {
		        	for (int i = 0; i < mPaymentLoginListener.size(); ++i) {
		        		if (mPaymentLoginListener.keyAt(i) == provider) {
		        			Class<?> clz = mPaymentLoginListener.valueAt(i);
		        			Class<?>[] paramTypes = new Class<?>[] { int.class, Activity.class };
				            Method accountMethod = clz.getMethod(methodStr, paramTypes);
				            accountMethod.invoke(null, provider, GameActivityBase.getInstance());
				            break;
		        		}
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

    }
    
    /**
     * Id 0 is refused at once; any other id is handled 100 ms later on the UI thread.
     */
    public static void payByProvider(final int provider, final BuyInfo buyInfo) {
        Log.d(TAG, "payByProvider:" + provider);
        if (provider == PayOrderManager.Provider_Not_Selected) {
            android.util.Log.e(TAG, "payByOrder failed because provider is: Provider_Not_Selected");
            return;
        }
        
        Runnable uiRunnable = new Runnable() {
			@Override
			public void run() {
		        // Recorded before the SDK call, so a result that arrives later can find the
		        // pending message.
		        PayOrderManager.pendingSecurityVerify(provider, buyInfo);
		        try {
		        	for (int i = 0; i < mPaymentImpleListener.size(); ++i) {
		        		if (mPaymentImpleListener.keyAt(i) == provider) {
		        			Class<?> clz = mPaymentImpleListener.valueAt(i);
		        			
		        			Class<?>[] paramTypes = new Class<?>[] { Activity.class, int.class, BuyInfo.class };
				            Method onSDKPay = clz.getMethod("onSDKPayment", paramTypes);
				            Activity activity = GameActivityBase.getInstance();
				            // The class must declare a static onSDKPayment(Activity, int,
				            // BuyInfo).
				            onSDKPay.invoke(null, activity, provider, buyInfo);
						
				            break;
		        		}
		        	}
				} catch (Exception e) {
					e.printStackTrace();
					// A reflection or SDK exception is reported to native code as
					// PayOrder_Result_Failed.
					PaymentNativeExports.onPayFinishedSafe(provider, PayOrderManager.PayOrder_Result_Failed);
				}
			}
        };
        
        //延迟100ms启动支付
        UIThread.runDelayed(uiRunnable, 100);
    }

    public static int[] getDeviceSupportedProviders() {
        return PayOrderManager.getSupportedProviders();
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // 回调
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are matched against provider ids, so a payment class receives only the
        // results whose request code equals its id. Returns true once a class has handled the
        // result; if that handler throws, the error is printed and false is returned.
        for (int i = 0; mPaymentImpleListener != null && i < mPaymentImpleListener.size(); ++i) {
        	if (mPaymentImpleListener.keyAt(i) == requestCode) {
        		try {
        			Class<?> clz = mPaymentImpleListener.valueAt(i);
        			
        			Class<?>[] paramTypes = new Class<?>[] { int.class, int.class, Intent.class };
		            Method onActivityResult = clz.getMethod("onActivityResult", paramTypes);
		            onActivityResult.invoke(null, requestCode, resultCode, data);
		            return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }

        return false;
    }
    
    // /////////////////////////////////////////////////////////////////////////////
    // 扩展协议
    public static String getPaymentExtendStr(int provider) {
    	return PayOrderManager.getPaymentExtendStr(provider);
    }
    
    public static int getPaymentLoginProvider() {
    	return CommonSettings.getSharedInstance().getPaymentLoginProvider();
    }

    static {
        // Runs once, when the class is first used; from then on, activity results reach
        // onActivityResult.
        GameActivityBase.addActivityResultListener(PaymentJavaExports.class);
    }
}
