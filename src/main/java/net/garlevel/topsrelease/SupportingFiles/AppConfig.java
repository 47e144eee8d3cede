package net.garlevel.topsrelease.SupportingFiles;

/**
 * The settings the app is built with.
 */
public class AppConfig {

    /**
     * Sent as AppName when the device registers for push notifications.
     */
    public static final String PRODUCT_INSTANCE = "TOPS DRIVER";

    /**
     * Recipient of the report that ErrorReportingActivity sends.
     */
    public static final String PRODUCTION_EMAIL_ADDRESS = "support@example.com";

    /**
     * The application id handed to the Square Point of Sale SDK.
     */
    public static final String SQUARE_APP_ID = "sq0idp-example-app-id";

    /**
     * Address of the TOPS API, which JSONCalls calls as TOPS_API_URL + service + "/" + method.
     * The tops.api.url system property points it at another server.
     */
    public static String TOPS_API_URL = System.getProperty("tops.api.url", "http://localhost:8080/");
}
