/*
 * Shows one label centred in a StackPane, styled by hello.css, as the sample app that the build
 * tool packages.
 */
package hello;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class HelloFX extends Application {

    @Override
    public void start(Stage stage) {
        Scene scene = new Scene(new StackPane(new Label("Hello from Boson")));
        // getResource resolves the name relative to the hello package; a missing file gives null
        // and toExternalForm throws.
        scene.getStylesheets().add(HelloFX.class.getResource("hello.css").toExternalForm());
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
