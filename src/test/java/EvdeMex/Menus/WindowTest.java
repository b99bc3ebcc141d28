/*
 * Drives the real main window from the test thread: each UI action is posted to the FX thread
 * through fx(), and dialogs are found by polling the open windows and closed with their OK button.
 * Tests open edited copies of the sample file, select rows, press Submit and compare the dialog
 * text. The upload test also runs stubs/SubmitApiStub.java as a separate process on the port in
 * SUBMIT_API_URL, so that variable must be set.
 */
package EvdeMex.Menus;

import static org.junit.jupiter.api.Assertions.*;

import EvdeMex.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs, run on the FX thread as a user's clicks would run them. */
class WindowTest{
	
	static final Path SAMPLE = Paths.get("src/test/resources/validation.txt");
	@TempDir static Path dir;
	
	@BeforeAll
	static void startFx(){
		Platform.startup(() -> {});
		// Without this, hiding the last window would end the FX toolkit and later tests could post
		// no more work.
		Platform.setImplicitExit(false);
	}
	static <T> T fx(Callable<T> action) throws Exception{
		CompletableFuture<T> result = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try{ result.complete(action.call()); }catch(Throwable e){ result.completeExceptionally(e); }
		});
		// Blocks the test thread until the action is done and rethrows its failure wrapped by
		// get(); called on the FX thread itself, this would wait forever.
		return result.get();
	}
	// The sample with one text replaced, as a file of its own.
	static File sample(String from, String to) throws Exception{
		Path file = Files.createTempFile(dir, "validation", ".txt");
		Files.writeString(file, Files.readString(SAMPLE).replace(from, to));
		return file.toFile();
	}
	// Waits for a dialog, presses its OK and returns its message.
	static String awaitDialog() throws Exception{
		// Up to 300 polls 100 ms apart, about 30 seconds, since dialogs posted from other threads
		// appear later.
		for(int i = 0; i < 300; i++){
			String text = fx(() -> {
				for(Window window : Window.getWindows()){
					if(window.isShowing() && window.getScene().getRoot() instanceof DialogPane){
						DialogPane pane = (DialogPane)window.getScene().getRoot();
						((Button)pane.lookupButton(ButtonType.OK)).fire();
						return pane.getContentText();
					}
				}
				return null;
			});
			if(text != null){
				return text;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog was shown");
	}
	static ComputationsList window(File... files) throws Exception{
		return fx(() -> {
			// Stages must be made on the FX thread; files go straight to open(), so no chooser is
			// shown.
			ComputationsList list = new ComputationsList(new Stage());
			list.show();
			for(File file : files){
				list.open(file);
			}
			return list;
		});
	}
	// Selects a row (none when negative), presses Submit and returns the dialog's message.
	static String submit(ComputationsList list, int row, String screenshot) throws Exception{
		while(true){
			fx(() -> {
				list.table.getSelectionModel().clearAndSelect(row);
				list.screenshotPath.setText(screenshot);
				((VBox)list.table.getScene().getRoot()).getChildren().stream()
					.filter(node -> node instanceof Button && ((Button)node).getText().equals("Submit"))
					.map(node -> (Button)node).findFirst().get().fire();
				return null;
			});
			String text = awaitDialog();
			// A message starting "Be patient" is not the answer wanted, so the click is repeated
			// after 200 ms until another message comes.
			if(!text.startsWith("Be patient")){
				return text;
			}
			Thread.sleep(200);
		}
	}
	
	@Test
	void mainOpensTheWindow() throws Exception{
		Stage stage = fx(() -> {
			Stage main = new Stage();
			((Application)Class.forName("Main").getDeclaredConstructor().newInstance()).start(main);
			return main;
		});
		assertTrue(fx(stage::isShowing));
		assertEquals(AppInfo.FULL_TITLE, stage.getTitle());
	}
	@Test
	void opensFilesAndShowsTheSelectedOne() throws Exception{
		// The third path does not exist, so one error dialog naming it is expected and only two
		// rows are added.
		ComputationsList list = window(SAMPLE.toFile(), sample("0.7.8", "0.9.9"), new File("missing.txt"));
		assertTrue(awaitDialog().contains("missing.txt"));
		assertEquals(2, list.table.getItems().size());
		fx(() -> { list.table.getSelectionModel().select(0); return null; });
		assertTrue(list.details.getText().contains("Processor: Example 8-Core Processor"));
		assertFalse(list.details.getText().contains("Errors"));
		fx(() -> { list.table.getSelectionModel().select(1); return null; });
		assertTrue(list.details.getText().contains("Unknown program version: 0.9.9"));
	}
	@Test
	void submitRefusesWhatCannotBeSent() throws Exception{
		ComputationsList list = window(sample("0.7.8", "0.9.9"), sample("25,000,000", "1,000,000"));
		assertTrue(submit(list, -1, "").startsWith("Please select"));
		assertEquals("Cannot process validation file with errors:\n\nUnknown program version: 0.9.9\n", submit(list, 0, ""));
		assertEquals("There is no HWBOT category for this.", submit(list, 1, ""));
	}
	@Test
	void uploadsToTheServer() throws Exception{
		Path screenshot = dir.resolve("shot.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", screenshot.toFile());
		ComputationsList list = window(SAMPLE.toFile(), sample("Checksum", "Other"));
		List<String> statuses = new CopyOnWriteArrayList<String>();
		// The listener runs on the FX thread while the test thread reads the list, hence a
		// concurrent list.
		list.status.textProperty().addListener((property, old, text) -> statuses.add(text));
		
		assertEquals("Unable to open screenshot.", submit(list, 0, "missing.png"));
		assertEquals("Unable to connect to HWBOT. Please check your internet connection.", submit(list, 0, ""));
		// The failed connection is expected to leave the datafile behind; delete() returning true
		// shows it was there.
		assertTrue(new File(AppInfo.DATAFILE_NAME).delete());
		
		int port = URI.create(System.getenv("SUBMIT_API_URL")).getPort();
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/SubmitApiStub.java", "" + port).redirectErrorStream(true).start();
		try{
			// Waits for the server's first output line, its listening message or an error, before
			// submitting.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			assertEquals("Accepted in Pi-25m with 98.765 points.", submit(list, 0, screenshot.toString()));
			assertFalse(new File(AppInfo.DATAFILE_NAME).exists());
			assertTrue(statuses.stream().anyMatch(text -> text.matches("Sending: .*KiB / .*KiB")), statuses.toString());
			String xml = new String(URI.create("http://localhost:" + port + "/submission/1").toURL().openStream().readAllBytes());
			assertTrue(xml.contains("<screenshot>\r\n") && xml.contains("<points>98.765</points>"));
			
			assertEquals("Accepted in Pi-25m with 98.765 points.", submit(list, 1, ""));
			xml = new String(URI.create("http://localhost:" + port + "/submission/2").toURL().openStream().readAllBytes());
			assertFalse(xml.contains("<screenshot>"));
			
			// Sending row 1 again is expected to be refused and the server's error reply to be
			// saved to a file.
			assertTrue(submit(list, 1, "").startsWith("This validation file has already been submitted."));
			assertTrue(Files.readString(Paths.get(AppInfo.ERROR_RESPONSE_NAME)).contains("\"error\""));
		}finally{
			// Stops the server and removes both files so a failed run does not affect the next.
			server.destroy();
			new File(AppInfo.DATAFILE_NAME).delete();
			new File(AppInfo.ERROR_RESPONSE_NAME).delete();
		}
	}
}
