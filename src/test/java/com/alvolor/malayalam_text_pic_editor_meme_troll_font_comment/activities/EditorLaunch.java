package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alvolor.boilerplate.utils.FbbFileSystem;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.EditorLayoutPreset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test-side access to EditorActivity's package-level entry points, for the tests of the editor package. */
public final class EditorLaunch {
    /**
     * Only static helpers; never instantiated.
     */
    private EditorLaunch() {
    }

    /** The intent MainActivity builds for a base image (gallery, camera, share). */
    public static Intent withBaseImage(Context context, String imagePath) {
        return EditorActivity.getIntentToStart(context, imagePath);
    }

    /** The intent the Start-New panel builds for a blank layout preset. */
    public static Intent withPreset(Context context, EditorLayoutPreset preset) {
        return EditorActivity.getIntentToStart(context, preset);
    }

    /** Storage allowed (MainActivity asks first), then the editor opened on the image, saved as the picked file. */
    public static EditorActivity openOnImage(Application app, Bitmap image) throws IOException {
        // Storage permission is granted and the file system initialised before the base image is
        // written and the editor opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FbbFileSystem.initialize(app);
        File file = new File(app.getCacheDir(), "base.png");
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the editor sees the exact colours.
            image.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, withBaseImage(app, file.getAbsolutePath())).setup().get();
        // Runs a second of main-looper work, so layout posted during setup is done before the
        // activity is returned.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** A 200 x 100 picture, red or with its right half blue. */
    public static Bitmap picture(boolean rightHalfBlue) {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // Columns 100 to 199 are blue; the left half stays red.
        if (rightHalfBlue) for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, Color.BLUE);
        return b;
    }

    /**
     * The editor field has package access, which is why this helper lives in the activities
     * package.
     */
    public static Editor editorOf(EditorActivity activity) {
        return activity.editor;
    }
}
