/*
 * Small file helpers: one reads a text asset into a single string, the other packs the contents of
 * content or file uris into a zip archive held in memory. compressMultipleUris names each zip
 * entry through getFileNameSDK21. That method prefers the provider's display name, then the last
 * path segment, then a numbered fallback.
 */
package com.tellevan.strategylibrary.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ToolsFiles
{
    /** Reads an asset text file keeping its line breaks; null on read error. */
    public static String readAssetTextFileKeepLines(AssetManager assets, String fileName)
    {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = assets.open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips the line terminator, so every line, the last one included,
                    // gets exactly one "\n". "a\r\nb" becomes "a\nb\n", and an empty file yields
                    // an empty string.
                    sb.append(line + "\n");
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Any IOException, including a missing asset at open, gives null instead of partial
            // text.
            return null;
        }
        return sb.toString();
    }

    /** Zips the content of all given uris into one in-memory archive. */
    public static byte[] compressMultipleUris(Context context, List<Uri> uris) throws IOException
    {
        byte[] buffer = new byte[4096];
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                // The fallback number is one-based: the third uri with no usable name becomes
                // "file_3". If two uris resolve to the same name, putNextEntry throws a
                // ZipException for the duplicate entry.
                String entryName = getFileNameSDK21(context, uri, "file_" + (i + 1));
                zos.putNextEntry(new ZipEntry(entryName));
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // A provider that returns no stream still leaves an empty entry in the
                    // archive.
                    if (in != null) {
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, read);
                        }
                    }
                }
                zos.closeEntry();
            }
            // finish writes the zip's central directory into bos. The byte array has to be taken
            // after this call, because the try block closes the streams only after the return
            // value has been computed.
            zos.finish();
            return bos.toByteArray();
        }
    }

    /** Display name of a content uri, else the last path segment, else the fallback. */
    private static String getFileNameSDK21(Context context, Uri uri, String fallback)
    {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx != -1) {
                        name = cursor.getString(idx);
                    }
                }
            } catch (Exception e) {
                // fall back to the uri path below
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (name == null) {
            name = uri.getPath();
            // Keeps the text after the last slash, so "/storage/docs/report.pdf" gives
            // "report.pdf". A path ending in a slash gives an empty name, and the fallback is
            // used.
            int cut = name.lastIndexOf('/');
            if (cut != -1) {
                name = name.substring(cut + 1);
            }
        }
        return name != null && !name.isEmpty() ? name : fallback;
    }
}
