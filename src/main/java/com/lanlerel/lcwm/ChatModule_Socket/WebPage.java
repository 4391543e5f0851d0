/*
 * Parses an HTML snippet held in a constant, shows the text of its first link as the screen title,
 * and loads that link's address in an embedded WebView.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.Common;

/**
 * Shows the terms and conditions page, the link inside Common.TERMS_AND_CONDITIONS_LINK.
 */
public class WebPage extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webpage);

        try {
            // getActionBar() is null under a theme without an action bar; the catch lets the
            // screen open without the up button.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Spanned terms = Html.fromHtml(Common.TERMS_AND_CONDITIONS_LINK);
        // Only links[0] is used, so the snippet must hold at least one anchor. Any later links are
        // ignored.
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);
        setTitle(terms.subSequence(terms.getSpanStart(links[0]), terms.getSpanEnd(links[0])));

        webView = (WebView) findViewById(R.id.webView);
        // Links inside the terms stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(links[0].getURL());
    }
}
