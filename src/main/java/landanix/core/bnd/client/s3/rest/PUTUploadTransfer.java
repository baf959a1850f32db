/*
 * Uploads one file to S3 with a single PUT whose body streams the file. Its headers carry the
 * type, disposition, ACL, storage class, encryption, security token, SSE-C settings and an
 * optional MD5 or SHA-256 payload hash. For sync actions from a local file system it first checks
 * the device's network and power settings, and it refuses the upload with a localized error when
 * they are not met. Configuration, the client and the input stream field come from the
 * RESTUploadTransfer base class. A non-2xx status goes to handleError; otherwise the body is
 * returned as bytes, or null for 204.
 */
package landanix.core.bnd.client.s3.rest;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;

import landanix.core.bnd.R;
import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.TriggeredInputStream;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.client.util.PBE;

public class PUTUploadTransfer extends RESTUploadTransfer {

    private static final String TAG = PUTUploadTransfer.class.getName();

    public PUTUploadTransfer() {

    }


    public void init() throws ClientException {

        LogHelper.i(TAG, "S3 RESTPUTUpload");
        super.init();

    }

    public byte[] upload(TFile source, HashMap md5headers, URL url, String dest) throws ClientException {

        String sync = (String) getCustomParameters().get(SYNCACTION);
        // The checks apply only when the sync parameter is "true" and the source is a
        // LocalTFileSystem with a Context; other uploads skip them.
        if (sync != null && sync.equalsIgnoreCase("true") && sourceFS != null && sourceFS instanceof LocalTFileSystem) {
            Context c = ((LocalTFileSystem) sourceFS).getContext();
            if (c != null) {
                String forcesync = (String) getCustomParameters().get(FORCESYNC);
                boolean force = false;
                if (forcesync != null && forcesync.equalsIgnoreCase("true")) {
                    force = true;
                }
                String net = ((AndroidS3Conf) getS3Conf()).getSyncNetworkOverall();
                String power = ((AndroidS3Conf) getS3Conf()).getSyncPowerOverall();
                // The wifi requirement holds even when forcesync is "true"; forcing only lifts the
                // power requirement.
                if ("wifi".equals(net)) {
                    if (!Conf.isWifiDataConnectionAvailable(c)) {
                        throw new ClientException(c.getString(R.string.sync_settings_wifi_error));
                    }
                }
                if (!force) {
                    if ("powerconnected".equals(power)) {
                        if (!Conf.isPowerConnected(c)) {
                            throw new ClientException(c.getString(R.string.sync_settings_charging_error));
                        }
                    }
                }
            }
        }

        String disposition = getContentDisposition(dest);

        // The object URL is the S3 URI for uploadurl followed by dest, passed through track and
        // then normalizePath.
        String url_path = getS3Conf().getS3URI(uploadurl) + dest;

        S3PutMethod httpmethod = new S3PutMethod(getS3Conf().normalizePath(getS3Conf().track(url_path)));
        httpmethod.setS3Conf(getS3Conf());

        String acl = getS3Conf().getAcl();
        if (acl != null && !acl.equals("")) {
            // Header names come from the storage properties, and a value whose header property is
            // unset is not sent; the same holds for the three headers set below.
            if (getS3Conf().getStorageProperty("ACL_HEADER") != null) {
                httpmethod.setHeader(getS3Conf().getStorageProperty("ACL_HEADER"), acl);
            }
        }

        String chkss = getRawConf().getProperty("checksum");

        // Content-MD5 is the Base64 of the digest getMD5 returns for the source. It is set only
        // when the checksum property is md5, in any letter case, and the digest is non-empty.
        if (chkss != null && chkss.equalsIgnoreCase("md5")) {

            byte[] md5 = getMD5(source, -1L);

            if (md5 != null && md5.length > 0) {
                httpmethod.setHeader("Content-MD5", getS3Conf().encodeBase64(md5));
            }
        }
        byte[] responseBody = null;

        HttpResponse response;
        int statusCode;
        HttpEntity entity;

        try {
            String mime_type = source.getMimeType();
            if (mime_type == null) {
                mime_type = this.getCustomFilenameMap().getContentTypeFor(source.getName());
            }

            // The type falls back from the file, to the filename map, to application/octet-stream,
            // so Content-Type is always set.
            if (mime_type == null) {
                mime_type = "application/octet-stream";
            }

            if (mime_type != null) {
                httpmethod.setHeader("Content-Type", mime_type);
            }
            String securitytoken = getS3Conf().getSecurityToken();
            if (securitytoken != null && securitytoken.length() > 0) {
                if (getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER") != null) {
                    httpmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"), securitytoken);
                }
            }
            String storageclass = getS3Conf().getStorageClass();
            if (storageclass != null && storageclass.length() > 0) {
                if (getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null) {
                    httpmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"), storageclass);
                }
            }
            String serverencryption = getS3Conf().getServerEncryption();
            if (serverencryption != null && serverencryption.length() > 0) {
                if (getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER") != null) {
                    httpmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER"), serverencryption);
                }
            }

            S3Conf.applySSEC(getS3Conf(), httpmethod, false);

            if (disposition != null && disposition.length() > 0) {
                httpmethod.setHeader("Content-Disposition", disposition);
            }

            long size = source.getSize();

            // Only a regular file gets a body; for any other type the request is sent without an
            // entity. The reported size becomes the entity length.
            if (source.getType() == TFile.FILE) {
                pfin = sourceFS.getInputStream(source);
                if (getS3Conf().isV4SignatureEnabled()) {
                    // the payload hash consumes the stream, so it is reopened afterwards
                    httpmethod.setHeader("x-amz-content-sha256", S3Conf.toHex(PBE.streamSHA256(getRawConf().getTriggeredInputStream(pfin, null), false)));
                    pfin = sourceFS.getInputStream(source);
                }
                TriggeredInputStream triggeredInputStream = getRawConf().getTriggeredInputStream(pfin, getTransferListeners());
                InputStreamEntity stream = new InputStreamEntity(triggeredInputStream, size);
                httpmethod.setEntity(stream);
            }

            LogHelper.i(TAG, "Upload (PUT) started: " + source.toPATH());
            // Called after every header and the entity are set, immediately before execution.
            httpmethod.addRequestHeaders();

            response = getClient().execute(httpmethod);
            statusCode = response.getStatusLine().getStatusCode();
            // The response entity is kept for reading or draining after the finally block closes
            // the source stream. That block runs on success and on IOException alike.
            entity = response.getEntity();

        } catch (IOException e) {
            LogHelper.i(TAG, e.getMessage(), e);
            throw new ClientException(e);
        } finally {

            if (pfin != null) {
                try {
                    pfin.close();
                } catch (IOException e) {
                    LogHelper.i(TAG, e.getMessage(), e);
                }
                pfin = null;
            }
        }

        LogHelper.i(TAG, "Upload Status code = " + statusCode);

        if (statusCode / 100 != 2) {
            handleError(response, null);
        }

        // A 204 reply is drained; any other status that reaches here returns its body as
        // platform-default bytes, and the connection is released only after that.
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            String responseBodyString = getResponseBodyAsString(entity, null);
            if (responseBodyString != null) {
                responseBody = responseBodyString.getBytes();
            }
        } else {

            dropContent(entity);
        }

        httpmethod.releaseConnection();

        return responseBody;
    }

}
