/*
 * Holds a running float total of gems spent on one EGemSpendTargets category; refund subtracts
 * from it and stops at 0.
 */
package com.tellevan.strategylibrary.account.shop;

public class GemSpend {
    public EGemSpendTargets spendTarget;
    public float gems;

    public GemSpend(EGemSpendTargets spendTarget, float gems) {
        this.spendTarget = spendTarget;
        this.gems = gems;
    }

    public enum EGemSpendTargets {
        BET, SHOP, COSMUNIT, COSMWALL, COSMMUS, COSMOTH, MARKETMAP, RENAME, OTHERSPND
    }

    public void add(float income){
        this.gems = this.gems+income;
    }

    public void refund(float val){
        this.gems = this.gems-val;
        if(this.gems < 0){
            this.gems = 0f;
        }
    }
}
