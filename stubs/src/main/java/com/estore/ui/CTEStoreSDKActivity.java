// Stand-in for the CTEStore billing SDK's pay screen: finishes at once with the order unpaid.
package com.estore.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cybelix.game.android.utils.Log;

public class CTEStoreSDKActivity extends Activity {
    /** CTEStorePaySDK reads "resultCode": 0 is paid, 3 cancelled, any other value failed. */
    private static final int RESULT_PAY_FAILED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CTEStoreSDKActivity", "request %s, price %s: not paid",
                getIntent().getStringExtra("requestId"), getIntent().getStringExtra("price"));
        Intent data = new Intent();
        data.putExtra("resultCode", RESULT_PAY_FAILED);
        setResult(RESULT_OK, data);
        finish();
    }
}
