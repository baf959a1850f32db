/*
 * Uploads one file to S3 with an HTML-form style POST. It builds a multipart body of form fields
 * plus a JSON policy, signs the Base64 policy, and sends the file as the last part. Configuration,
 * the HTTP client, the source file system and the shared request field come from the
 * RESTUploadTransfer base class, and init logs before delegating to it. A policy or signature
 * passed in the parameters replaces the locally built one. After the request, a non-2xx status
 * goes to handleError, and the response body is returned as bytes unless the status is 204.
 */
package landanix.core.bnd.client.s3.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.TriggeredInputStream;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.http.CustomInputStreamBody;
import landanix.core.bnd.client.util.LogHelper;

public class POSTUploadTransfer extends RESTUploadTransfer {

    public static final String S3POLICY = "s3policy";
    public static final String S3SIGNATURE = "s3signature";
    private static final String TAG = POSTUploadTransfer.class.getName();


    public POSTUploadTransfer() {

    }


    public void init() throws ClientException {
        LogHelper.i(TAG, "S3 RESTPOSTUpload");
        super.init();
    }

    /**
     * md5headers may be null; when present it can ask for a Content-Range header on an on-the-fly
     * chunk. The return value is null for a 204 reply or when no body string is available.
     */
    public byte[] upload(TFile source, HashMap md5headers, URL url, String dest) throws ClientException {

        super.setEncoding("UTF-8");

        String bucket = getS3Conf().getBucket();
        // A null bucket becomes empty, which keeps the policy text well formed. Every host starts
        // with an empty string, so the request then goes to uploadurl unchanged.
        if (bucket == null) {
            bucket = "";
        }

        // Each lookup calls getParameters again; missing entries are null and fall back to the
        // values computed below.
        String s3policy = (String) getParameters(null).get(S3POLICY);
        String s3signature = (String) getParameters(null).get(S3SIGNATURE);
        String s3securitytoken = (String) getParameters(null).get("s3securitytoken");
        String s3storageclass = (String) getParameters(null).get("s3storageclass");
        String s3serverencryption = (String) getParameters(null).get("s3serverencryption");

        String disposition = getContentDisposition(dest);

        MultipartEntity multipartEntity = new MultipartEntity();

        String key = getS3Conf().getKeyId();
        // Without an access key id the policy and signature fields are also left out below, so the
        // form is sent unsigned.
        if (key != null && key.length() > 0) {
            try {
                multipartEntity.addPart("AWSAccessKeyId", new StringBody(key));
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        StringBuffer jsonPolicy = new StringBuffer();

        // policy expires 15 minutes from now
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // 1000 * 60 * 15 = 900000 ms; formatDateTimeZ renders the shifted GMT calendar for the
        // expiration entry.
        cal.setTimeInMillis(cal.getTimeInMillis() + 1000 * 60 * 15);
        String dateTimeZ = getS3Conf().formatDateTimeZ(cal);
        jsonPolicy.append("{ \"")
                .append("expiration")
                .append("\": \"")
                .append(dateTimeZ)
                .append("\",");

        jsonPolicy.append("\"")
                .append("conditions")
                .append("\": [");


        // The acl condition ends with a comma because the bucket condition always follows it.
        if (getS3Conf().getAcl() != null && getS3Conf().getAcl().length() > 0) {
            try {
                multipartEntity.addPart("acl", new StringBody(getS3Conf().getAcl()));
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            jsonPolicy.append("{\"")
                    .append("acl")
                    .append("\": \"")
                    .append(getS3Conf().getAcl())
                    .append("\"},");
        }

        try {
            multipartEntity.addPart("key", new StringBody(dest));
        } catch (UnsupportedEncodingException e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        // The bucket entry keeps its trailing comma and the key entry has none, so every optional
        // condition after it starts with its own leading comma. With no acl and a text/plain file
        // the list reads [{"bucket": "b"},["starts-with", "$key", "dest"],["starts-with",
        // "$Content-Type", "text/plain"]].
        jsonPolicy.append("{\"")
                .append("bucket")
                .append("\": \"")
                .append(bucket)
                .append("\"},");

        jsonPolicy.append("[\"")
                .append("starts-with")
                .append("\", \"$")
                .append("key")
                .append("\", \"")
                .append(dest)
                .append("\"]");

        // The type comes from the file itself, then the filename map, then
        // application/octet-stream, so a content-type field and condition are always added.
        String mime_type = source.getMimeType();
        if (mime_type == null) {
            mime_type = this.getCustomFilenameMap().getContentTypeFor(source.getName());
        }

        if (mime_type == null) {
            mime_type = "application/octet-stream";
        }

        if (mime_type != null) {
            try {
                multipartEntity.addPart("content-type", new StringBody(mime_type));
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            jsonPolicy.append(",[\"")
                    .append("starts-with")
                    .append("\", \"$")
                    .append("Content-Type")
                    .append("\", \"")
                    .append(mime_type)
                    .append("\"]");
        }

        if (disposition != null && disposition.length() > 0) {
            try {
                multipartEntity.addPart("content-disposition", new StringBody(disposition));
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            jsonPolicy.append(",[\"")
                    .append("starts-with")
                    .append("\", \"$")
                    .append("Content-Disposition")
                    .append("\", \"")
                    .append(disposition)
                    .append("\"]");
        }

        if (s3storageclass != null && s3storageclass.length() > 0) {
            // These three optional fields use header names from the storage properties. When the
            // property is unset, the value is sent neither as a field nor as a condition.
            if (getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null) {
                try {
                    multipartEntity.addPart(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"), new StringBody(s3storageclass));
                } catch (UnsupportedEncodingException e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
                jsonPolicy.append(",{\"")
                        .append(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"))
                        .append("\": \"")
                        .append(s3storageclass)
                        .append("\"}");
            }
        }

        if (s3serverencryption != null && s3serverencryption.length() > 0) {
            if (getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER") != null) {
                try {
                    multipartEntity.addPart(getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER"), new StringBody(s3serverencryption));
                } catch (UnsupportedEncodingException e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
                jsonPolicy.append(",{\"")
                        .append(getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER"))
                        .append("\": \"")
                        .append(s3serverencryption)
                        .append("\"}");
            }
        }

        if (s3securitytoken != null && s3securitytoken.length() > 0) {
            if (getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER") != null) {
                try {
                    multipartEntity.addPart(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"), new StringBody(s3securitytoken));
                } catch (UnsupportedEncodingException e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
                jsonPolicy.append(",{\"")
                        .append(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"))
                        .append("\": \"")
                        .append(s3securitytoken)
                        .append("\"}");
            }
        }

        // Closes the conditions array and the policy object.
        jsonPolicy.append("] }");

        // The Base64 JSON is both the policy field and the input to sign, and S3 checks the
        // submitted form fields against its conditions.
        String policy = getS3Conf().encodeBase64(jsonPolicy.toString());

        if (s3policy != null && s3policy.length() > 0) {
            policy = s3policy;
        }

        if (key != null && key.length() > 0) {
            try {
                multipartEntity.addPart("policy", new StringBody(policy));
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }

        // Signing uses the final policy, so a supplied s3policy is signed locally unless
        // s3signature is also supplied; a null signature is sent as an empty string.
        String signature = getS3Conf().sign(policy);
        if (s3signature != null && s3signature.length() > 0) {
            signature = s3signature;
        }
        if (signature == null) {
            signature = "";
        }

        if (key != null && key.length() > 0) {
            try {
                multipartEntity.addPart("signature", new StringBody(signature));
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }

        String urlstr = null;


        if (!url.getHost().startsWith(bucket)) {
            urlstr = url.getProtocol() + "://" + bucket + "." + url.getHost() + url.getFile();
        } else {
            urlstr = uploadurl;
        }

        httpmethod = new HttpPost(urlstr);

        HttpResponse response;
        int statusCode;

        try {

            // Content-Range is only set for the onflyrange mode; other chunk modes add nothing
            // here.
            if (md5headers != null) {
                String chunkOnFly = (String) md5headers.get(CHUNKONFLY);
                if (chunkOnFly != null) {
                    long chunkStart = getLong((String) md5headers.get(CHUNKONFLYOFFSET));
                    long chunkSize = getLong((String) md5headers.get(CHUNKONFLYSIZE));

                    if (chunkOnFly.equalsIgnoreCase("onflyrange")) {
                        // The end offset is chunkStart + chunkSize - 1, so a chunk of 100 bytes from offset 0
                        // gives "bytes 0-99/total".
                        httpmethod.setHeader("Content-Range",
                                "bytes " + chunkStart + "-" + (chunkStart + chunkSize - 1) + "/" + source.getSize());
                    }
                }
            }

            // The file stream is wrapped with the transfer listeners before it becomes the file
            // part. That part is built with dest, the encoding and the resolved type, and it is
            // added after every form field.
            pfin = sourceFS.getInputStream(source);
            TriggeredInputStream triggeredInputStream = getRawConf().getTriggeredInputStream(pfin, getTransferListeners());
            CustomInputStreamBody cisb = new CustomInputStreamBody(triggeredInputStream, dest);
            cisb.setCharset(getEncoding());
            cisb.setMimeType(mime_type);

            multipartEntity.addPart("file", cisb);

            ((HttpPost) httpmethod).setEntity(multipartEntity);

            response = getClient().execute(httpmethod);
            statusCode = response.getStatusLine().getStatusCode();

        } catch (IOException e) {
            LogHelper.e(TAG, e.getMessage(), e);
            throw new ClientException(e);
        }

        LogHelper.i(TAG, "Upload Status code = " + statusCode);

        // Any status outside 200-299 goes to handleError before the body is read; whether the
        // method returns afterwards is decided there.
        if (httpmethod != null && statusCode / 100 != 2) {
            handleError(response, null);
        }

        byte[] responseBody = null;
        if (httpmethod != null) {
            // A 204 reply has no body, so its content is only drained; any other status returns
            // the body string as platform-default bytes.
            if (statusCode != HttpStatus.SC_NO_CONTENT) {
                String responseBodyString = getResponseBodyAsString(null, null);
                if (responseBodyString != null) {
                    responseBody = responseBodyString.getBytes();
                }
            } else {

                dropContent(null);
            }
        }

        // Clears the shared request field once the response is consumed.
        httpmethod = null;
        return responseBody;
    }
}
