/*
 * Runs HTTP GET requests and multipart file uploads as AsyncTasks, then hands a ResponsePack to an
 * OnHttpFinishedListener. AsyncTask delivers that callback on the main thread. Each task first
 * checks connectivity through ZTSPacket.isInternetConnected, then opens an HttpURLConnection,
 * reads the body line by line and parses it with Gson into ResponsePack. Timeouts, I/O errors and
 * JSON syntax errors are not rethrown; they become a ResponsePack whose resultInternal holds one
 * of the error codes. Callers test the outcome with hasTechnicalError or
 * hasInternetConnectionError, and can use isContextAlive to check whether an Activity is still
 * usable.
 */
package com.library.zts;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ZTSHttp {
    /**
     * Returns false for a null context, for an Activity that is finishing, or when that check
     * throws. Any other Context, including one that is not an Activity, counts as alive.
     */
    public static boolean isContextAlive(Context context)
    {
        if (context == null)
            return false;

        if (context instanceof Activity)
        {
            try {
                if (((Activity) context).isFinishing())
                    return false;
            }
            catch (Exception e) {
                // A failure to read the finishing state is treated the same as a finishing
                // Activity.
                Log.e("HTTP: isContextAlive", "read activity is Finishing exception:" + Log.getStackTraceString(e));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the URL unchanged. Every task constructor passes its URL through here, so a change
     * to this method affects all three tasks.
     */
    public static String safeHttpsUrl(String url)
    {
        return url;
    }



    /**
     * Called from onPostExecute, or from onCancelled for uploads, so the listener sees one pack
     * per task run.
     */
    public interface OnHttpFinishedListener{
        void OnHttpFinished(ResponsePack retPk);
    }

    /**
     * Serves both as the JSON shape Gson fills from the server reply and as the carrier of local
     * status. The constants are static and transient, so Gson neither reads nor writes them.
     */
    public static class ResponsePack
    {
        final transient static String ERR_CANCELLED = "CANCELLED";
        final transient static String ERR_IO = "IO_ERROR";
        final transient static String ERR_JSON = "JSON_ERROR";
        final transient static String ERR_NO_NET = "NO_NET";
        final transient static String ERR_SOCKET_TIMEOUT = "SOCKET_ERROR";
        final transient static String OK = "OK";

        /**
         * Filled from the server JSON on success. On local failures resultData instead holds
         * diagnostic text such as a stack trace or the raw error body.
         */
        public String result;
        public String resultData;

        /**
         * httpGet sets this only for status codes of 400 and above, and httpPostFileAttachment
         * sets it on every parsed reply. Otherwise it holds whatever the JSON supplied, or 0.
         */
        public int resultResponseCode;

        /**
         * Every success path overwrites this with OK after parsing, so a value the server sends
         * here does not survive.
         */
        public String resultInternal;

        /**
         * Any value other than OK, including every error code, counts as a technical error.
         */
        public boolean hasTechnicalError()
        {
            return !ZTSPacket.cmpString(resultInternal, OK);
        }

        public boolean hasInternetConnectionError()
        {
            return ZTSPacket.cmpString(resultInternal, ERR_NO_NET);
        }

    }


    /**
     * The varargs passed to execute are ignored; the URL comes only from the constructor.
     */
    public static class httpGet extends AsyncTask<String, Void, ResponsePack> {
        String getUrl;

        OnHttpFinishedListener onHttpFinishedListener;

        public httpGet(String getUrl, OnHttpFinishedListener onHttpFinishedListener)
        {
            this.getUrl = safeHttpsUrl(getUrl);
            this.onHttpFinishedListener = onHttpFinishedListener;
        }

        @Override
        protected void onPostExecute(ResponsePack result) {
            if(onHttpFinishedListener != null)
                onHttpFinishedListener.OnHttpFinished(result);
        }

        @Override
        protected ResponsePack doInBackground(String... params) {

            // Without a connection it returns ERR_NO_NET before opening a socket. The log tag
            // reuses the upload task's name.
            if (!ZTSPacket.isInternetConnected(false)) {
                Log.v("httpPostFileAttachment", "NO NET: " );
                ResponsePack retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_NO_NET;
                return retPk;
            }
            // Stays -1 unless getResponseCode returns, so a failure before that leaves no code.
            int postResponseStatusCode = -1;
            InputStream is = null;
            BufferedReader reader = null;
            HttpURLConnection conn = null;
            ResponsePack retPk = null;
            String result = "";
            try {
                URL postUrl = new URL(getUrl);
                conn = (HttpURLConnection) postUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);

                // Connecting and each read wait at most 10 seconds; expiry surfaces as
                // SocketTimeoutException and becomes ERR_SOCKET_TIMEOUT.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.connect();

                postResponseStatusCode = conn.getResponseCode();

                boolean errorFlag = false;

                // For status 400 and above, getInputStream would throw, so the error stream is
                // read instead. The error stream can be null when the server sent no body, which
                // is handled just below.
                if(postResponseStatusCode >= 400)
                {
                    errorFlag = true;
                    is = conn.getErrorStream();
                }
                else
                {
                    is = conn.getInputStream();
                }
                if(is == null) {
                    retPk = new ResponsePack();
                    retPk.resultInternal = ResponsePack.ERR_IO;
                    retPk.resultData = "No response body (code " + postResponseStatusCode + ")";
                    return retPk;
                }
                reader = new BufferedReader(
                        new InputStreamReader(is));

                String line;
                StringBuilder responseOut = new StringBuilder();

                // readLine drops line terminators and the lines are joined with nothing between
                // them. Multi-line JSON still parses, but text bodies lose their line breaks.
                while ((line = reader.readLine()) != null) {
                    responseOut.append(line);
                }
                // The finally block closes the reader again; closing an already closed
                // BufferedReader has no effect.
                reader.close();

                result = responseOut.toString();

                if(!errorFlag) {
                    Gson gson = new Gson();

                    // An empty body makes fromJson return null and leads to ERR_JSON with "no
                    // ResponsePack". Malformed JSON throws JsonSyntaxException, which is caught
                    // below with the body attached.
                    ResponsePack rp = gson.fromJson(result,ResponsePack.class);
                    if(rp != null)
                    {
                        rp.resultInternal = ResponsePack.OK;
                        retPk = rp;
                    }
                    else
                    {
                        retPk = new ResponsePack();
                        retPk.resultInternal = ResponsePack.ERR_JSON;
                        retPk.resultData = "no ResponsePack";
                    }
                }
                else
                {
                    // Error bodies are kept as text, not parsed. For example, a 404 with body "nf"
                    // gives resultData "Error content: (code 404) err:nf" and resultResponseCode
                    // 404.
                    retPk = new ResponsePack();
                    retPk.resultInternal = ResponsePack.ERR_IO;
                    retPk.resultData = "Error content: (code " + postResponseStatusCode + ") err:"+result;
                    retPk.resultResponseCode = postResponseStatusCode;
                }
            } catch (SocketTimeoutException st) {
                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_SOCKET_TIMEOUT;
                retPk.resultData = Log.getStackTraceString(st);
                st.printStackTrace();
            } catch (JsonSyntaxException jex) {
                // Parsing is the only step after the full body is read, so result holds the whole
                // body here.
                String resultCntNull = "d:" + result + " e:" + Log.getStackTraceString(jex);

                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_JSON;
                retPk.resultData = resultCntNull;
                jex.printStackTrace();
            } catch (IOException ioex) {
                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_IO;
                retPk.resultData = Log.getStackTraceString(ioex);
                ioex.printStackTrace();
            } finally {
                // Runs on every path, including the early return for a missing body; close and
                // disconnect failures are ignored.
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException ex) {

                }
                try {
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception ex2) {
                }
            }
            return retPk;
        }
    }

    /**
     * Unlike httpGet, this task sets no read timeout and always calls getInputStream.
     * HttpURLConnection throws an IOException for status 400 and above, so such replies end as
     * ERR_IO with a stack trace and no response code.
     */
    public static class httpGetLegacy extends AsyncTask<String, Void, ResponsePack> {
        String getUrl;

        OnHttpFinishedListener onHttpFinishedListener;

        public httpGetLegacy(String getUrl, OnHttpFinishedListener onHttpFinishedListener)
        {
            this.getUrl = safeHttpsUrl(getUrl);
            this.onHttpFinishedListener = onHttpFinishedListener;
        }

        @Override
        protected void onPostExecute(ResponsePack result) {
            if(onHttpFinishedListener != null)
                onHttpFinishedListener.OnHttpFinished(result);
        }

        @Override
        protected ResponsePack doInBackground(String... params) {

            if (!ZTSPacket.isInternetConnected(false)) {
                Log.v("httpPostFileAttachment", "NO NET: " );
                ResponsePack retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_NO_NET;
                return retPk;
            }

            BufferedReader reader = null;
            HttpURLConnection conn = null;
            ResponsePack retPk = null;
            String result = "";
            try {
                URL postUrl = new URL(getUrl);
                conn = (HttpURLConnection) postUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);

                conn.setConnectTimeout(10000);
                conn.connect();

                reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;


                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, as in httpGet.
                    result += line;
                }


                Gson gson = new Gson();

                ResponsePack rp = gson.fromJson(result,ResponsePack.class);
                if(rp != null)
                {
                    rp.resultInternal = ResponsePack.OK;
                    retPk = rp;
                }
                else
                {
                    retPk = new ResponsePack();
                    retPk.resultInternal = ResponsePack.ERR_JSON;
                    retPk.resultData = "no ResponsePack";
                }

            } catch (SocketTimeoutException st) {
                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_SOCKET_TIMEOUT;
                retPk.resultData = Log.getStackTraceString(st);
                st.printStackTrace();
            } catch (JsonSyntaxException jex) {
                String resultCntNull = "d:" + result + " e:" + Log.getStackTraceString(jex);

                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_JSON;
                retPk.resultData = resultCntNull;
                jex.printStackTrace();
            } catch (IOException ioex) {
                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_IO;
                retPk.resultData = Log.getStackTraceString(ioex);
                ioex.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException ex) {

                }
                try {
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception ex2) {
                }
            }
            return retPk;
        }
    }

    /**
     * Uploads one byte array as a single multipart/form-data part named "uploadedfile", parses the
     * JSON reply into a ResponsePack and records the HTTP status code.
     */
    public static class httpPostFileAttachment extends AsyncTask<String, Void, ResponsePack> {

        byte[] zipped;
        /**
         * When null, the part's filename becomes "data.dat".
         */
        String requestedAttachmentFileName = null;

        String postUrl;

        OnHttpFinishedListener onHttpFinishedListener;

        public httpPostFileAttachment(byte[] zipped, String postUrl, OnHttpFinishedListener onHttpFinishedListener)
        {
            this.zipped = zipped;
            this.postUrl = safeHttpsUrl(postUrl);
            this.onHttpFinishedListener = onHttpFinishedListener;
        }

        public httpPostFileAttachment(byte[] zipped, String attFn, String postUrl, OnHttpFinishedListener onHttpFinishedListener)
        {
            this(zipped, postUrl, onHttpFinishedListener);
            this.requestedAttachmentFileName = attFn;
        }

        @Override
        protected void onPostExecute(ResponsePack result) {
            if(onHttpFinishedListener != null)
                onHttpFinishedListener.OnHttpFinished(result);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel() has been called. The
         * background result is discarded and a new ERR_CANCELLED pack is delivered.
         */
        @Override
        protected void onCancelled(ResponsePack result) {
            if(onHttpFinishedListener != null)
            {
                ResponsePack retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_CANCELLED;
                onHttpFinishedListener.OnHttpFinished(retPk);
            }
        }

        @Override
        protected ResponsePack doInBackground(String... params) {

            // Multipart framing: each delimiter is two hyphens plus the boundary, the closing one
            // adds two more hyphens, and lines end in CRLF. The boundary must match the one
            // declared in the Content-Type header.
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            Log.v("httpPostFileAttachment", "START: " );
            if (!ZTSPacket.isInternetConnected(false)) {
                Log.v("httpPostFileAttachment", "NO NET: " );
                ResponsePack retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_NO_NET;
                return retPk;
            }

            // For example, the three-argument constructor leaves the name null, so the upload is
            // sent as "data.dat".
            String attachmentFileName = requestedAttachmentFileName;
            if(attachmentFileName == null)
                attachmentFileName = "data.dat";


            ResponsePack retPk = null;
            String responseStr = "";


            try {
                HttpURLConnection conn;
                DataOutputStream dos;

                URL newsUrl = new URL(postUrl);
                conn = (HttpURLConnection) newsUrl.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(true);

                // Every request header has to be set before getOutputStream, which starts the
                // request.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty(
                        "Content-Type", "multipart/form-data;boundary="
                                + boundary);

                dos = new DataOutputStream(conn.getOutputStream());
                // With the boundary "*****", the body is "--*****" CRLF, the Content-Disposition
                // line, a blank CRLF ending the part headers, the raw bytes, CRLF, then
                // "--*****--" CRLF. The part carries no Content-Type of its own.
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name="
                        + "\"uploadedfile\";filename="
                        + "\"" + attachmentFileName + "\"" + lineEnd);
                dos.writeBytes(lineEnd);

                // The bytes are written unchanged, so zipped must be non-null.
                dos.write(zipped);

                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens
                        + lineEnd);

                dos.flush();
                dos.close();

                // Waits for the server's reply; the status is kept so it can be stored in the pack
                // whether or not parsing succeeds.
                int statusCode = conn.getResponseCode();

                // For status 400 and above this throws an IOException, so such replies end as
                // ERR_IO without their code.
                InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuilder responseOut = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    responseOut.append(line);
                }

                reader.close();

                responseStr = responseOut.toString();

                inputStream.close();
                conn.disconnect();

                //Here we have RP
                Gson gson = new Gson();

                // Gson gives null for an empty body as well as for the literal null.
                retPk = gson.fromJson(responseStr, ResponsePack.class);
                // For example, a 200 reply with an empty body gives ERR_JSON, "no ResponsePack"
                // and resultResponseCode 200.
                if(retPk == null)
                {
                    retPk = new ResponsePack();
                    retPk.resultInternal = ResponsePack.ERR_JSON;
                    retPk.resultData = "no ResponsePack";
                    retPk.resultResponseCode = statusCode;
                    return retPk;
                }
                retPk.resultInternal = ResponsePack.OK;
                retPk.resultResponseCode = statusCode;
                return retPk;
            } catch (SocketTimeoutException st) {
                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_SOCKET_TIMEOUT;
                retPk.resultData = Log.getStackTraceString(st);
                st.printStackTrace();
                return retPk;
            } catch (JsonSyntaxException jex) {
                // The URL and the raw reply are included so that the unparsable response can be
                // seen in resultData.
                String resultCnt = "url:" + postUrl + " response content: " + responseStr + " log:" + Log.getStackTraceString(jex);

                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_JSON;
                retPk.resultData = resultCnt;
                jex.printStackTrace();
                return retPk;
            } catch (IOException ex) {
                retPk = new ResponsePack();
                retPk.resultInternal = ResponsePack.ERR_IO;
                retPk.resultData = Log.getStackTraceString(ex);
                ex.printStackTrace();
                return retPk;
            }
        }
    }
}
