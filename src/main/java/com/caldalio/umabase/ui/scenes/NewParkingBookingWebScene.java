/*
 * Hosts a web-based parking booking flow in a WebView and keeps the native Done/Discard buttons
 * and back navigation in step with the page being shown. Pages are recognised only by markers in
 * their URL: "navHint=start" for the first page and "navHint=endOK" for the finished one. URL
 * changes reach _processURLChange in two ways: from the WebViewClient when a page load starts, and
 * from a JavaScript onhashchange hook injected after each page finishes, which calls back through
 * the registered interface. Leaving from the terminal page, by back or by Done, refreshes active
 * parking bookings before going home.
 */
package com.caldalio.umabase.ui.scenes;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.Debug;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NewParkingBookingWebScene extends Scene implements IBackCapableScene, INavigateUpCapableScene, View.OnClickListener, IBookingUpdateListenerScene {
    /**
     * Name under which the interface is exposed to page scripts; the injected onhashchange handler
     * must call it by this same name.
     */
    public static final String HASHCHANGEDETECTOR_JSI_ID = "hashchangedetectorjsi";

    private WebView web;
    private TextView btnDone;
    private TextView btnDiscard;

    public NewParkingBookingWebScene(TakseeUIController tuiController) {
        // NO_PARENT (-1) makes Scene's constructor disable the action bar up button.
        super(tuiController, R.layout.scn_newparkingbookingweb, R.string.bookinglist_menu_newparkingbooking, Scene.NO_PARENT);
        web = (WebView)findViewById(R.id.newparkingbookingweb_web);
        btnDone = (TextView)findViewById(R.id.newparkingbookingweb_txt_done);
        btnDiscard = (TextView)findViewById(R.id.newparkingbookingweb_txt_dicard);

        btnDiscard.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        btnDone.setVisibility(View.GONE); // we will show 'accept' button only when the user is in the finish step of the booking process.

        // JavaScript and DOM storage are enabled because the flow runs as a web page and the hash
        // hook needs script; file access is turned off.
        WebSettings wset = web.getSettings();

        wset.setJavaScriptEnabled(true);
        wset.setDatabaseEnabled(true);
        wset.setAppCacheEnabled(true);
        wset.setAllowContentAccess(true);
        wset.setAllowFileAccess(false);
        wset.setBlockNetworkLoads(false);
        wset.setBlockNetworkImage(false);
        wset.setDomStorageEnabled(true);

        // The file-URL access setters exist only from API 16, hence the guard.
        if (Build.VERSION.SDK_INT >= 16) {
            wset.setAllowFileAccessFromFileURLs(false);
            wset.setAllowUniversalAccessFromFileURLs(false);
        }

        NewParkingBookingWebViewClient nbwc = new NewParkingBookingWebViewClient();
        web.setWebViewClient(nbwc);
        web.setWebChromeClient(new WebChromeClient());
        // Alpha byte 0x00 makes the colour fully transparent, so the scene's background shows
        // through.
        web.setBackgroundColor(0x00ffffff); // transparent background

        // Registered before loadUrl so the interface already exists when the first page's injected
        // handler calls it.
        web.addJavascriptInterface(new URLHashChangeListenerJSI(), HASHCHANGEDETECTOR_JSI_ID);
        String startUrl = tuiController.getNewParkingBookingURL(true);
        try {
            // Sends the device language code as Accept-Language, e.g. a Spanish default locale
            // sends "es".
            String currentLang = Locale.getDefault().getLanguage();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept-Language", currentLang);
            web.loadUrl(startUrl, headers);

        }catch(Exception ex)
        {
            // A load failure is only logged; the scene stays open with an empty WebView.
            Debug.e("Error loading url: "+startUrl, ex);
        }
    }

    @Override
    public boolean onBack() {
        // Back is always consumed. It leaves to home on the first page, on the terminal page, or
        // when the WebView has no history; otherwise it steps back one page inside the WebView.
        if (_isInitialPage(web.getUrl())  || _isTerminalPage(web.getUrl()) || !web.canGoBack()) {
            if (_isTerminalPage(web.getUrl()))
                tuiController.refreshActiveParkingBookings();
            tuiController.gotoHome(true);
        }else
            web.goBack();
        return true;
    }

    private boolean _isTerminalPage(String url)
    {
        // Matches the marker anywhere in the URL, including the query or the hash.
        return url.contains("navHint=endOK");
    }

    private boolean _isInitialPage(String url)
    {
        return url.contains("navHint=start");
    }

    @Override
    public void onNavigateUp() {
        // Goes home without the booking refresh that Done triggers.
        tuiController.gotoHome(true);
    }

    @Override
    public void onClick(View v) {
        // Done only becomes visible once _processURLChange has seen the terminal page, so it
        // refreshes active parking bookings; Discard leaves without refreshing.
        if (v.getId() == R.id.newparkingbookingweb_txt_done) {
            tuiController.refreshActiveParkingBookings();
            tuiController.gotoHome(true);
        }else if (v.getId() == R.id.newparkingbookingweb_txt_dicard) {
            tuiController.gotoHome(true);
        }
    }

    private class NewParkingBookingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false keeps every link loading inside this WebView instead of passing it
            // to another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs as each navigation begins, so the buttons change before the new page has
            // finished loading.
            _processURLChange(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Debug.w("NewParkingBookingWebViewClient.onReceivedError: "+error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // WebResourceRequest.getUrl needs API 21, so on older versions the HTTP error is not
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Debug.w("NewParkingBookingWebViewClient.onReceivedHttpError: "+request.getUrl());
                Debug.w("NewParkingBookingWebViewClient.onReceivedHttpError: "+errorResponse.getStatusCode()+"-"+errorResponse.getReasonPhrase());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url){
            // Report hash changes back through the JavaScript interface
            String jsCode = "javascript:window.onhashchange = function() { "+HASHCHANGEDETECTOR_JSI_ID+".onURLChanged(); };";
            // A javascript: URL runs the script in the current document; it is repeated on every
            // page finish because each new document starts without the handler.
            view.loadUrl(jsCode);
        }
    }

    private class URLHashChangeListenerJSI {
        @JavascriptInterface
        public void onURLChanged()
        {
            tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _processURLChange(web.getUrl());
                }
            });
        }
    }

    /**
     * The terminal page shows Done and hides Discard; any other page does the opposite. Both
     * branches post to the UI thread, since callers include onPageStarted and the JavaScript
     * bridge.
     */
    private void _processURLChange(String newURL)
    {
        if (_isTerminalPage(newURL)) {
            tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    btnDiscard.setVisibility(View.GONE);
                    btnDone.setVisibility(View.VISIBLE);
                }
            });
        }else{
            tuiController.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    btnDiscard.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Booking update and taxi tracking events are accepted but have no effect in this scene.
     */
    @Override
    public void onBookingUpdated(Booking booking, String message) {

    }

    @Override
    public void onTaxiTrackingAvailable(Booking bk, String taxiMessage) {
    }
}
