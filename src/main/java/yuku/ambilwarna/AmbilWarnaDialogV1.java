package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

/**
 * HSV colour picker dialog with an optional alpha bar, built on the library's AmbilWarnaSquare.
 * The dialog uses its own layout with OK and Cancel views, so subclasses can restyle it, add
 * views to the container and re-wire the buttons. Subclasses can override moveCursor, moveTarget
 * and moveAlphaCursor to react to every change; by the time they run, the new colour view already
 * shows the new colour.
 */
public class AmbilWarnaDialogV1 {

    /**
     * onCancel is reached both from the Cancel view and from any other cancel of the dialog; onOk
     * gets the ARGB colour after the dialog is dismissed.
     */
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialogV1 dialog);

        void onOk(AmbilWarnaDialogV1 dialog, int color);
    }

    public interface OnAmbilWarnaListenerWithLivePreview extends OnAmbilWarnaListener {
        void onColorSelectionChanged(AmbilWarnaDialogV1 dialog, int color);
    }

    /**
     * Protected so subclasses can restyle or re-wire the dialog they build on.
     */
    protected final AlertDialog dialog;
    private final boolean supportsAlpha;
    private final View viewHue;
    private final AmbilWarnaSquare viewSatVal;
    private final View viewCursor;
    private final View viewAlphaCursor;
    private final View viewNewColor;
    private final View viewAlphaOverlay;
    private final View viewTarget;
    private final View viewAlphaCheckered;
    private final ViewGroup viewContainer;
    private final float[] currentColorHsv = new float[3];
    private int alpha;

    public AmbilWarnaDialogV1(Context context, int color, OnAmbilWarnaListener listener) {
        this(context, color, false, listener);
    }

    public AmbilWarnaDialogV1(Context context, int color, boolean supportsAlpha, OnAmbilWarnaListener listener) {
        this.supportsAlpha = supportsAlpha;
        if (!supportsAlpha) {
            // Without alpha support the colour is forced opaque, so both swatches and getColor
            // agree; e.g. 0x00ff0000 becomes 0xffff0000.
            color |= 0xff000000;
        }
        Color.colorToHSV(color, currentColorHsv);
        // Alpha is kept apart because the HSV array has no place for it; getColor joins the two
        // again.
        alpha = Color.alpha(color);

        final View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog_v1, null);
        viewHue = view.findViewById(R.id.ambilwarna_viewHue);
        viewSatVal = (AmbilWarnaSquare) view.findViewById(R.id.ambilwarna_viewSatBri);
        viewCursor = view.findViewById(R.id.ambilwarna_cursor);
        viewNewColor = view.findViewById(R.id.ambilwarna_newColor);
        viewTarget = view.findViewById(R.id.ambilwarna_target);
        viewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
        viewAlphaOverlay = view.findViewById(R.id.ambilwarna_overlay);
        viewAlphaCursor = view.findViewById(R.id.ambilwarna_alphaCursor);
        viewAlphaCheckered = view.findViewById(R.id.ambilwarna_alphaCheckered);

        if (!supportsAlpha) {
            viewAlphaOverlay.setVisibility(View.GONE);
            viewAlphaCursor.setVisibility(View.GONE);
            viewAlphaCheckered.setVisibility(View.GONE);
        }

        viewSatVal.setHue(currentColorHsv[0]);
        view.findViewById(R.id.ambilwarna_oldColor).setBackgroundColor(color);
        viewNewColor.setBackgroundColor(color);
        // Paints the alpha bar from the starting colour; it does nothing when alpha is not
        // supported.
        updateAlphaView();

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // isDrag also turns away unmeasured views, so the divisions by width and height
                // below never divide by zero.
                if (!isDrag(v, event)) return false;
                // Top of the bar is 360 degrees and the bottom is 0, which is the same red.
                float hue = 360f * (1 - clamp(event.getY(), v.getHeight()) / v.getHeight());
                // Folding 360 to 0 keeps the hue in [0, 360); e.g. a touch at or above the top of
                // a 200 px bar gives 360, stored as 0.
                currentColorHsv[0] = hue == 360f ? 0f : hue;
                viewSatVal.setHue(currentColorHsv[0]);
                colorChanged();
                moveCursor();
                return true;
            }
        });
        viewSatVal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isDrag(v, event)) return false;
                // Saturation runs 0 to 1 from left to right and value 1 to 0 from top to bottom; a
                // touch at (50, 150) on a 200 x 200 square gives s 0.25, v 0.25.
                currentColorHsv[1] = clamp(event.getX(), v.getWidth()) / v.getWidth();
                currentColorHsv[2] = 1 - clamp(event.getY(), v.getHeight()) / v.getHeight();
                colorChanged();
                moveTarget();
                return true;
            }
        });
        if (supportsAlpha) {
            viewAlphaCheckered.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isDrag(v, event)) return false;
                    // The top of the bar is opaque; e.g. halfway down gives 255 * 0.5 = 127.5,
                    // rounded to 128.
                    alpha = Math.round(255 * (1 - clamp(event.getY(), v.getHeight()) / v.getHeight()));
                    colorChanged();
                    moveAlphaCursor();
                    return true;
                }
            });
        }

        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (listener != null) listener.onCancel(AmbilWarnaDialogV1.this);
                    }
                })
                .create();

        view.findViewById(R.id.tvAmbilWarnaOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss, not cancel, so an OK never also reaches onCancel.
                dialog.dismiss();
                if (listener != null) listener.onOk(AmbilWarnaDialogV1.this, getColor());
            }
        });
        view.findViewById(R.id.tvAmbilWarnaCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() fires the OnCancelListener set above, so this view and the back key end
                // in the same onCancel.
                dialog.cancel();
            }
        });

        // The markers can only be placed once the views have been measured. This is not done in
        // the constructor, because subclass overrides must not run before the subclass is built.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because placeMarker changes layout params and so causes another
                // layout; left in place, it would run on every layout and undo nothing but repeat
                // itself.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                moveCursor();
                moveTarget();
                if (supportsAlpha) moveAlphaCursor();
            }
        });
    }

    /**
     * Touch down, move and up all pick a colour. Scrolling parents are kept from taking the
     * gesture over.
     */
    private static boolean isDrag(View v, MotionEvent event) {
        final int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return false;
        }
        // Asked for before the size check, so even an unmeasured view keeps scrolling parents off
        // the gesture.
        if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
        return v.getWidth() > 0 && v.getHeight() > 0;
    }

    private static float clamp(float value, float max) {
        // Touches dragged past an edge keep counting, pinned to 0 or max.
        return Math.max(0f, Math.min(value, max));
    }

    private void colorChanged() {
        viewNewColor.setBackgroundColor(getColor());
        updateAlphaView();
    }

    /**
     * Centres the marker on the point (x, y) of the container. Markers have no layout rules, so
     * their margins are measured from the container's padding.
     */
    private void placeMarker(View marker, float x, float y) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) marker.getLayoutParams();
        // Example: x 100, marker 20 px wide, container left padding 8 gives a left margin of 100 -
        // 10 - 8 = 82.
        layoutParams.leftMargin = Math.round(x - marker.getMeasuredWidth() / 2f) - viewContainer.getPaddingLeft();
        layoutParams.topMargin = Math.round(y - marker.getMeasuredHeight() / 2f) - viewContainer.getPaddingTop();
        marker.setLayoutParams(layoutParams);
    }

    /**
     * Puts the hue arrow on the left edge of the hue bar, pointing at the current hue.
     */
    protected void moveCursor() {
        final float y = viewHue.getHeight() * (1 - currentColorHsv[0] / 360f);
        // The x passed is already half the arrow's width left of the bar, and placeMarker centres
        // it, so the arrow's right edge meets the bar's left edge.
        placeMarker(viewCursor, viewHue.getLeft() - viewCursor.getMeasuredWidth() / 2f, viewHue.getTop() + y);
    }

    protected void moveTarget() {
        // Centres the target on the picked saturation (x) and value (y, inverted so full value is
        // at the top).
        placeMarker(viewTarget, viewSatVal.getLeft() + currentColorHsv[1] * viewSatVal.getWidth(),
                viewSatVal.getTop() + (1 - currentColorHsv[2]) * viewSatVal.getHeight());
    }

    protected void moveAlphaCursor() {
        // Same mapping as the alpha touch: 255 at the top, 0 at the bottom.
        final float y = viewAlphaCheckered.getHeight() * (1 - alpha / 255f);
        placeMarker(viewAlphaCursor, viewAlphaCheckered.getLeft() - viewAlphaCursor.getMeasuredWidth() / 2f, viewAlphaCheckered.getTop() + y);
    }

    /**
     * The alpha bar overlay fades the opaque current colour out from top to bottom.
     */
    private void updateAlphaView() {
        if (!supportsAlpha) return;
        viewAlphaOverlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.HSVToColor(currentColorHsv), 0}));
    }

    protected int getColor() {
        // HSVToColor always gives an opaque colour, so its alpha byte is masked off and replaced;
        // e.g. alpha 0x80 with red gives 0x80ff0000.
        return (alpha << 24) | (Color.HSVToColor(currentColorHsv) & 0x00ffffff);
    }

    /**
     * Selects the given colour as if it had been picked, moving all markers. Alpha is ignored
     * when the dialog does not support it.
     */
    public void setColorFromRgba(int r, int g, int b, int a) {
        Color.RGBToHSV(r, g, b, currentColorHsv);
        // Without alpha support the colour stays opaque, as in the constructor.
        alpha = supportsAlpha ? a : 0xff;
        // The square must get the new hue before it is redrawn and the markers move.
        viewSatVal.setHue(currentColorHsv[0]);
        colorChanged();
        moveCursor();
        moveTarget();
        if (supportsAlpha) moveAlphaCursor();
    }

    public void show() {
        dialog.show();
    }

    public AlertDialog getDialog() {
        return dialog;
    }
}
