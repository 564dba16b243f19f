/*
 * Wraps a platform WebView inside a LinearLayout so that a layout system driven from native code
 * can treat it as a CFxLayoutItem. All WebView work is sent to the UI thread through the
 * application's RunOnUIThread. Init creates the view, adds it as child 0 and registers a
 * JavaScript bridge named "Android". When a page finishes loading, the page reports its scroll
 * size through the bridge's resize, which updates s_Width/s_Height and the layout params, and then
 * the script stored by RunJavaScript runs. Messages the page posts go through the message queue to
 * the native onMessagePosted together with the address given to SetThis.
 */
package com.pelvaria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("SetJavaScriptEnabled")
public class CFxWebView extends LinearLayout implements CFxLayoutItem {
    /**
     * Opaque value that this class only stores through SetThis and passes back to onMessagePosted.
     */
    private long m_iAddress;
    /**
     * Pixel size last reported by the page through resize; GetCalculatedWidth/Height fall back to
     * these only when the preferable-size handler reports that dimension as unset.
     */
    private int s_Width = 0;
    private int s_Height = 0;
    WebView m_webView;
    /**
     * Script evaluated after every page load; it stays empty until RunJavaScript is called.
     */
    String m_scriptSource = "";
    float m_Weight = 0;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    CFxPreferableSizeHandler m_PreferableSize;
    /**
     * Raised only for the duration of the load calls in SetHtml and SetUrl.
     */
    AtomicBoolean m_bBlockSignal;

    public CFxWebView() {
        super(CFxApplication.GetApplication());
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_bBlockSignal = new AtomicBoolean(false);
        Init();
    }

    public CFxWebView(Context context) {
        super(context);
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_bBlockSignal = new AtomicBoolean(false);
        Init();
    }

    public void SetThis(long iAddress) {
        m_iAddress = iAddress;
    }

    public long GetThis() {
        return m_iAddress;
    }

    /**
     * Loads the string as HTML with no base URL. If the WebView has not been created, it retries
     * initialization instead and this content is not loaded, so the caller has to call again.
     */
    public void SetHtml(final String sData) {
        CFxApplication.GetApplication().RunOnUIThread(() -> {
            if (m_webView == null) {
                RetryWebviewInitialization();
                return;
            }
            m_bBlockSignal.set(true);
            m_webView.loadDataWithBaseURL(null, sData, "text/html", "utf-8", null);
            m_bBlockSignal.set(false);
        });
    }

    public void SetUrl(final String sUrl) {
        CFxApplication.GetApplication().RunOnUIThread(() -> {
            if (m_webView == null) {
                RetryWebviewInitialization();
                return;
            }
            m_bBlockSignal.set(true);
            m_webView.loadUrl(sUrl);
            m_bBlockSignal.set(false);
        });
    }

    /**
     * Init attempts creation on the UI thread; the check is scheduled after it so that it sees the
     * outcome of that attempt, and it shows the error dialog over the top activity only if
     * creation failed.
     */
    void RetryWebviewInitialization() {
        Init();
        final CFxApplication application = CFxApplication.GetApplication();
        application.RunOnUIThread(() -> {
            if (m_webView == null) {
                CFxWebViewAvailableChecker.showErrorMessage(application.GetTopActivity(), null);
            }
        });
    }

    /**
     * Runs nothing now: it stores the script with each "postMessage" rewritten to
     * "Android.postMessage" so that page calls reach the bridge, and the next onPageFinished
     * evaluates it.
     */
    public void RunJavaScript(String sScript) {
        m_scriptSource = sScript.replaceAll("postMessage", "Android.postMessage");
    }

    /**
     * Clamps to the screen width minus 29dp; for example, at 1080 px wide and density 3 the
     * allowance is 1080 - 87 = 993, so a 1500 request becomes 993 and 500 stays 500.
     */
    private int limitedByScreenWidth(final int nWidth) {
        final Resources r = CFxApplication.GetApplication().getResources();
        final DisplayMetrics dm = r.getDisplayMetrics();
        final int nOneGripWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, dm);
        final int nAllowedWidth = dm.widthPixels - nOneGripWidth;

