/*
 * Carries one payment order as plain strings, built through the nested CreateReq builder.
 * CreateReq first sets every field to an empty string, so a field left unset reaches the request
 * as "" rather than null. Each setter returns the builder for chaining, and commit copies the
 * builder's current values into a new WkPayRequest. After building, only the uid can be changed;
 * the other fields are read through getters.
 */
package com.wk.sdk.entity;

public class WkPayRequest {
    private String mUid;
    private String mCpOrderId;
    private String mCpCustom;
    private String mGoodsId;
    private String mGoodsName;
    private String mMoney;
    private String mRoleId;
    private String mServerId;

    /**
     * Reads the builder's private fields directly, which Java allows because CreateReq is nested
     * in this class. The values are copied, so changing the builder afterwards does not alter this
     * request.
     */
    public WkPayRequest(CreateReq req) {
        this.mUid = req.mUid;
        this.mCpOrderId = req.mCpOrderId;
        this.mCpCustom = req.mCpCustom;
        this.mGoodsId = req.mGoodsId;
        this.mGoodsName = req.mGoodsName;
        this.mMoney = req.mMoney;
        this.mRoleId = req.mRoleId;
        this.mServerId = req.mServerId;
    }

    public static class CreateReq {
        private String mUid;
        private String mCpOrderId;
        private String mCpCustom;
        private String mGoodsId;
        private String mGoodsName;
        private String mMoney;
        private String mRoleId;
        private String mServerId;

        /**
         * Starting from empty strings means a caller need only set the fields it has. No field is
         * null unless a setter is passed null.
         */
        public CreateReq() {
            setUid("");
            setCpOrderId("");
            setCpCustom("");
            setGoodsId("");
            setGoodsName("");
            setMoney("");
            setRoleId("");
            setServerId("");
        }

        public CreateReq setUid(String uid) {
            mUid = uid;
            return this;
        }

        public CreateReq setCpOrderId(String cpOrderId) {
            mCpOrderId = cpOrderId;
            return this;
        }

        public CreateReq setCpCustom(String cpCustom) {
            mCpCustom = cpCustom;
            return this;
        }

        public CreateReq setGoodsId(String goodsId) {
            mGoodsId = goodsId;
            return this;
        }

        public CreateReq setGoodsName(String goodsName) {
            mGoodsName = goodsName;
            return this;
        }

        /**
         * The amount is stored exactly as given; this class does no parsing or format check.
         */
        public CreateReq setMoney(String money) {
            mMoney = money;
            return this;
        }

        public CreateReq setRoleId(String roleId) {
            mRoleId = roleId;
            return this;
        }

        public CreateReq setServerId(String serverId) {
            mServerId = serverId;
            return this;
        }

        /**
         * Each call builds a separate request from the values held at that moment, so one builder
         * can produce several independent requests.
         */
        public WkPayRequest commit() {
            return new WkPayRequest(this);
        }
    }

    public String getCpCustom() {
        return mCpCustom;
    }

    public String getCpOrderId() {
        return mCpOrderId;
    }

    public String getGoodsId() {
        return mGoodsId;
    }

    public String getGoodsName() {
        return mGoodsName;
    }

    public String getMoney() {
        return mMoney;
    }

    public String getRoleId() {
        return mRoleId;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }
}
