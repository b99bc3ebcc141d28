/*
 * Builds the main window and keeps a table of opened validation files in step with a read-only
 * detail pane, a screenshot path field and a status line. Files come in through open(), from the
 * chooser or directly, and each becomes one row; selecting a row rebuilds the detail text from
 * that file. Submit hands the selected row, the screenshot path and the status Text to a
 * SubmissionTask, so the status line is shared with that task. The screenshot row and the Submit
 * button exist only when their AppInfo switches are on.
 */
package EvdeMex.Menus;

import EvdeMex.AppInfo;
import EvdeMex.SubmissionTask;
import EvdeMex.validation.ValidationFile;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The main window: the opened validation files, the selected one's fields, and the submit
 * controls with their status line.
 */
public class ComputationsList{
	
	private final Stage stage;
	/**
	 * Package-private, like the three controls below, so WindowTest can select rows, set the path
	 * and read the texts directly.
	 */
	final TableView<ValidationFile> table = new TableView<ValidationFile>();
	final TextArea details = new TextArea();
	final TextField screenshotPath = new TextField();
	final Text status = new Text();
	
	public ComputationsList(Stage stage){
		this.stage = stage;
		stage.setTitle(AppInfo.FULL_TITLE);
		
		addColumn("Constant", v -> v.getConstant());
		addColumn("Decimal Digits", v -> v.getDecimalDigits());
		// Cell values are computed from the row's ValidationFile when the cell is shown, so a file
		// without a Computation Time line gets an empty cell rather than an error.
		addColumn("Computation Time", v -> v.getFields().get("Computation Time"));
		addColumn("Status", v -> v.isValid() ? "Valid" : "Invalid");
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		// Fires on every selection change, including a cleared selection, which passes null.
		table.getSelectionModel().selectedItemProperty().addListener((property, old, selected) -> showDetails(selected));
		details.setEditable(false);
		
		Button open = new Button("Open validation file...");
		open.setOnAction(event -> {
			FileChooser chooser = new FileChooser();
			chooser.setTitle("Open validation file");
			List<File> files = chooser.showOpenMultipleDialog(stage);
			if(files != null){
				for(File file : files){
					open(file);
				}
			}
		});
		VBox root = new VBox(8, new Label(AppInfo.VALIDATION_VERSIONS), new Label(AppInfo.BENCHMARK_INTEGRATION), open, table, details);
		
		if(AppInfo.ENABLE_SCREENSHOT){
			Button browse = new Button("Browse...");
			browse.setOnAction(event -> {
				FileChooser chooser = new FileChooser();
				chooser.setTitle("Screenshot");
				chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif"));
				File file = chooser.showOpenDialog(stage);
				if(file != null){
					screenshotPath.setText(file.getPath());
				}
			});
			HBox.setHgrow(screenshotPath, Priority.ALWAYS);
			root.getChildren().add(new HBox(8, new Label("Screenshot:"), screenshotPath, browse));
		}
		if(AppInfo.ENABLE_SUBMIT){
			Button submit = new Button("Submit");
			submit.setOnAction(event -> {
				ValidationFile selected = table.getSelectionModel().getSelectedItem();
				// Only an empty selection is refused here; an invalid row still goes to the task,
				// which must refuse it.
				if(selected == null){
					ErrorReporter.report("Please select a computation to submit.");
					return;
				}
				new SubmissionTask(selected, screenshotPath.getText(), status).submit();
			});
			root.getChildren().add(submit);
		}
		root.getChildren().add(status);
		root.setPadding(new Insets(10));
		stage.setScene(new Scene(root, 700, 600));
	}
	public void show(){
		stage.show();
	}
	/**
	 * Any failure to read the file, such as a path that does not exist, becomes an error dialog
	 * and adds no row; a file that reads but fails its checks is still added and shows as Invalid.
	 */
	void open(File file){
		try{
			table.getItems().add(new ValidationFile(file.getPath()));
		}catch(Exception e){
			ErrorReporter.report(e);
		}
	}
	private void addColumn(String name, Function<ValidationFile, String> value){
		TableColumn<ValidationFile, String> column = new TableColumn<ValidationFile, String>(name);
		column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
		table.getColumns().add(column);
	}
	/**
	 * Error lines come first, then every field in the file's own order, then one line per DIMM.
	 */
	private void showDetails(ValidationFile validation){
		if(validation == null){
			details.clear();
			return;
		}
		StringBuilder text = new StringBuilder();
		if(!validation.isValid()){
			text.append("Errors:\n" + validation.getChecker().getErrorText() + "\n");
		}
		for(Map.Entry<String, String> field : validation.getFields().entrySet()){
			text.append(field.getKey() + ": " + field.getValue() + "\n");
		}
		for(String dimm : validation.getDimms()){
			text.append("DIMM: " + dimm + "\n");
		}
		details.setText(text.toString());
	}
}
