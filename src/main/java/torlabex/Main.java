/*
 * Opens one window titled "Webhook WhatsApp" whose scene is loaded from the Webhook.fxml resource;
 * main hands control to JavaFX, which then calls start on its application thread.
 */
package torlabex;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the program: the WhatsApp webhook screen in one window.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        stage.setTitle("Webhook WhatsApp");
        stage.setScene(new Scene(FXMLLoader.load(Main.class.getResource("/torlabex/Webhook/Webhook.fxml"))));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
