package jp.fenvovex.catalog.util.view;

/**
 * Row contract with nullable Integer image values, an image URL string, and size() indexed texts
 * with sizes.
 */
public interface MultiLineListRow {
    Integer getPrefixImageId();
    Integer getCategoryImage();
    Integer getSuffixImageId();
    String getServerImageUrl();
    String getText(int position);
    float getTextSize(int position);
    int size();
}
