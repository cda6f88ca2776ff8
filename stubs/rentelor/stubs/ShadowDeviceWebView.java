package rentelor.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's WebView, which Robolectric only records: the installed WebView
 * package that the bridge checks, and the page's side of evaluateJavascript, where every script
 * the bridge runs in the page is kept in order (ShadowWebView keeps only the last).
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    /** Every script evaluated in the page by any WebView, oldest first. */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
