/*
 * Checks DynamicListView's pull gestures under Robolectric by feeding it synthetic touch sequences
 * from drag, which ScalePanelTest reuses. One listener serves both refresh and more and records
 * isRefresh per call, so the calls list shows the order and kind of each call. A 390 px downward
 * drag gives true and an upward one gives false. A 20 px drag gives nothing, and a drag during a
 * refresh gives nothing until doneRefresh.
 */
package com.pellarel.rain.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pellarel.smallraindrops.again.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DynamicListViewTest {

	/** A finger drag on the view from (x0, y0) to (x1, y1): down, two moves, up. */
	public static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Points for the down, a first move a tenth of the way, a move to the end, and the up at
		// the end. For y from 10 to 400, the first move lands at 49.
		float[][] at = { { x0, y0 }, { x0 + (x1 - x0) / 10, y0 + (y1 - y0) / 10 }, { x1, y1 }, { x1, y1 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// All four events share down time t and are stamped 0, 50, 100 and 150 ms after it
			// with metaState 0. Each event is recycled once it has been dispatched.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], at[i][0], at[i][1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		// Runs what the view posted to the main looper during the gesture, so the caller's asserts
		// see its effects.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pullDownRefreshesUntilDoneAndPullUpLoadsMore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DynamicListView list = new DynamicListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		activity.setContentView(list);
		// Runs the work posted while the list was attached, before the first drag reaches it.
		ShadowLooper.idleMainLooper();
		final List<Boolean> calls = new ArrayList<Boolean>();
		DynamicListView.DynamicListViewListener listener = new DynamicListView.DynamicListViewListener() {
			@Override
			public boolean onRefreshOrMore(DynamicListView v, boolean isRefresh) {
				calls.add(isRefresh);
				return false;
			}
		};
		list.setDoMoreWhenBottom(false);
		list.setOnRefreshListener(listener);
		list.setOnMoreListener(listener);
		// The refresh header is looked up inside the list itself, so its label can be compared
		// with string resources after each step.
		TextView headerText = (TextView) list.findViewById(R.id.pull_to_refresh_text);

		drag(list, 50, 10, 50, 30); // too short: nothing
		drag(list, 50, 10, 50, 400);
		assertEquals("[true]", calls.toString());
		assertEquals(activity.getString(R.string.refreshing), headerText.getText().toString());
		drag(list, 50, 10, 50, 400); // still refreshing: no second call
		assertEquals(1, calls.size());
		list.doneRefresh();
		assertEquals(activity.getString(R.string.downRefresh), headerText.getText().toString());
		drag(list, 50, 10, 50, 400);
		assertEquals("[true, true]", calls.toString());

		drag(list, 50, 400, 50, 10);
		assertEquals("[true, true, false]", calls.toString());
		list.doneMore();
		list.doneMore(); // harmless when idle
	}
}
