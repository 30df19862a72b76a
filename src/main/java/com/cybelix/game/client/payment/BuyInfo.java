package com.cybelix.game.client.payment;

/**
 * A purchase request from the game; the native side creates it through JNI.
 */
public class BuyInfo {
    private final String mOrderId;
    private final String mProductId;
    private final String mProductName;
    private final double mProductPrice;
    private final int mCount;
    private final int mPlayerId;

    /**
     * @param orderId ':'-separated, the game's order id first (see PayOrderManager)
     * @param productId goods id, or '|'-separated SDK app info for the SMS providers
     * @param productPrice unit price in yuan
     */
    public BuyInfo(String orderId, String productId, String productName, double productPrice,
            int count, int playerId) {
        mOrderId = orderId;
        mProductId = productId;
        mProductName = productName;
        mProductPrice = productPrice;
        mCount = count;
        mPlayerId = playerId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductName() {
        return mProductName;
    }

    public double getProductPrice() {
        return mProductPrice;
    }

    public int getCount() {
        return mCount;
    }

    public int getPlayerId() {
        return mPlayerId;
    }
}
