/*
 * Checks that ScalePanel, laid out full width and 100 px high, reports a time through
 * onValueChangeEnd only when a drag is lifted. setCalendar alone gives no call. A drag from three
 * quarters to one quarter of the width (half the width, leftward) moves the Calendar one hour
 * later, within a minute.
 */
package com.pellarel.rain.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xc.hdscreen.view.ScalePanel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScalePanelTest {

	@Test
	public void dragToTheLeftPicksALaterTimeOnlyWhenLifted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScalePanel panel = new ScalePanel(activity, null);
		activity.setContentView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		ShadowLooper.idleMainLooper();
		final List<Calendar> ends = new ArrayList<Calendar>();
		panel.setValueChangeListener(new ScalePanel.OnValueChangeListener() {
			@Override
			public void onValueChange(float value) {
			}

			@Override
			public void onValueChangeEnd(Calendar c) {
				ends.add(c);
			}
		});
		Calendar cal = Calendar.getInstance();
		// Calendar months count from 0. Seconds are set here and milliseconds on the next line, so
		// eight is a whole 8:00:00.
		cal.set(2026, 11, 16, 8, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long eight = cal.getTimeInMillis();
		panel.setCalendar(cal, true);
		assertEquals(0, ends.size());

		// Half the width is an hour.
		int w = panel.getWidth();
		// y 50 is the vertical middle of the 100 px panel, and the drag covers half the width.
		DynamicListViewTest.drag(panel, w * 3 / 4f, 50, w / 4f, 50);
		assertEquals(1, ends.size());
		// The Calendar reported is the very one given to setCalendar, changed in place.
		assertSame(cal, ends.get(0));
		assertEquals(eight + 3600 * 1000L, cal.getTimeInMillis(), 60 * 1000L);
	}
}
