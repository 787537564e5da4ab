/*
 * Runs JavaScript in a WebView and hands any result to a ScriptHost together with an interface
 * name. On KitKat and later it uses evaluateJavascript and its callback; on older releases it
 * loads a javascript: URL and relies on one Java object per host interface name, registered in the
 * constructor, whose onResult the script calls. The host's names decide which scripts get wrapped
 * so that their result is reported.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanmetra.util.StringUtils;
import com.lanmetra.util.FormatUtil;

public class JsManagerCompat {
    private ScriptHost host = null;
    private WebView webView = null;

    /**
     * One flag per interface name on older releases, set when evaluate targets that interface;
     * null on KitKat and later.
     */
    boolean[] injected = null;
    String[] interfaceNames = null;

    public JsManagerCompat(WebView webView, ScriptHost host) {
        this.webView = webView;
        this.host = host;

        if (webView != null && host != null) {
            this.interfaceNames = host.getInterfaceNames();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && this.interfaceNames != null) {
                this.injected = new boolean[this.interfaceNames.length];

                for (int i = 0; i < this.interfaceNames.length; i++) {
                    final String interfaceName = this.interfaceNames[i];
                    // tag fixes this object's index so each registered object reports the name it
                    // was added under.
                    final int tag = i;
                    Object instance = new Interface() {
                        @JavascriptInterface
                        public void onResult(String result) {
                            host.onScriptResult(result, interfaceNames[tag]);
                        }
                    };
                    webView.addJavascriptInterface(instance, interfaceName);
                }
            }
        }
    }

    /**
     * Null-tolerant linear match; -1 means the name is unknown or the host gave no names.
     */
    private int indexOfInterface(String interfaceName) {
        if (interfaceNames == null) {
            return -1;
        }
        for (int i = 0; i < interfaceNames.length; i++) {
            if (FormatUtil.equalsSafe(interfaceNames[i], interfaceName)) {
                return i;
            }
        }

        return -1;
    }

    public void evaluate(String jsString, String interfaceName) {
        if (this.webView != null && jsString != null) {
            int interfaceIndex = indexOfInterface(interfaceName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final String callback = interfaceName;
                // For a known interface the script is passed through JSON.parse, so x becomes
                // JSON.parse(x); an unknown name runs x unchanged, yet the result still reaches
                // the host with the given name.
                final String js = (interfaceIndex != -1) ? String.format("JSON.parse(%s)", jsString)
                        : jsString;
                this.webView.evaluateJavascript(js, new ValueCallback() {
                    public void handleResult(String result) {
                        if (JsManagerCompat.this.host != null) {
                            JsManagerCompat.this.host.onScriptResult(result, callback);
                        }
                    }

                    @Override
                    public void onReceiveValue(Object result) {
                        // The callback is raw, so the value arrives as Object and is cast to the
                        // String that evaluateJavascript delivers.
                        handleResult((String) result);
                    }
                });
            } else {
                if (this.injected != null && interfaceIndex != -1) {
                    this.injected[interfaceIndex] = true;
                }
                // Older path: a known name turns x into name.onResult(x) so the result returns
                // through the registered object; otherwise x runs and nothing is reported.
                String interfaceNameStr = (interfaceIndex != -1) ? interfaceName : null;
                String js = !StringUtils.isEmpty(interfaceNameStr) ? String.format("%s.onResult(%s)",
                        interfaceNameStr, jsString) : jsString;
                this.webView.loadUrl(String.format("javascript:%s;", js));
            }
        }
    }

    public static interface ScriptHost {
        public String[] getInterfaceNames();

        public void onScriptResult(String result, String interfaceName);
    }

    public abstract class Interface {
        @JavascriptInterface
        public abstract void onResult(String result);
    }
}
