package com.xc.hdscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pellarel.rain.bean.TVideoFile;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The playback timeline: a ruler of one day with the recorded spans drawn on it and a fixed
 * cursor line in the middle. The view's width shows SPAN_MINUTES; dragging the ruler moves the
 * time under the cursor (dragging to the left goes later), within the cursor's day. When the finger
 * is lifted, the Calendar given to setCalendar is set to the chosen time and handed to
 * onValueChangeEnd.
 */
public class ScalePanel extends View {

	public interface OnValueChangeListener {
		/** During a drag: the hour of day under the cursor (e.g. 8.5f for 08:30). */
		void onValueChange(float value);

		/** At the end of a drag: the time chosen. */
		void onValueChangeEnd(Calendar calendar);
	}

	/** Minutes shown across the view's width. */
	private static final int SPAN_MINUTES = 120;
	private static final long MINUTE = 60 * 1000L;
	private static final long TICK = 10 * MINUTE;

	private OnValueChangeListener listener;
	private List<TVideoFile> timeData;
	private Calendar calendar = Calendar.getInstance(Locale.getDefault());

	private boolean dragging;
	private float downX;
	private long downMillis, dragMillis;
	private final int touchSlop;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint blockPaint = new Paint();
	private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Calendar work = Calendar.getInstance(Locale.getDefault());

	public ScalePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;
		linePaint.setColor(Color.parseColor("#8a9399"));
		linePaint.setStrokeWidth(density);
		textPaint.setColor(Color.parseColor("#51606a"));
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		blockPaint.setColor(Color.parseColor("#8ccbf5"));
		cursorPaint.setColor(Color.parseColor("#fe9232"));
		cursorPaint.setStrokeWidth(2 * density);
	}

	public void setValueChangeListener(OnValueChangeListener listener) {
		this.listener = listener;
	}

	/** The recorded spans to draw; null clears them. */
	public void setTimeData(List<TVideoFile> timeData) {
		this.timeData = timeData;
		invalidate();
	}

	/**
	 * Moves the cursor to the calendar's time, without calling the listener; the calendar is kept
	 * and set to the chosen time at the end of a drag. The flag tells whether the call follows a
	 * data load; the ruler moves the same way either way.
	 */
	public void setCalendar(Calendar calendar, boolean afterLoad) {
		this.calendar = calendar;
		invalidate();
	}

	private float millisPerPixel() {
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return SPAN_MINUTES * MINUTE / (float) Math.max(w, 1);
	}

	private long cursorMillis() {
		return dragging ? dragMillis : calendar.getTimeInMillis();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downMillis = calendar.getTimeInMillis();
			dragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				dragMillis = clampToDay(downMillis - (long) (dx * millisPerPixel()));
				if (listener != null) {
					work.setTimeInMillis(dragMillis);
					listener.onValueChange(work.get(Calendar.HOUR_OF_DAY) + work.get(Calendar.MINUTE) / 60f);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					calendar.setTimeInMillis(clampToDay(downMillis - (long) ((event.getX() - downX) * millisPerPixel())));
					if (listener != null) {
						listener.onValueChangeEnd(calendar);
					}
				}
				invalidate();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Keeps a time within the day of the cursor's calendar. */
	private long clampToDay(long millis) {
		work.setTimeInMillis(downMillis);
		work.set(Calendar.HOUR_OF_DAY, 0);
		work.set(Calendar.MINUTE, 0);
		work.set(Calendar.SECOND, 0);
		work.set(Calendar.MILLISECOND, 0);
		long dayStart = work.getTimeInMillis();
		work.add(Calendar.DAY_OF_MONTH, 1);
		long dayEnd = work.getTimeInMillis() - 1000;
		return Math.min(Math.max(millis, dayStart), dayEnd);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		float mpp = millisPerPixel();
		long cursor = cursorMillis();
		long left = cursor - (long) (w / 2f * mpp);
		long right = cursor + (long) (w / 2f * mpp);

		if (timeData != null) {
			for (TVideoFile file : timeData) {
				if (file.startTime == null || file.endTime == null) {
					continue;
				}
				long start = file.startTime.getTimeInMillis(), end = file.endTime.getTimeInMillis();
				if (end < left || start > right) {
					continue;
				}
				canvas.drawRect((start - left) / mpp, h / 2f, (end - left) / mpp, h, blockPaint);
			}
		}

		canvas.drawLine(0, h - 1, w, h - 1, linePaint);
		// Ticks every ten minutes of local time, a longer one with its label at each hour.
		work.setTimeInMillis(left);
		work.set(Calendar.SECOND, 0);
		work.set(Calendar.MILLISECOND, 0);
		work.set(Calendar.MINUTE, work.get(Calendar.MINUTE) / 10 * 10);
		for (long t = work.getTimeInMillis(); t <= right; t += TICK) {
			work.setTimeInMillis(t);
			float x = (t - left) / mpp;
			boolean hour = work.get(Calendar.MINUTE) == 0;
			canvas.drawLine(x, hour ? h / 2f : h * 3 / 4f, x, h, linePaint);
			if (hour) {
				canvas.drawText(String.format(Locale.US, "%02d:00", work.get(Calendar.HOUR_OF_DAY)), x,
						h / 2f - textPaint.descent() - 2, textPaint);
			}
		}

		work.setTimeInMillis(cursor);
		canvas.drawLine(w / 2f, 0, w / 2f, h, cursorPaint);
		canvas.drawText(String.format(Locale.US, "%02d:%02d:%02d", work.get(Calendar.HOUR_OF_DAY),
				work.get(Calendar.MINUTE), work.get(Calendar.SECOND)), w / 2f, -textPaint.ascent(), textPaint);
	}
}
