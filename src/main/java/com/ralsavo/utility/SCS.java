/*
 * Talks to remote servers for signature updates, cloud app scanning and URL classification. An
 * update runs cloudUpdateDownload, which calls cloudUpdateInfo to get the signature list from the
 * first DS server that answers. It then calls cloudUpdateCheck to compare that list with the
 * version in the internal av_ver file, and downloads the chosen file into sigFile, storing its
 * version in versionByte. cloudScan posts an encrypted JSON target to CS servers and decrypts the
 * first valid reply, while cloudCheckURLType normalizes a URL and asks every server in a
 * host-to-port map over a raw socket. All HTTP calls share the timeouts from setTimeOut, and every
 * network method moves on to the next server after any exception.
 */
package com.ralsavo.utility;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SCS class provides cloud API of the SCS service.<br>
 * The cloud API includes cloud updating and cloud scan.<br>
 *
 */
public class SCS {

    /**
     * Result of the cloud updating.<br>
     * SCS_CLOUD_UPDATE_RESULT_NO_NEED, the signature is latest.
     */
    public final static int SCS_CLOUD_UPDATE_RESULT_NO_NEED = 0x00000000;

    /**
     * Result of the cloud updating.<br>
     * SCS_CLOUD_UPDATE_RESULT_SUCCESS, the new signature database is prepared.
     */
    public final static int SCS_CLOUD_UPDATE_RESULT_SUCCESS = 0x00000001;

    /**
     * Result of the cloud updating.<br>
     * SCS_CLOUD_UPDATE_RESULT_FAILED, maybe the network or cloud never prepares the new signature database.
     */
    public final static int SCS_CLOUD_UPDATE_RESULT_FAILED = 0x00000002;

    /**
     * Result of the cloud updating.<br>
     * SCS_CLOUD_UPDATE_ISSUE_NETWORK, the DS URL is empty or illegal.
     */
    public final static int SCS_CLOUD_UPDATE_ISSUE_NETWORK = 0x00000003;

    /**
     * Result of the cloud updating.<br>
     * SCS_CLOUD_UPDATE_ISSUE_INITIALIZE, the input arguments are empty or illegal.
     */
    public final static int SCS_CLOUD_UPDATE_ISSUE_INITIALIZE = 0x00000004;


    /**
     * The progress of the cloud update.<br>
     * SCS_CLOUD_UPDATE_STATE_DOWNLOAD, the signature file is downloading and the progress is in data.
     */
    public final static int SCS_CLOUD_UPDATE_STATE_DOWNLOAD = 0x00000000;

    /**
     * The progress of the cloud update.<br>
     * SCS_CLOUD_UPDATE_STATE_INITIALIZE, the signature file was downloaded and preparing to scan initially.
     */
    public final static int SCS_CLOUD_UPDATE_STATE_INITIALIZE = 0x00000001;

    /**
     * The progress of the cloud update.<br>
     * SCS_CLOUD_UPDATE_STATE_FINISH, the cloud update finished good.
     */
    public final static int SCS_CLOUD_UPDATE_STATE_FINISH = 0x00000002;

    /**
     * The signature file type of the cloud update.<br>
     */
    public final static String SCS_CLOUD_UPDATE_TYPE_FILE = "av_ver";

    /**
     * The module type of the cloud update.<br>
     */
    public static final int SCS_CLOUD_UPDATE_TYPE_MODULE = 0x00000001;

    /**
     * The release type of the cloud update.<br>
     */
    public static final int SCS_CLOUD_UPDATE_RELEASE_TYPE_FULL = 0x00000064;

    /**
     * The release type of the cloud update.<br>
     */
    public final static int SCS_CLOUD_UPDATE_RELEASE_TYPE_INCR = 0x00000065;


    /**
     * The version of the DS API.<br>
     */
    public final static String SCS_CLOUD_UPDATE_SERVER_VERSION = "1.0";

    /**
     * The path of the DS API.<br>
     */
    public final static String SCS_CLOUD_UPDATE_SERVER_PATH = "/scs_ds/admin/?q=ds/1.0/mg_sig_file&op=sig_download";


    /**
     * The path of the CS API.<br>
     */
    public final static String SCS_CLOUD_SCAN_SERVER_PATH = "/mservice/?q=cloud_scan/1.5/scan&op=cs_app_info_scan";


