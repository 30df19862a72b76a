// Stand-in for the MM billing SDK: initialises at once and answers every order as unpaid.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cybelix.game.android.utils.Log;

import java.util.HashMap;

/**
 * Answers on the main looper, as the SDK calls back later rather than inside the request.
 * MMBillingPaySDK takes 102 and 104 as paid and 401 as cancelled; anything else is a failure.
 */
public class Purchase {
    private static final String TAG = "Purchase";

    private static final int INIT_OK = 100;
    private static final int BILL_FAILED = 400;
    private static final int QUERY_NOT_ORDERED = 404;

    private static Purchase sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAppId;

    public static synchronized Purchase getInstance() {
        if (sInstance == null) {
            sInstance = new Purchase();
        }
        return sInstance;
    }

    public static String getReason(int code) {
        switch (code) {
        case INIT_OK:
            return "init ok";
        case BILL_FAILED:
            return "order failed, not paid";
        case QUERY_NOT_ORDERED:
            return "not ordered";
        default:
            return "unknown code " + code;
        }
    }

    public void setAppInfo(String appId, String appKey) {
        mAppId = appId;
    }

    public void init(Context context, final OnPurchaseListener listener) {
        Log.d(TAG, "init for app %s", mAppId);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onInitFinish(INIT_OK);
            }
        });
    }

    /**
     * @return the trade id the order went under
     */
    public String order(Context context, String payCode, int count, String tradeId,
            final OnPurchaseListener listener) {
        Log.d(TAG, "order %s x%d, trade %s: not paid", payCode, count, tradeId);
        final HashMap<String, String> info = new HashMap<String, String>();
        info.put("Paycode", payCode);
        info.put("TradeID", tradeId);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onBillingFinish(BILL_FAILED, info);
            }
        });
        return tradeId;
    }

    public void query(Context context, String payCode, final OnPurchaseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryFinish(QUERY_NOT_ORDERED, new HashMap<String, String>());
            }
        });
    }

    /** Nothing is cached here: no order ever succeeds. */
    public void clearCache(Context context) {
        Log.d(TAG, "clearCache: nothing cached");
    }
}
