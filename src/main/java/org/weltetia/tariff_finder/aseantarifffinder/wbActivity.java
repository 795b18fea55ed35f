/*
 * Shows search results by loading the address from the "url" extra into a WebView with JavaScript
 * on, keeping every link inside that view. A progress dialog opens when a page starts loading and
 * closes when it finishes. wvLoading prevents a second dialog opening over the first and prevents
 * dismissing one that was never shown. The search-again button closes this screen.
 */
package org.weltetia.tariff_finder.aseantarifffinder;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class wbActivity extends AppCompatActivity {
    WebView myWebview;
    ProgressDialog pd;
    /**
     * True exactly while pd is showing. A chain of redirects calls onPageStarted several times,
     * and this flag keeps it to one dialog.
     */
    Boolean wvLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wb);

        wvLoading = false;

        String url = getIntent().getStringExtra("url");

        myWebview = findViewById(R.id.webviewTF);
        myWebview.getSettings().setJavaScriptEnabled(true);

        myWebview.setWebViewClient(new WebViewClient(){
            // Loads every followed link in this same WebView. Returning true tells WebView the
            // load is already handled here.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (wvLoading == false) {
                    pd = new ProgressDialog(wbActivity.this);
                    pd.setMessage("Result loading...");
                    pd.show();
                    Log.v("***ProgressDialog: ", "onLoadResource");
                    wvLoading = true;
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v("***ProgressDialog: ", "onPageFinished");

                // Only dismisses when a dialog was opened, so a finish event with no matching
                // start does nothing.
                if (wvLoading == true) {
                    pd.dismiss();
                    wvLoading = false;
                }
            }
        });

        myWebview.loadUrl(url);

        Button btnSearchAgain = findViewById(R.id.btnSearchAgain);
        btnSearchAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
