/*
 * Read-only row data: a category's id, display name and image string.
 */
package jp.fenvovex.catalog.util.view;

public interface LifeCategoryListRow {
    String getCategoryId();

    String getCategoryName();

    String getCategoryImage();
}
