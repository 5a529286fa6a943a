/*
 * Covers the updater's successful path. The first test checks the start window's title, size, icon
 * and initial labels. The second runs a full update and checks that it overwrites and adds files
 * from the zip, keeps files the zip lacks, and leaves no downloaded archive behind.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class UpdateJobTest {

	@TempDir
	Path dir;

	@Test
	void startShowsVersionStatusAndProgressBar() {
		// Building the frame is enough; its first panel holds, in order, the version label, the
		// status label and an indeterminate progress bar.
		MainFrame frame = new MainFrame("2.0");
		JPanel panel = (JPanel) frame.getContentPane().getComponent(0);
		assertEquals("Editor Güncelleme Ekranı", frame.getTitle());
		assertEquals(new Dimension(412, 146), frame.getSize());
		assertFalse(frame.isResizable());
		assertNotNull(frame.getIconImage());
		assertEquals("Editor güncel versiyonu : 2.0", ((JLabel) panel.getComponent(0)).getText());
		assertEquals("Dosyalar indiriliyor...", ((JLabel) panel.getComponent(1)).getText());
		assertTrue(((JProgressBar) panel.getComponent(2)).isIndeterminate());
		frame.dispose();
	}

	@Test
	void updateReplacesAndAddsTheZipsFiles() throws Exception {
		File editor = JobFixture.editor(dir);
		HttpServer server = JobFixture.serve(200, "attachment; filename=\"update.zip\"",
				JobFixture.zip("lib/", "a.txt", "lib/sub/b.txt"));
		MainFrame frame = JobFixture.frame(editor, JobFixture.url(server));
		// The file checks follow straight after, so the whole update is expected to be done once
		// updateFile returns true.
		assertTrue(MainFrame.updateFile(frame));
		server.stop(0);
		frame.dispose();
		assertEquals("new a.txt", Files.readString(editor.toPath().resolve("a.txt")));
		assertEquals("new lib/sub/b.txt", Files.readString(editor.toPath().resolve("lib/sub/b.txt")));
		// keep.txt is not in the zip, so it must survive with its old content.
		assertEquals("keep", Files.readString(editor.toPath().resolve("keep.txt")));
		// Neither the download location nor a copy named update.zip inside the editor folder may
		// remain.
		assertFalse(MainFrame.downloadedZipFile.exists());
		assertFalse(new File(editor, "update.zip").exists());
	}
}
