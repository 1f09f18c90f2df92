/*
 * Builds an email share intent and opens it through the system chooser, with optional file
 * attachments, and writes text into files that can be attached by uri. A caller collects uris in
 * EmailAttachments and passes them to sendAnyEmail, which picks the send action and MIME type, may
 * turn the body itself into a file through sendMailHelperMakeFileFromText, and then starts the
 * chooser. createJsonAttachmentFile is a separate helper that writes into the app cache instead of
 * external storage.
 */
package com.tellevan.strategylibrary.core.ZTS;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.library.zts.EsendAnyEmailErrors;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ZTSEmail {
    /**
     * Holds the uri list that sendAnyEmail attaches; the list object is used directly, so the body
     * file for MessageAsAttachment is added to it too.
     */
    public static class EmailAttachments {
        public ArrayList<Uri> uris;
        public EmailAttachments(String filename, String text){
            uris=new ArrayList<>();
            addStringFile( filename, text);
        }
        /**
         * Keeps the given list itself rather than a copy; a null list becomes an empty one so
         * later add calls and size checks work.
         */
        public EmailAttachments(ArrayList<Uri> uris){
            this.uris=uris;
            if (this.uris==null)
                this.uris=new ArrayList<>();
        }

        public EmailAttachments(Uri uri) {
            uris=new ArrayList<>();
            addUri(uri);
        }

        public void addUri(Uri uri) {uris.add(uri);}
        public void  addStringFile( String filename, String text) {
            addUri(ZTSPacket.sendMailHelperMakeFileFromText(text, filename));
        }
    }

    /**
     * Returns a content uri for a file in the tmp folder of external storage that holds
     * fileContents, or null when any step throws.
     */
    public static Uri sendMailHelperMakeFileFromText(String fileContents,  String logFile)  {
        try {
            Log.e("sendAnyEmail", "as attachment");
            // The name is URL-encoded so it stays a single path segment; for example "a b/c.txt"
            // becomes "a+b%2Fc.txt" and stays inside tmp.
            String encodedLogFile= URLEncoder.encode(logFile, "UTF-8");
            File root = new File(Environment.getExternalStorageDirectory(), "tmp");
            // mkdir returns false when the folder already exists, so the result is only logged and
            // not checked.
            boolean dirCreated = root.mkdir();
            File file = new File(root, encodedLogFile);
            Log.e("sendAnyEmail", "file ... is dir created:" + dirCreated);
            final FileOutputStream out = new FileOutputStream(file);
            out.write(fileContents.getBytes());
            out.close();
            Log.e("sendAnyEmail", "file written:" + encodedLogFile);

            // Share the file through the FileProvider instead of a file:// uri
            Uri outputFileUri = FileProvider.getUriForFile(
                    ZTSApplication.getContext(),
                    ZTSApplication.getContext().getPackageName()+".provider",
                    file);
            Log.e("sendAnyEmail", "file write success v2");
            return outputFileUri;
        } catch (Exception e) {
            // Any failure, in writing or in resolving the provider uri, ends here with null, which
            // sendAnyEmail answers by sending the body inline.
            Log.e("sendAnyEmail","save as attachemnts:" + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Always returns Ok once the chooser is started. Example: one caller uri plus
     * MessageAsAttachment gives two uris, so the action first set to SEND becomes SEND_MULTIPLE at
     * the attachment step and the type becomes multipart/mixed.
     */
    public static EsendAnyEmailErrors sendAnyEmail(Context context, String[] emailAddresses, String subject, String body, EmailAttachments bas, ZTSPacket.ESendAnyEmailTypes bodyType) {
        Log.v("sendAnyEmail","start subj:"+subject);
        if (bas==null)
            bas = new EmailAttachments(new ArrayList<Uri>());
        // Same list as bas.uris, so the body file added below also appears in the caller's
        // EmailAttachments.
        ArrayList<Uri> attachements = bas.uris;
        Toast.makeText(context, R.string.ZTS_Initializing_mail ,Toast.LENGTH_SHORT).show();
        String actionStr="";
        // First choice of action from the caller's uris only; it is raised again later if the body
        // file pushes the count above one.
        if (bas.uris!=null && bas.uris.size()>1)
            actionStr="android.intent.action.SEND_MULTIPLE";
        else
            actionStr="android.intent.action.SEND";

        final Intent emailIntent = new Intent(actionStr);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String type;
        switch (bodyType) {
            case Html:
                type = "text/html";
                break;
            case Message:
            case MessageAsAttachment:
                type = "message/rfc822";
                break;
            case Text:
                type = "text/plain";
                break;
            default:
                type = "";
                break;
        }
        if (emailAddresses!=null) emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddresses);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (bodyType==ZTSPacket.ESendAnyEmailTypes.Html) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        } else if (bodyType==ZTSPacket.ESendAnyEmailTypes.MessageAsAttachment) {
            // The body goes into a file named snd.tmp; if that fails it is sent as text instead,
            // so it is not dropped.
            Uri rUri = sendMailHelperMakeFileFromText(body,"snd.tmp");
            if (attachements==null)
                attachements=new  ArrayList<Uri>();
            if (rUri!=null)
                attachements.add(rUri);
            else
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        }
        if (attachements!=null && !attachements.isEmpty()) {
            if (attachements.size()==1) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachements.get(0));
                Log.v("sendAnyEmail","single attachment");
            } else {
                emailIntent.setAction("android.intent.action.SEND_MULTIPLE");
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachements);
                Log.v("sendAnyEmail","multi attachment");
            }
            // Any attachment overrides the type chosen from bodyType.
            type="multipart/mixed";
            emailIntent.setType(type);
        } else {
            emailIntent.setType(type);
        }
        Log.v("sendAnyEmail","starting intent v2");
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.ZTS_Select_email_application)));

        return EsendAnyEmailErrors.Ok;
    }

    /**
     * Writes jsonContent as UTF-8 into the app cache under filename, replacing any file of that
     * name, and returns a uri for it or null on IOException.
     */
    public static Uri createJsonAttachmentFile(Context context, String jsonContent, String filename) {
        try {
            // Create cache file
            File cacheFile = new File(context.getCacheDir(), filename);
            FileOutputStream fos = new FileOutputStream(cacheFile);
            fos.write(jsonContent.getBytes(StandardCharsets.UTF_8));
            fos.close();

            // Return the Uri using FileProvider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        cacheFile
                );
            } else {
                return Uri.fromFile(cacheFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
