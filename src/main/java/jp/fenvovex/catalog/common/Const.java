/*
 * Holds the server base URL that the fragments put in front of image paths stored in the database.
 */
package jp.fenvovex.catalog.common;

public class Const {
    private Const() { }

    public static final String APPLICATION_URL = "http://www.news-catalog.example";
}
