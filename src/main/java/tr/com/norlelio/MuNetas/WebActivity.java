/*
 * Shows either a support or an about web page in a WebView, chosen by the "isSupport" intent
 * extra, which sets both the toolbar title and the base URL. The page file name is picked from the
 * device's default language.
 */
package tr.com.norlelio.MuNetas;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class WebActivity extends AppCompatActivity {

    private static final String SUPPORT_URL = "https://portal.example/support";
    private static final String ABOUT_URL = "https://portal.example/about";
    private boolean isSupport = true; //support or about page

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        WebView webView = (WebView)findViewById(R.id.webview);

        // A missing extra falls back to true, so a launch without it opens the support page.
        isSupport = getIntent().getBooleanExtra("isSupport", true);

        if(isSupport){
            toolbar.setTitle(getString(R.string.title_activity_support));
        }else{
            toolbar.setTitle(getString(R.string.title_activity_about));
        }
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar so the up button is set on this toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new WebViewClient()); //Show content in the same webview rather than default browser
        String index = "/index";

        //Get current language of the phone and show it if support exist
        String loc = Locale.getDefault().getDisplayLanguage(Locale.US);
        // The language name is given in English, so a Turkish device yields "/index-tr.html",
        // while a German one ("German") yields "/index-en.html".
        if(loc != null) {
            if (loc.equalsIgnoreCase("Turkish")) {
                index += "-tr.html";
            } else {
                index += "-en.html";
            }
        }else{
            index += "-en.html";
        }

        if(isSupport){
            // For example, a support launch on a Turkish device loads SUPPORT_URL +
            // "/index-tr.html".
            webView.loadUrl(SUPPORT_URL + index);
        }else{
            webView.loadUrl(ABOUT_URL + index);
        }
    }
}
