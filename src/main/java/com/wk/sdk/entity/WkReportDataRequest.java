/*
 * Carries a player's role data as strings: uid, role id, name, level and server id. It is built
 * through the nested CreateReq builder, which starts every field as an empty string, chains its
 * setters, and copies its current values into a new request on commit. Unlike the payment request,
 * every field of the built object can still be changed through its own setter.
 */
package com.wk.sdk.entity;

public class WkReportDataRequest {
    private String mUid;
    private String mRoleId;
    private String mRoleName;
    private String mRoleLevel;
    private String mServerId;

    /**
     * Copies the builder's private fields, which are reachable here because CreateReq is nested.
     * Later changes to the builder leave this object as it is.
     */
    public WkReportDataRequest(CreateReq req) {
        this.mUid = req.mUid;
        this.mRoleId = req.mRoleId;
        this.mRoleName = req.mRoleName;
        this.mRoleLevel = req.mRoleLevel;
        this.mServerId = req.mServerId;
    }

    public static class CreateReq {
        private String mUid;
        private String mRoleId;
        private String mRoleName;
        private String mRoleLevel;
        private String mServerId;

        /**
         * A field that is never set stays an empty string, not null.
         */
        public CreateReq() {
            setUid("");
            setRoleId("");
            setRoleName("");
            setRoleLevel("");
            setServerId("");
        }

        public CreateReq setUid(String uid) {
            mUid = uid;
            return this;
        }

        public CreateReq setRoleId(String roleId) {
            mRoleId = roleId;
            return this;
        }

        public CreateReq setRoleName(String roleName) {
            mRoleName = roleName;
            return this;
        }

        public CreateReq setRoleLevel(String roleLevel) {
            mRoleLevel = roleLevel;
            return this;
        }

        public CreateReq setServerId(String serverId) {
            mServerId = serverId;
            return this;
        }

        /**
         * Each call yields a new, separate request from the builder's current values.
         */
        public WkReportDataRequest commit() {
            return new WkReportDataRequest(this);
        }
    }

    public String getRoleId() {
        return mRoleId;
    }

    public String getRoleLevel() {
        return mRoleLevel;
    }

    public String getRoleName() {
        return mRoleName;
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

    public void setRoleId(String roleId) {
        this.mRoleId = roleId;
    }

    public void setRoleLevel(String roleLevel) {
        this.mRoleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.mRoleName = roleName;
    }

    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }
}
