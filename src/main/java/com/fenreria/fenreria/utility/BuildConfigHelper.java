/*
 * Resolves the API base URL: getApiRoot returns whatever setApiRoot last stored, or the api_root
 * string resource while nothing is stored, and the public constants are fixed roots that callers
 * can pass to setApiRoot.
 */
package com.fenreria.fenreria.utility;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;

public class BuildConfigHelper {
    public static final String mock = "http://mock.example";
    public static final String productionDebug = "https://api.example";
    public static final String productionRelease = "https://api.example";
    public static final String stagingClassic = "https://api.staging.example";
    public static final String stagingWerbach = "https://api.staging-two.example";
    public static final String stagingRuben = "https://api.staging-one.example";
    /**
     * Null until set, and storing null again restores the resource value.
     */
    private static String currentApiRoot;

    public static String getApiRoot() {
        return currentApiRoot == null ? FenreriaApp.getAppContext().getString(R.string.api_root) : currentApiRoot;
    }

    public static void setApiRoot(String apiRoot) {
        currentApiRoot = apiRoot;
    }

    public static String getApiRootMock() {return mock;}
}
