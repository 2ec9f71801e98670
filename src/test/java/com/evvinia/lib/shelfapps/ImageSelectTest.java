package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evvinia.lib.centraldata.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;

/** The picker finds covers through a lookup source pointed at the stand-in and returns the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectTest {
	LocalServer server;

	@Before
	public void setUp() throws Exception {
		AppInit.init(RuntimeEnvironment.getApplication());
		server = LocalServer.start();
		String cover = server.baseUrl() + "images/dune.jpg";
		server.images.put("dune.jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		server.catalogue.put("1:9780441013593", "@2[[-9--]]@5[[-13--]]Dune[[-9--]]" + cover);
		// The books feed source (4), pointed at the stand-in by the lookup override setting.
		AppInit.codeLookupRaw = "--INF--[|-U-|]UPD[|-V-|]4[|-V-|]M[|-V-|]ROOT[|-V-|]" + server.baseUrl() + "feeds/volumes?q=isbn%3c{code}"
				+ "[|-U-|]UPD[|-V-|]4[|-V-|]M[|-V-|]FLAG[|-V-|]#TYPE=1##TYPE=4##COL=5#";
		AppInit.initLookupLinks(true, null);
		AppInit.codeLookupLinks.removeIf(link -> !link.rawType.equals("4"));
	}

	@After
	public void tearDown() {
		server.stop();
		AppInit.codeLookupRaw = "";
		AppInit.initLookupLinks(true, null); // the full source list again for later tests
	}

	@Test
	public void chosenCoverIsReturned() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelect.class).putExtra("code", "9780441013593");
		ImageSelect picker = Robolectric.buildActivity(ImageSelect.class, intent).setup().get();
		GridView grid = picker.findViewById(R.id.image_select_gridview);
		for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, grid.getAdapter().getCount());
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		MenuItem select = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? (Object) R.id.menu_image_select
						: method.getName().equals("getMenuInfo") ? info : null);
		assertTrue(picker.onContextItemSelected(select));
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(server.baseUrl() + "images/dune.jpg", shadowOf(picker).getResultIntent().getStringExtra("image"));
		assertTrue(server.requests.toString().contains("/feeds/volumes"));
	}
}
