/*
 * Launches the window from FXMLDocument.fxml as a borderless, transparent, always-on-top stage
 * that can be dragged by any point of its content. It is 80% opaque until the pointer enters it.
 */
package lorrirex.v2;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class LorriRexV2 extends Application {
    
  
    private double xOffset = 0;
   private double yOffset = 0;
    
    
    @Override
    public void start(Stage stage) throws Exception {
        
        
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        
         // The press stores the pointer's offset inside the scene. A press at scene (10,20)
         // followed by a drag to screen (500,300) moves the stage to (490,280), so the grabbed
         // point stays under the pointer.
         root.setOnMousePressed((MouseEvent event) -> {
          xOffset = event.getSceneX();
          yOffset = event.getSceneY();
            
            
        });
        root.setOnMouseDragged((MouseEvent event) -> {
        stage.setX(event.getScreenX() - xOffset);
        stage.setY(event.getScreenY() - yOffset);
            
            
        });
        
        
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.initStyle(StageStyle.TRANSPARENT);
       
        stage.show();
        
         stage.setAlwaysOnTop(true);

         
          stage.setOpacity(0.8);
         root.setOnMouseEntered(e -> stage.setOpacity(1.0));
         root.setOnMouseExited(e -> stage.setOpacity(0.8));

        
        // Exiting the JVM also ends the title timer's thread, which is not a daemon thread.
        stage.setOnCloseRequest((WindowEvent e) -> System.exit(0));
       

        
    }


    public static void main(String[] args) {
        launch(args);
    }
    
}
