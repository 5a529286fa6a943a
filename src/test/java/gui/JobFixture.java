/*
 * Shared setup for the gui tests. It provides a local HTTP server that answers any path with a
 * fixed status, optional Content-Disposition and body, plus in-memory zips and a temporary editor
 * folder holding a.txt "old" and keep.txt "keep". It also points a MainFrame at those through
 * MainFrame's static fields and polls for a showing option-pane dialog whose message passes a
 * test.
 */
package gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.sun.net.httpserver.HttpServer;

/*
 * Testlerde güncelleme sunucusunu, editor klasörünü ve açılan diyalogları hazırlayan yardımcı sınıf
 */
class JobFixture {

	static HttpServer serve(int status, String disposition, byte[] body) throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back from the server address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (disposition != null) {
				exchange.getResponseHeaders().set("Content-Disposition", disposition);
			}
			// A length of -1 tells HttpServer there is no body, so an empty array sends none;
			// otherwise the exact size is declared, for example 3 for "zip".
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server) {
		// The handler is registered on "/", so the /update.zip path is answered like any other.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.zip";
	}

	/* Her dosyanın içeriği "new AD" olan güncelleme zip'ini oluşturur */
	static byte[] zip(String... names) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				// Names ending in "/" are directory entries and get no bytes, as with "lib/".
				out.write(name.endsWith("/") ? new byte[0] : ("new " + name).getBytes());
			}
		}
		// The bytes are read only after try-with-resources has closed the ZipOutputStream, which
		// is when the zip's central directory is written.
		return zip.toByteArray();
	}

	static File editor(Path dir) throws IOException {
		// createDirectory fails if the folder already exists, so this is called once per temporary
		// directory.
		Path editor = Files.createDirectory(dir.resolve("editor"));
		Files.writeString(editor.resolve("a.txt"), "old");
		Files.writeString(editor.resolve("keep.txt"), "keep");
		return editor.toFile();
	}

	/* MainFrame'i programın kendi klasörü yerine verilen editor klasörüne ve sunucuya yönlendirir */
	static MainFrame frame(File editor, String serverUrl) throws Exception {
		MainFrame frame = new MainFrame("2.0");
		MainFrame.filePath = editor.getAbsolutePath() + File.separator;
		MainFrame.uyapEditorFileName = editor.getName();
		// serverAddress is a private static field, so it is made accessible and set with a null
		// target.
		Field serverAddress = MainFrame.class.getDeclaredField("serverAddress");
		serverAddress.setAccessible(true);
		serverAddress.set(null, serverUrl);
		// Both flags are static and may be left set by an earlier run, so every frame starts with
		// them false.
		MainFrame.exitFlag = false;
		MainFrame.isUpdateCompleteFlag = false;
		return frame;
	}

	/* Mesajı koşula uyan diyalog görünene kadar bekler */
	static JOptionPane waitForDialog(Predicate<Object> message) throws InterruptedException {
		// Polls up to 200 times with 50 ms pauses, about 10 seconds, before failing the test.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					// Assumes the dialog's first content component is a JOptionPane; any other
					// showing JDialog would fail this cast.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					if (message.test(pane.getMessage())) {
						return pane;
					}
				}
			}
			Thread.sleep(50);
		}
		// fail always throws; its generic return only satisfies the method's return type.
		return fail("no dialog shown");
	}
}
