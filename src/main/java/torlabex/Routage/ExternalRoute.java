package torlabex.Routage;

/**
 * Addresses of the REST server, under the base address given by the system property
 * `torlabex.server` (default http://localhost:8080).
 */
public class ExternalRoute {

    private static String base() {
        return System.getProperty("torlabex.server", "http://localhost:8080") + "/whatsapp";
    }

    public static String getRouteWhatsappSetupInfo() {
        return base() + "/setup-info";
    }

    public static String getRouteWhatsappConnections() {
        return base() + "/connections";
    }

    public static String getRouteWhatsappConnection(String id) {
        return getRouteWhatsappConnections() + "/" + id;
    }

    public static String getRouteWhatsappConnectionRegister(String id) {
        return getRouteWhatsappConnection(id) + "/register";
    }
}
