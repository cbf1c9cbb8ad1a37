/*
 * A WebView subclass that adds no behaviour; its two constructors let it be created in code or
 * inflated from XML.
 */
package com.zallaria.mitan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 显示协议条款的WebView
 */
public class TermsWebView extends WebView {

    public TermsWebView(Context context) {
        super(context);
    }

    public TermsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
