/*
 * Stacks a header, the layout's first child and a footer vertically; header and footer are shown
 * by setting their layout height, 0 when hidden. dispatchTouchEvent sees every gesture before the
 * children: once a vertical move passes the touch slop while the child cannot scroll further that
 * way, it takes the gesture, cancels it for the children and grows the header or footer. Each side
 * has its own state, changed only through setHeaderState or setFooterState, which also switch the
 * arrow, progress bar and text.
 */
package com.xc.hdscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellarel.smallraindrops.again.R;

/**
 * Wraps one scrolling child (in the layout, e.g. a GridView) with a refresh header above it and a
 * load footer below it. Pulling down while the child is at its top, and letting go once the whole
 * header shows, calls the header listener; pulling up at the child's end calls the footer
 * listener. The indicator stays until onHeaderRefreshComplete()/onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Per-side state: PULL while shown below full height, RELEASE once the full height shows,
	 * REFRESHING from release until the matching complete call.
	 */
	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	/**
	 * Which side the current gesture pulls; decided once per gesture and reset on down and at its
	 * end.
	 */
	private static final int NONE = 0;
	private static final int DOWN = 1;
	private static final int UP = 2;

	/** Finger distance per pixel of header/footer shown. */
	private static final float RATIO = 2f;

	private View header, footer, content;
	private ImageView headerImage, footerImage;
	private ProgressBar headerProgress, footerProgress;
	private TextView headerText, footerText;
	/**
	 * Full heights measured once after inflation; reaching them turns PULL into RELEASE.
	 */
	private int headerHeight, footerHeight;
	private int headerState = IDLE, footerState = IDLE;

	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	private final int touchSlop;
	private float downY;
	private int pulling = NONE;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The first child declared in the layout is the content; header and footer are added
		// around it below, so this runs before they exist.
		content = getChildAt(0);
		if (content != null) {
			// The child takes what the header and footer leave.
			LayoutParams lp = (LayoutParams) content.getLayoutParams();
			lp.height = 0;
			lp.weight = 1;
			content.setLayoutParams(lp);
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());

		header = inflater.inflate(R.layout.refresh_header, this, false);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		// Measured before adding, so the full height is known while the header itself is added
		// with height 0, that is hidden.
		headerHeight = naturalHeight(header);
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		footer = inflater.inflate(R.layout.refresh_footer, this, false);
		footerImage = (ImageView) footer.findViewById(R.id.pull_to_load_image);
		footerProgress = (ProgressBar) footer.findViewById(R.id.pull_to_load_progress);
		footerText = (TextView) footer.findViewById(R.id.pull_to_load_text);
		footerHeight = naturalHeight(footer);
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// Sets the initial arrow, hidden progress bar and pull text on both sides.
		setHeaderState(IDLE, 0);
		setFooterState(IDLE, 0);
	}

	private static int naturalHeight(View v) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(unspecified, unspecified);
		// At least 1 px, so a header with no measured height does not count as fully shown at 0
		// px.
		return Math.max(v.getMeasuredHeight(), 1);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	/** Hides the header after a refresh; does nothing when none runs. */
	public void onHeaderRefreshComplete() {
		if (headerState != IDLE) {
			setHeaderState(IDLE, 0);
		}
	}

	/** Hides the footer after a load; does nothing when none runs. */
	public void onFooterRefreshComplete() {
		if (footerState != IDLE) {
			setFooterState(IDLE, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = NONE;
			super.dispatchTouchEvent(ev);
			// Keep receiving the gesture even if no child takes it.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Distance from the down point; positive when the finger has moved down.
			float dy = ev.getY() - downY;
			if (pulling == NONE) {
				// Pulling down needs a header listener, no refresh on either side and a child
				// already at its top (it cannot scroll up); pulling up mirrors this at the child's
				// end.
				if (dy > touchSlop && onHeaderRefreshListener != null && headerState != REFRESHING
						&& footerState != REFRESHING && !canContentScroll(-1)) {
					pulling = DOWN;
				} else if (dy < -touchSlop && onFooterRefreshListener != null && footerState != REFRESHING
						&& headerState != REFRESHING && !canContentScroll(1)) {
					pulling = UP;
				}
				if (pulling != NONE) {
					// The child stops tracking this gesture.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (pulling == DOWN) {
				// The header shows half the finger distance: dy 200 px shows 100 px, which is
				// RELEASE for an 80 px header and PULL for a 120 px one.
				int shown = (int) (Math.max(dy, 0) / RATIO);
				setHeaderState(shown >= headerHeight ? RELEASE : PULL, shown);
				return true;
			}
			if (pulling == UP) {
				int shown = (int) (Math.max(-dy, 0) / RATIO);
				setFooterState(shown >= footerHeight ? RELEASE : PULL, shown);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// While a side is pulled, a cancel hides it; only lifting the finger in RELEASE starts
			// a refresh.
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (pulling == DOWN) {
				pulling = NONE;
				if (headerState == RELEASE && up) {
					// The header is held at full height while the listener works; pulling DOWN is
					// only entered with a listener set.
					setHeaderState(REFRESHING, headerHeight);
					onHeaderRefreshListener.onHeaderRefresh(this);
				} else {
					setHeaderState(IDLE, 0);
				}
				return true;
			}
			if (pulling == UP) {
				pulling = NONE;
				if (footerState == RELEASE && up) {
					setFooterState(REFRESHING, footerHeight);
					onFooterRefreshListener.onFooterRefresh(this);
				} else {
					setFooterState(IDLE, 0);
				}
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Direction -1 asks whether the child can scroll towards its top, 1 towards its end.
	 */
	private boolean canContentScroll(int direction) {
		return content != null && content.canScrollVertically(direction);
	}

	private void setHeaderState(int state, int shown) {
		headerState = state;
		setShownHeight(header, shown);
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		headerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		// The header arrow switches to the up image once releasing would refresh; the footer uses
		// the two images the other way round.
		headerImage.setImageResource(state == RELEASE ? R.drawable.ic_pulltorefresh_arrow_up
				: R.drawable.ic_pulltorefresh_arrow);
		headerText.setText(state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: state == RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
	}

	private void setFooterState(int state, int shown) {
		footerState = state;
		setShownHeight(footer, shown);
		footerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		footerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		footerImage.setImageResource(state == RELEASE ? R.drawable.ic_pulltorefresh_arrow
				: R.drawable.ic_pulltorefresh_arrow_up);
		footerText.setText(state == REFRESHING ? R.string.pull_to_refresh_footer_refreshing_label
				: state == RELEASE ? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label);
	}

	private static void setShownHeight(View v, int height) {
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		// Layout params are only reapplied when the height changes, so a move event that keeps the
		// same shown height causes no new layout.
		if (lp.height != height) {
			lp.height = height;
			v.setLayoutParams(lp);
		}
	}
}
