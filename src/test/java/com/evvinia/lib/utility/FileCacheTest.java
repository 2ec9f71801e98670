/*
 * Checks FileCache's file helpers on real temporary folders, its path helpers on Unix and Windows
 * paths, and its MD5 text hash.
 */
package com.evvinia.lib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileCache writes, lists, copies and reads back a file, derives a file's base name and hashes a text. */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
    @Test
    public void writeListCopyRead() throws Exception {
        // Both folders end in a separator because the calls join folder and file name by plain
        // concatenation.
        String src = Files.createTempDirectory("src").toString() + File.separator;
        String dst = Files.createTempDirectory("dst").toString() + File.separator;
        assertTrue(FileCache.writeTextFile(src + "notes.txt", "shelf one\nshelf two"));

        String[] listed = FileCache.listFiles(src);
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(listed));

        assertTrue(FileCache.copyFile(src, dst, "notes.txt", "copy.txt"));
        assertEquals("shelf one\nshelf two", FileCache.readTextFile(dst + "copy.txt").trim());
    }

    @Test
    public void baseNameDropsFolderAndType() {
        assertEquals("a123", FileCache.getBaseName("/sdcard/shelf/images/a123.jpg"));
        // Backslash paths are split as well, so both separator styles give the base name.
        assertEquals("b7", FileCache.getBaseName("C:\\images\\b7.png"));
        // With true, getFileName keeps the extension.
        assertEquals("a123.jpg", FileCache.getFileName("/x/a123.jpg", true));
    }

    @Test
    public void md5IsTheDigestInHexWithoutASign() {
        // The digest of "abc" begins with byte 0x90, which is negative as a signed byte, so a
        // sign-aware conversion would add a minus; the expected text is 32 plain lowercase hex
        // digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileCache.hashMd5("abc"));
    }
}
