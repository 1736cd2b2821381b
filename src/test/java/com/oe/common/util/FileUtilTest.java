/*
 * Tests FileUtil on a fresh JUnit temporary directory for each test. It covers directory copy and
 * removal, file hashes, numbered archive copies with a hash file, sequential names, and copying
 * resources both from the class path and from a jar built inside the test.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@Test
	void copyKeepsExistingFilesAndRemoveDeletesTheTree() throws Exception {
		Path src = dir.resolve("src");
		Files.createDirectories(src.resolve("sub"));
		Files.writeString(src.resolve("a.txt"), "a");
		Files.writeString(src.resolve("sub/b.txt"), "b");
		Path dest = dir.resolve("dest");
		Files.createDirectories(dest);
		Files.writeString(dest.resolve("a.txt"), "kept");

		// The copy adds missing files, nested ones included, and leaves a file that already exists
		// at the destination untouched.
		FileUtil.copyDirectory(src, dest);
		assertEquals("b", Files.readString(dest.resolve("sub/b.txt")));
		assertEquals("kept", Files.readString(dest.resolve("a.txt")));

		// Removal deletes the whole tree, including the directory itself.
		FileUtil.removeDirectory(dest);
		assertFalse(Files.exists(dest));
	}

	@Test
	void hashes() throws Exception {
		File file = Files.writeString(dir.resolve("h.txt"), "abc").toFile();
		// Digests of the three bytes abc are compared as lowercase hex strings.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.calcHash(file));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileUtil.calcSHA1Hash(file));
		// A missing file gives an empty string instead of an exception.
		assertEquals("", FileUtil.calcHash(dir.resolve("missing").toFile()));
	}

	@Test
	void archiveCopiesAreNumberedWithTheirHash() throws Exception {
		File plan = Files.writeString(dir.resolve("plan.note"), "v").toFile();
		// Copying the same file twice makes two archive copies, numbered with three digits.
		FileUtil.copyFileToArchive(plan, ".note");
		FileUtil.copyFileToArchive(plan, ".note");
		// The archive folder is created beside the original file, here in dir.
		Path archives = dir.resolve(FileUtil.archiveFolderName);
		assertTrue(Files.exists(archives.resolve("plan-v001.note")));
		assertTrue(Files.exists(archives.resolve("plan-v002.note")));
		// Each copy gets a sha1 file in a subfolder of the archive, holding the source file's
		// hash.
		assertEquals(FileUtil.calcSHA1Hash(plan),
				Files.readString(archives.resolve(FileUtil.shaFolderName).resolve("plan-v002.note.sha1")));
	}

	@Test
	void sequentialNames() {
		List<String> taken = List.of("report-1.txt", "report-2.txt");
		// With report-1 and report-2 taken, the next free number is 3.
		assertEquals(Optional.of("report-3.txt"),
				FileUtil.sequentialFileName("report-1.txt", FileUtil.createNameExistsCallback(taken)));
		// A callback that reports every name as taken leaves nothing to return, so the result is
		// empty.
		assertEquals(Optional.empty(), FileUtil.sequentialObjectName("x", "-", "", name -> true, 1, 3));
	}

	@Test
	void resourcesAreCopied() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		File version = dir.resolve("version.properties").toFile();
		// The copied text is checked for major.release, a key the bundled version.properties
		// holds.
		FileUtil.copyResourceToFile(loader, "version.properties", version);
		assertTrue(Files.readString(version.toPath()).contains("major.release"));
		// A resource folder is copied into a directory that did not exist before.
		FileUtil.copyResourceFolder(loader, "image", dir.resolve("images"));
		assertTrue(Files.size(dir.resolve("images/iconHelp.png")) > 0);

		Path jar = dir.resolve("kit.jar");
		// Builds a jar holding a kit folder with a nested folder. Each file's content is its own
		// entry name, so the copy can be checked against its path.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			for (String name : List.of("kit/", "kit/a.txt", "kit/sub/", "kit/sub/b.txt")) {
				out.putNextEntry(new JarEntry(name));
				// Directory entries end with a slash and get no bytes.
				out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
			}
		}
		// With a null parent, kit is found only in this jar, so the copy goes through jar entries
		// rather than a directory.
		try (URLClassLoader jarLoader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
			FileUtil.copyResourceFolder(jarLoader, "kit", dir.resolve("out"));
		}
		// The kit prefix is dropped from the target paths, while sub keeps its place below it.
		assertEquals("kit/a.txt", Files.readString(dir.resolve("out/a.txt")));
		assertEquals("kit/sub/b.txt", Files.readString(dir.resolve("out/sub/b.txt")));
	}
}
