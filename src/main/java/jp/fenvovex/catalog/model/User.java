/*
 * Plain holder for a user's identifiers and device token, all initially null.
 */
package jp.fenvovex.catalog.model;

/**
 * Userのモデルクラス
 */
public class User {
	public String uuid = null;
    public String id = null;
    public String name = null;
    public String device_token = null;
}
