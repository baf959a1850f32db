package landanix.core.bnd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.sharepoint.SharePointClient;
import sharepoint.SharePointStub;

@RunWith(RobolectricTestRunner.class)
public class SharePointTest {

	@Test
	public void listsTheFilesAndSubfoldersOfAFolder() throws Exception {
		File root = new File("stubs/sharepoint/data");
		SharePointStub stub = SharePointStub.start(0, root);
		try {
			System.setProperty("sharepoint.oauth.url", "http://127.0.0.1:" + stub.getPort() + "/{0}/tokens/OAuth/2");
			SharePointClient client = new SharePointClient("id", "secret", "http://127.0.0.1:" + stub.getPort() + "/sites/team/");

			List<TFile> files = client.ListFoldAsync("/Documents", SharePointClient.LIST_FILES_API, TFile.FILE);
			assertEquals(2, files.size());
			TFile notes = files.get(0);
			File notesOnDisk = new File(root, "Documents/notes.txt");
			assertEquals("notes.txt", notes.getName());
			assertEquals("/Documents/notes.txt", notes.getAbsolutePath());
			assertEquals(notesOnDisk.length(), notes.getSize());
			assertEquals(notesOnDisk.lastModified() / 1000 * 1000, notes.getLastModified());
			assertEquals("readme.txt", files.get(1).getName());

			List<TFile> folders = client.ListFoldAsync("/Documents", SharePointClient.LIST_FOLDER_API, TFile.FOLDER);
			assertEquals(1, folders.size());
			assertEquals("Reports", folders.get(0).getName());
			assertEquals(-1, folders.get(0).getSize());
		} finally {
			stub.stop();
		}
	}
}