        return (nWidth < nAllowedWidth) ? nWidth : nAllowedWidth;
    }

    /**
     * Clamps to the space between the WebView's top in the window and the display bottom; with
     * heightPixels 2000 and top y 300, Integer.MAX_VALUE becomes 1700. Before the WebView exists,
     * the value is returned unchanged.
     */
    private int limitedByScreenHeight(final int nHeight) {
        if (m_webView == null) {
            return nHeight;
        }

        final Resources r = CFxApplication.GetApplication().getResources();
        final DisplayMetrics dm = r.getDisplayMetrics();
        final int nHeightOnScreen = dm.heightPixels;

        int[] location = new int[2];
        m_webView.getLocationInWindow(location);

        return Math.min(nHeight, nHeightOnScreen - location[1]);
    }

    private void Init() {
        final CFxApplication app = CFxApplication.GetApplication();
        // If creation fails this returns early and leaves m_webView null, which SetHtml, SetUrl
        // and onSizeChanged test for. Default sizes are applied only to dimensions the handler
        // reports as unset.
        app.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                final Activity act = app.GetTopActivity();
                m_webView = CFxWebViewAvailableChecker.getWebView(act);
                if (m_webView == null) {
                    return;
                }

                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setLoadWithOverviewMode(true);
                m_webView.getSettings().setUseWideViewPort(true);
                m_webView.getSettings().setSupportZoom(true);

                final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (!m_PreferableSize.IsWidthSet()) {
                    SetPreferableSize(500, LayoutParams.MATCH_PARENT);
                }
                if (!m_PreferableSize.IsHeightSet()) {
                    SetPreferableSize(ViewGroup.LayoutParams.MATCH_PARENT, Integer.MAX_VALUE);
                }
                lp.height = GetPreferableHeight();
                lp.width = GetPreferableWidth();
                addView(m_webView, 0, lp);

                // The javascript: URL calls the bridge with the body's scroll size in CSS pixels,
                // and then the stored script runs, so the size report always comes before the user
                // script.
                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        view.loadUrl("javascript:Android.resize(document.body.scrollWidth, document.body.scrollHeight)");

                        m_webView.evaluateJavascript(m_scriptSource, null);
                    }
                });

                class WebAppInterface {
                    @JavascriptInterface
                    public void resize(float width, float height) {
                        app.RunOnUIThread(() -> {
                        final float density = getResources().getDisplayMetrics().density;
                        s_Height = (int) (height * density);
                        s_Width = (int) (width * density);

                        final ViewParent parent = getParent();
                        if (parent != null) {
                            final ViewGroup.LayoutParams params = getLayoutParams();
                            boolean bWasResized = false;
                            if (params.height >= 0 && params.height != s_Height) {
                                params.height = s_Height;
                                bWasResized = true;
                            }
                            if (params.width >= 0 && params.width != s_Width) {
                                params.width = s_Width;
                                bWasResized = true;
                            }

                            if (bWasResized) {
                                app.RunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ViewGroup) parent).updateViewLayout(CFxWebView.this, params);
                                    }
                                });
                            }
                        }
                        });
                    }

                    @JavascriptInterface
                    public void postMessage(String message) {
                        final CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
                        mq.PostMessage(mq.new CFxWorkingThreadAction(() -> onMessagePosted(m_iAddress, message)));
                    }
                }
                // This name must match the one used in the onPageFinished URL and in the
                // RunJavaScript rewrite.
                m_webView.addJavascriptInterface(new WebAppInterface(), "Android");
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(GetCalculatedWidth(), GetCalculatedHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w != oldw) || (h != oldh)) {
            post(() -> {
                if (m_webView == null) {
                    return;
                }
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.height = GetPreferableHeight();
                lp.width = GetPreferableWidth();
                m_webView.setLayoutParams(lp);
                final CFxJavaDialog activeDialog = CFxJavaDialog.GetActiveDialog();
                if (activeDialog != null && activeDialog.isFloating()) {
                    activeDialog.Hide();
                    activeDialog.Show();
                    activeDialog.SetFloating(false);
                    activeDialog.SetFloating(true);
                }
            });
        }
    }

    @Override
    public void SetPreferableSize(int nWidth, int nHeight) {
        m_PreferableSize.SetDipWidth(nWidth);
        m_PreferableSize.SetDipHeight(nHeight);
    }

    @Override
    public void SetWeight(float fWeight) {
        m_Weight = fWeight;
    }

    @Override
    public float GetWeight() {
        return m_Weight;
    }

    @Override
    public void SetVisible(boolean bVisible) {
        m_bVisibility.set(bVisible);
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
    }

    @Override
    public void SetParent(CFxLayoutItem parent) {
        m_Parent = parent;
    }

    @Override
    public CFxLayoutItem GetParent() {
        return m_Parent;
    }

    @Override
    public int GetPreferableWidth() {
        return limitedByScreenWidth(m_PreferableSize.GetPixelWidth());
    }

    @Override
    public int GetPreferableHeight() {
        return limitedByScreenHeight(m_PreferableSize.GetPixelHeight());
    }

    @Override
    public int GetCalculatedWidth() {
        // The clamped preferable width is used when set; otherwise the width the page last
        // reported is used.
        return (m_PreferableSize.IsWidthSet()) ? limitedByScreenWidth(m_PreferableSize.GetPixelWidth()) : s_Width;
    }

    @Override
    public int GetCalculatedHeight() {
        return (m_PreferableSize.IsHeightSet()) ? limitedByScreenHeight(m_PreferableSize.GetPixelHeight()) : s_Height;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    @Override
    public boolean IsValid() {
        return m_Valid.get();
    }

    @Override
    public void Invalidate() {
        m_Valid.set(false);
    }

    @Override
    public void Validate() {
        m_Valid.set(true);
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return null;
    }

    /**
     * Receives page messages together with the value stored by SetThis.
     */
    private native void onMessagePosted(long m_iAddress, String message);
}
