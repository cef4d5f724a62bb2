package com.jalnoria.eber;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alianzago.user.R;

/**
 * A screen that shows its title in the toolbar and goes back through the toolbar's arrow.
 */
public abstract class PlainScreenActivity extends AppCompatActivity {

    protected abstract int getTitleId();

    /**
     * The screen's layout; it includes app_toolbar.
     */
    protected int getLayoutId() {
        return R.layout.activity_plain_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleText = findViewById(R.id.tvToolbarTitle);
        titleText.setText(getTitleId());
        toolbar.setNavigationIcon(R.drawable.left_arrow);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
}
