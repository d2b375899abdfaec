/*
 * Adds nothing to the support-library FileProvider; it only gives that provider a class name of
 * its own.
 */
package com.wk.sdk.utils;

import android.support.v4.content.FileProvider;

public class WkFileProvider extends FileProvider {
}
