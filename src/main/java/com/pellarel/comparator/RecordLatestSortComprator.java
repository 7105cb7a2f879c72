/*
 * Sorts TVideoFile entries ascending by startTime, using that field's own compareTo.
 */
package com.pellarel.comparator;

import com.pellarel.rain.bean.TVideoFile;

import java.util.Comparator;

public class RecordLatestSortComprator implements Comparator<TVideoFile> {

	@Override
	public int compare(TVideoFile lhs, TVideoFile rhs) {
		return lhs.startTime.compareTo(rhs.startTime);
	}

}
