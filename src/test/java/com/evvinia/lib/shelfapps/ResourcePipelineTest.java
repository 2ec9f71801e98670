/*
 * Checks that the ids held as constants in ShelfAppResourceIds, ResourceIds and IntegerResources
 * resolve to the expected entries in the app's resources.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids written as numbers in the code reach their own resources through aapt's R and public.xml. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void pinnedIdsResolveToTheirEntries() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The constant equals the generated R id and resolves to a non-empty string, so the
        // constant and the built resources agree.
        assertEquals(R.string.app_name, ShelfAppResourceIds.app_name);
        assertEquals("app_name", res.getResourceEntryName(ShelfAppResourceIds.app_name));
        assertFalse(res.getString(ShelfAppResourceIds.app_name).isEmpty());
        assertEquals("menu_items", res.getResourceEntryName(ResourceIds.menu_items));
        assertEquals("shelf_type", res.getResourceEntryName(IntegerResources.shelf_type));
    }
}
