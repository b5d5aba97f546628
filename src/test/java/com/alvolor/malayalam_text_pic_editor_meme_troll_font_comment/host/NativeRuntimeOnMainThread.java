// Host setup for every run (META-INF/services): Robolectric's native graphics runtime is loaded on the main thread
// before the app starts. Loaded first from one of the app's worker threads, its start-up can fail to find the
// java.nio classes and abort the process.
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.host;

import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class NativeRuntimeOnMainThread implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Runs during application setup, before any app code, so the first load is always made on
        // the main thread.
        DefaultNativeRuntimeLoader.injectAndLoad();
    }
}
