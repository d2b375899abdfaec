/*
 * Callbacks that report a download's start, its integer progress, its success and its error.
 */
package com.wk.sdk.listener;

public interface DownloadProgressListener {
    public void start() ;
    public void update(int progress);
    public void success() ;
    public void error() ;
}
