/*
 * create builds a new AmazonS3Client from the current static settings on every call, so changing
 * endpoint, bucket or keys affects only clients made afterwards. uploadFile builds one such client
 * per upload and puts the file into the configured bucket. The settings are read from system
 * properties once, when the class is loaded.
 */
package common;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

/**
 * S3 clients for the app's picture uploads. Endpoint, bucket and keys are settings: the system
 * properties "s3.endpoint", "s3.bucket", "s3.accessKey" and "s3.secretKey" override the
 * defaults, so a run can point uploads at a local S3-compatible server (path-style addressing).
 */
public final class S3ClientFactory {

    public static String endpoint = System.getProperty("s3.endpoint", "https://s3.cdn.example");
    public static String bucket = System.getProperty("s3.bucket", "user-content");
    public static String accessKey = System.getProperty("s3.accessKey", "");
    public static String secretKey = System.getProperty("s3.secretKey", "");

    private S3ClientFactory() {
    }

    /** A client for the configured endpoint. */
    public static AmazonS3Client create(Context context) {
        ClientConfiguration configuration = new ClientConfiguration();
        // At most one retry per request, on top of the first attempt.
        configuration.setMaxErrorRetry(1);
        // Without keys the requests go unsigned.
        AWSCredentials credentials = accessKey.isEmpty() ? new AnonymousAWSCredentials()
                : new BasicAWSCredentials(accessKey, secretKey);
        AmazonS3Client client = new AmazonS3Client(credentials, configuration);
        client.setEndpoint(endpoint);
        // Path-style access puts the bucket in the URL path rather than in the host name.
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return client;
    }

    /**
     * Uploads the file under the key into the configured bucket with the given access; true once
     * S3 has stored it. A missing file or an upload error throws.
     */
    public static boolean uploadFile(String key, File file, CannedAccessControlList access, Context context) {
        // The canned ACL is attached to the request, so the stored object gets the access the
        // caller passed, such as PublicRead from SyncJournalPictureWorker.
        PutObjectRequest request = new PutObjectRequest(bucket, key, file).withCannedAcl(access);
        create(context).putObject(request);
        return true;
    }
}
