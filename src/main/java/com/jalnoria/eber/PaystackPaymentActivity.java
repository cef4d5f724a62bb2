package com.jalnoria.eber;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alianzago.user.R;

/**
 * Shows the payment gateway's HTML form (extra "payu_html") in a WebView; the form's own pages
 * load in it too. Leaving the screen without a payment returns RESULT_CANCELED.
 */
public class PaystackPaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paystack_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(R.string.text_payment_form);
        toolbar.setNavigationIcon(R.drawable.left_arrow);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setResult(RESULT_CANCELED);
        WebView webView = findViewById(R.id.wvPaymentForm);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("payu_html"), "text/html", "UTF-8", null);
    }
}
