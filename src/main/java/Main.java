/*
 * Launches the JavaFX application, then opens the computations list on the stage and reports any
 * failure through ErrorReporter.
 */
import EvdeMex.Menus.ComputationsList;
import EvdeMex.Menus.ErrorReporter;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {
	
	public static void main(String[] args) {
		launch(args);
	}
	@Override
	public void start(Stage stage){
		try{
			
			ComputationsList menu = new ComputationsList(stage);
			menu.show();
						
		}catch(Exception e){
			ErrorReporter.report(e);
		}
	}
	
}
