/*
 * Holds what the game fills in with setters and DHSDKCfg.requestOrder reads. Fields start as null
 * or 0. A null productId or currency is sent as an empty value, and a null game user sends empty
 * role fields.
 */
package com.dh.platform.entities;

/**
 * What the game asks to buy.
 */
public class DHPlatformPayInfo {
    private String productId;
    /**
     * A float, so a price such as 0.1 is not stored exactly. requestOrder sends its String.valueOf
     * text.
     */
    private float price;
    private String currency;
    private DHPlatformGameUserInfo gameUserInfo;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public DHPlatformGameUserInfo getGameUserInfo() {
        return gameUserInfo;
    }

    public void setGameUserInfo(DHPlatformGameUserInfo gameUserInfo) {
        this.gameUserInfo = gameUserInfo;
    }
}
