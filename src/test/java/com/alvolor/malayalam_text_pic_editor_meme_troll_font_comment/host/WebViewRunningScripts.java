// Host setup for every run (robolectric.properties): Robolectric's WebView runs no script. For a page that the app
// loads itself (an asset URL, or data given to loadDataWithBaseURL) this shadow runs the page's inline scripts in Rhino,
// with window as the global object and each object given to addJavascriptInterface reachable by its name (its
// @JavascriptInterface methods), and answers evaluateJavascript with the JSON of the result, posted to the main
// looper. Remote pages stay unloaded, as in Robolectric's own shadow.
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.host;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewRunningScripts extends ShadowWebView {
    /**
     * Only script elements without a src attribute match. The body is matched lazily and across
     * lines, so each script ends at its own closing tag.
     */
    private static final Pattern INLINE_SCRIPT = Pattern.compile("<script(?![^>]*\\ssrc=)[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final String ASSETS = "file:///android_asset/";
    @RealObject WebView webView;
    /**
     * Bridges are kept in the order they were added; adding a name again replaces its object. A
     * page sees only the bridges added before it was opened.
     */
    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private ScriptableObject window;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object bridge, String name) {
        super.addJavascriptInterface(bridge, name);
        bridges.put(name, bridge);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        // A javascript: URL keeps the current page and its global object.
        if (url.startsWith("javascript:"))
            return;
        // Any other load drops the previous page. A remote URL leaves no page open, so
        // evaluateJavascript runs nothing there.
        window = null;
        if (url.startsWith(ASSETS)) {
            try (InputStream page = webView.getContext().getAssets().open(url.substring(ASSETS.length()).replaceAll("[?#].*", ""))) {
                open(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                // A missing asset leaves no page open.
                Log.w("WebView", "no page at " + url, e);
            }
        }
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        open(data);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // With no page open, nothing is run here and the callback is not called here.
        if (window == null)
            return;
        String json = run(script);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(json));
    }

    /** A new page: a new global object, the bridges, then each inline script in order. */
    private void open(String html) {
        Context cx = enter();
        try {
            window = cx.initStandardObjects();
            // window is both the global scope and its own property, so window.x and a bare x name
            // the same thing.
            window.put("window", window, window);
            for (Map.Entry<String, Object> bridge : bridges.entrySet())
                window.put(bridge.getKey(), window, bridge(cx, bridge.getValue()));
        } finally {
            // The context is left before the scripts run; run() enters its own for each script.
            Context.exit();
        }
        Matcher script = INLINE_SCRIPT.matcher(html);
        // A failing script is logged by run() and the following scripts still run.
        while (script.find())
            run(script.group(1));
    }

    /** Runs a script in the page; its result as JSON, "null" for undefined or an error, as a WebView answers. */
    private String run(String script) {
        Context cx = enter();
        try {
            Object result = cx.evaluateString(window, script, webView.getUrl() == null ? "page" : webView.getUrl(), 1, null);
            // stringify does not give a String for values JSON cannot hold, such as a function;
            // those are answered as "null" too.
            Object json = result instanceof Undefined ? null : NativeJSON.stringify(cx, window, result, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RuntimeException e) {
            Log.w("WebView", "script failed: " + e.getMessage());
            return "null";
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setInterpretedMode(true);
        // Set on every entry, so page scripts and evaluateJavascript calls run under the same
        // settings.
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private Scriptable bridge(Context cx, Object target) {
        Scriptable bridge = cx.newObject(window);
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class))
                continue;
            // Needed when the bridge's class itself is not public, even though getMethods returns
            // only public methods.
            method.setAccessible(true);
            bridge.put(method.getName(), bridge, new BaseFunction(window, ScriptableObject.getFunctionPrototype(window)) {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++)
                        values[i] = Context.jsToJava(i < args.length ? args[i] : Undefined.instance, types[i]);
                    try {
                        return Context.javaToJS(method.invoke(target, values), scope);
                    } catch (ReflectiveOperationException e) {
                        // Reflection failures, including an exception thrown by the Java method,
                        // become script errors. run() logs them and answers "null".
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        return bridge;
    }
}
