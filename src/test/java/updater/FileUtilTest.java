/*
 * Checks that FileUtil reports false for a file that is not a zip, a zip path that does not exist,
 * and copying from a missing source folder.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	@TempDir
	Path dir;

	@Test
	void unreadableZipAndMissingFolderReturnFalse() throws IOException {
		Path notZip = Files.writeString(dir.resolve("update.zip"), "no zip");
		assertFalse(FileUtil.unZipIt(notZip.toString(), dir.toString()));
		assertFalse(FileUtil.unZipIt(dir.resolve("missing.zip").toString(), dir.toString()));
		assertFalse(FileUtil.copyFiles(dir.resolve("missing").toString(), dir.toString()));
	}
}