    /**
     * The socket connect timeout, 30s by default.<br>
     */
    public static final int TIME_OUT = 30000;

    /**
     * The socket read timeout, 60s by default.<br>
     */
    public static final int SOCKET_TIME_OUT = 60000;


    /**
     * Load the file version value when call the cloud update.<br>
     */
    public static byte[] versionByte;


    /**
     * Get the cloud update information from the DS in cloud, and it's processed by the <code>cloudUpdateDownload</code> method.<br>
     *
     * @param context
     *             Context object
     * @param tk
     *             Ticket value
     * @param mid
     *             Model identifier value
     * @param qid
     *             Query identifier value
     * @param dsURLList
     *             DS URL list
     * @return The cloud update information
     */
    private static JSONArray cloudUpdateInfo(Context context, String tk, String mid, String qid, List<String> dsURLList) {
        // Stays null unless some server returns a verres object holding a sig array, and that
        // array is returned at once.
        JSONArray sigArray = null;

        // Any empty credential or an empty or null URL list skips the network entirely and returns
        // null.
        if (!TextUtils.isEmpty(tk) &&
                !TextUtils.isEmpty(mid) &&
                !TextUtils.isEmpty(qid) &&
                dsURLList != null &&
                dsURLList.size() > 0) {
            // Servers are tried in list order, and the first well-formed reply ends the method, so
            // later URLs act only as fallbacks.
            for (String dsURL : dsURLList) {
                LCLog.i("dsURL = " + dsURL);

                try {
                    // The fixed path begins with a slash and already carries its own query string,
                    // so each list entry must be a scheme-and-host base. A base ending in a slash
                    // would produce a double slash.
                    HttpPost httpRequest = new HttpPost(dsURL + SCS_CLOUD_UPDATE_SERVER_PATH);
                    HttpClient httpClient = new CustomHttpClient();
                    // setTimeOut changes the same request object and returns it, so the
                    // reassignment only keeps the chain readable.
                    httpRequest = setTimeOut(httpRequest);

                    List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                    // The verreq message asks for version information. The same ticket, model, ssn
                    // and uid fields are sent again later by the dlreq download request.
                    paramsList.add(new BasicNameValuePair("msg", "verreq"));
                    paramsList.add(new BasicNameValuePair("ver", SCS_CLOUD_UPDATE_SERVER_VERSION));
                    paramsList.add(new BasicNameValuePair("sfv", "{\"AV\":{\"sig_ver\":3}}"));
                    paramsList.add(new BasicNameValuePair("ticket", tk));
                    paramsList.add(new BasicNameValuePair("model", mid));
                    paramsList.add(new BasicNameValuePair("ssn", qid));
                    paramsList.add(new BasicNameValuePair("uid", Util.getDeviceSSN(context)));

                    // The form body is URL-encoded as UTF-8. The uid value comes from
                    // Util.getDeviceSSN, computed fresh for each server attempt.
                    HttpEntity httpEntity = new UrlEncodedFormEntity(paramsList, HTTP.UTF_8);
                    httpRequest.setEntity(httpEntity);

                    LCLog.d("The requJson = " + httpRequest.getURI().toString());
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    // The whole response body is read into memory as UTF-8 before parsing. A
                    // non-JSON body makes the JSONObject constructor throw, which lands in the
                    // catch below.
                    String respJson = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);

                    JSONObject resJsonObj = new JSONObject(respJson);
                    LCLog.d("The respJson = " + respJson);

                    // The expected shape is an object with verres holding a sig array. A missing
                    // verres or sig is turned into an exception so that the next server is tried.
                    if (!resJsonObj.isNull("verres")) {
                        JSONObject verreJsonObj = resJsonObj.getJSONObject("verres");
                        if (!verreJsonObj.isNull("sig")) {
                            sigArray = verreJsonObj.getJSONArray("sig");
                            return sigArray;
                        }
                        else throw new Exception();
                    }
                    else throw new Exception();
                }
                catch (Exception e) {
                    // Any network, parsing or shape failure is only printed and logged, and the
                    // loop continues with the next URL.
                    e.printStackTrace();
                    LCLog.e("Unexpected error!");
                }
            }
        }

