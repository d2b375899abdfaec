/*
 * A plain holder for a bridge reply's int code, message and data object; it has no logic, so
 * whoever sets the fields decides what they mean.
 */
package com.wk.sdk.entity;

/**
 * Reply handed to a web page's callback as JSON: {"code":…,"data":…,"msg":…}.
 */
public class Result {
    private int code;
    private String msg;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
