/*
 * A Swing progress window that updates the editor directory holding this code's jar or class
 * folder from an archive fetched over HTTP. main reads three arguments (version text, archive URL,
 * fallback download page), builds the frame and hands updateFile to a worker thread. updateFile
 * backs up the editor directory into a fresh temp directory, downloads the archive into a
 * subfolder there, unzips it, calls FileUtil.copyFiles into the editor directory and sets
 * isUpdateCompleteFlag. The static fields carry state between the worker and the event thread.
 * Closing the window sets exitFlag, which the worker checks between steps, and may copy the backup
 * back.
 */
package gui;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

import updater.FileUtil;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;
    /**
     * Progress bar and status label, read by the static worker methods through the frame passed to
     * them.
     */
    private JProgressBar pbar = null;
    private JLabel lblNotifier = null;
    /**
     * Set by initURL and initConnection, in that order, on each download attempt.
     */
    private URL url;
    private HttpURLConnection http;
	/**
	 * Absolute path of the directory containing the code source, with a trailing separator. It
	 * stays null if getFilePath fails, and updateFile and restoreBackupIfNotCompleted both depend
	 * on it.
	 */
	public static String filePath = null;
	/**
	 * Last path element of that directory. It is used as the subfolder name for the backup inside
	 * tmpFile.
	 */
	public static String uyapEditorFileName;
	public static String fileDownloading = "Dosyalar indiriliyor...";
	public static String fileCopy = "Dosyalar Kopyalanıyor...";
	public static String updateComplete = "Güncelleme Başarıyla Tamamlandı.\nEditor tekrar başlatılabilir.";
	public static String updateFailure = "Güncellemede hata oluştu";
	public static String updateTitle = "Editor Güncelleme Ekranı";
	private static String connection_Error = "Bağlantı Hatası";
	private static String network_Error = "Güncelleme sırasında Internet bağlantısı kesildi";
	private static String updateCancel = "Güncelleme iptal edildi";     
	/**
	 * Sentinel returned by downloadFile on success and compared with equals; any other result is
	 * treated as failure.
	 */
	private static String connection_Success = "SUCCESS";  
	public static String updateVersionFile = null;
	/**
	 * Filled from args[1] (the archive URL) and args[2] (the page offered after a failure).
	 */
	private static String serverAddress ;
	static String directDownloadAddress ;
	public static String entryName = "updater.jar";
	public static String tempFileName = "temp";
	/**
	 * True only when updateFile ran to its end without exitFlag being set. The final dialogs and
	 * restoreBackupIfNotCompleted read it.
	 */
	public static boolean isUpdateCompleteFlag = false;	
	public static final String OK = "Tamam";
	public static final String CANCEL = "Vazgeç";
	public static final String YES = "Evet";
	public static final String NO = "Hayır";
	
	/**
	 * Written on the event thread when the window closes and polled by the worker, so it is
	 * volatile to make the write visible across threads.
	 */
	public static volatile boolean exitFlag = false;
	
	/**
	 * Target of the download inside the temp subfolder, deleted again after unzipping.
	 */
	public static File downloadedZipFile;
	/**
	 * Backup and work directory. Once it exists, a backup has been taken and a close is handled as
	 * a cancel.
	 */
	public static File tmpFile;
	
	/**
	 * Turns the code source URL into a path and takes its parent. For example, a jar at
	 * /opt/editor/updater.jar gives filePath "/opt/editor/" and the name "editor". Any exception
	 * leaves both fields unchanged.
	 */
	private void getFilePath() {   
		try {
		    File file = new File(MainFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()); 
		    file = file.getParentFile();
		    filePath = file.getAbsolutePath();
		    uyapEditorFileName = file.getName();
		    filePath +=  File.separator;
		} catch(Exception ex) {
		}
	}  

	/**
	 * Must run before updateFile because it fills filePath and uyapEditorFileName through
	 * getFilePath.
	 */
	public MainFrame(String updateVersion) {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		getFilePath();
		try {
			setIconImage(ImageIO.read(new File("images/ude.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		setTitle(updateTitle);
		addWindowListener(new WindowAdapter() {
		  // exitFlag is set first so the worker's download loop and later steps stop.
		  public void windowClosing(WindowEvent event) {
			  MainFrame frame = (MainFrame) event.getSource();
			  exitFlag = true;
			  // A backup exists, so the close is treated as a cancel. The completion flag is
			  // cleared, which makes restoreBackupIfNotCompleted copy the backup over the editor
			  // directory before the exit.
			  if (tmpFile != null && tmpFile.exists()) {
				  lblNotifier.setText(updateCancel);

				  isUpdateCompleteFlag = false;
				  frame.pbar.setIndeterminate(false);
				  frame.pbar.setMaximum(100);
				  frame.pbar.setValue(100);
				  frame.pbar.repaint();
				  frame.pbar.revalidate();
				  JOptionPane pane = new JOptionPane(updateCancel, JOptionPane.PLAIN_MESSAGE);
				  final JDialog dialog = pane.createDialog(null);
			    		dialog.setTitle(updateTitle);
			    		try {
			    			dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
			    		} catch (IOException ex3) {
			    			
			    		}
			    		// Centres the dialog on the frame. For example, a frame at x=100 that is
			    		// 412 wide and a dialog 200 wide give x = 100 + 206 - 100 = 206.
			    		dialog.setLocation(frame.getLocation().x + frame.getWidth()/2 - dialog.getWidth() / 2, frame.getLocation().y + frame.getHeight()/2 - dialog.getHeight() / 2);
			    		dialog.setVisible(true);
			    		dialog.dispose();
			    		restoreBackupIfNotCompleted();
			    		// Exiting runs the shutdown hook from createTempDirectory, which deletes
			    		// the temp directory.
			    		System.exit(0);
			  }else {
				  // No backup directory yet, so there is nothing to restore. The success message
				  // is shown only if an update had completed.
				  if (MainFrame.isUpdateCompleteFlag) {				    	
					  JOptionPane pane = new JOptionPane(updateComplete, JOptionPane.PLAIN_MESSAGE);
					  final JDialog dialog = pane.createDialog(null);
		    		  dialog.setTitle(updateTitle);
		    		  try {
		    			  dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
		    		  } catch (IOException ex2) {
		    			
		    		  }
		    		  dialog.setLocation(frame.getLocation().x + frame.getWidth()/2 - dialog.getWidth() / 2, frame.getLocation().y + frame.getHeight()/2 - dialog.getHeight() / 2);
		    		  dialog.setVisible(true);
		    		  dialog.dispose();
				  }
			    	System.exit(0);    	
			    }    	
		    }
		});
		
		JPanel upPanel = new JPanel();      		
		// One growing column and three growing rows: version text, status label, progress bar.
		upPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow,fill][grow,fill][grow,fill]"));
		
		JLabel labelUpdateInfo = new JLabel("Editor güncel versiyonu : "+updateVersion);
		upPanel.add(labelUpdateInfo, "cell 0 0");

		lblNotifier = new JLabel(fileDownloading);	        
		lblNotifier.setHorizontalAlignment(SwingConstants.LEFT);
		upPanel.add(lblNotifier,"cell 0 1");        
		pbar = new JProgressBar();
		pbar.setForeground(new Color(102, 204, 51));
		// Stays indeterminate until downloadFile receives the response and switches it to a 0–100
		// scale.
		pbar.setIndeterminate(true);
		upPanel.add(pbar,"cell 0 2");
		
			this.getContentPane().add(upPanel);
 	    this.setSize(new Dimension(412, 146));
 	    this.setLocationRelativeTo(null);
 	    this.setVisible(true);
 	    this.setResizable(false);
 	    updateVersionFile = updateVersion;
	}

	/*
	 * Guncelleme ekraninin calistirildigi ve guncelleme islemleri yapan main fonksiyonu
	 */
	public static void main(String[] args) {
		// Button captions are set before any JOptionPane is created so that every dialog uses
		// them.
		UIManager.put("OptionPane.yesButtonText", YES);
		UIManager.put("OptionPane.noButtonText", NO);
		UIManager.put("OptionPane.cancelButtonText", CANCEL);
		UIManager.put("OptionPane.okButtonText", OK);
		
		// Needs at least three arguments; with fewer, the array access throws and no window is
		// built.
		serverAddress = args[1];
		directDownloadAddress = args[2];
		final MainFrame frame = new MainFrame(args[0]);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		final Runnable r = new Runnable() {
			
		     // Runs on a pool thread, not the event thread. It skips the update if the window was
		     // already closed.
		     public void run(){
		    	 isUpdateCompleteFlag = false;
		    	 if (!exitFlag) {
		    		 updateFile(frame);
		    	 }
		    	 // Either the update failed or the user closed the window. The error dialog with
		    	 // the fallback link is shown only in the failure case, because a close is already
		    	 // handled by the window listener.
		    	 if(!isUpdateCompleteFlag || exitFlag)
		    	 {
		    		 if (!exitFlag) {
						// Clicking the link opens the fallback page in the system browser through
						// openWebpage.
						final JLinkButton jLinkButton = new JLinkButton(directDownloadAddress);
						jLinkButton.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								openWebpage(directDownloadAddress);
							}
						});
		    			JPanel errorPanel = new JPanel();
		    			errorPanel.setLayout(new MigLayout("", "[grow,fill]", ""));
		    			errorPanel.add(new JLabel(updateFailure), "wrap");
		    			errorPanel.add(new JLabel("Lütfen aşağıdaki adresden yeni sürümü güncelleyiniz!"), "wrap");
		    			errorPanel.add(jLinkButton);
		    			JOptionPane pane = new JOptionPane(errorPanel, JOptionPane.ERROR_MESSAGE);
		    	        final JDialog dialog = pane.createDialog(null);
		    	        dialog.setTitle(updateTitle);
		    	        try {
		    				dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
		    			} catch (IOException e) {
		    				
		    			}
		    	        dialog.setLocation(frame.getLocation().x + frame.getWidth()/2 - dialog.getWidth() / 2, frame.getLocation().y + frame.getHeight()/2 - dialog.getHeight() / 2);
		    	        dialog.setVisible(true);
		    	        dialog.dispose();
		    		 }
		    	 }else if (!exitFlag) {
		    		 JOptionPane pane = new JOptionPane(updateComplete, JOptionPane.PLAIN_MESSAGE);
    	    		 final JDialog dialog = pane.createDialog(null);
    	    		 dialog.setTitle(MainFrame.updateTitle);
    	    		 try {
    	    			 dialog.setIconImage(ImageIO.read(new File("images/ude.png")));
    	    		 } catch (IOException ex2) {
    	    		 }
    	    		 dialog.setLocation(frame.getLocation().x + frame.getWidth()/2 - dialog.getWidth() / 2, frame.getLocation().y + frame.getHeight()/2 - dialog.getHeight() / 2);
    	    		 dialog.setVisible(true);
    	    		 dialog.dispose();
		    	 }
		    	 // After a close, the window listener owns the restore and the exit, so the worker
		    	 // returns without doing them again.
		    	 if (exitFlag) {
		    		 return;
		    	 }
		    	 // Restores the backup only when the flag is false, then exits, which triggers
		    	 // deletion of the temp directory.
		    	 restoreBackupIfNotCompleted();
		    	 System.exit(0);
		    }
		};
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Queued through invokeLater so the worker starts after the frame's pending
				// events. shutdown lets the submitted task finish and then frees the pool.
				ExecutorService executor = Executors.newCachedThreadPool();
				executor.submit(r);
		        executor.shutdown();
			}
			
		});
	}
	
	/*
	 * Güncelleme tamamlanmadıysa yedeklenen dosyaları editor klasörüne geri kopyalayan fonksiyon
	 */
	static synchronized void restoreBackupIfNotCompleted() {
		// Copies tmpFile/<uyapEditorFileName> back onto filePath. It shares the class lock with
		// updateFile, so a restore started while an update runs waits until updateFile returns.
		if (!isUpdateCompleteFlag) {
	    	   try {
			   		FileUtils.copyDirectory(new File(tmpFile, uyapEditorFileName), new File(filePath));
			   } catch (IOException e1) {
						e1.printStackTrace();
			   }
		}
	}
	
	/*
	 * Güncelleme için ilk bağlantı ayarlarını yapan fonksiyon
	 */
    private static boolean initConnection(MainFrame frame) {
		// openConnection does not contact the server yet; the request is sent later by
		// getResponseCode. Only a 10-second connect timeout is set.
		try {
			frame.http = (HttpURLConnection) frame.url.openConnection();
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		frame.http.setConnectTimeout(10000);
		frame.http.setUseCaches(false);
		frame.http.setDoOutput(true);
		frame.http.setDoInput(true);
		return true;
	}
	
    /*
     * Güncelleme işleminin başlaması için gerekli URL'nin tespit edilmesine çalışan fonksiyon
     */
	private static boolean initURL(MainFrame frame) {
		// Fails only on a malformed serverAddress, which downloadFile reports as connection_Error.
		try {
			frame.url = new URL(serverAddress);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/*
	 * Güncelleme işleminin başlatılması için gerekli zip dosyasının yerel diske indirilmesine çalışan fonksiyon
	 */
	private static String downloadFile(String saveDir, final MainFrame frame) throws IOException {
		// Returns connection_Success or connection_Error. IOExceptions from the response, the file
		// or the stream propagate to updateFile's catch.
		if (!initURL(frame)) {
			System.err.println("Exception occured initialization of URL...");
			return connection_Error;
		} else {
			if (!initConnection(frame)) {
				System.err.println("Exception occured initialization of connection...");
				return connection_Error;
			} else {
				HttpURLConnection httpConn =  frame.http;
		        // This call performs the request.
		        int responseCode = httpConn.getResponseCode();
		        if (responseCode == HttpURLConnection.HTTP_OK) {    
		            String fileName = "";
		            String disposition = httpConn.getHeaderField("Content-Disposition");
		            String contentType = httpConn.getContentType();
		            // HttpURLConnection returns -1 here when the server sends no length header.
		            int fileSize = httpConn.getContentLength();
		            InputStream in;
		            boolean isParentCreated;
		            File parentDir = new File(saveDir);
		            // mkdirs returns false if the directory already exists. saveDir therefore has
		            // to be new, which the fresh temp directory from updateFile provides.
		            isParentCreated = parentDir.mkdirs();
		            if (!isParentCreated) {
		            	httpConn.disconnect();
		            	return connection_Error;
		            }
		            if (disposition != null) {
		                // The name is taken after filename= and its opening quote, dropping the
		                // last character. For example, attachment; filename="update.zip" gives
		                // index 12 and the substring from 22 to length-1, which is update.zip. An
		                // index of 0 or -1 leaves the name empty.
		                int index = disposition.indexOf("filename="); 
		                if (index > 0) {
		                    fileName = disposition.substring(index + 10, disposition.length() - 1);
		                }
		            } else {            
		            	httpConn.disconnect();
		            	return connection_Error;
		            }     
		            System.out.println("Content-Type = " + contentType);
		            System.out.println("Content-Disposition = " + disposition);
		            System.out.println("Content-Length = " + fileSize);
		            System.out.println("fileName = " + fileName);    
		            frame.pbar.setIndeterminate(false);
		            frame.pbar.setMaximum(100);	  
		            // An empty or path-like name is rejected by the next check. An empty name
		            // resolves to parentDir itself, whose path lacks the trailing separator.
		            downloadedZipFile = new File(parentDir, fileName);
		            if (!isInsideDirectory(parentDir, downloadedZipFile)) {
		            	System.err.println("Invalid file name: " + fileName);
		            	httpConn.disconnect();
		            	return connection_Error;
		            }
		            FileOutputStream fileOutputStream = new FileOutputStream(downloadedZipFile);
		            in = httpConn.getInputStream();
		            byte[] buffer = new byte[32798];
		            int percentSent = -1;
		            // The first read happens before the loop, and each later read is added to the
		            // total before the write, including the final -1.
		            int bytesRead = in.read(buffer,0,32798);
		            long totalBytesRead = 0;
		            totalBytesRead += bytesRead;         
		            // Closing the window ends the loop early but still reports success; updateFile
		            // checks exitFlag itself.
		            while (bytesRead != -1 && !exitFlag) {           
		            	fileOutputStream.write(buffer, 0, bytesRead);           	
		            	bytesRead = in.read(buffer,0,32798);
		            	totalBytesRead += bytesRead;         	   
		            	// Percentage of Content-Length. For example, a 100000-byte body read in
		            	// full 32798-byte chunks gives 65596 after the second read, so the bar
		            	// shows 65.
		            	percentSent = (int) ((totalBytesRead * 100)/fileSize);          
		            	System.out.println(percentSent);    	
		            	frame.pbar.setValue(percentSent);
		            }       
		            fileOutputStream.close();
		            in.close();  
		            System.out.println("File downloaded");  
		            httpConn.disconnect();
		    		return connection_Success;
		        } else {
		            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		            httpConn.disconnect();
		        }
			}
		}
        // Reached for any status other than 200.
        return connection_Error; 
    } 

	/**
	 * Compares canonical paths with a trailing separator, so ".." segments are resolved first.
	 * This keeps a sibling such as /tmp/dl2 from matching /tmp/dl.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
  
	/*
	 * Değişimlerin kopyalanarak editor'ün yenilenmesini sağlayan ana fonksiyon
	 */
	static synchronized boolean updateFile(MainFrame frame) {
		// Each step runs only if the previous one succeeded and exitFlag is still false. The
		// backup is taken before anything is downloaded, so restoreBackupIfNotCompleted has
		// something to copy back. An early return leaves isUpdateCompleteFlag false, as main's
		// worker set it.
		try {				
				tmpFile = createTempDirectory();
				FileUtils.copyDirectory(new File(filePath), new File(tmpFile, uyapEditorFileName));
				File downloadFolder = new File(tmpFile, tempFileName);
				
		    	String downloadResult = downloadFile(downloadFolder.getAbsolutePath(), frame); 
		    	// Only after a successful download does the code unzip the archive into the same
		    	// folder through FileUtil.unZipIt.
		    	if (downloadResult.equals(connection_Success) && !exitFlag) { 
		    		frame.lblNotifier.setText(fileCopy);
                    frame.lblNotifier.revalidate();
                    frame.lblNotifier.repaint();
		    		//Guncelleme indirildi.
		    		if (FileUtil.unZipIt(downloadedZipFile.getAbsolutePath(), downloadFolder.getAbsolutePath()) && !exitFlag) {
		    			// The archive is then removed from the download folder before that folder
		    			// is passed to FileUtil.copyFiles.
		    			frame.lblNotifier.setText(fileCopy);
	                    frame.lblNotifier.revalidate();
	                    frame.lblNotifier.repaint();
		    			//Guncelleme icin indirilen dosyalar alindi.
		    			if(downloadedZipFile.isDirectory() && !exitFlag) {
		    				FileUtils.deleteDirectory(downloadedZipFile);
	                    }else if (!exitFlag) {
		    				downloadedZipFile.delete();
	                    } 
		    		
		    			if (!exitFlag) {
		    				// The copy goes into the editor directory. The download folder is
		    				// deleted afterwards, and a failed delete is ignored.
		    				if (!FileUtil.copyFiles(downloadFolder.getAbsolutePath(), new File(filePath).getAbsolutePath())) {
			                	return false;
			                }else {
				            	try {
									if (downloadFolder.exists()) {
										FileUtils.deleteDirectory(downloadFolder);
									}
								} catch (IOException e1) {
								}
			                	//Guncelleme basariyla tamamlandi.
			                }
		    			}
		    		} else {
		    			return false;
		    		}
		    		// Reached only after a completed copy; this is the only place that sets the
		    		// completion flag to true.
		    		if (!exitFlag) {
		    			frame.lblNotifier.setText(updateComplete);
		    			frame.lblNotifier.revalidate();
		    			frame.lblNotifier.repaint();
		    			frame.pbar.setIndeterminate(false);
		    			frame.pbar.setMaximum(100);
		    			frame.pbar.setValue(100);
		    			frame.pbar.repaint();
		    			frame.pbar.revalidate();
		    			isUpdateCompleteFlag =  true;
		    		}
		    	}
		} catch (Exception ex) {
			// Any exception, including a failed backup copy or network error, ends the update as
			// failed with a full progress bar.
			ex.printStackTrace();		
			frame.lblNotifier.setText(updateFailure);        
			frame.lblNotifier.revalidate();
			frame.lblNotifier.repaint();
			frame.pbar.setIndeterminate(false);
            frame.pbar.setMaximum(100);
            frame.pbar.setValue(100);
            frame.pbar.repaint();
            frame.pbar.revalidate();
            isUpdateCompleteFlag = false;	
		}
	   return isUpdateCompleteFlag;
	}
  
	/**
	 * Errors such as an invalid URL or a desktop without browse support are only printed.
	 */
	static void openWebpage(String urlString) {
	    try {
	        Desktop.getDesktop().browse(new URL(urlString).toURI());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * createTempFile reserves a unique name, which is then replaced by a directory of the same
	 * name.
	 */
	public static File createTempDirectory() throws Exception {
		  final File tmp;
		  tmp = File.createTempFile("editor_tmp", "");

		  tmp.delete();
		  tmp.mkdirs();
		 
		  // The hook deletes the whole directory, backup included, when the JVM shuts down,
		  // including through System.exit.
		  Runtime.getRuntime().addShutdownHook(new Thread() {
			  
			  public void run() {
				  try {
					  FileUtils.deleteDirectory(tmp);
				  } catch (IOException e) {
					  e.printStackTrace();
				  }
			  }
		});
		  
		return tmp;
	}
	
}
