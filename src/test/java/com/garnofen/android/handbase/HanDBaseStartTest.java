/*
 * Checks that the home screen, started with no database created, shows an empty database list.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class HanDBaseStartTest {
	@Test
	public void startsOnEmptyDatabaseList() {
		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		// The list is looked up by the platform id android.R.id.list.
		ListView list = (ListView) home.findViewById(android.R.id.list);
		assertNotNull(list);
		assertEquals(0, list.getCount());
	}
}
