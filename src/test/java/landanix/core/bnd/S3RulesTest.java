package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.s3.ListBucketResultHandler;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;

/**
 * Rules the transfers rest on: request signing (checked against the examples of the AWS S3
 * documentation, secret wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY) and reading a listing page.
 */
@RunWith(RobolectricTestRunner.class)
public class S3RulesTest {

	private static final String SECRET = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY";
	private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

	/** V2 signs the bucket and key, and of the query only S3's subresources. */
	@Test
	public void signatureV2() {
		S3Conf conf = new S3Conf();
		conf.setBucket("johnsmith");
		conf.setKey(SECRET);
		assertEquals("bWq2s1WEIj+Ydj0vQ697zp+IXMU=", conf.getS3Signature("GET", null, null, "Tue, 27 Mar 2007 19:36:42 +0000",
				"johnsmith.s3.amazonaws.com", "/photos/puppy.jpg", null, null, false));
		assertEquals("htDYFYduRNen8P9ZfE/s9SuKy0U=", conf.getS3Signature("GET", null, null, "Tue, 27 Mar 2007 19:42:41 +0000",
				"johnsmith.s3.amazonaws.com", "/", "prefix=photos&max-keys=50&marker=puppy", null, false));
	}

	/** V4 signs every header and the sorted query, with a key derived for the day and region. */
	@Test
	public void signatureV4() {
		HttpGet get = new HttpGet("http://examplebucket.s3.amazonaws.com/test.txt");
		get.setHeader("Range", "bytes=0-9");
		get.setHeader(SignatureV4.X_AMZ_CONTENT_SHA256, EMPTY_SHA256);
		get.setHeader("x-amz-date", "20130524T000000Z");
		SignatureV4.applyRequestAuthorizationHeader("AWS4-HMAC-SHA256", get, "AKIAIOSFODNN7EXAMPLE", SECRET, EMPTY_SHA256, "us-east-1");
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
				+ "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
				+ "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", get.getFirstHeader("Authorization").getValue());

		HttpGet list = new HttpGet("http://examplebucket.s3.amazonaws.com/?prefix=J&max-keys=2");
		list.setHeader(SignatureV4.X_AMZ_CONTENT_SHA256, EMPTY_SHA256);
		list.setHeader("x-amz-date", "20130524T000000Z");
		SignatureV4.applyRequestAuthorizationHeader("AWS4-HMAC-SHA256", list, "AKIAIOSFODNN7EXAMPLE", SECRET, EMPTY_SHA256, "us-east-1");
		assertTrue(list.getFirstHeader("Authorization").getValue().endsWith("Signature=34b48302e7b5fa45bde8084f4b7868a86f0a534bc59db6670ed5711ef69dc6f7"));
	}

	/**
	 * A page lists its level: files by name with size and date, prefixes as folders, the empty
	 * object that stands for a folder merged into it; a truncated page gives the next marker.
	 */
	@Test
	public void listingPage() throws Exception {
		String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>demo-bucket</Name>"
				+ "<Prefix>docs/</Prefix><Marker></Marker><MaxKeys>3</MaxKeys><Delimiter>/</Delimiter><IsTruncated>true</IsTruncated>"
				+ "<Contents><Key>docs/a.txt</Key><LastModified>2020-01-02T03:04:05.000Z</LastModified><Size>12</Size></Contents>"
				+ "<Contents><Key>docs/sub</Key><LastModified>2021-06-07T08:09:10.000Z</LastModified><Size>0</Size></Contents>"
				+ "<CommonPrefixes><Prefix>docs/sub/</Prefix></CommonPrefixes>"
				+ "</ListBucketResult>";
		ListBucketResultHandler handler = new ListBucketResultHandler(null);
		handler.setRootFolder("/docs/");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), handler);

		List<TFile> files = handler.getFiles();
		assertEquals(2, files.size());
		TFile file = files.get(0);
		assertEquals("a.txt /docs/a.txt 0 12 1577934245000", file.getName() + " " + file.getAbsolutePath() + " " + file.getType() + " " + file.getSize() + " " + file.getLastModified());
		TFile folder = files.get(1);
		assertEquals("sub /docs/sub/ 1 1623053350000", folder.getName() + " " + folder.getAbsolutePath() + " " + folder.getType() + " " + folder.getLastModified());
		assertTrue(handler.isTruncated());
		assertEquals("docs/sub", handler.getLastKey());
	}
}
