/*
 * Loads a language file written to a temporary folder and checks that labels come from it when
 * present and from the string resources otherwise.
 */
package com.evvinia.lib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A label resolves from a loaded language file and falls back to the resource text. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @After
    public void unload() {
        // Reloads with no language, so later tests get resource texts again, as the last check in
        // the test shows.
        Language.loadLanguage("", "[|-Y-|]", "[|-Z-|]", "");
    }

    @Test
    public void translatedLabelFromFileElseResourceText() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("lang").toFile();
        // The file for code "de" is named language_DE.dat; entries end with [|-Y-|], a key is
        // followed by two [|-Z-|], and {[and]} comes back as "&".
        FileCache.writeTextFile(new File(dir, "language_DE.dat").getPath(),
                "__name[|-Z-|][|-Z-|]Deutsch[|-Y-|]app_name[|-Z-|][|-Z-|]Regal{[and]}Co[|-Y-|]");
        String resourceOk = ctx.getString(R.string.ok);

        assertTrue(Language.loadLanguage("de", "[|-Y-|]", "[|-Z-|]", dir.getPath()));
        assertEquals("Regal&Co", Language.getTranslation(ctx, R.string.app_name));
        // The file has no entry for ok, so the resource text is returned.
        assertEquals(resourceOk, Language.getTranslation(ctx, R.string.ok));

        Language.loadLanguage("", "[|-Y-|]", "[|-Z-|]", dir.getPath());
        assertEquals(ctx.getString(R.string.app_name), Language.getTranslation(ctx, R.string.app_name));
    }
}
