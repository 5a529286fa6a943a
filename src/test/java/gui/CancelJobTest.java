/*
 * Checks that closing the updater window after an update has started ends the process with exit
 * status 0, shows the cancellation text in the window, and leaves the editor's a.txt with its old
 * content. A helper thread dismisses the cancellation dialog. A temporary SecurityManager turns
 * System.exit into an exception the test can catch and inspect.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class CancelJobTest {

	@TempDir
	Path dir;

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void closingTheWindowDuringTheUpdateCancelsItAndRestoresTheBackup() throws Exception {
		File editor = JobFixture.editor(dir);
		HttpServer server = JobFixture.serve(200, "attachment; filename=\"update.zip\"", JobFixture.zip("a.txt"));
		// The served zip replaces a.txt with "new a.txt", and the final assertion expects "old",
		// so closing the window must bring the backup back.
		MainFrame frame = JobFixture.frame(editor, JobFixture.url(server));
		MainFrame.updateFile(frame);
		server.stop(0);
		// The cancellation dialog appears while the close event is handled on the event thread, so
		// a separate thread waits for it and hides its window from a later event-thread task,
		// letting the close handling go on.
		Thread pressOk = new Thread(() -> {
			try {
				JOptionPane pane = JobFixture.waitForDialog("Güncelleme iptal edildi"::equals);
				SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(pane).setVisible(false));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		});
		pressOk.start();
		// checkPermission is left empty so installing this manager and everything else stays
		// permitted; only checkExit refuses, with a message carrying the status.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The close event is dispatched on the event thread, and the test expects it to end in
			// System.exit(0), which surfaces here as the SecurityException "exit 0".
			SwingUtilities.invokeAndWait(() -> assertEquals("exit 0", assertThrows(SecurityException.class,
					() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))).getMessage()));
		} finally {
			// The default manager and the static exitFlag are reset even on failure, so later
			// tests in the same JVM are not affected.
			System.setSecurityManager(null);
			MainFrame.exitFlag = false;
			frame.dispose();
		}
		// Component 1 of the first panel is the status label, which reads "Dosyalar
		// indiriliyor..." when the frame is first built.
		JPanel panel = (JPanel) frame.getContentPane().getComponent(0);
		assertEquals("Güncelleme iptal edildi", ((JLabel) panel.getComponent(1)).getText());
		assertEquals("old", Files.readString(editor.toPath().resolve("a.txt")));
	}
}
