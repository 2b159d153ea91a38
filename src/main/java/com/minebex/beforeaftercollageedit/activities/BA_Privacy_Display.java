/*
 * Shows the privacy policy from a bundled HTML asset in a WebView with JavaScript enabled, and
 * closes on the back button.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.minebex.beforeaftercollageedit.R;

public class BA_Privacy_Display extends AppCompatActivity implements View.OnClickListener {
    ImageView backButton;
    WebView webView;

    public void onClick(View view) {
        // Compares the clicked view with the stored button instead of checking ids.
        if (view == backButton) {
            onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_privacy_display);
        backButton = findViewById(R.id.imgP);
        webView =  findViewById(R.id.webViewPrivacy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/JIT_privacypolicy.html");
        backButton.setOnClickListener(this);
    }
}
