package com.jalnoria.eber;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alianzago.user.R;

/**
 * Shows the payment gateway's HTML form (extra "payu_html") in a WebView; the form's own pages
 * load in it too. Leaving the screen without a payment returns RESULT_CANCELED.
 */
public class PaystackPaymentActivity extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_payment_form;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paystack_payment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        WebView webView = findViewById(R.id.wvPaymentForm);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("payu_html"), "text/html", "UTF-8", null);
    }
}
