/*
 * Holds a running float total of gems earned from one EGemSources category, and add increases that
 * total.
 */
package com.tellevan.strategylibrary.account.shop;

public class GemIncome {
    public GemIncome.EGemSources source;
    public float gems;
    public GemIncome(GemIncome.EGemSources source, float gems){
        this.source = source;
        this.gems = gems;
    }

    public enum EGemSources{
        DONATE, DEVGIFT, RATE, DAILY, FB, FRIEND, APP, BET, VID, SRV, PROMO, CAMPMAP, TESTER, DEFAULT, OTHER
    }

    public void add(float income) {
        this.gems = this.gems+income;
    }
}
