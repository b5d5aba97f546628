(function () {
    // Run by MyProfileFragment after a page of the app's server has loaded.
    if (window.__androidInitiated) { return "already"; }
    window.__androidInitiated = true;
    window.isAndroidApp = true;
    if (!window.jQuery && window.Android && typeof window.Android.getJqueryCode === "function") {
        try { (0, eval)(window.Android.getJqueryCode()); } catch (e) { }
    }
    if (typeof window.onAndroidReady === "function") {
        try { window.onAndroidReady(window.Android); } catch (e) { }
    }
    return "initiated";
})();
