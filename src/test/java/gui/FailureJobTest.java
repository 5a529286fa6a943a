/*
 * Runs the updater against servers that fail in different ways. Each failed run must return false
 * and leave the editor folder exactly as before, with nothing written outside it. A second test
 * checks that the error dialog shown by main carries a link button with the direct address passed
 * as the third argument, and that clicking it reaches openWebpage.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class FailureJobTest {

	@TempDir
	Path dir;

	@Test
	void failedUpdatesChangeNothingAndTheBackupIsRestored() throws Exception {
		File editor = JobFixture.editor(dir);
		// Started and stopped at once, so its port no longer accepts requests.
		HttpServer gone = JobFixture.serve(200, null, new byte[0]);
		gone.stop(0);
		// Five failure cases in order: a 404 status, a 200 answer without Content-Disposition, a
		// body that is not a zip, a filename containing "../", and the server that is no longer
		// listening.
		HttpServer[] servers = { JobFixture.serve(404, "attachment; filename=\"update.zip\"", new byte[0]),
				JobFixture.serve(200, null, "zip".getBytes()),
				JobFixture.serve(200, "attachment; filename=\"update.zip\"", "not a zip".getBytes()),
				JobFixture.serve(200, "attachment; filename=\"../evil.zip\"", "zip".getBytes()), gone };
		for (HttpServer server : servers) {
			MainFrame frame = JobFixture.frame(editor, JobFixture.url(server));
			assertFalse(MainFrame.updateFile(frame));
			server.stop(0);
			frame.dispose();
			String[] names = editor.list();
			Arrays.sort(names);
			// After each failure the folder must hold exactly the two starting files, so any
			// leftover download or partial extraction would show up here.
			assertEquals("[a.txt, keep.txt]", Arrays.toString(names));
			assertEquals("old", Files.readString(editor.toPath().resolve("a.txt")));
			// The "../evil.zip" case must not leave a file named evil.zip inside
			// MainFrame.tmpFile.
			assertFalse(new File(MainFrame.tmpFile, "evil.zip").exists());
		}
		// Deleting keep.txt mimics a half-done update; with isUpdateCompleteFlag set false by
		// frame(), restoreBackupIfNotCompleted is expected to bring the file back.
		Files.delete(editor.toPath().resolve("keep.txt"));
		MainFrame.restoreBackupIfNotCompleted();
		assertEquals("keep", Files.readString(editor.toPath().resolve("keep.txt")));
	}

	@Test
	void errorDialogsLinkOpensTheDirectAddress() throws Exception {
		// Skipped where the desktop can browse, since the click would open a real browser;
		// elsewhere the click is expected to fail inside openWebpage and print a stack trace.
		Assumptions.assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
				"a real browser would open");
		HttpServer server = JobFixture.serve(404, null, new byte[0]);
		String direct = "http://127.0.0.1:" + server.getAddress().getPort() + "/direct";
		// exitFlag is static, so it is cleared in case an earlier test left it set.
		MainFrame.exitFlag = false;
		MainFrame.main(new String[] { "2.0", JobFixture.url(server), direct });
		// The 404 server makes the update fail; this dialog's message is a JPanel of two labels
		// and a link button, which the predicate uses to tell it apart from dialogs whose message
		// is a string.
		JPanel errorPanel = (JPanel) JobFixture.waitForDialog(message -> message instanceof JPanel).getMessage();
		server.stop(0);
		assertEquals("Güncellemede hata oluştu", ((JLabel) errorPanel.getComponent(0)).getText());
		assertEquals("Lütfen aşağıdaki adresden yeni sürümü güncelleyiniz!", ((JLabel) errorPanel.getComponent(1)).getText());
		JLinkButton link = (JLinkButton) errorPanel.getComponent(2);
		assertEquals(direct, link.getText());
		// System.err is swapped for a buffer around the click so the printed stack trace can be
		// searched, and restored in finally.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream systemErr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			SwingUtilities.invokeAndWait(link::doClick);
		} finally {
			System.setErr(systemErr);
		}
		assertTrue(err.toString().contains("at gui.MainFrame.openWebpage("), err.toString());
	}
}
