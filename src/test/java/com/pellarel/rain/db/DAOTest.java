package com.pellarel.rain.db;

import static org.junit.Assert.assertEquals;

import com.pellarel.rain.bean.ImageInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DAO inserts by position: DBHelper's columns must come in the order DAO's inserts give them. */
@RunWith(RobolectricTestRunner.class)
public class DAOTest {

	@Test
	public void positionalInsertsLandInTheNamedColumns() {
		DAO dao = new DAO(RuntimeEnvironment.getApplication());
		dao.addWifi("home", "secret");
		assertEquals("secret", dao.getPassword("home"));
		ImageInfo info = new ImageInfo();
		info.setTag("thum");
		info.setCurrUser("ann");
		info.setdId("5100000001");
		info.setTime("20261216_101010");
		info.setdName("Hall");
		dao.addImage(info);
		List<ImageInfo> videos = dao.selectVideoImage("ann", "5100000001");
		assertEquals(1, videos.size());
		assertEquals("20261216_101010", videos.get(0).getTime());
		assertEquals("Hall", videos.get(0).getdName());
	}
}
