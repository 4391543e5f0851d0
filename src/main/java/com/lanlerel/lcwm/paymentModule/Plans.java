/*
 * Serializable value holder used for two kinds of list rows: a plan (id, name, credits, cost,
 * detail and store SKU) with itemType "1", and the balance header with itemType "0" and only the
 * balance set. All fields are strings exactly as the server sends them, and none are parsed or
 * checked here. toString covers only the cost, name, id and credits.
 */
package com.lanlerel.lcwm.paymentModule;

import java.io.Serializable;

public class Plans implements Serializable {

    private String _id;

    private String credits;

    private String planCost;

    private String planName;

    /**
     * "0" makes CreditsAdapter render the balance header and any other value renders a plan card;
     * it must be set before the row is bound.
     */
    private String itemType;

    private String balance;

    private String planDetail;

    /**
     * Store product id passed to the in-app purchase call when this plan's Buy button is pressed.
     */
    private String SKU;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getPlanCost() {
        return planCost;
    }

    public void setPlanCost(String planCost) {
        this.planCost = planCost;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public void setSKU(String sk) { this.SKU = sk; }
    public String getSKU() { return this.SKU; }
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getPlanDetail() {
        return planDetail;
    }

    public void setPlanDetail(String planDetail) {
        this.planDetail = planDetail;
    }

    @Override
    public String toString() {
        return "ClassPojo [planCost = " + planCost + ", planName = " + planName + ", _id = " + _id + ", credits = " + credits + "]";
    }
}
