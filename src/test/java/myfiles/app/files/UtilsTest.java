/*
 * Tests FileUtils and ZipUtils directly, without starting MainActivity. They cover slash counting
 * used to cut a storage volume root, size formatting, and MIME lookup by extension. They also
 * cover a zip and unzip round trip of arbitrary bytes with an empty folder, and the failure result
 * of unzip.
 */
package myfiles.app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The FileUtils and ZipUtils rules that MainActivity's jobs rest on.
 */
public class UtilsTest extends AppTest {

	@Test
	public void ordinalIndexOfCutsTheSdCardVolumeFromItsFilesDirectory() {
		String files = "/storage/1A2B-3C4D/Android/data/myfiles.app.files/files";
		// The ordinal counts from zero: slashes sit at 0, 8 and 18, and ordinal 2 gives 18, which
		// keeps "/storage/1A2B-3C4D".
		assertEquals("/storage/1A2B-3C4D", files.substring(0, FileUtils.ordinalIndexOf(files, "/", 2)));
		// "/storage" has only one slash, so asking for ordinal 1 gives -1.
		assertEquals(-1, FileUtils.ordinalIndexOf("/storage", "/", 1));
	}

	@Test
	public void sizesAndMimeTypes() {
		assertEquals("512 B", FileUtils.formatFileSize(512));
		// Units step by 1024 with one decimal place: 1536 / 1024 = 1.5, and 3355443 / 1048576 ≈
		// 3.19999, which rounds to 3.2.
		assertEquals("1.5 KB", FileUtils.formatFileSize(1536));
		assertEquals("3.2 MB", FileUtils.formatFileSize(3355443));
		// The extension match ignores case, and an unknown or missing extension gives an empty
		// string rather than null.
		assertEquals("application/zip", FileUtils.getMimeType("/a/b.ZIP"));
		assertEquals("", FileUtils.getMimeType("/a/b.unknownext"));
		assertEquals("", FileUtils.getMimeType("/a/noextension"));
	}

	@Test
	public void zipThenUnzipGivesTheSameBytesBack() throws Exception {
		// Byte 255 and zero bytes check that the round trip is binary and not text.
		byte[] bytes = {0, 1, 2, (byte) 255};
		new File(home, "d/e").mkdirs();
		Files.write(new File(home, "d/e/x.bin").toPath(), bytes);
		new File(home, "d/empty").mkdir();
		ZipUtils.zip(new File(home, "z").getPath(), new ArrayList<>(Arrays.asList(new File(home, "d").getPath())));
		File out = new File(home, "out");
		// Unzip reports success as true and creates the output folder with the archive's "d/"
		// paths below it.
		assertEquals(true, ZipUtils.unzip(new File(home, "z.zip").getPath(), out.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(new File(out, "d/e/x.bin").toPath()));
		// An empty folder must survive as a directory entry, even though it holds no files.
		assertEquals(true, new File(out, "d/empty").isDirectory());
	}

	@Test
	public void unzipFailsOnAMissingArchive() throws Exception {
		// A missing archive gives false rather than an exception.
		assertFalse(ZipUtils.unzip(new File(home, "missing.zip").getPath(), new File(home, "out").getPath()));
	}

}
