/*
 * Lazily creates one shared instance holding a User; getInstance is synchronized, so two threads
 * calling it first cannot create two instances.
 */
package jp.fenvovex.catalog.util;

import jp.fenvovex.catalog.model.User;

/**
 * アプリ全体で共有する情報
 */
public class AppManager {
    private static AppManager instance = null;

    public User user = new User();

    private AppManager() { }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }
}
