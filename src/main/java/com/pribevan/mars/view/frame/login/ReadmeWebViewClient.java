/*
 * Keeps WebViewClientBase's behaviour unchanged and adds no overrides of its own.
 */
package com.pribevan.mars.view.frame.login;

import com.pribevan.mars.view.frame.base.WebViewClientBase;

public class ReadmeWebViewClient extends WebViewClientBase {
}
