package jp.fenvovex.catalog.util.view;

/**
 * Catalog row read by the product and recipe adapters: ids and PDF fields joined into tags,
 * optional images, and text lines counted by size().
 */
public interface ProductCatalogListRow {
    String getId();
    Integer getCatalogImageId();
    Integer getSuffixImageId();
    String getServerImageUrl();
    String getPdf();
    String getSavePdf();
    String getText(int position);
    float getTextSize(int position);
    String getPdfFullDate();
    String getTextSize();
    String getTextNew();
    String getType();
    String getHierarchy();
    int size();
}
