package com.iqiyi.qilin.trans;

/**
 * STAND-IN for the iqiyi ad-tracking SDK's parameters (see QiLinTrans).
 */
public class TransParam {

    public enum LogLevel {
        LOG_DEBUG
    }
}
