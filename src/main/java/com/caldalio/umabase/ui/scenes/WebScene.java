package com.caldalio.umabase.ui.scenes;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.Debug;

/**
 * Scene used to show a website
 */
public class WebScene extends Scene implements INavigateUpCapableScene {

    // --------------------------------------------------------- Constructors

    /**
     * Creates a new instance of this class
     * @param tuiController     TakseeUIController
     * @param site              URL to load
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebScene(TakseeUIController tuiController, String site) {

        super(tuiController, R.layout.scn_web, 0, R.drawable.minilogo, 1, 0, true);

        // Initialize web view
        WebView wv = (WebView) findViewById(R.id.web_web);

        // Enable zoom
        WebSettings settings = wv.getSettings();
        settings.setBuiltInZoomControls(true);
        // Lets the page use its own viewport width instead of the view's width.
        settings.setUseWideViewPort(true);

        // Enable javascript
        settings.setJavaScriptEnabled(true);

        // Set web client
        wv.setWebViewClient(new MyWebViewClient());

        // Load site
        try {
            // A failure to load is only logged, and the scene stays open.
            wv.loadUrl(site);
        } catch (Exception ex) {
            Debug.e("Error loading url: " + site, ex);
        }
    }

    // ------------------------------------------ (INavigateUpCapableScene members)

    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }

    // ------------------------------------------------------- (Inner classes)

    public class MyWebViewClient extends WebViewClient {

        // Keep navigation inside this web view
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load the URL itself, so links do not open in
            // another app.
            return false;
        }

    }
}
