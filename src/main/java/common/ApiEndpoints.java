package common;

/**
 * Endpoint URLs given by the caller. An empty value means the built-in path on IdApi.baseUrl.
 */
public class ApiEndpoints {
    /**
     * These fields are static and writable, so a value set here lasts for the rest of the process.
     */
    public static String addFile = "";
    public static String ocrId = "";
    public static String compare = "";
    public static String faceLiveness = "";
    public static String faceMask = "";
    public static String cardLiveness = "";
    public static String ocrFront = "";
    public static String verify = "";
}
