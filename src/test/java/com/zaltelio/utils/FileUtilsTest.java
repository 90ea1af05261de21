/*
 * Tests FileUtils on a temporary folder: copying, moving, renaming and deleting a small tree,
 * summing sizes, and formatting a size as text. The write helper creates parent folders and fills
 * a file with bytes 0 to 255 repeating, since the cast keeps only the low eight bits.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@TempDir
	File dir;

	private File write(File file, int length) throws Exception {
		file.getParentFile().mkdirs();
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) i;
		}
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	void copyMoveRenameAndDeleteATree() throws Exception {
		File tree = new File(dir, "tree");
		write(new File(tree, "a.bin"), 1536);
		// A 2,000,000-byte file, compared byte for byte with its copy below.
		write(new File(tree, "sub/b.bin"), 2000000);
		new File(tree, "empty").mkdirs();
		File target = new File(dir, "target");
		target.mkdirs();

		// Copying a folder into target places it at target/tree and returns that path.
		File copy = FileUtils.copyFile(tree, target);
		assertEquals(new File(target, "tree"), copy);
		assertArrayEquals(Files.readAllBytes(new File(tree, "sub/b.bin").toPath()), Files.readAllBytes(new File(copy, "sub/b.bin").toPath()));
		assertTrue(new File(copy, "empty").isDirectory());
		// getFileSize adds up file lengths through all subfolders; the empty folder adds nothing.
		assertEquals(1536 + 2000000, FileUtils.getFileSize(copy));
		assertNull(FileUtils.copyFile(new File(dir, "none"), target));
		// A file that cannot be written fails the copy of its tree.
		File other = new File(dir, "other");
		new File(other, "tree/a.bin").mkdirs();
		// other/tree/a.bin is already a folder, so the file a.bin cannot be written there and the
		// whole copy returns null.
		assertNull(FileUtils.copyFile(tree, other));
		// A copy into the folder it stands in keeps the file as it is.
		assertNull(FileUtils.copyFile(new File(tree, "a.bin"), tree));
		assertEquals(1536, new File(tree, "a.bin").length());

		// moveFile keeps the name and puts the file inside the given folder; a destination folder
		// that does not exist gives null.
		File moved = FileUtils.moveFile(new File(copy, "a.bin"), new File(copy, "sub"));
		assertEquals(new File(copy, "sub/a.bin"), moved);
		assertFalse(new File(copy, "a.bin").exists());
		assertNull(FileUtils.moveFile(moved, new File(dir, "none")));

		File renamed = FileUtils.reName(moved, "c.bin");
		assertEquals(new File(copy, "sub/c.bin"), renamed);
		assertEquals(1536, renamed.length());
		// After the rename the old path no longer exists, so renaming it again fails with null.
		assertNull(FileUtils.reName(moved, "d.bin"));

		assertTrue(FileUtils.deleteFile(copy));
		assertFalse(copy.exists());
		assertFalse(FileUtils.deleteFile(copy));
		// Deleting the copy leaves the source tree alone.
		assertTrue(new File(tree, "sub/b.bin").exists());
	}

	@Test
	void sizesAreFormattedWithTwoTruncatedDigits() throws Exception {
		// 1536/1024 = 1.5 gives "1.50KB"; 1000 is under 1024 and stays in bytes; 2048 is exactly 2
		// and loses its decimals; 1076/1024 = 1.0507 is cut to "1.05"; 2000000/1048576 = 1.907 is
		// cut to "1.90MB", not rounded up to 1.91.
		assertEquals("1.50KB", FileUtils.getSize(write(new File(dir, "k"), 1536)));
		assertEquals("1000B", FileUtils.getSize(write(new File(dir, "b"), 1000)));
		assertEquals("2KB", FileUtils.getSize(write(new File(dir, "k2"), 2048)));
		assertEquals("1.05KB", FileUtils.getSize(write(new File(dir, "k3"), 1024 + 52)));
		assertEquals("1.90MB", FileUtils.getSize(write(new File(dir, "m"), 2000000)));
		// The folder holds only these five files, so its size is their sum.
		assertEquals(1536 + 1000 + 2048 + 1076 + 2000000, FileUtils.getFileSize(dir));
	}
}
