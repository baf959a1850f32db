/*
 * Extends an HTTP upload transfer with an S3 settings object. init first runs the parent's init,
 * then shares one S3Conf among transfers through the configuration's shared map under the key
 * s3.conf. The first transfer to initialize publishes its own S3Conf, and later ones adopt it.
 * initS3Settings then fills only the fields that are still null from the custom parameters, so the
 * first non-null value supplied wins for every transfer sharing that object.
 */
package landanix.core.bnd.client.s3;

import java.io.Serializable;

import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.http.HTTPUploadTransfer;

public class S3UploadTransfer extends HTTPUploadTransfer implements Serializable{
	
	private static final String TAG =S3UploadTransfer.class.getName();
	
	/**
	 * Late binding for parameters (to be set in configuration)
	 */
	public final static String S3BUCKET="s3bucket";
	public final static String AWSACCESSKEYID="awsaccesskeyid";
	public final static String AWSSECRETKEY="awssecretkey";
	public final static String S3ACL="s3acl";
	public final static String S3BUCKETLOCATION="s3bucketlocation";
	public final static String S3CONTENTDISPOSITION="s3contentdisposition";
	public final static String S3SECURITYTOKEN="s3securitytoken";
	public final static String S3STORAGECLASS="s3storageclass";
	public final static String S3SERVERENCRYPTION="s3serverencryption";
	public final static String S3VIRTUALHOST="s3virtualhost";
	public final static String AWSSIGNURL="awssignurl";
	
	public final static String S3BUCKETCREATION="s3bucketcreation";
	public final static String S3BUCKETCREATIONACL="s3bucketcreationacl";
	
	/**
	 * Key into the configuration's shared map, not a custom parameter name.
	 */
	public final static String S3CONF="s3.conf";
	
	/**
	 * Replaced in init when a shared instance already exists, so a value passed to setS3Conf
	 * survives only if this is the first transfer to initialize.
	 */
	private S3Conf s3Conf = null;
	
	public S3UploadTransfer(){
		super();
		s3Conf = new S3Conf();
	}

	public S3Conf getS3Conf() {
		return s3Conf;
	}

	public void setS3Conf(S3Conf s3Conf) {
		this.s3Conf = s3Conf;
	}

	
	@Override
	public void init() throws ClientException {

		super.init();
		
		//gets the shared S3Conf (if present)
		S3Conf toReturnS3Conf = (S3Conf) this.getRawConf().getShared().get(S3CONF);
		
		// The shared map must already be available, which super.init is called beforehand to make
		// sure of.
		if(toReturnS3Conf==null){
			this.getRawConf().getShared().put(S3CONF, s3Conf);
		}else{
			// Adopting the shared object drops this transfer's own instance along with any values
			// it held.
			s3Conf = toReturnS3Conf;//recover shared S3Conf
		}
	
		// initialize S3Conf WITH custom parameters
		initS3Settings(); 
		
	}

	
	/**
	 * Adds nothing to the parent's begin.
	 */
	@Override
	public void begin() {
		super.begin();
	}
	
	/*
	 * init the S3 settings not already set
	 */
	public void initS3Settings(){
		
		//acc id
		if(s3Conf.getKeyId()==null){
			// Each lookup is cast to String, so a non-String value throws ClassCastException. A
			// missing key leaves the field null, and a later transfer's init can then fill it on
			// the shared object.
			s3Conf.setKeyId((String) this.getCustomParameters().get(AWSACCESSKEYID));
		}
		
		//secret key
		if(s3Conf.getKey()==null){
			s3Conf.setKey((String)this.getCustomParameters().get(AWSSECRETKEY));
		}
		
		//acl	
		if(s3Conf.getAcl()==null){
			s3Conf.setAcl((String)this.getCustomParameters().get(S3ACL));
		}
		
		//bucket
		if(s3Conf.getBucket()==null){
			s3Conf.setBucket((String)this.getCustomParameters().get(S3BUCKET));
		}
		
		if(s3Conf.getLocation()==null){
			s3Conf.setLocation((String)this.getCustomParameters().get(S3BUCKETLOCATION));
		}
			
		if(s3Conf.getContentDisposition()==null){
			s3Conf.setContentDisposition((String)this.getCustomParameters().get(S3CONTENTDISPOSITION));
		}
		
		if(s3Conf.getSecurityToken()==null){
			s3Conf.setSecurityToken((String)this.getCustomParameters().get(S3SECURITYTOKEN));
		}
		
		if(s3Conf.getStorageClass()==null){
			s3Conf.setStorageClass((String)this.getCustomParameters().get(S3STORAGECLASS));
		}
		
		if(s3Conf.getServerEncryption()==null){
			s3Conf.setServerEncryption((String)this.getCustomParameters().get(S3SERVERENCRYPTION));
		}
		
		if(s3Conf.getSignURL()==null){
			s3Conf.setSignURL((String)this.getCustomParameters().get(AWSSIGNURL));
		}
		
		if(s3Conf.getVirtualHost()==null){
			s3Conf.setVirtualHost((String)this.getCustomParameters().get(S3VIRTUALHOST));
		}
		
	}

}