        // Reached with null when the arguments were invalid or every server failed.
        return sigArray;
    }


    /**
     * Determine the specified signature file whether need to update, and it will return the index in the JSON array.<br>
     *
     * @param context
     *             Context object
     * @param sigArray
     *             The cloud update information JSON array
     * @return The index in the JSON array to specify the signature file if it need to update
     */
    private static int cloudUpdateCheck(Context context, JSONArray sigArray) {
        // -1 means no update. Otherwise this holds the index of the full-release entry inside
        // sigArray.
        int isNeedUpdate = -1;
        int full_index = -1;
        int incr_index = -1;

        try {
            // openFileInput throws FileNotFoundException when the internal av_ver file does not
            // exist yet. That case is handled by the first catch, which seeds the file from
            // assets.
            InputStream assetsStream = context.openFileInput(SCS_CLOUD_UPDATE_TYPE_FILE);
            BufferedReader assetsReader = new BufferedReader(new InputStreamReader(assetsStream, HTTP.UTF_8));
            String cur_ver = assetsReader.readLine();
            // Only the first line of the file is used as the current version string.
            assetsStream.close();

            // An empty file is treated like a missing one, so it also gets reseeded from the
            // bundled asset.
            if (cur_ver == null) throw new FileNotFoundException();


            String full_ver_str = null;
            String incr_ver_str = null;

            // A null sigArray would throw here and end in the general catch, giving -1. The caller
            // never passes null.
            for (int i = 0; i < sigArray.length(); i++) {
                JSONObject sigJsonObj = sigArray.getJSONObject(i);

                // Entries missing any of these eight fields are skipped, because a download
                // request echoes all of them back to the server.
                if (!sigJsonObj.isNull("sig_format") &&
                        !sigJsonObj.isNull("sig_category") &&
                        !sigJsonObj.isNull("module_type") &&
                        !sigJsonObj.isNull("release_type") &&
                        !sigJsonObj.isNull("file_type") &&
                        !sigJsonObj.isNull("file_ver") &&
                        !sigJsonObj.isNull("file_date") &&
                        !sigJsonObj.isNull("file_sn")) {
                    // Only module type 1 counts. A release type of 0x64 (100) marks a full file
                    // and 0x65 (101) marks an incremental one, and a later matching entry
                    // overwrites an earlier index.
                    if (sigJsonObj.getInt("module_type") == SCS_CLOUD_UPDATE_TYPE_MODULE) {
                        if (sigJsonObj.getInt("release_type") == SCS_CLOUD_UPDATE_RELEASE_TYPE_FULL) {
                            full_ver_str = sigJsonObj.getString("file_ver");
                            full_index = i;
                        }
                        else if (sigJsonObj.getInt("release_type") == SCS_CLOUD_UPDATE_RELEASE_TYPE_INCR) {
                            incr_ver_str = sigJsonObj.getString("file_ver");
                            incr_index = i;
                        }
                    }
                }
            }

            // cur_ver cannot be null at this point, so its ternary only affects log formatting.
            LCLog.i("The currVersion = " + ((cur_ver == null) ? "Null" : cur_ver));
            LCLog.i("The fullVersion = " + ((full_ver_str == null) ? "Null" : full_ver_str) + "; index = " + full_index);
            LCLog.i("The incrVersion = " + ((incr_ver_str == null) ? "Null" : incr_ver_str) + "; index = " + incr_index);

            // The comparison is lexicographic on strings. With cur_ver "20150101" and full
            // "20150203", the result is below zero and the full index is returned. If no full
            // entry was found, full_ver_str is null and compareTo throws, which the general catch
            // turns into -1. The incremental index is only logged.
            if (cur_ver.compareTo(full_ver_str) < 0) isNeedUpdate = full_index;
        }
        catch(FileNotFoundException e) {
            try {
            	LCLog.e("The file is not exist!");
                // Copies the av_ver file bundled in assets into private internal storage, so later
                // checks read it from there.
                InputStream assetsStream = context.getAssets().open(SCS_CLOUD_UPDATE_TYPE_FILE);
                OutputStream internalStream = context.openFileOutput(SCS_CLOUD_UPDATE_TYPE_FILE, 0);
                Util.copyFile(assetsStream, internalStream);

                // Rechecks against the freshly copied file, so the result reflects the bundled
                // version.
                isNeedUpdate = cloudUpdateCheck(context, sigArray);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        catch (Exception e) {
            // Other failures, such as a malformed sig entry or a read error, leave the result at
            // -1, which the caller treats as no update.
            e.printStackTrace();
        }

        return isNeedUpdate;
    }


    /**
     * Get the cloud update signature file and replace the old signature file.<br>
     *
     * @param context
     *             Context object
     * @param tk
     *             Ticket value
     * @param mid
     *             Model identifier value
     * @param qid
     *             Query identifier value
     * @param dsURLList
     *             DS URL list
     * @param handler
     *             Handler object
     * @param sigFile
     *             The signature file name
     * @return The result of the cloud update
     */
    public static int cloudUpdateDownload(Context context, String tk, String mid, String qid, List<String> dsURLList, Handler handler, String sigFile) {
        // Every outcome is one of the SCS_CLOUD_UPDATE_RESULT or SCS_CLOUD_UPDATE_ISSUE codes and
        // is logged before returning.
        int updateResult = SCS_CLOUD_UPDATE_RESULT_NO_NEED;

        // An empty credential, URL list or sigFile name skips all network work and returns
        // SCS_CLOUD_UPDATE_ISSUE_NETWORK from the else branch.
        if (!TextUtils.isEmpty(tk) &&
                !TextUtils.isEmpty(mid) &&
                !TextUtils.isEmpty(qid) &&
                dsURLList != null &&
                dsURLList.size() > 0 &&
                !TextUtils.isEmpty(sigFile)) {
            try {
                // A null array from cloudUpdateInfo is turned into an exception below, so a failed
                // info phase returns SCS_CLOUD_UPDATE_RESULT_FAILED.
                JSONArray sigArray = cloudUpdateInfo(context, tk, mid, qid, dsURLList);

                if (sigArray != null) {
                    int isNeedUpdate = cloudUpdateCheck(context, sigArray);
                    LCLog.i("The isNeedUpdate = " + isNeedUpdate);

                    // -1 from cloudUpdateCheck covers both an up-to-date version and a check that
                    // failed, and both report NO_NEED.
                    if (isNeedUpdate == -1) {
                        updateResult = SCS_CLOUD_UPDATE_RESULT_NO_NEED;
                    }
                    else {
                        // The chosen full-release entry supplies every descriptive field of the
                        // download request.
                        JSONObject sigJsonObj = sigArray.getJSONObject(isNeedUpdate);

                        boolean isSuccess = false;

                        // Download the update signature file.
                        for (String dsURL : dsURLList) {
                            // The download phase walks the same server list again, starting from
                            // the first entry, whichever server answered the info request.
                            LCLog.i("dsURL = " + dsURL);

                            try {
                                HttpPost httpRequest = new HttpPost(dsURL + SCS_CLOUD_UPDATE_SERVER_PATH);
                                HttpClient httpClient = new CustomHttpClient();
                                httpRequest = setTimeOut(httpRequest);

                                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                                // dlreq is the download message. The sig_ fields identify the
                                // file, and getString returns numeric fields such as module_type
                                // as text.
                                paramsList.add(new BasicNameValuePair("msg", "dlreq"));
                                paramsList.add(new BasicNameValuePair("ver", SCS_CLOUD_UPDATE_SERVER_VERSION));
                                paramsList.add(new BasicNameValuePair("ticket", tk));
                                paramsList.add(new BasicNameValuePair("model", mid));
                                paramsList.add(new BasicNameValuePair("ssn", qid));
                                paramsList.add(new BasicNameValuePair("uid", Util.getDeviceSSN(context)));
                                paramsList.add(new BasicNameValuePair("sig_format", sigJsonObj.getString("sig_format")));
                                paramsList.add(new BasicNameValuePair("sig_category", sigJsonObj.getString("sig_category")));
                                paramsList.add(new BasicNameValuePair("module_type", sigJsonObj.getString("module_type")));
                                paramsList.add(new BasicNameValuePair("release_type", sigJsonObj.getString("release_type")));
                                paramsList.add(new BasicNameValuePair("file_type", sigJsonObj.getString("file_type")));
                                paramsList.add(new BasicNameValuePair("file_ver", sigJsonObj.getString("file_ver")));
                                paramsList.add(new BasicNameValuePair("file_date", sigJsonObj.getString("file_date")));
                                paramsList.add(new BasicNameValuePair("file_sn", sigJsonObj.getString("file_sn")));

                                HttpEntity httpEntity = new UrlEncodedFormEntity(paramsList, HTTP.UTF_8);
                                httpRequest.setEntity(httpEntity);

                                LCLog.d("The requJson = " + httpRequest.getURI().toString());
                                HttpResponse httpResponse = httpClient.execute(httpRequest);
                                HttpEntity respEntity = httpResponse.getEntity();

                                // A body declared shorter than 100 bytes is treated as an error
                                // reply, and this also rejects -1 for an unknown length. It is
                                // logged and thrown so the next server is tried, which also
                                // guarantees a positive divisor for the progress calculation.
                                long totalLength = respEntity.getContentLength();
                                if (totalLength < 100) {
                                    String respJson = EntityUtils.toString(respEntity);
                                    LCLog.d("The respJson = " + respJson);
                                    throw new Exception();
                                }

                                InputStream instream = respEntity.getContent();
                                // Mode 0 opens the private file and truncates it. Each attempt
                                // therefore starts sigFile afresh, and a later server's data
                                // replaces anything an earlier failed attempt wrote.
                                OutputStream outstream = context.openFileOutput(sigFile, 0);

                                byte[] buffer = new byte[1024];
                                long downSize = 0;
                                int lastProgress = 0;

                                // Reads in 1 KB chunks until read reports end of stream with -1.
                                for (;;) {
                                    int count = instream.read(buffer);
                                    if (count <= 0) break;
                                    downSize += count;

                                    // Example: with totalLength 204800, after 100 chunks downSize
                                    // is 102400, which gives 50 percent.
                                    double percentDouble = (downSize / (double)totalLength) * 100;
                                    int precent = (int)percentDouble;
                                    // Capped at 100 in case the stream delivers more bytes than
                                    // the declared content length.
                                    if (precent > 100) precent = 100;

                                    // With a handler, every chunk sends a message with
                                    // what=SCS_CLOUD_UPDATE_STATE_DOWNLOAD, arg1=percent and
                                    // arg2=-1. Without one, a log line is written only when the
                                    // whole percentage changes.
                                    if (handler != null) handler.sendMessage(handler.obtainMessage(SCS_CLOUD_UPDATE_STATE_DOWNLOAD, precent, -1));
                                    else {
                                        if (precent != lastProgress) {
                                            LCLog.d("Download Progress = " + precent);
                                            lastProgress = precent;
                                        }
                                    }

                                    // The chunk is written after progress is reported, so a write
                                    // failure still ends in the catch and moves on to the next
                                    // server.
                                    outstream.write(buffer, 0, count);
                                }

                                // Streams are closed only on the success path. An exception above
                                // leaves them to the catch, which does not close them.
                                outstream.flush();
                                outstream.close();
                                instream.close();

                                // Set to prevent requesting multiple times.
                                isSuccess = true;
                                // Written only after the whole file has been copied, using the
                                // platform default charset for the bytes.
                                versionByte = sigJsonObj.getString("file_ver").getBytes();
                                // Stops after the first successful server, so the same file is
                                // never downloaded twice.
                                break;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                LCLog.e("Unexpected error!");
                            }
                        }

                        // If every server failed, the result is SCS_CLOUD_UPDATE_ISSUE_NETWORK
                        // rather than FAILED.
                        if (isSuccess) updateResult = SCS_CLOUD_UPDATE_RESULT_SUCCESS;
                        else updateResult = SCS_CLOUD_UPDATE_ISSUE_NETWORK;
                    }
                }
                else throw new Exception();
            }
            catch (Exception e) {
                // Reached when no version information was received, or when reading the chosen
                // entry's fields threw.
                updateResult = SCS_CLOUD_UPDATE_RESULT_FAILED;
            }
        }
        else updateResult = SCS_CLOUD_UPDATE_ISSUE_NETWORK;

        LCLog.i("The updateResult = " + updateResult);
        return updateResult;
    }


    /**
     * Scan the applications information in cloud side.<br>
     *
     * @param context
     *             Context object
     * @param tk
     *             Ticket value
     * @param mid
     *             Model identifier value
     * @param qid
     *             Query identifier value
     * @param csURLList
     *             CS URL list
     * @param scanTarget
     *             The application information
     * @return The scan result
     */
    public static JSONObject cloudScan(Context context, String tk, String mid, String qid, List<String> csURLList, JSONObject scanTarget) {
        // Stays null unless some server returns a result that decrypts and parses as a JSON
        // object.
        JSONObject resJsonObj = null;

        // Any empty credential, an empty or null URL list, or a null target returns null without
        // contacting a server.
        if (!TextUtils.isEmpty(tk) &&
                !TextUtils.isEmpty(mid) &&
                !TextUtils.isEmpty(qid) &&
                csURLList != null &&
                csURLList.size() > 0 &&
                scanTarget != null) {
            for (String csURL : csURLList) {
                LCLog.i("csURL = " + csURL);

                try {
                    // Encryption is repeated for every server attempt using a fresh cipher from
                    // Util.createCiphers, so no cipher state carries over between attempts.
                    Cipher requEncryptCph = Util.createCiphers(Cipher.ENCRYPT_MODE);
                    // The target's JSON text is turned into bytes with the platform default
                    // charset before encryption.
                    byte[] requEncryptBytes = requEncryptCph.doFinal(scanTarget.toString().getBytes());
                    // Base64.DEFAULT inserts line breaks into long output. The form encoding below
                    // escapes them along with the other characters.
                    String requEncryptStr = Base64.encodeToString(requEncryptBytes, Base64.DEFAULT);

                    HttpPost httpRequest = new HttpPost(csURL + SCS_CLOUD_SCAN_SERVER_PATH);
                    HttpClient httpClient = new CustomHttpClient();
                    httpRequest = setTimeOut(httpRequest);

                    List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                    paramsList.add(new BasicNameValuePair("ticket", tk));
                    paramsList.add(new BasicNameValuePair("model", mid));
                    paramsList.add(new BasicNameValuePair("ssn", qid));
                    paramsList.add(new BasicNameValuePair("uid", Util.getDeviceSSN(context)));
                    // The encrypted target is the only payload, and the ticket, model, ssn and uid
                    // fields travel as plain form values.
                    paramsList.add(new BasicNameValuePair("scan_target", requEncryptStr));

                    HttpEntity httpEntity = new UrlEncodedFormEntity(paramsList, HTTP.UTF_8);
                    httpRequest.setEntity(httpEntity);

                    LCLog.d("The requJson = " + httpRequest.getURI().toString());
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    String respJson = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                    LCLog.d("The respJson = " + respJson);

                    JSONObject respJsonObj = new JSONObject(respJson);

                    // A reply without a result field is turned into an exception so the next
                    // server is tried.
                    if (!respJsonObj.isNull("result")) {
                        // Decrypt the scan result.
                        String scanResStr = respJsonObj.getString("result");

                        Cipher respDecryptCph = Util.createCiphers(Cipher.DECRYPT_MODE);
                        // Reverses the request encoding: Base64 decode first, then decrypt with a
                        // cipher from the same helper in decrypt mode.
                        byte[] respDecryptBytes = respDecryptCph.doFinal(Base64.decode(scanResStr.getBytes(), Base64.DEFAULT));
                        // The decrypted bytes are read with the platform default charset and must
                        // form a JSON object, or the attempt fails.
                        String resultJson = new String(respDecryptBytes);
                        
                        resJsonObj = new JSONObject(resultJson);
                        LCLog.d("The resultJson = " + resJsonObj.toString());
                        // The first server that returns a parsable result ends the loop.
                        break;
                    }
                    else throw new Exception();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    LCLog.e("Unexpected error!");
                }
            }
        }

        return resJsonObj;
    }


    /**
     * Scan the URL type.<br>
     *
     * @param context
     *             Context object
     * @param tk
     *             Ticket value
     * @param mid
     *             Model identifier value
     * @param qid
     *             Query identifier value
     * @param ufnMap
     *             UFN map
     * @param checkURL
     *             Target URL
     * @return The scan result
     */
    public static Integer[] cloudCheckURLType(Context context, String tk, String mid, String qid, Map<String, String> ufnMap, String checkURL) {
        // Collects type codes from every server that answers, so the same code can appear more
        // than once. It is always returned as an array, empty when nothing matched.
        List<Integer> intList = new ArrayList<Integer>();

        // Invalid arguments skip all work and log which ones were missing in the else branch.
        if (!TextUtils.isEmpty(tk) &&
        		!TextUtils.isEmpty(mid) &&
        		!TextUtils.isEmpty(qid) &&
        		ufnMap != null &&
        		ufnMap.size() > 0 &&
        		!TextUtils.isEmpty(checkURL)) {
            try {
                // A malformed URL throws here and the outer catch returns an empty array.
                URL curURL = new URL(checkURL);
                // Each part defaults to an empty string so that the later isEmpty checks and
                // string joins never see null.
                String domain = curURL.getHost() == null ? "" : curURL.getHost();
                String path = curURL.getPath() == null ? "" : curURL.getPath();
                String query = curURL.getQuery() == null ? "" : curURL.getQuery();
                
                // A redirect from the search host carries its real target between the RU= and RK=
                // markers in the path. That target is checked instead of the redirect.
                if (domain.equals("r.search.yahoo.com") &&
                		path.contains("RU=") &&
                		path.contains("RK=")) {
                    // The slice starts just past RU= and stops before RK=. If RK= comes first,
                    // substring throws and the outer catch returns an empty array.
                    String real_url = path.substring(path.indexOf("RU=") + 3, path.indexOf("RK="));                    
                    checkURL = URLDecoder.decode(real_url, HTTP.UTF_8);
                    
                    // The decoded target is parsed again, so all later steps, including the
                    // endsWith check, work on the real URL.
                    curURL = new URL(checkURL);
                    domain = curURL.getHost() == null ? "" : curURL.getHost();
                    path = curURL.getPath() == null ? "" : curURL.getPath();
                    query = curURL.getQuery() == null ? "" : curURL.getQuery();
                }
                
                // Process the domain and path portion.
                if (!TextUtils.isEmpty(domain)) {
                	// A trailing dot is dropped after encoding, so "host.name." is sent as
                	// "host.name".
                	domain = URLEncoder.encode(domain, HTTP.UTF_8);
                    
                    if (domain.endsWith(".")) {
                        domain = domain.substring(0, domain.length() - 1);
                    }
                }
                
                if (!TextUtils.isEmpty(path)) {
                    path = URLEncoder.encode(path, HTTP.UTF_8);
                    // Encoding escapes slashes as %2F, and restoring them keeps path separators.
                    // For example, "/a b/c" becomes "%2Fa+b%2Fc" and then "/a+b/c".
                    path = path.replaceAll("%2F", "/");
                    
                    // A URL ending in "/?" has an empty query part, so the bare question mark is
                    // added back to the path explicitly.
                    if (checkURL.endsWith("/?")) {
                        path = path + "?";
                    }
                }
                
                if (!TextUtils.isEmpty(query)) {
                    query = URLEncoder.encode(query, HTTP.UTF_8);
                    // After encoding, "=" and "&" are restored so the query can still be split
                    // into pairs. For example, "q=a b&n=1" becomes "q=a+b&n=1".
                    query = query.replaceAll("%3D", "=");
                    query = query.replaceAll("%26", "&");
                }

                // Generate the URL query JSON array.
                String fullURL = domain + path;
                // The request is a three-element array: an a1 auth entry, then the url entry, then
                // a quit entry.
                JSONArray sendJSONArray = new JSONArray();

                // The auth query, it appends in first of array.
                JSONObject authJSONObj = new JSONObject();
                authJSONObj.put("t", "a1");
                authJSONObj.put("tk", tk);
                authJSONObj.put("model", mid);
                authJSONObj.put("ssn", qid);
                // The ticket, model and ssn match the HTTP calls, and the uid again comes from
                // Util.getDeviceSSN.
                authJSONObj.put("uid", Util.getDeviceSSN(context));
                
                sendJSONArray.put(authJSONObj);

                // Parse the query portion.
                JSONArray urlQueryArray = new JSONArray();
                
                // An empty query splits into one empty string, which has no "=" and adds no entry.
                for (String param : query.split("&")) {
                    // Only exact key=value pairs pass. "a=" splits into one part and "a=b=c" into
                    // three, so both are dropped, and "id=42" becomes {"id":"42"}.
                    if (param.contains("=") && param.split("=").length == 2) {
                        String key = param.split("=")[0];
                        String value = param.split("=")[1];

                        // Pairs with a key or value longer than 32 characters are silently left
                        // out.
                        if (key.length() <= 32 && value.length() <= 32) {
                        	JSONObject queryItemJSONObj = new JSONObject();
                        	queryItemJSONObj.put(key, value);
                        	urlQueryArray.put(queryItemJSONObj);
                        }
                    }
                }
                
                // Generate the URL query JSON object.
                JSONObject urlQueryJSONObj = new JSONObject();
                urlQueryJSONObj.put("t", "url");
                urlQueryJSONObj.put("u", fullURL);
                // q is always present, even as an empty array when no query pair qualified.
                urlQueryJSONObj.put("q", urlQueryArray);
                sendJSONArray.put(urlQueryJSONObj);

                // The quit query.
                JSONObject quitJSONObj = new JSONObject();
                quitJSONObj.put("t", "quit");
                
                sendJSONArray.put(quitJSONObj);

                LCLog.d("The query = " + sendJSONArray.toString());


                // Sending the domain type request to every UFN server.
                for (String ufnServer : ufnMap.keySet()) {
                    // Map keys are hosts and values are ports as strings. A port that does not
                    // parse as an integer fails only that server.
                    String ufnPort = ufnMap.get(ufnServer);
                    LCLog.i("ufnServer = " + ufnServer + ", ufnPort = " + ufnPort);

                    try {
                        Socket socket = new Socket();
                        // The raw socket reuses the HTTP timeouts: 30 s to connect and 60 s for
                        // each read.
                        socket.connect(new InetSocketAddress(ufnServer, Integer.parseInt(ufnPort)), TIME_OUT);
                        socket.setSoTimeout(SOCKET_TIME_OUT);
                        DataOutputStream write = new DataOutputStream(socket.getOutputStream());
                        String sendJSONStr = sendJSONArray.toString();

                        PrintWriter printer = new PrintWriter(write);
                        // The whole request goes out as one newline-terminated line of JSON text.
                        printer.println(sendJSONStr);
                        printer.flush();

                        DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                        // Exactly one reply line is read. If the server closes without sending a
                        // line, parsing fails and is caught below.
                        String respJson = reader.readLine();

                        JSONArray resJsonArray = new JSONArray(respJson);
                        input.close();
                        write.close();
                        LCLog.d("The respJson = " + respJson);

                        // Parsing the UFN return type value.
                        if (resJsonArray.length() == 2) {
                            for (int i = 0; i < resJsonArray.length(); i++) {
                                JSONObject r = resJsonArray.getJSONObject(i);

                                if (!r.isNull("r")) {
                                    // The first element with r equal to 1 and a c array supplies
                                    // the codes, and later elements are skipped. A negative r
                                    // abandons this server, and other values are passed over.
                                    if (r.getInt("r") == 1 &&
                                            !r.isNull("c")) {
                                        JSONArray c = r.getJSONArray("c");

                                        // Parsing the URL type value.
                                        for (int j = 0; j < c.length(); j++) intList.add(c.getInt(j));
                                        break;
                                    }
                                    else if (r.getInt("r") < 0) throw new Exception();
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        // A failure with one server does not stop the loop, so later servers can
                        // still add codes.
                        e.printStackTrace();
                        LCLog.e("Unexpected error!");
                    }
                }
            }
            catch (Exception e) {
                // Failures before any server is contacted, such as a bad URL or redirect slice,
                // leave the list empty.
                e.printStackTrace();
            }
        }
        else {
            // The ticket value itself is never logged, only whether it is present, while the other
            // arguments are logged as given.
            String param_tk = (tk == null) ? "Null" : "Not Null";
            String param_mid = (mid == null) ? "Null" : mid;
            String param_qid = (qid == null) ? "Null" : qid;
            String param_ufnMap = (ufnMap == null || ufnMap.size() <= 0) ? "Null" : "Not Null";
            String param_checkURL = (checkURL == null) ? "Null" : checkURL;
            LCLog.e(String.format("Ticket = %s, Model = %s, SSN = %s, UFNMap = %s, CheckURL = %s",
            		param_tk, param_mid, param_qid, param_ufnMap, param_checkURL));
        }

        // Returns the codes in the order they arrived, across all servers.
        return intList.toArray(new Integer[0]);
    }

    
    /**
     * Set the socket connect timeout and read timeout.<br>
     *
     * @param httppost
     *             HttpPost object
     * @return The HttpPost object after setting timeout
     */
    private static HttpPost setTimeOut(HttpPost httppost){
        // A new parameter set is built for each call with a 30 s connection timeout and a 60 s
        // socket read timeout.
        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);

        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIME_OUT);

        // setParams replaces any parameters already on the request. The same request instance is
        // returned for the caller to reassign.
        httppost.setParams(httpParameters);
        return httppost;
    }

}
