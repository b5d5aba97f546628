(function () {
    // Run by ConfigureWebLayerFragment after the web layer page has loaded.
    if (window.__androidInitiated) { return "already"; }
    window.__androidInitiated = true;
    window.isAndroidApp = true;
    var config = null;
    if (window.Android && typeof window.Android.getCurrentWebLayerConfig === "function") {
        try { var s = window.Android.getCurrentWebLayerConfig(); config = s ? JSON.parse(s) : null; } catch (e) { }
    }
    if (typeof window.onAndroidReady === "function") {
        try { window.onAndroidReady(window.Android, config); } catch (e) { }
    }
    return "initiated";
})();
