/*
 * Checks two file helpers under Robolectric. compressMultipleUris packs files given as URIs into
 * one zip held in memory, and readAssetTextFileKeepLines returns null for an asset that does not
 * exist.
 */
package com.tellevan.strategylibrary.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolsFilesTest
{
    @Test
    public void compressMultipleUrisPacksEachFileUnderItsName() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The app cache directory gives writable files that Uri.fromFile can point at.
        File dir = context.getCacheDir();
        List<Uri> uris = new ArrayList<>();
        String[] contents = {"first map", "second map, longer"};
        for (int i = 0; i < contents.length; i++) {
            File f = new File(dir, "map" + i + ".txt");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(contents[i].getBytes("UTF-8"));
            }
            uris.add(Uri.fromFile(f));
        }

        // The zip comes back as a byte array and is read back here without touching the disk.
        byte[] zip = ToolsFiles.compressMultipleUris(context, uris);

        List<String> names = new ArrayList<>();
        List<String> read = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                names.add(e.getName());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                read.add(bos.toString("UTF-8"));
            }
        }
        // Entries keep the order of the URI list and use the bare file names, without directories.
        assertEquals(Arrays.asList("map0.txt", "map1.txt"), names);
        // The contents must match exactly once decoded as UTF-8.
        assertArrayEquals(contents, read.toArray());
    }

    @Test
    public void readAssetTextFileKeepLinesGivesNullForAMissingAsset()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ToolsFiles.readAssetTextFileKeepLines(context.getAssets(), "no/such/file.txt"));
    }
}
