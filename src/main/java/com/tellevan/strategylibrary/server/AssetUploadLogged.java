/*
 * Lets a player upload one picked file of at most 1 MiB to the server after accepting submission
 * terms, and reports the outcome. processSelectedFile drives the flow: processSelectedFileInner
 * reads the content URI's name and bytes, and askAndSendFile shows a terms dialog whose Send
 * button stays disabled until a checkbox is ticked. sendFileLogged then posts the bytes on a
 * background executor, and the server's result code becomes either a URL or a readable error. On
 * success the URL is passed to ZTSPacket.sendAnyEmail addressed to Defines.EMAIL_ZTS. Filenames
 * pass through sanitizeFilename first, and the private responseMap is the only shared state, only
 * ever read.
 */
package com.tellevan.strategylibrary.server;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AssetUploadLogged {
    /**
     * Maps server result codes to user-facing text. askAndSendFile reads it only for non-OK
     * results, so a code missing from the map yields the text "null", e.g. "XYZ:null".
     */
    private static final Map<String, String> responseMap = new HashMap<>() {
        {
            put("OK", "Success, file saved and logged");
            put("INVALID_PARAM_H", "Contact the developer");
            put("TMP_FILE_MISSING", "Contact the developer: No file data was received by the server");
            put("FILENAME_TOO_LONG", "Uploaded filename exceeds 250 character limit");
            put("FILE_MOVE_FAILED", "Contact the developer: Server filesystem failed to write to primary folder");
            put("FILE_BACKUP_FAILED", "Contact the developer: Server filesystem failed to write to backup folder");
            put("DB_LOG_PREPARE_FAILED", "Contact the developer: Database query preparation error");
            put("DB_LOG_EXECUTE_FAILED", "Contact the developer: Database insertion error");
            put("INFINITE_NUMBERING", "Contact the developer: Could not find unique filename to store");
        }
    };

    /**
     * like Gdx file.readString()
     */
    public static String readAssetTextFile(AssetManager assetManager, String filePath) {
        // Reads the asset line by line as UTF-8 and re-appends "\n" after every line, so CRLF
        // endings become LF and a last line without a newline gains one. Returns null rather than
        // partial text if opening or reading fails. The finally block closes the reader, and with
        // it the asset stream, even when reading throws.
        StringBuilder sb = new StringBuilder();

        try {
            InputStream inputStream = assetManager.open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Returns true as soon as the dialog is shown, so the caller learns the upload outcome only
     * through callbackForUrl. fname is the name sent to the server, while fileNames is only
     * displayed. The terms text loaded here both fills the Terms sub-dialog and gates the whole
     * flow.
     */
    public static boolean askAndSendFile(final Activity activity, String fname, String fileNames, String userId, byte[] fileContent, final SendFileCallbackForUrl callbackForUrl) {

        final String terms = readAssetTextFile(ZTSApplication.getContext().getAssets(), "permission_evidences/asset_upload_terms_g1.txt");
        // Without usable terms text the dialog is never shown and false is returned, so nothing
        // can be uploaded.
        if (Tools.isStrEmpty(terms)) {
            return false;
        }

        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);

        final CheckBox cbAccept = new CheckBox(activity);
        cbAccept.setText("I have read and agree to the Creator Submission Terms");
        // The checkbox is injected into the dialog's custom area, and its state is the only gate
        // on sending.
        artDialog.llInject.addView(cbAccept);

        artDialog.txtTitle.setText("Upload");
        artDialog.txtMsg.setText("File(s):" + fileNames+"\n\n"+"By uploading, you confirm you have the right to submit this content and allow it to be used and modified in this game and other projects, including commercially. If you are under 13, you may not upload anything, and if you are under 18, a parent or guardian must approve first");

        artDialog.btNeutral.setVisibility(View.VISIBLE);
        artDialog.btNeutral.setText("Terms");
        artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {
                                                       VisualPack.ArtDialog artDialog = VisualPack.showArtDialogSimpleMessage(activity, "Terms", terms);
                                                       artDialog.txtMsg.setTypeface(Typeface.MONOSPACE);
                                                       artDialog.txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                                       artDialog.txtMsg.setTextIsSelectable(false);
                                                   }
                                               }
        );

        artDialog.btCancel.setVisibility(View.VISIBLE);
        artDialog.btOK.setText("Send");
        // Send starts disabled and is toggled by the checkbox listener below, so the terms must be
        // accepted before anything is sent.
        artDialog.btOK.setEnabled(false);


        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                artDialog.cancel();
            }
        });
        cbAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                artDialog.btOK.setEnabled(isChecked);
            }
        });
        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is checked again at click time as well. The dialog is dismissed
                // before the upload starts, and the terms tag "g1" corresponds to the g1 in the
                // terms file name that was displayed.
                if (cbAccept.isChecked()) {
                    artDialog.cancel();
                    sendFileLogged(fileContent, fname, userId, "g1", new SendFileCallback() {
                        @Override
                        public void onFinished(ZTSHttp.ResponsePack responsePack) {

                            // Technical failures are handled by Tools.handleNetTechnicalError and
                            // end here, so callbackForUrl is not called for them.
                            if (Tools.handleNetTechnicalError(activity, responsePack)) {
                                return;
                            }

                            // Only the exact result "OK" counts as success, and its resultData is
                            // passed on as the url argument. Any other code becomes "CODE:text",
                            // e.g. "FILENAME_TOO_LONG:Uploaded filename exceeds 250 character
                            // limit".
                            if (ZTSPacket.cmpString(responsePack.result, "OK")) {

                                if (callbackForUrl != null) {
                                    callbackForUrl.onFinished(responsePack.resultData, null);
                                }
                            } else {
                                if (callbackForUrl != null) {
                                    callbackForUrl.onFinished(null, responsePack.result + ":" + responseMap.get(responsePack.result));
                                }
                            }
                        }
                    });

                }
            }
        });


        artDialog.show();


        return true;
    }

    /**
     * Receives one of the two values. On success url is set and errorMessage is null; otherwise
     * url is null and errorMessage is set.
     */
    public interface SendFileCallbackForUrl {
        void onFinished(String url, String errorMessage);
    }

    public interface SendFileCallback {
        void onFinished(ZTSHttp.ResponsePack responsePack);
    }

    /**
     * Posts fileContent as an attachment to the logged upload endpoint, identifying the project,
     * the sending player, GameUploadManager's h value and device id, and the accepted terms tag.
     * Returns false only when scheduling the task throws. A true result means the request was
     * queued, and the response reaches sendFileCallback later if it is non-null.
     */
    public static boolean sendFileLogged(byte[] fileContent, String fileName, String filePlayerGlobalID, String terms, final SendFileCallback sendFileCallback) {
        ZTSHttp.httpPostFileAttachment fileAttachment = new ZTSHttp.httpPostFileAttachment(fileContent, fileName, Defines.URL_SEND_FOR_EMAIL_ATTACHMENT_LOGGED +
                "?project=" + Defines.APP_PREFIX + //
                "&p=" + filePlayerGlobalID + // player sending the file
                "&h=" + GameUploadManager.getH() + //
                "&term=" + terms + "" +//
                "&d=" + GameUploadManager.getDeviceID()
                , new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) {
                if (sendFileCallback != null) {
                    sendFileCallback.onFinished(responsePack);
                }
            }
        });
        try {
            // THREAD_POOL_EXECUTOR lets this upload run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor. The single empty-string argument is
            // the task's parameter.
            fileAttachment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } catch (Exception ex) {
            Log.e("sendFileLogged", "Postpending failed:" + Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * Follows the same flow as sendFileLogged but targets the unlogged endpoint with fixed gameid
     * and us parameters and no player, device or terms information.
     */
    public static boolean sendFileNotLogged(byte[] fileContent, String fileName, final SendFileCallback sendFileCallback) {
        ZTSHttp.httpPostFileAttachment fileAttachment = new ZTSHttp.httpPostFileAttachment(fileContent, fileName, Defines.URL_SEND_FOR_EMAIL_ATTACHMENT +
                "?project=" + Defines.APP_PREFIX + //
                "&gameid=x" + "&us=1", new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) {
                if (sendFileCallback != null) {
                    sendFileCallback.onFinished(responsePack);
                }
            }
        });
        try {
            fileAttachment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } catch (Exception ex) {
            Log.e("sendFileNotLogged", "Postpending failed:" + Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * Runs after a file has been picked. It reads and checks the file, then runs the terms dialog
     * and upload, and on success emails the returned URL to the studio address.
     */
    public static void processSelectedFile(final Activity activity, Uri fileUri) {

        ContentFilePickerResult result = processSelectedFileInner(activity, fileUri);
        // fileName is null for failure results, so this logs "null" in those cases.
        Log.e("CONTENT_SEND", "result ready:" + result.fileName);
        // user selected a file, send it
        if (!result.isSelected || result.isTooBig) {
            // A too-big result also has isSelected false, so it both shows the warning and logs
            // "Not selected".
            if (result.isTooBig) {
                VisualPack.showArtDialogSimpleMessage(activity, Tools.tx("ZTS_Warning"), "File too big");
            }
            if (!result.isSelected) {
                Log.e("CONTENT_SEND", "Not selected");
            }
            return;
        }

        // The sanitized file name serves both as the name sent to the server and as the file list
        // shown in the dialog.
        AssetUploadLogged.askAndSendFile(activity, result.fileName, result.fileName, AccountDataHandler.getLoggedPlayerGlobalID(), result.fileBytes,
                new SendFileCallbackForUrl() {
                    @Override
                    public void onFinished(String url, String errorMessage) {
                        // A non-empty url means the upload succeeded. The email subject joins the
                        // app prefix, the tag CONTENT_SND, the file name and the logged player's
                        // name, e.g. PREFIX:CONTENT_SND:map.png:Name.
                        if (!Tools.isStrEmpty(url)) {
                            ZTSPacket.sendAnyEmail(activity, new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX + ":CONTENT_SND:" + result.fileName + ":" + AccountDataHandler.getLoggedPlayerName(), "Here is the content for the studio to use (terms accepted).\n  " + url, null, ZTSPacket.ESendAnyEmailTypes.Message);
                        } else {
                            Log.e("Logged map send", "Error:" + errorMessage);
                            VisualPack.showArtDialogSimpleMessage(activity, Tools.tx("ZTS_Warning"), "ERROR:" + errorMessage);
                        }


                    }
                });


    }

    /**
     * Splits the input at the last dot and turns whitespace runs in the name into underscores. It
     * then keeps only ASCII letters, digits, '_', '.' and '-' in the name, and letters, digits and
     * dots in the extension. Example: "my file (1).png" gives name "my file (1)" and ".png", then
     * "my_file_(1)", then "my_file_1", so the result is "my_file_1.png". Null, blank or name-less
     * input falls back to "uploaded_file_" plus the current time in milliseconds, keeping any
     * cleaned extension.
     */
    public static String sanitizeFilename(String filename) {
        if (filename == null || filename.strip().isEmpty()) {
            // Return a default name with timestamp if filename is null or empty
            return "uploaded_file_" + System.currentTimeMillis();
        }

        // Separate filename from extension
        String name;
        String extension;
        // A name with no dot has no extension. A leading dot, as in ".hidden", makes the whole
        // string the extension and leaves the name empty; "archive.tar.gz" splits into
        // "archive.tar" and ".gz".
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex >= 0) {
            name = filename.substring(0, dotIndex);
            extension = filename.substring(dotIndex);
        } else {
            name = filename;
            extension = "";
        }

        // --- PROTOCOL ---

        // 1. Remove leading/trailing whitespace
        name = name.strip();
        extension = extension.strip();

        // 2. Replace spaces with underscores in the name
        name = name.replaceAll("\\s+", "_");

        // 3. Remove invalid/unsafe characters from the name part
        // Allowed: a-z A-Z 0-9 . _ -
        // Remove anything else.
        name = name.replaceAll("[^a-zA-Z0-9_.-]", "");

        // 4. Remove invalid/unsafe characters from extension (keep only alphanumeric and dots)
        extension = extension.replaceAll("[^a-zA-Z0-9.]", "");

        // Reconstruct
        String sanitized = name + extension;

        // Final check if the result is empty or just an extension
        if (sanitized.isBlank() || sanitized.equals(extension) || name.isEmpty()) {
            // This catches names emptied by cleaning, e.g. "日本.txt" gives name "" and so returns
            // "uploaded_file_<millis>.txt".
            return "uploaded_file_" + System.currentTimeMillis() + extension;
        }

        return sanitized;
    }

    /**
     * Holds the outcome of reading a picked file: either bytes plus a name, or flags with null
     * bytes and a null name. Callers use (true, false) for a file over the size limit and (false,
     * false) for unreadable or missing content.
     */
    public static class ContentFilePickerResult {
        public final byte[] fileBytes;
        public final String fileName;
        public final boolean isTooBig;
        public final boolean isSelected;

        public ContentFilePickerResult(byte[] fileBytes, String fileName) {
            this.fileBytes = fileBytes;
            this.fileName = fileName;
            this.isTooBig = false;
            this.isSelected = true;
        }

        public ContentFilePickerResult(boolean isTooBig, boolean isSelected) {
            this.fileBytes = null;
            this.fileName = null;
            this.isTooBig = isTooBig;
            this.isSelected = isSelected;
        }
    }

    /**
     * Resolves the name and size from the content provider, then reads the stream while counting
     * bytes, so the 1 MiB limit holds even when the provider reports no size. Query failures are
     * only logged. Stream failures and a null stream give (false, false).
     */
    public static ContentFilePickerResult processSelectedFileInner(Activity activity, Uri fileUri) {
        // 1. Metadata Query
        final long MAX_FILE_SIZE_BYTES = 1024 * 1024; // 1MB
        String[] projection = {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE
        };

        String displayName = null;
        // -1 marks an unknown size. It never trips the quick check and leaves the limit to the
        // streaming loop.
        long quickSize = -1;

        try {
            Cursor cursor = activity.getContentResolver().query(fileUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

                    if (nameIndex != -1) displayName = cursor.getString(nameIndex);
                    if (sizeIndex != -1) quickSize = cursor.getLong(sizeIndex);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("FilePicker", "Secure metadata query failed, falling back to stream checking.", e);
        }

        if (displayName == null && fileUri != null) {
            displayName = fileUri.getLastPathSegment();
        }
        // Falls back to the URI's last path segment and then to "unknown_file". Whichever name is
        // chosen is always sanitized.
        displayName = AssetUploadLogged.sanitizeFilename(displayName == null ? "unknown_file" : displayName);

        // 2. Quick Size Check (Fast rejection)
        if (quickSize > MAX_FILE_SIZE_BYTES) {
            // Rejects on the reported size alone, before opening the stream. A file of exactly
            // 1,048,576 bytes still passes.
            Log.e("FilePicker", "File is too large: " + quickSize + " bytes");
            return new ContentFilePickerResult(true, false);
        }

        // 3. Safe Byte Reading
        // We read via stream. If size is unknown (-1), we catch it here.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long totalBytesRead = 0;

        try (InputStream inputStream = activity.getContentResolver().openInputStream(fileUri)) {
            if (inputStream == null) return new ContentFilePickerResult(false, false);

            // Reads in chunks of up to 1024 bytes; a single read may return fewer.
            byte[] data = new byte[1024];
            int nRead;
            while ((nRead = inputStream.read(data)) != -1) {
                totalBytesRead += nRead;

                // Check limits continuously during read
                if (totalBytesRead > MAX_FILE_SIZE_BYTES) {
                    // The limit is checked before writing, so the buffer never holds more than 1
                    // MiB. For a 1,048,577-byte file the total reaches 1,048,576 without tripping,
                    // and the next 1-byte read pushes it over and returns too big.
                    Log.e("FilePicker", "File exceeded limit mid-stream reading.");
                    return new ContentFilePickerResult(true, false);
                }

                buffer.write(data, 0, nRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ContentFilePickerResult(false, false);
        }
        byte[] fileBytes = buffer.toByteArray();
        // Success carries the sanitized name and the full bytes, which are empty for a zero-length
        // file.
        return new ContentFilePickerResult(fileBytes, displayName);

    }

    /**
     * @deprecated
     */
    public static ContentFilePickerResult processSelectedFileInnerOLD(Activity activity, Uri fileUri) {


        // Unlike processSelectedFileInner, this takes the name from OpenableColumns without
        // sanitizing it. The size check happens only when the cursor has a row, and the stream is
        // read with no running limit.
        Cursor cursor = activity.getContentResolver().query(fileUri, null, null, null, null);
        String fileName = null;
        byte[] fileBytes = null;

        {
            int nameIndex = 0;
            int sizeIndex = 0;
            long fileSize = 0;

            if (cursor != null && cursor.moveToFirst()) {
                nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                fileName = cursor.getString(nameIndex);
                fileSize = cursor.getLong(sizeIndex);
                if (cursor != null) {
                    cursor.close();
                }

                final long MAX_FILE_SIZE_BYTES = 1024 * 1024; // 1MB
                if (fileSize > MAX_FILE_SIZE_BYTES) {
                    Log.e("FilePicker", "File is too large: " + fileSize + " bytes");
                    return new ContentFilePickerResult(true, false);
                }


            }
            // Uses the URI's last path segment when the cursor gave no name.
            if (fileName == null) {
                fileName = fileUri.getLastPathSegment();
            }

        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (InputStream inputStream = activity.getContentResolver().openInputStream(fileUri)) {
            if (inputStream == null) {
                return new ContentFilePickerResult(false, false);
            }
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            fileBytes = outputStream.toByteArray();
            return new ContentFilePickerResult(fileBytes, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return new ContentFilePickerResult(false, false);
        }
    }
}
