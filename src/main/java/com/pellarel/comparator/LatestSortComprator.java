/*
 * Sorts PhoneFileInfo newest first by comparing rhs's getData()+getTime() string against lhs's,
 * character by character.
 */
package com.pellarel.comparator;

import com.pellarel.rain.bean.PhoneFileInfo;

import java.util.Comparator;

/***
 * 以时间排序 
 */
public class LatestSortComprator implements Comparator<PhoneFileInfo> {

	@Override
	public int compare(PhoneFileInfo lhs, PhoneFileInfo rhs) {
		String time1=rhs.getData()+rhs.getTime();
		String time2=lhs.getData()+lhs.getTime();
		return time1.compareTo(time2);
	}

}
