/*
 * Shows web content for the current BrowserHandler in a WebView, or shows inline HTML passed in
 * the launching intent. initializeContent reads the handler and intent data, sets up the browser
 * bar and then calls loadContent. Below API level M, loadContent first probes the URL with auth
 * headers before loading it. Every URL the WebView is about to open passes through shouldOverride,
 * where handleUrl tries a chain of media, custom-scheme, PDF and SAP handlers and stops at the
 * first match. Load errors go to handleLoadError, which can refresh credentials and mark the load
 * as pending. The flags pageLoaded, loadFailed, authPending and authChecked are shared by the
 * WebView callbacks and loadContent, and decide whether a page is reloaded and whether the spinner
 * or the content is shown.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanmetra.thechurchapp.api.GestureHandler;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpRequest;
import com.lanmetra.util.http.HttpTask;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserFragment extends HandlerFragment implements GestureHandler.GestureListener {

    /**
     * Set by onPageStarted, and by handleSapUri when it switches handlers; handleLoadError ignores
     * failures whose URL differs from it, such as failed subresources.
     */
    protected String currentUrl;
    /**
     * Content URL resolved from the handler by readHandlerData, already mapped to an asset URI
     * when NetUtil treats it as offline; null when the handler has no content URI.
     */
    protected String url;
    /**
     * When true, onPageLoaded keeps the current title instead of taking the page's own title.
     */
    protected boolean customTitle;
    /**
     * Becomes true after the first onPageFinished; from then on loadContent skips reloading unless
     * a failure or pending auth is flagged, and showLoading no longer shows the spinner.
     */
    protected boolean pageLoaded;
    /**
     * Read from the intent extras; getPageTitle returns it, and a non-empty value stops
     * onPageLoaded from using the page title.
     */
    private String title;
    /**
     * HTML from the intent extras; when non-empty, loadContent shows it as a base64 data URL
     * instead of loading url.
     */
    private String content;
    /**
     * Created once in initWebView; most other methods dereference it, so it must exist before
     * content is loaded or buttons are wired.
     */
    private WebView webView;

    private GestureHandler navigator;
    private boolean hideNavBar;
    private boolean showBrowserBar;
    private boolean clickOpensExternalBrowser;
    /**
     * Set after a successful auth probe so checkAuthentication does not probe again for the same
     * handler; reset when handleSapUri adopts a new handler.
     */
    private boolean authChecked;
    /**
     * Set by onLoadFailed; it blocks showContent and forces the next loadContent to reload.
     */
    private boolean loadFailed;
    /**
     * When true, the back key finishes the activity instead of moving back in the WebView history.
     */
    private boolean interceptBackButton;
    /**
     * Set when an auth error or auth validation is in progress, so the next loadContent reloads
     * the page even after it has loaded once.
     */
    private boolean authPending;

    /**
     * Sets every flag to false and the gesture handler to null, the same values Java gives these
     * fields by default.
     */
    public BrowserFragment() {
        super();
        hideNavBar = false;
        navigator = null;
        showBrowserBar = false;
        clickOpensExternalBrowser = false;
        authChecked = false;
        loadFailed = false;
        interceptBackButton = false;
        pageLoaded = false;
        authPending = false;
        customTitle = false;
    }

    /**
     * Leaves the flags at their Java defaults (false/null), which match what the no-argument
     * constructor sets.
     */
    public BrowserFragment(NavigationHandler handler) {
        super(handler);
    }

    /**
     * Builds a NavigationItem whose handler comes from NavigationHandler.CreateHandler(type,
     * data). Extras are copied only when a handler was created, so a null handler yields an item
     * without extras instead of a NullPointerException.
     */
    private NavigationItem createNavigation(String navigationItemName, String navigationHandlerType,
            String navigationHandlerData, HashMap<String, String> extras) {
        NavigationItem item = new NavigationItem(false);
        item.setName(navigationItemName);
        item.setNavigationHandler(NavigationHandler.CreateHandler(navigationHandlerType, navigationHandlerData));
        if (extras != null && item.getNavigationHandler() != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                item.getNavigationHandler().setExtra(entry.getKey(), entry.getValue());
            }
        }
        return item;
    }

    /**
     * Called from both WebViewClient error callbacks and from the auth probe. Auth errors record
     * the provider from response headers and ask the handler to refresh credentials, with login
     * forced for insufficient_scope. They also mark authPending so a later loadContent reloads the
     * page. Other errors either mark auth as pending, report a host-lookup failure, or show a
     * toast, depending on handler state.
     */
    private void handleLoadError(WebView view, int errorCode, String errorDescription,
            Map<String, String> responseHeaders, String errorFailingUrl) {
        if (handler == null) {
            return;
        }

        // Only a failure of the page currently being loaded is handled, so broken images or
        // scripts on a page do not trigger auth or error handling.
        if (FormatUtil.equalsSafe(currentUrl, errorFailingUrl)) {
            if (NetworkUtil.isAuthError(errorCode)) {
                String authProviderId = FormatUtil.getValueIgnoreCase("sap_auth_provider_id", responseHeaders);
                if (StringUtils.isNotEmpty(authProviderId)) {
                    // A provider id from the response replaces the handler's one; when the header
                    // is absent the handler keeps whatever id it already had.
                    handler.authProviderId = authProviderId;
                }

                if (handler.authProviderId != null) {
                    String loginProviderIdsString =
                            FormatUtil.getValueIgnoreCase("sap_login_provider_ids", responseHeaders);

                    // A header value of "a,b" becomes the list ["a", "b"]; an empty or absent
                    // header gives null instead of a list.
                    List<String> loginProviderIds =
                            StringUtils.isNotEmpty(loginProviderIdsString)
                                    ? Arrays.asList(loginProviderIdsString.split(","))
                                    : null;

                    String authenticateHeader = FormatUtil.getValueIgnoreCase("WWW-Authenticate", responseHeaders);

                    Map<String, String> authAttributes = FormatUtil.parseAttributes(authenticateHeader);

                    // An "invalid_token" error in WWW-Authenticate logs the provider out before
                    // the refresh, so stale credentials are dropped.
                    if ("invalid_token".equals(authAttributes.get("error"))) {
                        AuthProvider authProvider =
                                AppInstance.getCurrent().getAuthProviders().findProvider(handler.authProviderId);

                        if (authProvider != null) {
                            authProvider.logout();
                        }
                    }

                    boolean requiresLogin = "insufficient_scope".equals(authAttributes.get("error"));

                    handler.refreshAuthCredentialsWithProviderIds(loginProviderIds, requiresLogin);

                    // Marks the page for reload, because loadContent otherwise skips a page that
                    // already finished loading.
                    authPending = true;

                    String contentLength = FormatUtil.getValueIgnoreCase("Content-Length", responseHeaders);

                    // The failure is reported only when the error body is no longer than
                    // ActionHandler.MIN_RESPONSE_CONTENT_LENGTH; a longer body is left on screen
                    // while the refresh runs.
                    if (StringUtils.parseInt("BrowserFragment", contentLength) <= ActionHandler.MIN_RESPONSE_CONTENT_LENGTH) {
                        // make sure spinner goes away and handler can send authentication errors to fragment
                        onLoadFailed(ActionHandler.LoadFailureReason.AUTH_FAILED);
                    }
                }
            } else if (handler.isValidatingAuth) {
                // While the handler is validating auth, a non-auth error only marks the page for
                // reload once validation completes.
                authPending = true;
            } else if (getActivity() != null) {
                // A DNS failure is reported to the handler as a load failure with reason NONE;
                // every other error code is logged and shown in a toast with the error
                // description.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    onLoadFailed(ActionHandler.LoadFailureReason.NONE);
                } else {

                    Log.e("BrowserFragment",
                            String.format("Loading page: %s failed with error code: %d. %s",
                                    errorFailingUrl, errorCode, errorDescription));

                    String error = getActivity().getString(R.string.error_sorry);
                    Toast.makeText(getActivity(), error + " " + errorDescription, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sets loadFailed so showContent stays suppressed and the next loadContent reloads. It clears
     * the WebView history, then passes the reason to the handler. The webView and handler must not
     * be null here.
     */
    private void onLoadFailed(ActionHandler.LoadFailureReason reason) {
        loadFailed = true;
        webView.clearHistory();
        handler.loadDataFailed(reason);
    }

    /**
     * Hands the URL to whichever app handles the given MIME type through an ACTION_VIEW intent.
     */
    private void openMedia(String url, String mediaType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mediaType);
        getActivity().startActivity(intent);
    }

    /**
     * matchGroup returns the captured digit, or the default written as "1" or "0", and any
     * non-zero number means true. For example, "...hideNavBar=1" gives "1", which gives true, and
     * an absent parameter gives the default. A NumberFormatException is logged and the default is
     * kept.
     */
    private boolean getBooleanParam(String url, String regex, boolean defaultVal) {
        boolean value = defaultVal;
        try {
            String strValue = matchGroup(url, regex, defaultVal ? "1" : "0");
            Integer intValue = new Integer(strValue);
            value = intValue.intValue() != 0;
        } catch (NumberFormatException e) {
            Log.e("BrowserFragment", e.toString());
        }

        return value;
    }

    /**
     * Matches Android intent URLs that carry S.browser_fallback_url. Group 2 lazily takes the text
     * up to the next ';', and that text is URL-decoded and loaded in this WebView. The method
     * returns true whenever a fallback was found, even when it equals the current URL and so is
     * not reloaded.
     */
    private boolean handleIntentFallback(String url) {
        String intentFallbackPattern = "intent://(.+);S.browser_fallback_url=(.+?);(.*)";
        String fallbackUrl = null;
        Pattern pattern = Pattern.compile(intentFallbackPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches() && matcher.groupCount() >= 2) {
            fallbackUrl = URLDecoder.decode(matcher.group(2));
        }

        if (fallbackUrl != null) {
            if (!fallbackUrl.equals(webView.getUrl())) {
                webView.loadUrl(fallbackUrl);
            }
        }

        return fallbackUrl != null;
    }

    /**
     * The ".mp3" test is a plain substring check, so it matches anywhere in the URL, including the
     * query string; the mp4 and 3gp handlers work the same way.
     */
    private boolean handleMp3Url(String url) {
        boolean handled = false;
        if (url.contains(".mp3")) {
            openMedia(url, "audio/mp3");
            handled = true;
        }

        return handled;
    }

    private boolean handle3gpUrl(String url) {
        boolean handled = false;
        if (url.contains(".3gp")) {
            openMedia(url, "video/3gp");
            handled = true;
        }

        return handled;
    }

    private boolean handleMp4Url(String url) {
        boolean handled = false;
        if (url.contains(".mp4")) {
            openMedia(url, "video/mp4");
            handled = true;
        }

        return handled;
    }

    private boolean handleLanmetraLink(String url) {
        boolean handled = false;
        String encodedUrl = url;
        String matchExpression = "lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)";
        Pattern pattern = Pattern.compile(matchExpression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(encodedUrl);

        if (matcher.matches()) {
            handled = true;
            String name = matcher.group(1);
            String link = matcher.group(2);
            String decodedLink = URLDecoder.decode(link);
            String query = matcher.group(3);
            HashMap<String, String> extras = parseQueryParams(query);
            NavigationItem item = createNavigation(name, name, decodedLink, extras);
            NavigationHandler.loadHandler("BrowserFragment", item.getNavigationHandler(), getActivity());
        }

        return handled;
    }

    /**
     * Any URL that starts with "vnd.youtube:" is passed unchanged to the system in an ACTION_VIEW
     * intent.
     */
    private boolean handleYoutube(String url) {
        boolean handled = false;
        Pattern pattern = Pattern.compile("vnd.youtube:([^\\?]+)?.*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            handled = true;
            Intent ytIntent = new Intent(Intent.ACTION_VIEW);
            ytIntent.setData(Uri.parse(url));
            getActivity().startActivity(ytIntent);
        }

        return handled;
    }

    /**
     * NavigationHandler.isPDF decides whether the URL is a PDF; if it is, the URL is opened
     * through the "pdf" navigation type instead of in this WebView.
     */
    private boolean handlePdf(String url) {
        boolean handled = false;

        Uri pdfUri = Uri.parse(url);
        if (NavigationHandler.isPDF(pdfUri)) {
            NavigationHandler.navigate("pdf", url, getActivity());
            handled = true;
        }

        return handled;
    }

    /**
     * For SAP URIs, an internal-style BrowserHandler that has a content URI replaces this
     * fragment's handler, and the page reloads in place. pageLoaded and authChecked are reset so
     * loadContent loads again and re-probes auth. currentUrl is preset so errors from the new URL
     * are matched. Other NavigationHandlers navigate away, and any other action type returns
     * false.
     */
    private boolean handleSapUri(String url) {
        boolean handled = false;

        Uri parsedUri = Uri.parse(url);

        if (NetworkUtil.isSapUri(parsedUri) || NetworkUtil.isLanmetraSapUri(parsedUri)) {
            ActionHandler actionHandler = ActionHandler.createSapActionItem(parsedUri);
            if (actionHandler != null) {
                if (actionHandler instanceof BrowserHandler
                        && ((BrowserHandler) actionHandler).style == BrowserHandler.BrowserStyle.Internal
                        && ((BrowserHandler) actionHandler).contentUri != null) {
                    handler = (BrowserHandler) actionHandler;
                    readHandlerData();
                    pageLoaded = false;
                    authChecked = false;
                    currentUrl = this.url;
                    loadContent();
                    handled = true;
                } else if (actionHandler instanceof NavigationHandler) {
                    ((NavigationHandler) actionHandler).navigate(getActivity());
                    handled = true;
                }
            }
        }
        return handled;
    }

    private boolean isLanmetraUrl(String url) {
        Pattern pattern = Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    private View.OnClickListener createActionsListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                showActionsDialog();
            }
        };
    }

    /**
     * Splits on '&' and then '='. For "a=1&b&c=2=3" the result is {a=1, b="", c=2}, because only
     * the piece after the first '=' is kept. A repeated key keeps its last value, and an empty or
     * null query gives an empty map.
     */
    private HashMap<String, String> parseQueryParams(String queryString) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(queryString)) {
            String[] paramPairs = queryString.split("&");
            for (int i = 0; i < paramPairs.length; i++) {
                // A key with no "=value" has no second element and gets an empty value.
                String[] pair = paramPairs[i].split("=");
                String key = pair[0];
                String value = pair.length > 1 ? pair[1] : "";
                params.put(key, value);
            }
        }
        return params;
    }

    private View.OnClickListener createReloadListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        };
    }

    private boolean handlePhone(String url) {
        boolean handled = false;
        String pattern = "lanmetra://phone\\?number=[0-9]+";
        Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(url);
        if (matcher.matches()) {
            handled = true;
            String phoneNumber = url.replace("lanmetra://phone?number=", "");
            AppUtil.dialNumber(getActivity(), phoneNumber);
        }

        return handled;
    }

    private View.OnClickListener createForwardListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                webView.goForward();
                updateNavButtons();
            }
        };
    }

    /**
     * Needs subject, address and body in that order, with an address that has '@' and a dot. Each
     * value is URL-decoded into an ACTION_SEND intent shown in a chooser.
     */
    private boolean handleEmail(String url) {
        boolean handled = false;
        String matchExpression = "lanmetra://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)";
        Pattern pattern = Pattern.compile(matchExpression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            handled = true;
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                URLDecoder.decode(matcher.group(2))
            });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(matcher.group(1)));
            emailIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(matcher.group(3)));
            emailIntent.setType("text/plain");
            String dialogueTitle = getString(R.string.email_chooser);
            Intent chooserIntent = Intent.createChooser(emailIntent, dialogueTitle);
            getActivity().startActivity(chooserIntent);
        }

        return handled;
    }

    private View.OnClickListener createBackListener() {

        return new View.OnClickListener() {
            public void onClick(View v) {
                webView.goBack();
                updateNavButtons();
            }
        };
    }

    /**
     * Returns the raw, still-encoded value of the link parameter, or "about:blank" when there is
     * none. loadNavigationTarget decodes it and skips "about:blank".
     */
    private String extractLink(String fullUrl) {
        String link = "about:blank";
        String linkRegex = ".+link=([.[^&]]+)&*.*";
        link = matchGroup(fullUrl, linkRegex, link);

        return link;
    }

    /**
     * Each callback forwards to the fragment, so subclasses can change behaviour by overriding
     * onPageLoaded, onPageStarted, onHttpAuthRequest and shouldOverride.
     */
    private WebViewClient createWebViewClient() {
        final BrowserFragment fragment = this;
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                fragment.onPageLoaded(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                fragment.onPageStarted(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older callback has no response headers, so null is passed and the
                // auth-header lookups see no values.
                fragment.handleLoadError(view, errorCode, description, null, failingUrl);
            }

            // HTTP status errors carry headers, which handleLoadError needs to find auth provider
            // ids and WWW-Authenticate errors.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse
                    errorResponse) {
                fragment.handleLoadError(
                        view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(),
                        errorResponse.getResponseHeaders(), request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                    String realm) {
                fragment.onHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes the WebView abandon any page with a certificate error instead
                // of showing it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return fragment.shouldOverride(view, url);
            }

        };
    }

    /**
     * Empty hook for subclasses. Unless one overrides it, nothing is done with the
     * HttpAuthHandler.
     */
    protected void onHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

    }

    /**
     * The current field value is the default, so an earlier setting remains when the URL does not
     * carry the parameter.
     */
    private boolean getHideNavBarParam(String fullUrl) {
        String hideNavBarRegex = ".+hideNavBar=([0-1])&*.*";
        boolean shouldHide = getBooleanParam(fullUrl, hideNavBarRegex, hideNavBar);

        return shouldHide;
    }

    /**
     * Takes the page title only when no title was supplied and none was set on purpose. On the
     * first finish of a URL with a '#' fragment, loadContent runs again while pageLoaded is still
     * false, so the configured URL is loaded once more (unless inline content is set). After that,
     * pageLoaded blocks repeats.
     */
    protected void onPageLoaded(WebView view, String url) {
        Log.i("BrowserFragment", "onPageFinished()");
        if (StringUtils.isEmpty(getPageTitle()) && !customTitle) {
            setTitle(view.getTitle());
        }
        showContent();

        view.requestFocus(View.FOCUS_DOWN);

        if (!pageLoaded && url.contains("#")) {
            loadContent();
        }

        pageLoaded = true;
    }

    /**
     * Casting a null handler is allowed in Java, and the null check follows. A missing content URI
     * shows the error view and stops there. Otherwise the URL is resolved, title and content are
     * read from the intent extras, and the browser bar is turned on by either the handler name or
     * the handler's showBrowserControls flag.
     */
    private void readHandlerData() {
        BrowserHandler browserHandler = (BrowserHandler) handler;
        url = null;

        if (handler != null && browserHandler.getContentUri() != null) {
            url = browserHandler.getContentUri().toString();
        }

        if (url == null) {
            showError();
        } else {
            if (NetUtil.isOfflineUrl(url)) {
                url = NetUtil.getAssetUri(url).toString();
            }

            Log.d("BrowserFragment", "Original URL: " + url);

            // extract content if any
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                title = bundle.getString("title");
                content = bundle.getString("content");
            }

            showBrowserBar = (handler.getHandlerName() != null && handler.getHandlerName().contains("showBrowserBar"))
                    || browserHandler.showBrowserControls;
        }
    }

    protected String getPageTitle() {
        return title;
    }

    /**
     * Records the URL for handleLoadError's match and resets hasAttemptedAuthRefresh, so each new
     * page load may try one credential refresh.
     */
    protected void onPageStarted(WebView view, String url) {
        currentUrl = url;
        handler.hasAttemptedAuthRefresh = false;
    }

    /**
     * Falls back to the current showBrowserBar value when the parameter is absent.
     */
    private boolean getShowBrowserBarParam(String fullUrl) {
        String showBrowserBarRegex = ".+showBrowserBar=([0-1])&*.*";
        boolean showBar = getBooleanParam(fullUrl, showBrowserBarRegex, showBrowserBar);

        return showBar;
    }

    /**
     * Returns true without probing when one of these holds: a handler exists and has no provider
     * id, the probe already succeeded, or the API level is M or higher, where HTTP errors reach
     * handleLoadError through onReceivedHttpError. Otherwise it sends a request with the
     * provider's headers and returns false, so loadContent waits for the result.
     */
    protected boolean checkAuthentication() {
        boolean authorized = true;
        if (handler != null && StringUtils.isEmpty(handler.authProviderId) || authChecked
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }

        if (handler != null) {
            AuthProvider provider = AppInstance.getCurrent().getAuthProviders().findProvider(handler.authProviderId);
            HttpRequest request = new HttpRequest();
            request.headers = provider != null ? provider.getHeaders() : null;

            // Probe the URL with the auth headers before loading it in the web view
            new HttpTask(new HttpCallback() {

                @Override
                public void onError(Exception e) {
                    // A network exception is treated as status -1, so it goes to handleLoadError
                    // like a failed status.
                    onResponse(null, -1, null);
                }

                @Override
                public void onResponse(byte[] data, int status, Map<String, String> responseHeaders) {
                    // Results that arrive after the fragment has lost its activity are dropped.
                    if (getActivity() != null) {
                        if (status == HttpURLConnection.HTTP_OK) {
                            authChecked = true;
                            // Calling loadContent again works because authChecked now makes
                            // checkAuthentication return true at once.
                            loadContent();
                        } else {
                            // Passes url as the failing URL, so handleLoadError acts only when
                            // currentUrl already equals it.
                            handleLoadError(webView, status,
                                    getResources().getString(R.string.error_content_is_unavailable), responseHeaders,
                                    url);
                        }
                    }
                }
            }).execute(url, null, request);
            authorized = false;
        }
        return authorized;
    }

    /**
     * Runs only while webView is null, so recreating the view does not replace the WebView or its
     * settings. It turns on JavaScript and DOM storage. It lets the page be zoomed without
     * on-screen zoom buttons, and fits wide pages to the screen through wide viewport and overview
     * mode.
     */
    protected void initWebView() {
        if (webView == null) {
            // initialize browser
            webView = (WebView) contentRootView.findViewById(R.id.browser_webview);

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebViewClient(createWebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {

            });

            WebSettings settings = webView.getSettings();
            settings.setBuiltInZoomControls(true);
            settings.setDefaultTextEncodingName("utf-8");

            // Default zoom density is set only below KITKAT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            }

            settings.setDomStorageEnabled(true);
            settings.setDisplayZoomControls(false);
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(true);

            // Plugins are turned on only below JELLY_BEAN_MR2.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                settings.setPluginState(WebSettings.PluginState.ON);
            }

            settings.setUseWideViewPort(true);
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Creates a GestureHandler on the WebView that reports touches to onViewTouch, which keeps the
     * back and forward buttons in step with the history. Each bar button is optional in the layout
     * and is wired only if found. webView must already exist from onCreateView.
     */
    protected void initBrowserBar() {
        // add navbar listener so nav buttons are set correctly
        navigator = new GestureHandler(getActivity(), webView, this);

        // initialize navigation buttons
        View browserBar = findViewById(R.id.browser_bar);
        if (browserBar != null) {
            ImageButton backButton = (ImageButton) browserBar.findViewById(R.id.browser_back);
            ImageButton forwardButton = (ImageButton) browserBar.findViewById(R.id.browser_forward);
            ImageButton refreshButton = (ImageButton) browserBar.findViewById(R.id.browser_refresh);
            ImageButton actionsButton = (ImageButton) browserBar.findViewById(R.id.browser_actions);

            updateNavButtons();
            if (backButton != null) {
                backButton.setOnClickListener(createBackListener());
            }
            if (forwardButton != null) {
                forwardButton.setOnClickListener(createForwardListener());
            }
            if (refreshButton != null) {
                refreshButton.setOnClickListener(createReloadListener());
            }
            if (actionsButton != null) {
                actionsButton.setOnClickListener(createActionsListener());
            }
        }
    }

    /**
     * Goes through updateBrowserBar, which applies the current showBrowserBar flag, so the bar is
     * shown when that flag is true and hidden otherwise.
     */
    protected void hideBrowserBar() {
        updateBrowserBar(null);
    }

    private boolean getClickExternalParam(String fullUrl) {
        String clickOpensExtenalBrowserRegex = ".+clickOpensExternalBrowser=([0-1])&*.*";
        boolean clickOpensExtenalBrowser =
                getBooleanParam(fullUrl, clickOpensExtenalBrowserRegex, clickOpensExternalBrowser);

        return clickOpensExtenalBrowser;
    }

    /**
     * Returns the URL-decoded title parameter, or an empty string when there is none.
     */
    private String getTitleParam(String url) {
        String titleRegex = ".+title=([.[^&]]+)&*.*";
        String title = matchGroup(url, titleRegex, "");

        title = URLDecoder.decode(title);

        return title;
    }

    /**
     * If the auth probe is still pending, the method returns and runs again from the probe
     * callback. Inline content is always shown as a base64 data URL. Otherwise the URL is loaded
     * with provider headers only if it has not loaded yet, failed, is waiting on auth, or the
     * WebView holds no URL; this keeps repeat calls from reloading a page that is already shown.
     */
    private void loadContent() {
        if (!checkAuthentication()) {
            return;
        }

        if (StringUtils.isNotEmpty(content)) {
            String dataString = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(
                    content.getBytes(), Base64.DEFAULT));
            webView.loadUrl(dataString);
            showContent();
        } else if (!pageLoaded || loadFailed || authPending || webView.getUrl() == null) {
            // Both flags are cleared before the load, so a new failure or auth error can set them
            // again.
            loadFailed = false;
            authPending = false;
            Log.i("BrowserFragment", "Loading url in webView: " + url);

            Map<String, String> headers = NetworkUtil.getRequestHeaders(handler.authProviderId);
            webView.loadUrl(url, headers);
        }

    }

    /**
     * The dialog item index picks the action: 0 opens the WebView's current URL in an external
     * browser, 1 shares it by email with the configured subject.
     */
    private void showActionsDialog() {
        String[] actions = {
                "Open in Browser", "Mail Link to this Page"
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle("Actions");
        dialogBuilder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Context context = getActivity();

                switch (which) {
                    case 0:
                        AppUtil.openInBrowser(context, webView.getUrl());
                        break;
                    case 1:
                        String subject = context.getString(R.string.email_share_subject);
                        AppUtil.shareByEmail(context, subject, webView.getUrl());
                        break;
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dialogBuilder.show();
    }

    /**
     * Falls back to the current interceptBackButton value when the parameter is absent.
     */
    private boolean getInterceptBackParam(String fullUrl) {
        String interceptBackButtonRegex = ".+interceptBackButton=([0-1])&*.*";
        boolean intercept = getBooleanParam(fullUrl, interceptBackButtonRegex, interceptBackButton);

        return intercept;
    }

    /**
     * Only visibility changes here, from showBrowserBar; the title argument is not read.
     */
    private void updateBrowserBar(String title) {
        View browserBar = findViewById(R.id.browser_bar);
        if (browserBar != null) {
            browserBar.setVisibility(showBrowserBar ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean shouldOverride(WebView view, String url) {
        return handleUrl(url) || isLanmetraUrl(url);
    }

    /**
     * Order matters, because || stops at the first handler that returns true. Media extensions are
     * checked first, so any URL containing ".mp4" opens as video. internalBrowser links are tested
     * before the general lanmetra link pattern, which would also match them.
     */
    protected boolean handleUrl(String url) {
        return handleMp3Url(url)
                || handleMp4Url(url)
                || handle3gpUrl(url)
                || handleIntentFallback(url)
                || handlePhone(url)
                || handleEmail(url)
                || handlePdf(url)
                || handleInternalBrowserUrl(url)
                || handleLanmetraLink(url)
                || handleYoutube(url)
                || handleSapUri(url);
    }

    /**
     * When intercepting, the whole activity is finished instead of stepping back through the
     * WebView history.
     */
    private boolean finishIfIntercepting() {
        boolean intercepting = false;
        if (interceptBackButton) {
            getActivity().finish();
            intercepting = true;
        }

        return intercepting;
    }

    private boolean handleInternalBrowserUrl(String url) {
        boolean handled = false;
        String matchExpression = "lanmetra://internalBrowser\\?(.*)";
        Pattern pattern = Pattern.compile(matchExpression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            handled = true;
            String link = extractLink(url);
            hideNavBar = getHideNavBarParam(url);
            showBrowserBar = getShowBrowserBarParam(url);
            clickOpensExternalBrowser = getClickExternalParam(url);
            interceptBackButton = getInterceptBackParam(url);
            String title = getTitleParam(url);
            updateBrowserBar(title);
            loadNavigationTarget(link);
        }

        return handled;
    }

    /**
     * Skips empty links and "about:blank", which extractLink returns when the URL has no link
     * parameter. Otherwise the link opens through a new handler instead of in this WebView.
     */
    private void loadNavigationTarget(String link) {
        String linkDecoded = URLDecoder.decode(link);

        if (!StringUtils.isEmpty(linkDecoded) && !linkDecoded.toLowerCase().equals("about:blank")) {
            String navigationHandlerType = "internalBrowser";

            if (clickOpensExternalBrowser) {
                navigationHandlerType = "externalBrowser";
            }

            NavigationItem item =
                    createNavigation(navigationHandlerType, navigationHandlerType, linkDecoded, null);
            NavigationHandler.loadHandler("BrowserFragment", item.getNavigationHandler(), getActivity());
        }
    }

    /**
     * The regex must match the whole input, ignoring case. Group 1 is returned on a match, and
     * defaultVal otherwise.
     */
    protected String matchGroup(String input, String regex, String defaultVal) {
        String match = defaultVal;

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);

        if (matcher.matches() && matcher.groupCount() > 0) {
            match = matcher.group(1);
        }

        return match;
    }

    /**
     * Order matters: readHandlerData sets url and showBrowserBar before readModifiers can turn
     * flags on. hideBrowserBar then applies the final flag, and loadContent runs last, after the
     * bar and title are set.
     */
    @Override
    public void initializeContent() {
        super.initializeContent();
        readHandlerData();
        readModifiers();
        applyTitle();
        initBrowserBar();
        hideBrowserBar();
        loadContent();
    }

    /**
     * Modifiers are separated by whitespace and matched ignoring case; "hideNavBar showBrowserBar"
     * turns both flags on. Unknown words are ignored, and modifiers can only turn flags on.
     */
    private void readModifiers() {
        String modifiers = getActivity().getIntent().getStringExtra("modifier");
        if (modifiers != null && !modifiers.equals("")) {
            String[] modifierList = modifiers.split("\\s+");
            for (int i = 0; i < modifierList.length; i++) {
                String modifier = modifierList[i].toLowerCase();
                if (modifier.equals("hidenavbar")) {
                    hideNavBar = true;
                } else if (modifier.equals("showbrowserbar")) {
                    showBrowserBar = true;
                }
            }
            hideBrowserBar();
        }
    }

    protected WebView getWebView() {
        return webView;
    }

    /**
     * Changes the title only when getPageTitle returns a non-empty value, so an empty value keeps
     * the existing title.
     */
    public void applyTitle() {
        String title = getPageTitle();
        if (StringUtils.isNotEmpty(title)) {
            setTitle(title);
        }
    }

    /**
     * Enables each button from the WebView's current history. A button missing from the layout is
     * skipped.
     */
    protected void updateNavButtons() {
        ImageButton backButton = (ImageButton) contentRootView.findViewById(R.id.browser_back);
        ImageButton forwardButton = (ImageButton) contentRootView.findViewById(R.id.browser_forward);

        if (backButton != null) {
            backButton.setEnabled(webView.canGoBack());
        }
        if (forwardButton != null) {
            forwardButton.setEnabled(webView.canGoForward());
        }
    }

    /****************************************************************************************************
     * Inherited from GestureListener
     ****************************************************************************************************/

    @Override
    public void onScrollDirection(boolean scrollingDown) {
    }

    /**
     * No action is taken on fast flings.
     */
    @Override
    public void onFastFling() {
    }

    /**
     * Taps need no handling here.
     */
    @Override
    public void onTap() {
    }

    /**
     * A touch can trigger navigation, so the buttons are refreshed after each one.
     */
    @Override
    public void onViewTouch(View v, MotionEvent event) {
        updateNavButtons();
    }

    /****************************************************************************************************
     * Inherited from HandlerFragment
     ****************************************************************************************************/
    @Override
    public int getLayoutResourceId() {
        // The layout must provide the WebView with id browser_webview; the bar with its buttons is
        // optional.
        return R.layout.browser;
    }

    @Override
    public boolean onBackKeyPressed() {
        // After the if, the else branch runs whenever the first condition is false. That includes
        // the case where finishIfIntercepting returned true, in which case the page is blanked and
        // false is returned.
        boolean handled = finishIfIntercepting();
        if (!handled && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            // With no history to go back to, the page is cleared and false is returned, so the
            // caller carries out the default back action.
            webView.loadUrl("about:blank");
            handled = false;
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("BrowserFragment", "onCreateView()");
        // viewPort persists across calls, so the parent layout and the WebView are built only once
        // and keep their state when the view is asked for again.
        if (viewPort == null) {
            // fire parent method
            super.onCreateView(inflater, container, savedInstanceState);
            setBackgroundResource(getBackgroundResourceId());
            initWebView();
        }

        return viewPort;
    }

    @Override
    public int getSupportedOrientations() {
        // Rotation follows the device sensor.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /****************************************************************************************************
     * Inherited from Fragment
     ****************************************************************************************************/
    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView along with the fragment stops its activity while hidden; webView is
        // null if the view was never created.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Dispatches a DOM 'pageshow' event to the loaded page through a javascript: URL, so
            // page scripts can react when the screen returns.
            webView.loadUrl("javascript:dispatchEvent(new Event('pageshow'));");
        }
    }

    @Override
    public void showContent() {
        // After a load failure, content stays hidden so the failure state remains visible.
        if (!loadFailed) {
            super.showContent();
        }
    }

    @Override
    public void showLoading() {
        // The spinner shows only before the first page finishes or after a failure, so later
        // navigation inside the page does not show it.
        if (!pageLoaded || loadFailed) {
            super.showLoading();
        }
    }
}
