/*
 * Shows a site information web page without a title bar, choosing the page from the "siteid" and
 * "userid" extras.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Site_Information extends Activity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_site_information);

        Intent i = getIntent();
        // A missing extra defaults to 0 and is sent as 0 in the query.
        int siteid = i.getIntExtra("siteid",0);
        int userid = i.getIntExtra("userid",0);

        webview = (WebView) findViewById(R.id.webView);
        // With a WebViewClient set, links open inside this view instead of an external browser.
        webview.setWebViewClient(new WebViewClient());

        WebSettings ws= webview.getSettings();
        // JavaScript is enabled for the loaded page.
        ws.setJavaScriptEnabled(true);

        webview.loadUrl("https://www.site-info.example/api/android/site_information/info.php?sid="+siteid+"&uid="+userid);

    }
}
