/*
 * JavaFX screen controller that lists a user's WhatsApp webhook connections from the server, shows
 * the selected one in an editable form, and creates, updates, deletes or registers it, while also
 * showing the callback URL and verify token to paste into Meta. Each network call runs as a Task
 * on its own daemon thread through start, and its onSucceeded or onFailed handler then updates the
 * controls. The connections and connectionLabels lists are rebuilt together, so a list index
 * points at the matching record. currentConnectionId ties the steps together: it picks POST or PUT
 * on save, gates delete and register, and is the selection that loadConnections tries to keep.
 */
package torlabex.Webhook;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import torlabex.Helpers.NetworkApi;
import torlabex.Routage.ExternalRoute;

import java.util.ArrayList;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebhookController {

    @FXML private TextField txtCallbackUrl;
    @FXML private TextField txtVerifyToken;
    @FXML private Label lblSetupStatus;
    @FXML private ListView<String> listConnections;
    @FXML private Label lblFormTitle;
    @FXML private Label lblFormStatus;
    @FXML private CheckBox chkIsActive;
    @FXML private PasswordField txtAccessToken;
    @FXML private TextField txtAccessTokenVisible;
    @FXML private FontAwesomeIconView iconTokenVisibility;
    @FXML private TextField txtPhoneNumberId;
    @FXML private TextField txtDisplayPhoneNumber;
    @FXML private TextField txtWabaId;
    @FXML private TextArea txtAgentInstructions;
    @FXML private Label lblSaveStatus;
    @FXML private Button btnDelete;
    @FXML private Button btnRegister;
    @FXML private TextField txtRegisterPin;
    @FXML private Button btnSave;

    /**
     * Items shown by listConnections; it is filled in step with connections, so index i here
     * labels record i there.
     */
    private final ObservableList<String> connectionLabels = FXCollections.observableArrayList();
    private final ArrayList<JSONObject> connections = new ArrayList<>();
    /**
     * Null means the form describes a connection not yet created; fillForm sets it from the
     * record's "id", and newConnection clears it.
     */
    private String currentConnectionId;
    /**
     * Token as last loaded into the form, compared in saveConnection so an unchanged token is not
     * sent again.
     */
    private String originalAccessToken = "";
    private boolean tokenVisible = false;

    @FXML
    private void initialize() {
        listConnections.setItems(connectionLabels);
        // Both token fields share one text value, so typing in whichever is shown edits the same
        // token, and value(txtAccessToken) reads it in either mode.
        txtAccessTokenVisible.textProperty().bindBidirectional(txtAccessToken.textProperty());
        // The form is reset first so the buttons start disabled and loadConnections sees a null
        // id, which makes it fall back to the first connection.
        newConnection();
        refreshAll();
    }

    @FXML
    private void refreshAll() {
        loadSetupInfo();
        loadConnections();
    }

    @FXML
    private void selectConnection() {
        int index = listConnections.getSelectionModel().getSelectedIndex();
        // Guards against -1 when nothing is selected and against an index past the list while it
        // is being rebuilt.
        if (index >= 0 && index < connections.size()) {
            fillForm(connections.get(index));
        }
    }

    @FXML
    private void newConnection() {
        currentConnectionId = null;
        listConnections.getSelectionModel().clearSelection();
        lblFormTitle.setText("Nouvelle connexion");
        lblFormStatus.setText("Remplissez les champs Meta puis enregistrez.");
        lblSaveStatus.setText("");
        chkIsActive.setSelected(true);
        // With an empty original, any token typed into the new form counts as changed and is sent.
        originalAccessToken = "";
        tokenVisible = false;
        // Through the binding this also clears the visible token field.
        txtAccessToken.clear();
        txtAccessTokenVisible.setVisible(false);
        txtAccessTokenVisible.setManaged(false);
        txtAccessToken.setVisible(true);
        txtAccessToken.setManaged(true);
        iconTokenVisibility.setGlyphName("EYE");
        txtAccessToken.setPromptText("TOKEN_META_DU_USER");
        txtAccessTokenVisible.setPromptText("TOKEN_META_DU_USER");
        txtPhoneNumberId.clear();
        txtDisplayPhoneNumber.clear();
        txtWabaId.clear();
        txtRegisterPin.clear();
        txtAgentInstructions.setText(
                "# Mon entreprise\nJe vends des pieces auto a Oran. Mes horaires : 9h-18h.");
        // Delete and register need a stored connection id, so they stay off until fillForm enables
        // them.
        btnDelete.setDisable(true);
        btnRegister.setDisable(true);
        txtRegisterPin.setDisable(true);
    }

    @FXML
    private void saveConnection() {
        String phoneNumberId = value(txtPhoneNumberId);
        String token = value(txtAccessToken);
        if (phoneNumberId.isEmpty()) {
            showWarning("Phone Number ID obligatoire", "Veuillez saisir le Phone Number ID du compte WhatsApp.");
            return;
        }
        // The token is required only on create; on update an empty field leaves access_token out
        // of the payload, so the server keeps the stored token.
        if (currentConnectionId == null && token.isEmpty()) {
            showWarning("Access token obligatoire", "Veuillez saisir le token Meta pour creer la connexion.");
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("phone_number_id", phoneNumberId);
            // Only send the token when it was changed
            if (!token.isEmpty() && !token.equals(originalAccessToken)) {
                payload.put("access_token", token);
            }
            payload.put("display_phone_number", value(txtDisplayPhoneNumber));
            payload.put("waba_id", value(txtWabaId));
            payload.put("agent_instructions_md", txtAgentInstructions.getText() == null ? "" : txtAgentInstructions.getText());
            payload.put("is_active", chkIsActive.isSelected());
        } catch (Exception ex) {
            lblSaveStatus.setText("Donnees invalides.");
            ex.printStackTrace();
            return;
        }

        // Locks the controls until one of the two handlers below unlocks them.
        setBusy(true);
        lblSaveStatus.setText("Enregistrement en cours...");
        // The id is read here on the FX thread, so a reload or a new form cannot change it before
        // the request goes out. Null means create (POST), otherwise update (PUT) that id.
        String connectionId = currentConnectionId;
        Task<JSONObject> task = new Task<>() {
            @Override
            protected JSONObject call() throws Exception {
                if (connectionId == null) {
                    return NetworkApi.httpPostToGet(payload, ExternalRoute.getRouteWhatsappConnections());
                }
                return NetworkApi.httpPutToGet(payload, ExternalRoute.getRouteWhatsappConnection(connectionId));
            }
        };
        task.setOnSucceeded(event -> {
            setBusy(false);
            lblSaveStatus.setText("Configuration enregistree.");
            // fillForm takes the id from the server response, so after a create the form switches
            // to edit mode and the following reload keeps that connection selected; a null
            // response resets the form instead.
            fillForm(task.getValue());
            loadConnections();
        });
        task.setOnFailed(event -> {
            setBusy(false);
            lblSaveStatus.setText(extractError(task.getException()));
            task.getException().printStackTrace();
        });
        start(task);
    }

    @FXML
    private void deleteConnection() {
        if (currentConnectionId == null) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Webhook WhatsApp");
        alert.setHeaderText("Supprimer cette connexion ?");
        alert.setContentText("La connexion WhatsApp sera retiree pour cet utilisateur.");
        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog gives an empty result and Cancel gives a different button; both abort
        // without a request.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        setBusy(true);
        lblSaveStatus.setText("Suppression en cours...");
        // Captured so the request targets the connection confirmed in the dialog.
        String connectionId = currentConnectionId;
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                return NetworkApi.httpDelete(ExternalRoute.getRouteWhatsappConnection(connectionId));
            }
        };
        task.setOnSucceeded(event -> {
            setBusy(false);
            // Resetting first clears `currentConnectionId`, so the reload falls back to the first
            // remaining connection. The status is set after it, as the reset clears it.
            newConnection();
            lblSaveStatus.setText("Connexion supprimee.");
            loadConnections();
        });
        task.setOnFailed(event -> {
            setBusy(false);
            lblSaveStatus.setText(extractError(task.getException()));
            task.getException().printStackTrace();
        });
        start(task);
    }

    @FXML
    private void registerPhone() {
        if (currentConnectionId == null) {
            return;
        }
        String pin = value(txtRegisterPin);
        // Only the trimmed length is checked here; "123456" passes, "12345" shows the warning.
        if (pin.length() != 6) {
            showWarning("PIN invalide", "Veuillez saisir le PIN 2FA Meta compose de 6 chiffres.");
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("pin", pin);
        } catch (Exception ex) {
            lblSaveStatus.setText("PIN invalide.");
            return;
        }

        setBusy(true);
        lblSaveStatus.setText("Register Meta en cours...");
        String connectionId = currentConnectionId;
        Task<JSONObject> task = new Task<>() {
            @Override
            protected JSONObject call() throws Exception {
                return NetworkApi.httpPostToGet(payload, ExternalRoute.getRouteWhatsappConnectionRegister(connectionId));
            }
        };
        task.setOnSucceeded(event -> {
            setBusy(false);
            // The form and list are left as they are; only the PIN field is emptied.
            lblSaveStatus.setText("Numero enregistre chez Meta.");
            txtRegisterPin.clear();
        });
        task.setOnFailed(event -> {
            setBusy(false);
            lblSaveStatus.setText(extractError(task.getException()));
            task.getException().printStackTrace();
        });
        start(task);
    }

    @FXML
    private void copyCallbackUrl() {
        // copyToClipboard ignores blank text, so nothing is copied before the setup info has
        // loaded.
        copyToClipboard(txtCallbackUrl.getText());
    }

    @FXML
    private void copyVerifyToken() {
        copyToClipboard(txtVerifyToken.getText());
    }

    @FXML
    private void copyAccessToken() {
        // Thanks to the binding this copies the token whether it is masked or shown.
        copyToClipboard(value(txtAccessToken));
        lblSaveStatus.setText("Token copie dans le presse-papiers.");
    }

    @FXML
    private void toggleTokenVisibility() {
        tokenVisible = !tokenVisible;
        // Managed follows visibility so the hidden field takes no layout space and the two fields
        // occupy one slot.
        txtAccessTokenVisible.setVisible(tokenVisible);
        txtAccessTokenVisible.setManaged(tokenVisible);
        txtAccessToken.setVisible(!tokenVisible);
        txtAccessToken.setManaged(!tokenVisible);
        iconTokenVisibility.setGlyphName(tokenVisible ? "EYE_SLASH" : "EYE");
    }

    private void loadSetupInfo() {
        lblSetupStatus.setText("Chargement...");
        Task<JSONObject> task = new Task<>() {
            @Override
            protected JSONObject call() throws Exception {
                return NetworkApi.httpGet(ExternalRoute.getRouteWhatsappSetupInfo());
            }
        };
        task.setOnSucceeded(event -> {
            JSONObject setup = task.getValue();
            // A null response leaves both fields empty rather than failing.
            txtCallbackUrl.setText(setup != null ? setup.optString("callback_url", "") : "");
            txtVerifyToken.setText(setup != null ? setup.optString("verify_token", "") : "");
            lblSetupStatus.setText("Collez ces informations dans Meta, puis abonnez le champ messages.");
        });
        task.setOnFailed(event -> {
            lblSetupStatus.setText("Impossible de charger les informations webhook.");
            task.getException().printStackTrace();
        });
        start(task);
    }

    private void loadConnections() {
        // The id at request time is the one to reselect; the handler reads currentConnectionId
        // again later to see the form's state at completion.
        String selectedId = currentConnectionId;
        Task<JSONArray> task = new Task<>() {
            @Override
            protected JSONArray call() throws Exception {
                return NetworkApi.httpGetArray(ExternalRoute.getRouteWhatsappConnections());
            }
        };
        task.setOnSucceeded(event -> {
            // Both lists are cleared and refilled together to keep their indices aligned.
            connections.clear();
            connectionLabels.clear();
            JSONArray data = task.getValue();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // Entries that are not JSON objects give null and are skipped in both lists,
                    // so alignment holds.
                    JSONObject item = data.optJSONObject(i);
                    if (item != null) {
                        connections.add(item);
                        connectionLabels.add(labelFor(item));
                    }
                }
            }

            if (connections.isEmpty()) {
                // An empty list resets the form only when it was showing a stored connection, so
                // half-typed input for a new one survives the reload.
                if (currentConnectionId != null) {
                    newConnection();
                }
                return;
            }

            // Keep the previously selected connection, otherwise fall back to the first one
            int selectedIndex = findConnectionIndex(selectedId);
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            listConnections.getSelectionModel().select(selectedIndex);
            // The form is filled directly, so the selection change does not need to trigger
            // selectConnection.
            fillForm(connections.get(selectedIndex));
        });
        task.setOnFailed(event -> {
            lblSaveStatus.setText("Impossible de charger les connexions.");
            task.getException().printStackTrace();
        });
        start(task);
    }

    private void fillForm(JSONObject connection) {
        if (connection == null) {
            newConnection();
            return;
        }
        // A record without "id" leaves the id null, so saving it would create a new connection.
        currentConnectionId = connection.optString("id", null);
        String displayPhone = connection.optString("display_phone_number", "");
        String phoneNumberId = connection.optString("phone_number_id", "");
        // The server may send an empty token with has_token true; the prompt below then says that
        // leaving the field empty keeps the stored one.
        String accessToken = connection.optString("access_token", "");
        boolean hasToken = connection.optBoolean("has_token", false);
        boolean active = connection.optBoolean("is_active", true);
        // Each newly shown connection starts with its token masked.
        tokenVisible = false;
        txtAccessTokenVisible.setVisible(false);
        txtAccessTokenVisible.setManaged(false);
        txtAccessToken.setVisible(true);
        txtAccessToken.setManaged(true);
        iconTokenVisibility.setGlyphName("EYE");

        lblFormTitle.setText(displayPhone.isEmpty() ? "Connexion WhatsApp" : displayPhone);
        lblFormStatus.setText(active ? "Connexion active" : "Connexion desactivee");
        chkIsActive.setSelected(active);
        // Saving without editing finds the field equal to this value and leaves access_token out
        // of the payload.
        originalAccessToken = accessToken;
        txtAccessToken.setText(accessToken);
        txtAccessToken.setPromptText(hasToken ? "Token enregistre; laissez vide pour le conserver" : "TOKEN_META_DU_USER");
        txtAccessTokenVisible.setPromptText(hasToken ? "Token enregistre" : "TOKEN_META_DU_USER");
        txtPhoneNumberId.setText(phoneNumberId);
        txtDisplayPhoneNumber.setText(displayPhone);
        txtWabaId.setText(connection.optString("waba_id", ""));
        txtAgentInstructions.setText(connection.optString("agent_instructions_md", ""));
        txtRegisterPin.clear();
        btnDelete.setDisable(false);
        btnRegister.setDisable(false);
        txtRegisterPin.setDisable(false);
    }

    /**
     * Two-line list label; for example an active record with no display number and phone_number_id
     * "123" gives "WhatsApp\n123 - Actif". A missing is_active counts as active, matching
     * fillForm.
     */
    private String labelFor(JSONObject connection) {
        String phone = connection.optString("display_phone_number", "");
        String phoneNumberId = connection.optString("phone_number_id", "");
        String state = connection.optBoolean("is_active", true) ? "Actif" : "Inactif";
        if (phone.isEmpty()) {
            phone = "WhatsApp";
        }
        return phone + "\n" + phoneNumberId + " - " + state;
    }

    /**
     * Linear search by "id"; returns -1 for a null id or no match, and records without an id
     * compare as "" and so never match a real id.
     */
    private int findConnectionIndex(String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < connections.size(); i++) {
            if (id.equals(connections.get(i).optString("id", ""))) {
                return i;
            }
        }
        return -1;
    }

    private void setBusy(boolean busy) {
        btnSave.setDisable(busy);
        // Even when not busy, delete, register and the PIN field stay disabled while
        // currentConnectionId is null, matching the state set by newConnection.
        btnDelete.setDisable(busy || currentConnectionId == null);
        btnRegister.setDisable(busy || currentConnectionId == null);
        txtRegisterPin.setDisable(busy || currentConnectionId == null);
        // Disabling the list stops a selection change from refilling the form while a request for
        // the current connection is running.
        listConnections.setDisable(busy);
    }

    private void copyToClipboard(String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(value);
        Clipboard.getSystemClipboard().setContent(content);
        lblSetupStatus.setText("Copie dans le presse-papiers.");
    }

    private void showWarning(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Webhook WhatsApp");
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Returns the server's "message" field when the exception text parses as JSON carrying a
     * non-empty one; otherwise the raw text cut to 120 characters, so a 300-character message
     * shows its first 120.
     */
    private String extractError(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null) {
            return "Operation impossible.";
        }
        String message = throwable.getMessage();
        // The message may be a JSON body from the server carrying a "message" field
        try {
            JSONObject json = new JSONObject(message);
            String serverMessage = json.optString("message", "");
            if (!serverMessage.isEmpty()) {
                return serverMessage;
            }
        } catch (Exception ignored) {
        }
        return message.length() > 120 ? message.substring(0, 120) : message;
    }

    private String value(TextField field) {
        // Null-safe and trimmed, so callers can test isEmpty and compare values directly.
        return field.getText() == null ? "" : field.getText().trim();
    }

    private void start(Task<?> task) {
        Thread thread = new Thread(task);
        // As daemon threads, pending requests do not keep the JVM running after the window closes.
        thread.setDaemon(true);
        thread.start();
    }
}
