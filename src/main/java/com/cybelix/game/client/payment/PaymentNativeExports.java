/*
 * Hands payment events back to native code on the Cocos2d-x GL thread. Payment and login results
 * first wait 100 ms on the UI thread, then queue the native call with queueEvent. A payment result
 * also settles any pending verification SMS during that UI-thread step. A provider selection is
 * queued directly, so all three native methods are called only from queued GL events.
 */
package com.cybelix.game.client.payment;

import android.os.Bundle;
import android.util.Log;

import com.cybelix.game.android.utils.UIThread;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PaymentNativeExports {
	
	// //////////////////////////////////////////////////////////////////////////
    public static void onPayFinishedSafe(final int provider, final int result) {
    	// Passes Bundle.EMPTY so native code always receives a non-null bundle.
    	onPayFinishedSafe(provider, result, Bundle.EMPTY);
    }
	
	public static void onPayFinishedSafe(final int provider, final int result, final Bundle data) {
		Runnable uiRunnable = new Runnable() {
			@Override
			public void run() {
				 // Settles the verification SMS on the UI thread before native code learns the
				 // result.
				 PayOrderManager.paymentSecurityVerify(provider, result);
				 
				 final Runnable runnable = new Runnable() {
					 
					@Override
					public void run() {
				    	onPayFinished(provider, result, data);
					}
				};
				 
				 Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
			}
		};

		UIThread.runDelayed(uiRunnable, 100);
	}
	
	public static void onProviderSelectedSafe(final int provider) {
		final Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
                onPaymentProviderSelected(provider);
			}
		};
		Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
	}
	
	//平台登陆回调
	public static void onPaymentLoginFinishedSafe(final int provider, final boolean success, final String uid, final String accessToken) {
		Runnable uiRunnable = new Runnable() {
			
			@Override
			public void run() {
				Log.d("payment login", "login call with uid: " + uid);
				final Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						// The argument order differs from this method's own: success comes before
						// provider.
						onPaymentLoginFinished(success, provider, uid, accessToken);
					}
				};
				Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
			}
		};
		
		UIThread.runDelayed(uiRunnable, 100);
	}
	
    // //////////////////////////////////////////////////////////////////////////
    private native static void onPayFinished(int provider, int result, Bundle data);
    private native static void onPaymentProviderSelected(int provider);
    private native static void onPaymentLoginFinished(boolean success, int provider, String uid, String accessToken);
}
