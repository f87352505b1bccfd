/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry here
 * serves: the frame of one floating window. Written from its callers.
 */
package wei.mark.standout.ui;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

/**
 * The FrameLayout that createAndAttachView fills. With FLAG_BODY_MOVE_ENABLE, and unless
 * isDisableMove, a drag that starts anywhere on the body moves the window; taps still reach the
 * views inside.
 */
public class Window extends FrameLayout {
    public final int id;
    private boolean shown;
    private final StandOutWindow context;
    private final int touchSlop;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    public Window(StandOutWindow context, int id) {
        super(context);
        this.context = context;
        this.id = id;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isWindowShown() {
        return shown;
    }

    public void setWindowShown(boolean shown) {
        this.shown = shown;
    }

    private boolean canMove() {
        return (context.getFlags(id) & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0 && !context.isDisableMove(id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canMove()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params == null ? 0 : params.x;
                startY = params == null ? 0 : params.y;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                dragging = Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canMove()) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onInterceptTouchEvent(event);
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && shown) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            params.x = startX + (int) (event.getRawX() - downX);
            params.y = startY + (int) (event.getRawY() - downY);
            context.updateViewLayout(this, params);
        }
        return true;
    }
}
