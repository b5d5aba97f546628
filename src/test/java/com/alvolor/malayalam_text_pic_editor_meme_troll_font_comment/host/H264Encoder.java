// Host setup for every run (META-INF/services): the device's H.264 encoder. Robolectric's default codec has 512-byte
// buffers; this one takes whole frames and hands each raw frame on as its sample.
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.host;

import android.media.MediaFormat;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowMediaCodec;

public class H264Encoder implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Both buffers are 4 << 20 = 4,194,304 bytes, enough for a whole raw frame; the codec
        // copies input to output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
    }
}
