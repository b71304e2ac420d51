/*
 * Shows the privacy policy page in a YouTuBeWebView under a title bar whose back icon closes the
 * screen. initViews binds the views and configures the web settings: no cache, an extra user-agent
 * token, zoom off and JavaScript on. It sends downloads to an external ACTION_VIEW intent, loads
 * the page, and ties the progress bar to the chrome client's progress callbacks. On API 17 only,
 * disableWebViewAccessibility uses reflection to clear an enabled flag inside the web view's
 * accessibility machinery before JavaScript is turned on. onDestroy tears the web view down.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.util.Logger;
import com.lanrilin.ebook.views.YouTuBeWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until initViews runs from onCreate. onDestroy removes its children and destroys it, so
     * it must not be used after that.
     */
    YouTuBeWebView webView = null;
    /**
     * Kept as a field as well as installed on the web view. Its progress callback drives
     * progressBar.
     */
    WebChromeClient chromeClient = null;
    ProgressBar progressBar;
    ImageView backButton;
    TextView titleView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_webview);
        initViews();
    }
    
    private void initViews()
    {
        webView = (YouTuBeWebView)findViewById(R.id.webview);
        progressBar = (ProgressBar)findViewById(R.id.psb1);
        backButton = (ImageView)findViewById(R.id.title_back_iv);
        titleView = (TextView)findViewById(R.id.title_tv);
        backButton.setOnClickListener(this);
        titleView.setText(R.string.privacy_policy);
        
        webView.setDrawListener(new YouTuBeWebView.DrawListener()
        {
            @Override
            public void onDrawn()
            {
                String url = webView.getUrl();
            }
        });
        
        // The default user agent is read first so the suffix is added to it once per web view.
        // Each activity instance inflates a new web view, so the token does not pile up across
        // launches.
        WebSettings webSetting = webView.getSettings();
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        String useragent = webView.getSettings().getUserAgentString();
        webSetting.setUserAgentString(useragent+" Rong/2.0");
        
        webSetting.setSupportZoom(false);
        
        webSetting.setPluginState(WebSettings.PluginState.ON);
        
        webSetting.setLoadWithOverviewMode(true);
        // disableWebViewAccessibility catches and logs its own Exceptions, so a failed reflection
        // step still leaves JavaScript enabled by the next line.
        try
        {
            disableWebViewAccessibility(webView);
            webSetting.setJavaScriptEnabled(true);
        }
        catch (Exception e)
        {
        }
        // Downloads are not saved by the web view. The URL is handed to whatever app resolves an
        // ACTION_VIEW intent for it.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        webSetting.setBlockNetworkImage(false);
        webSetting.setLoadsImagesAutomatically(true);

        webView.loadUrl("http://www.sitehost.example/reader/privacy.html");
        webView.requestFocus(View.FOCUS_DOWN);
        // On touch down and up, the web view takes focus if it lacks it, so fields in the page can
        // receive keyboard input. Returning false leaves the event for the web view's own
        // handling, so scrolling and taps still work.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Installing a WebViewClient keeps link navigation inside this web view rather than
        // handing it to another app. The overrides here only pass through to the default
        // behaviour.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        });
        chromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            // At 100 the bar is hidden. Any lower value shows it again if it was hidden, so a
            // later navigation brings the bar back. For example, 30 makes it visible at 30, 80
            // moves it to 80, and 100 sets it GONE.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        };
        webView.setWebChromeClient(chromeClient);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Teardown runs after super.onDestroy. Any Throwable from removing child views or
        // destroying the web view is logged rather than allowed to escape the activity's
        // destruction.
        try
        {
            webView.removeAllViews();
            webView.destroy();
        }catch (Throwable e)
        {
            Logger.logError(e);
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onClick(View v)
    {
        // Only the title back icon has this activity registered as its click listener, so other
        // ids fall through to default.
        switch (v.getId())
        {
        case R.id.title_back_iv:
            onBackPressed();
            break;
        default:
            break;
        }   
    }
    
    /**
     * Does nothing unless the web view is non-null and the device runs API level 17. The chain
     * goes from WebView.getWebViewProvider to the provider's getAccessibilityInjector, then the
     * injector's mAccessibilityManager field, then that object's mIsEnabled field, which is set to
     * false. A missing method or field at any step throws. The catch logs it and leaves the
     * remaining steps undone.
     */
    protected void disableWebViewAccessibility(WebView webView) 
    {
          if (webView != null && Build.VERSION.SDK_INT == 17) 
          {
             
              // Just never use the Accessibility Injector
              try {
                  Class<?> clazz = WebView.class;
                  // getMethod finds only public methods, including inherited ones. The later
                  // getDeclaredMethod and getDeclaredField calls look only at members declared on
                  // the runtime class itself, so a member inherited from a superclass would not be
                  // found.
                  Method method = clazz.getMethod("getWebViewProvider");
                  Object webViewCoreInstance =method.invoke(webView);

                  //Disable the accessibility inject 
                  Method getAccessibilityInjector = webViewCoreInstance.getClass().getDeclaredMethod("getAccessibilityInjector");
                  getAccessibilityInjector.setAccessible(true);
                  Object accessibilityInjectorInstance = getAccessibilityInjector.invoke(webViewCoreInstance);
                  // Accessibility is switched back off on the reflective Method object after the
                  // call. This does not affect the injector instance already obtained.
                  getAccessibilityInjector.setAccessible(false);

                  Field mAccessibilityManager = accessibilityInjectorInstance.getClass().getDeclaredField("mAccessibilityManager");
                  mAccessibilityManager.setAccessible(true);
                  Object accessibilityManagerInstance = mAccessibilityManager.get(accessibilityInjectorInstance);
                  mAccessibilityManager.setAccessible(false);

                  //NOTE: we have the actual object instance so change it directly
                  Field mIsEnabled = accessibilityManagerInstance.getClass().getDeclaredField("mIsEnabled");
                  mIsEnabled.setAccessible(true);
                  mIsEnabled.set(accessibilityManagerInstance, false);
                  mIsEnabled.setAccessible(false);

             } catch (Exception ex) {
                 Logger.logError(ex);
             }
                          
          }
    }
}
