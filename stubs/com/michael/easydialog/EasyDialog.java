// Small working replacement for EasyDialog (com.michael.easydialog), which the registry does not serve: a full-screen transparent Dialog holding a rounded box with a pointer triangle, placed at an anchor.
package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

/**
 * Builds a full-screen transparent Dialog whose root FrameLayout holds a vertical box with the
 * content LinearLayout and a small triangle View, triangle first for GRAVITY_BOTTOM and content
 * first otherwise. The setters only store values, and show() assembles the box from them. Each
 * layout pass of the root calls place(), which reads the anchor's screen position or the fixed
 * location, clamps the box inside the margins and slides the triangle so its tip meets the target,
 * at least one corner radius from either edge. A click on the root outside the box dismisses only
 * while touchOutsideDismiss is set, because the clickable box takes its own clicks. dismiss() runs
 * the dismiss animator first if one is set, and the dismissing flag blocks repeat calls until
 * show() clears it.
 */
public class EasyDialog {
    /** Box above the anchor point, triangle pointing down. */
    public static final int GRAVITY_TOP = 0;
    /** Box below the anchor point, triangle pointing up. */
    public static final int GRAVITY_BOTTOM = 1;

    public interface OnEasyDialogShow {
        void onShow();
    }

    public interface OnEasyDialogDismissed {
        void onDismissed();
    }

    private final Dialog dialog;
    private final FrameLayout root;
    private final LinearLayout box;
    private final LinearLayout content;
    private final View triangle;
    private final GradientDrawable background = new GradientDrawable();
    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int gravity = GRAVITY_BOTTOM;
    private View anchor;
    private int[] location = new int[2];
    private int marginLeft, marginTop, marginRight, marginBottom;
    private boolean matchParent = true;
    private boolean touchOutsideDismiss = true;
    private Animator showAnimator, dismissAnimator;
    private boolean dismissing;
    private OnEasyDialogShow onShow;
    private OnEasyDialogDismissed onDismissed;

    public EasyDialog(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        root = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                place();
            }
        };
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchOutsideDismiss) {
                    dismiss();
                }
            }
        });
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClickable(true);
        content = new LinearLayout(context);
        content.setId(R.id.llContent);
        content.setOrientation(LinearLayout.VERTICAL);
        background.setCornerRadius(4 * density);
        content.setBackground(background);
        triangle = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                float w = getWidth();
                float h = getHeight();
                Path path = new Path();
                boolean up = gravity == GRAVITY_BOTTOM;
                path.moveTo(0, up ? h : 0);
                path.lineTo(w, up ? h : 0);
                path.lineTo(w / 2, up ? 0 : h);
                path.close();
                canvas.drawPath(path, trianglePaint);
            }
        };
        setBackgroundColor(Color.WHITE);
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(root);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (onShow != null) {
                    onShow.onShow();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onDismissed != null) {
                    onDismissed.onDismissed();
                }
            }
        });
    }

    public EasyDialog setLayout(View layout) {
        content.removeAllViews();
        content.addView(layout);
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        background.setColor(color);
        trianglePaint.setColor(color);
        return this;
    }

    /** Points at the middle of the view's top edge (GRAVITY_TOP) or bottom edge (GRAVITY_BOTTOM), read when laid out. */
    public EasyDialog setLocationByAttachedView(View view) {
        anchor = view;
        return this;
    }

    /** Points at the given screen position {x, y}. */
    public EasyDialog setLocation(int[] location) {
        this.location = location;
        anchor = null;
        return this;
    }

    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        showAnimator = ObjectAnimator.ofFloat(box, View.ALPHA, values).setDuration(duration);
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        dismissAnimator = ObjectAnimator.ofFloat(box, View.ALPHA, values).setDuration(duration);
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        this.touchOutsideDismiss = touchOutsideDismiss;
        return this;
    }

    public EasyDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    public EasyDialog setMarginLeftAndRight(int left, int right) {
        marginLeft = left;
        marginRight = right;
        return this;
    }

    public EasyDialog setMarginTopAndBottom(int top, int bottom) {
        marginTop = top;
        marginBottom = bottom;
        return this;
    }

    public EasyDialog setOutsideColor(int color) {
        root.setBackgroundColor(color);
        return this;
    }

    public EasyDialog setOnEasyDialogShow(OnEasyDialogShow listener) {
        onShow = listener;
        return this;
    }

    public EasyDialog setOnEasyDialogDismissed(OnEasyDialogDismissed listener) {
        onDismissed = listener;
        return this;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public EasyDialog show() {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : wrap, wrap);
        lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        box.removeAllViews();
        root.removeAllViews();
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams((int) (16 * density), (int) (8 * density));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : wrap, wrap);
        if (gravity == GRAVITY_BOTTOM) {
            box.addView(triangle, tp);
            box.addView(content, cp);
        } else {
            box.addView(content, cp);
            box.addView(triangle, tp);
        }
        root.addView(box, lp);
        dismissing = false;
        dialog.show();
        if (showAnimator != null) {
            showAnimator.start();
        }
        return this;
    }

    public void dismiss() {
        if (dismissing || !dialog.isShowing()) {
            return;
        }
        dismissing = true;
        if (dismissAnimator == null) {
            dialog.dismiss();
            return;
        }
        dismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                dialog.dismiss();
            }
        });
        dismissAnimator.start();
    }

    // Moves the box so the triangle tip sits on the target point, keeping the box inside the margins.
    private void place() {
        int[] target = location;
        if (anchor != null) {
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            target = new int[] {loc[0] + anchor.getWidth() / 2, loc[1] + (gravity == GRAVITY_TOP ? 0 : anchor.getHeight())};
        }
        int[] me = new int[2];
        root.getLocationOnScreen(me);
        int x = target[0] - me[0];
        int y = target[1] - me[1];
        int w = box.getMeasuredWidth();
        int h = box.getMeasuredHeight();
        int left = Math.max(marginLeft, Math.min(x - w / 2, root.getWidth() - marginRight - w));
        int top = Math.max(marginTop, Math.min(gravity == GRAVITY_TOP ? y - h : y, root.getHeight() - marginBottom - h));
        box.layout(left, top, left + w, top + h);
        int tw = triangle.getLayoutParams().width;
        int radius = (int) (4 * density);
        triangle.setTranslationX(Math.max(radius, Math.min(x - left - tw / 2, w - tw - radius)));
    }
}
