/*
 * Two static file helpers for the updater: one extracts every zip entry into a folder, the other
 * merges one folder tree onto another. Both catch IOException, print its stack trace and return
 * false rather than throwing, so callers branch on the boolean.
 */
package updater;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	/*
	 * İndirilen zip dosyasındaki tüm dosya ve klasörleri verilen klasöre açan fonksiyon
	 */
	public static boolean unZipIt(String zipFile, String outputFolder) {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names resolve relative to outputFolder, so "lib/sub/b.txt" lands at
				// outputFolder/lib/sub/b.txt.
				File newFile = new File(outputFolder, entry.getName());
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(newFile);
				} else {
					// copyInputStreamToFile creates missing parent folders, so a file entry
					// extracts even when no directory entry came before it, and it overwrites an
					// existing file.
					FileUtils.copyInputStreamToFile(zip.getInputStream(entry), newFile);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * Klasördeki tüm dosyaları alt klasörleriyle birlikte hedef klasörün üzerine kopyalayan fonksiyon
	 */
	public static boolean copyFiles(String sourceFolder, String destinationFolder) {
		try {
			// copyDirectory overwrites same-named files in the destination and leaves files that
			// exist only there untouched.
			FileUtils.copyDirectory(new File(sourceFolder), new File(destinationFolder));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
