package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and state across a restart, through the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void startsOnLoginThenPanelAfterRestart() throws Exception {
		TestSupport.startServer();
		TestSupport.launch();
		assertEquals("LoginController", TestSupport.top().getTitle());
		assertNotNull(TestSupport.widget("login"));

		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		// The demo login selects car T0001.
		assertEquals("T0001", UtilsField.tid());

		// A second launch keeps the login and goes straight to the panel.
		TestSupport.launch();
		assertEquals("MainController", TestSupport.top().getTitle());
	}
}
