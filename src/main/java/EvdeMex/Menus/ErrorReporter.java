/*
 * Turns messages, exceptions and a success notice into alert dialogs, all built in show(), which
 * re-posts itself to the FX thread when called from any other thread.
 */
package EvdeMex.Menus;

import java.awt.Desktop;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;

/**
 * Shows errors and the server's success message in dialogs. Callable from any thread: the
 * dialogs are always made and shown on the FX thread.
 */
public class ErrorReporter{
	
	public static void report(String message){
		show(AlertType.ERROR, message, null);
	}
	public static void report(Exception e){
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		TextArea text = new TextArea(trace.toString());
		text.setEditable(false);
		// An exception without a message shows "null" here; the full stack trace goes in the
		// collapsed expandable area.
		show(AlertType.ERROR, String.valueOf(e.getMessage()), text);
	}
	public static void showSuccess(String message, URI uri){
		Hyperlink link = new Hyperlink(uri.toString());
		// The browser is started off the FX thread, since the desktop call may block.
		link.setOnAction(event -> new Thread(() -> {
			try{
				Desktop.getDesktop().browse(uri);
			}catch(Exception e){
				// A failure to open the browser arrives here on the worker thread, and show()
				// moves it to the FX thread.
				report(e);
			}
		}).start());
		show(AlertType.INFORMATION, message, link);
	}
	private static void show(AlertType type, String message, Node expandable){
		if(!Platform.isFxApplicationThread()){
			Platform.runLater(() -> show(type, message, expandable));
			return;
		}
		Alert alert = new Alert(type, message);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setResizable(true);
		if(expandable != null){
			alert.getDialogPane().setExpandableContent(expandable);
			// Only the success dialog opens with its extra content visible; an error's stack trace
			// stays collapsed.
			alert.getDialogPane().setExpanded(type == AlertType.INFORMATION);
		}
		// Does not wait for the dialog to close, so the caller returns at once.
		alert.show();
	}
}
