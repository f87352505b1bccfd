/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry here
 * serves: the frame of one floating window. Written from its callers.
 */
package wei.mark.standout.ui;

import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

/**
 * The FrameLayout that createAndAttachView fills. With FLAG_BODY_MOVE_ENABLE, and unless
 * isDisableMove, a drag on the body moves the window when it starts where no view inside takes the
 * touch; buttons keep their taps and content that scrolls keeps its drags.
 */
public class Window extends FrameLayout {
    public final int id;
    private boolean shown;
    private final StandOutWindow context;
    private float downX, downY;
    private int startX, startY;

    public Window(StandOutWindow context, int id) {
        super(context);
        this.context = context;
        this.id = id;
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

    /** Reached only by touches that no child consumes. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canMove()) return super.onTouchEvent(event);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            startX = params == null ? 0 : params.x;
            startY = params == null ? 0 : params.y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && shown) {
            params.x = startX + (int) (event.getRawX() - downX);
            params.y = startY + (int) (event.getRawY() - downY);
            context.updateViewLayout(this, params);
        }
        return true;
    }
}
