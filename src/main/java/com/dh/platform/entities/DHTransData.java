/*
 * Gson fills every field, both from the server's data object and from TransDataStore's saved JSON.
 * That is the only way proid, price and currency get set, since they have no setters. gameid, memo
 * and sdkmemo can be changed before verifyOrder sends them, and toString prints every field for
 * logs.
 */
package com.dh.platform.entities;

/**
 * One order issued by the SDK server, as stored locally and sent back for verification.
 */
public class DHTransData {
    /**
     * Public, and read directly as the row key in TransDataStore and as the order id in
     * verifyOrder.
     */
    public String dhorder;
    private String proid;
    private float price;
    private String currency;
    private String gameid;
    private String memo;
    private String sdkmemo;

    public String getProid() {
        return proid;
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getSdkmemo() {
        return sdkmemo;
    }

    public void setSdkmemo(String sdkmemo) {
        this.sdkmemo = sdkmemo;
    }

    @Override
    public String toString() {
        return "DHTransData{dhorder=" + dhorder + ", proid=" + proid + ", price=" + price + ", currency="
                + currency + ", gameid=" + gameid + ", memo=" + memo + ", sdkmemo=" + sdkmemo + "}";
    }
}
