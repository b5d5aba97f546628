package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** The waits and field reads that the editor and the works and feeds tests share. */
abstract class ScreenTestSupport {
    /**
     * Runs the main-looper tasks that fall due within the given time.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper (and lets background tasks work) until the condition holds, up to 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Each round moves the looper 50 ms on, then sleeps 50 ms so background threads can run;
        // 200 rounds in all.
        for (int i = 0; i < 200; i++) {
            idle(50);
            // The condition is first checked after an idle, never before it.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A field of the object or of one of its superclasses. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            // Walks up the class chain; when a superclass has a field of the same name, the
            // nearest declaration wins.
            while (true) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) throw e;
                }
            }
        } catch (Exception e) {
            // Any failure, a missing field included, fails the test.
            throw new AssertionError(e);
        }
    }
}
