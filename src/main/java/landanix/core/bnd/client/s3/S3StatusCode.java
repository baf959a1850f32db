/*
 * String constants naming error codes, so that callers compare error responses against one shared
 * spelling instead of repeating literals.
 */
package landanix.core.bnd.client.s3;

public class S3StatusCode {

	public final static String ERROR_ACCESSDENIED="AccessDenied";
	public final static String ERROR_INVALIDACCESKEYID="InvalidAccessKeyId";
	public final static String ERROR_SIGNATUREDOESNOTMATCH="SignatureDoesNotMatch";
	public final static String ERROR_NOSUCHBUCKET="NoSuchBucket";
	/**
	 * The string value is the part-size code shown, whatever the constant's name suggests.
	 * Comparisons use the value.
	 */
	public final static String ERROR_INVALIDMINIMUMPARTSIZE="InvalidPartSize";
	public final static String ERROR_NOSUCHUPLOAD="NoSuchUpload";
	public final static String ERROR_INVALIDBUCKETNAME="InvalidBucketName";
	public final static String ERROR_ONFLYRANGEMISSING="OnFlyRangeMissing";
	public final static String ERROR_NOTSIGNEDUP="NotSignedUp";
	public final static String ERROR_PREFERENCESMISSING="PreferencesMissing";
	
}
