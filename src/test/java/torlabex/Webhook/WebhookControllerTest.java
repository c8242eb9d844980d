/*
 * Tests the webhook screen end to end against a WhatsappServerStub started once on a port the
 * system picks. Its address goes into the torlabex.server property that ExternalRoute reads, and
 * each test opens a fresh window through Main. Tests fire buttons found by their text, set field
 * text and answer dialogs, then read controls looked up by id. Every touch of a control goes
 * through fx(), which runs on the FX thread and waits, while waitFor() polls until server replies
 * show in the view. The stub's connection map is shared by all tests and reset before each one.
 */
package torlabex.Webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import torlabex.Main;
import torlabex.Stubs.WhatsappServerStub;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the real view, opened by Main, against the server stand-in started on a free port.
 */
class WebhookControllerTest {

    /**
     * Tests edit its connections map directly, both to set server state and to check what the view
     * sent.
     */
    static WhatsappServerStub stub;
    static String server;
    Stage stage;
    /**
     * Form title read in the same FX step that built the window, before any server reply could
     * fill the form.
     */
    String titleAtStart;

    @BeforeAll
    static void startServerAndFx() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's bound
        // address.
        stub = new WhatsappServerStub(0);
        server = "http://localhost:" + stub.server.getAddress().getPort();
        // ExternalRoute reads this property on every call, so windows opened after this line talk
        // to the stub.
        System.setProperty("torlabex.server", server);
        // Without this, closing the last stage after a test would end the JavaFX runtime, and
        // Platform.startup cannot be called a second time.
        Platform.setImplicitExit(false);
        Platform.startup(() -> { });
    }

    @BeforeEach
    void open() throws Exception {
        stub.connections.clear();
        // Each test starts with exactly one connection, s1, shown as "+213 1" with token tok1.
        stub.connections.put("s1", connection("s1", "111", true).put("display_phone_number", "+213 1").put("access_token", "tok1"));
        openWindow();
        // The window counts as ready once the setup status shows its loaded text, starting with
        // "Collez", and the list holds s1.
        waitFor(() -> text("lblSetupStatus").startsWith("Collez") && list().getItems().size() == 1);
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> { stage.close(); return null; });
    }

    @Test
    void startOpensBlankFormThenLoadsServer() {
        assertEquals("Nouvelle connexion", titleAtStart);
        assertEquals("Webhook WhatsApp", stage.getTitle());
        // After loading, the first connection is shown and its display number replaces the
        // blank-form title.
        assertEquals("+213 1", text("lblFormTitle"));
    }

    @Test
    void setupInfoComesFromServerElseStatusSaysSo() throws Exception {
        assertEquals(server + "/whatsapp/webhook", text("txtCallbackUrl"));
        assertEquals(stub.verifyToken, text("txtVerifyToken"));

        // The socket is closed when the try block ends, so the port is free but nothing listens on
        // it and setup-info must fail.
        close();
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("torlabex.server", "http://localhost:" + free.getLocalPort());
        }
        try {
            openWindow();
            waitFor(() -> text("lblSetupStatus").equals("Impossible de charger les informations webhook."));
        } finally {
            // Restored in finally so that a failed wait does not leave later tests pointing at the
            // unused port.
            System.setProperty("torlabex.server", server);
        }
    }

    @Test
    void listShowsConnectionsAndRefreshKeepsSelected() throws Exception {
        stub.connections.put("s2", connection("s2", "222", false));
        press("Actualiser");
        // Each item is the display number, or "WhatsApp" when there is none, then a line break,
        // the phone number id and Actif or Inactif from is_active.
        waitFor(() -> list().getItems().equals(List.of("+213 1\n111 - Actif", "WhatsApp\n222 - Inactif")));
        assertEquals(0, list().getSelectionModel().getSelectedIndex());

        select(1);
        stub.connections.put("s0", connection("s0", "000", true));
        // Removing and reinserting s2 puts it last in the LinkedHashMap, giving the order s1, s0,
        // s2, so the selected s2 moves from index 1 to 2 and selection must follow the connection,
        // not the index.
        stub.connections.put("s2", stub.connections.remove("s2"));
        press("Actualiser");
        waitFor(() -> list().getItems().size() == 3);
        assertEquals(2, list().getSelectionModel().getSelectedIndex());
        assertEquals("222", text("txtPhoneNumberId"));
    }

    @Test
    void selectShowsConnection() throws Exception {
        stub.connections.put("s2", connection("s2", "222", false).put("waba_id", "w2"));
        press("Actualiser");
        waitFor(() -> list().getItems().size() == 2);
        select(1);
        assertEquals("222", text("txtPhoneNumberId"));
        assertEquals("w2", text("txtWabaId"));
        // "Connexion desactivee" is the form status for a connection whose is_active is false.
        assertEquals("Connexion desactivee", text("lblFormStatus"));
    }

    @Test
    void newConnectionClearsForm() throws Exception {
        press("Nouvelle connexion");
        waitFor(() -> text("lblFormTitle").equals("Nouvelle connexion"));
        assertEquals("", text("txtPhoneNumberId"));
        assertEquals("", text("txtAccessToken"));
        // Both stay disabled while the form holds no saved connection.
        assertTrue(node("btnDelete").isDisabled() && node("btnRegister").isDisabled());
    }

    @Test
    void saveCreatesThenUpdatesSendingTokenOnlyWhenChanged() throws Exception {
        press("Nouvelle connexion");
        type("txtAccessToken", "tok3");
        type("txtPhoneNumberId", "333");
        press("Enregistrer");
        waitFor(() -> list().getItems().size() == 2 && text("lblSaveStatus").equals("Configuration enregistree."));
        JSONObject created = stub.connections.values().stream()
                .filter(c -> c.getString("phone_number_id").equals("333")).findFirst().get();
        assertEquals("tok3", created.getString("access_token"));

        // Changed on the server only: the stub's update keeps a stored token when the body's token
        // is absent or empty, so "rotated" survives only if the second save leaves the unchanged
        // token out.
        created.put("access_token", "rotated");
        type("txtWabaId", "w3");
        // A new form opened while the save is on its way must not change what it saves.
        press("Enregistrer", "Nouvelle connexion");
        waitFor(() -> created.optString("waba_id").equals("w3"));
        assertEquals("rotated", created.getString("access_token"));
        // Still two entries, so the second save updated the created connection instead of creating
        // another.
        assertEquals(2, stub.connections.size());
    }

    @Test
    void saveWarnsWithoutPhoneNumberIdOrTokenOnCreation() throws Exception {
        // A single space counts as blank; s1 stays unchanged below, so no request was sent.
        type("txtPhoneNumberId", " ");
        press("Enregistrer");
        assertEquals("Phone Number ID obligatoire", answer(ButtonType.OK));
        press("Nouvelle connexion");
        type("txtPhoneNumberId", "444");
        press("Enregistrer");
        assertEquals("Access token obligatoire", answer(ButtonType.OK));
        assertEquals("111", stub.connections.get("s1").getString("phone_number_id"));
        assertEquals(1, stub.connections.size());
    }

    @Test
    void saveShowsServerRefusal() throws Exception {
        // s1 stays selected in the view but is gone on the server, so the update gets a 404 and
        // the status shows the server's refusal text.
        stub.connections.remove("s1");
        press("Enregistrer");
        waitFor(() -> text("lblSaveStatus").equals("Connexion introuvable."));
    }

    @Test
    void deleteRemovesOnOkAndCancelKeeps() throws Exception {
        press("Supprimer");
        // The dialog's header is the question, and Cancel must leave s1 in place.
        assertEquals("Supprimer cette connexion ?", answer(ButtonType.CANCEL));
        // Nouvelle connexion fires in the same FX step right after Supprimer returns, so the form
        // changes while the delete is under way; s1 must still be the one removed.
        press("Supprimer", "Nouvelle connexion");
        answer(ButtonType.OK);
        waitFor(() -> text("lblSaveStatus").equals("Connexion supprimee."));
        assertTrue(stub.connections.isEmpty());
        waitFor(() -> list().getItems().isEmpty());
    }

    @Test
    void registerSendsSixCharacterPin() throws Exception {
        type("txtRegisterPin", "12345");
        press("Register Meta");
        // Five digits are refused by the view with a dialog, before any request.
        assertEquals("PIN invalide", answer(ButtonType.OK));
        type("txtRegisterPin", "12345a");
        press("Register Meta");
        // Six characters with a letter pass the view's check, so this status is the server's
        // refusal text.
        waitFor(() -> text("lblSaveStatus").equals("Le PIN doit contenir 6 chiffres."));
        type("txtRegisterPin", "123456");
        press("Register Meta");
        waitFor(() -> text("lblSaveStatus").equals("Numero enregistre chez Meta."));
        assertTrue(stub.connections.get("s1").optBoolean("registered"));
    }

    @Test
    void copyPutsEachValueOnClipboard() throws Exception {
        // Copier buttons are told apart by their order in the scene: callback URL, verify token,
        // then access token.
        press("Copier", 0);
        assertEquals(server + "/whatsapp/webhook", fx(() -> Clipboard.getSystemClipboard().getString()));
        press("Copier", 1);
        assertEquals(stub.verifyToken, fx(() -> Clipboard.getSystemClipboard().getString()));
        press("Copier", 2);
        assertEquals("tok1", fx(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void toggleShowsAndHidesToken() throws Exception {
        FontAwesomeIconView icon = (FontAwesomeIconView) node("iconTokenVisibility");
        // The toggle is reached as the parent of its icon; the fx() call below runs after this
        // queued fire, since runLater tasks run in order.
        Platform.runLater(() -> ((Button) icon.getParent()).fire());
        assertTrue(fx(() -> node("txtAccessTokenVisible").isVisible() && !node("txtAccessToken").isVisible()));
        assertEquals("tok1", text("txtAccessTokenVisible"));
        assertEquals("EYE_SLASH", icon.getGlyphName());
        Platform.runLater(() -> ((Button) icon.getParent()).fire());
        assertFalse(fx(() -> node("txtAccessTokenVisible").isVisible()));
        assertEquals("EYE", icon.getGlyphName());
    }

    private static JSONObject connection(String id, String phoneNumberId, boolean active) {
        // has_token is true so that the stub accepts a register call for this connection.
        return new JSONObject().put("id", id).put("phone_number_id", phoneNumberId).put("is_active", active).put("has_token", true);
    }

    private void openWindow() throws Exception {
        // Creating the window and reading the title in one FX step means no other FX task, such as
        // a server reply, can run in between.
        titleAtStart = fx(() -> {
            stage = new Stage();
            new Main().start(stage);
            return text("lblFormTitle");
        });
    }

    private <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Blocks the test thread for at most 10 seconds; a timeout, or an exception thrown by
        // call, comes back as an exception from get.
        return task.get(10, TimeUnit.SECONDS);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), checking on the FX thread each
        // time; the final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !fx(condition::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        assertTrue(fx(condition::getAsBoolean));
    }

    private Node node(String id) {
        return stage.getScene().lookup("#" + id);
    }

    @SuppressWarnings("unchecked")
    private ListView<String> list() {
        return (ListView<String>) node("listConnections");
    }

    private String text(String id) {
        Node node = node(id);
        // Any node that is not Labeled is cast to a text input, so other node types throw
        // ClassCastException.
        return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
    }

    private void type(String id, String value) throws Exception {
        fx(() -> { ((TextInputControl) node(id)).setText(value); return null; });
    }

    private void select(int index) throws Exception {
        fx(() -> {
            list().getSelectionModel().select(index);
            // After the model change, a released DOWN key is fired, as a user's arrow key would
            // send, so a handler on key release shows the chosen connection.
            list().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DOWN, false, false, false, false));
            return null;
        });
    }

    // Fires the button later on the FX thread, so a dialog that it opens does not block the test.
    private void press(String text, int index) {
        Platform.runLater(() -> button(text, index).fire());
    }

    // Fires the buttons one after the other in the same step on the FX thread.
    private void press(String... texts) {
        Platform.runLater(() -> List.of(texts).forEach(text -> button(text, 0).fire()));
    }

    private Button button(String text, int index) {
        // Matches by exact text in scene order; skip(index) picks the n-th match, and get() throws
        // when there are fewer matches.
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).skip(index).findFirst().get();
    }

    // Waits for the open dialog, answers it and gives its header.
    private String answer(ButtonType choice) throws Exception {
        waitFor(() -> dialog() != null);
        return fx(() -> {
            DialogPane pane = dialog();
            ((Button) pane.lookupButton(choice)).fire();
            return pane.getHeaderText();
        });
    }

    private DialogPane dialog() {
        // Any open window whose root is a DialogPane counts as the dialog; the result is null
        // while none is showing, which answer waits on.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                .map(r -> (DialogPane) r).findFirst().orElse(null);
    }
}
