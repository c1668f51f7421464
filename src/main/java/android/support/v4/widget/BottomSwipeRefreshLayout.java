package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The app's bottom-edge twin of SwipeRefreshLayout (not part of the support library): pulling its
 * one child up past its end shows a spinner at the bottom and calls the listener.
 */
public class BottomSwipeRefreshLayout extends FrameLayout {
	/** Called when a bottom pull asks for more. */
	public interface OnBottomRefreshListener {
		void onBottomRefresh();
	}

	/** True while the bottom spinner shows. */
	public boolean refreshing;
	private OnBottomRefreshListener listener;
	private final ProgressBar spinner;
	private final int touchSlop;
	private final float triggerDistance;
	private float downY;
	private boolean dragging;

	public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		triggerDistance = 64 * getResources().getDisplayMetrics().density;
		spinner = new ProgressBar(context);
		spinner.setVisibility(GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added after the child, so it draws on top of it.
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		spinner.setVisibility(refreshing ? VISIBLE : GONE);
	}

	private boolean canChildScrollDown() {
		View child = getChildAt(0);
		return child != null && child.canScrollVertically(1);
	}

	/** Answers for the child, so that an outer SwipeRefreshLayout sees whether the list can scroll. */
	@Override
	public boolean canScrollVertically(int direction) {
		View child = getChildAt(0);
		return child != null && child.canScrollVertically(direction);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || refreshing || listener == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY - ev.getY() > touchSlop && !canChildScrollDown()) {
				dragging = true;
			}
			break;
		default:
			dragging = false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			return isEnabled() && !refreshing && listener != null;
		case MotionEvent.ACTION_UP:
			if (dragging || !canChildScrollDown()) {
				dragging = false;
				if (downY - ev.getY() > triggerDistance && !refreshing) {
					setRefreshing(true);
					listener.onBottomRefresh();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
