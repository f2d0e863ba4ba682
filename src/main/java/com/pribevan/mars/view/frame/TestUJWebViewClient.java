/*
 * Keeps WebViewClientBase's behaviour unchanged and adds no overrides of its own.
 */
package com.pribevan.mars.view.frame;

import com.pribevan.mars.view.frame.base.WebViewClientBase;

public class TestUJWebViewClient extends WebViewClientBase {
}
