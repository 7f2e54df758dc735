/*
 * Checks the freshly launched tab activity. Before each test the device is prepared and placed at
 * 39.9087, 116.3975, and the test then inspects the title texts, the tab count, the selected tab
 * and the search tab's inputs.
 */
package com.lorvivex.dorneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorvivex.dorneto.host.DorneToHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorneToTabTest {
	@Before
	public void device() {
		DorneToHost.prepareDevice();
		DorneToHost.setDeviceLocation(39.9087, 116.3975);
	}

	/** The title shows the app name and the city prompt over three tabs, the search tab first. */
	@Test
	public void launchShowsTitleTabsAndSearchTab() {
		DorneToTab tab = DorneToHost.start();

		assertEquals("DorneTo", ((TextView) tab.findViewById(R.id.apptitle)).getText().toString());
		assertEquals("<<点我修改城市名>>", ((TextView) tab.findViewById(R.id.city)).getText().toString());
		assertEquals(3, tab.getTabHost().getTabWidget().getTabCount());
		assertEquals(0, tab.getTabHost().getCurrentTab());
		// The current activity of tab 0 is cast to DorneToMain, so the test fails if that tab
		// hosts any other activity.
		DorneToMain search = (DorneToMain) tab.getCurrentActivity();
		assertNotNull(search.findViewById(R.id.start));
		assertNotNull(search.findViewById(R.id.end));
		assertTrue(search.findViewById(R.id.pure_bus).isShown());
	}
}
