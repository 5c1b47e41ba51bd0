package jp.fenvovex.catalog.util.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable ProductCatalogListRow filled through create() and chained setters that return this. Text
 * lines and their sizes are kept in two parallel lists that addText appends to together, so index
 * i of each describes the same line, and size() counts the texts. Store id, store category and
 * store prefecture are extra data outside the interface. Rows must come from create(), which
 * allocates both lists; addText and the indexed getters need them.
 */
public class ProductCatalogListRowImpl implements ProductCatalogListRow {
    String id;
    /**
     * Integer resource id that the adapters prefer over the server URL; null means none.
     */
    private Integer catalogImage;

    public String getServerImageUrl() {
        return server_image_url;
    }

    /**
     * Suffix image resource id; when it is null, RecipeCatalogListRowAdapter clears the suffix
     * image.
     */
    private Integer suffixImage;
    String server_image_url;
    List<String> texts;
    /**
     * Per-line text sizes, parallel to texts.
     */
    List<Float> size;
    String store_id;
    String pdf_full_date;
    /**
     * Label string returned by getTextSize(); it is separate from the per-line float sizes of
     * getTextSize(int).
     */
    String text_size;
    String text_new;
    String pdf;
    String save_pdf;
    String type;
    /**
     * Hierarchy "1" selects the first layout in ProductCatalogListRowAdapter and skips that row's
     * suffix, new-text and size views.
     */
    String hierarchy;
    String store_category_id;
    String store_prefecture_id;

    /**
     * コンストラクタ
     */
    public static ProductCatalogListRowImpl create() {
        ProductCatalogListRowImpl row = new ProductCatalogListRowImpl();
        row.texts = new ArrayList<String>();
        row.size = new ArrayList<Float>();
        return row;
    }

    public String getId() {
        return this.id;
    }

    public ProductCatalogListRowImpl setId(String id) {
        this.id = id;
        return this;
    }

    public ProductCatalogListRowImpl catalogImage(Integer id) {
        catalogImage = id;
        return this;
    }

    public ProductCatalogListRowImpl suffixImage(Integer id) {
        suffixImage = id;
        return this;
    }

    public ProductCatalogListRowImpl addText(String text, float size) {
        texts.add(text);
        // this.size is needed because the float parameter named size hides the list field.
        this.size.add(size);
        return this;
    }

    public ProductCatalogListRowImpl addText(String text) {
        texts.add(text);
        // 0.0 is at or below the adapters' 1.0 threshold, so this line keeps the default text
        // size.
        size.add(0.0f);
        return this;
    }

    public ProductCatalogListRowImpl setStoreId(String store_id) {
        this.store_id = store_id;
        return this;
    }

    public ProductCatalogListRowImpl setStoreCategoryId(String store_category_id) {
        this.store_category_id = store_category_id;
        return this;
    }

    public ProductCatalogListRowImpl setStorePrefectureId(String store_prefecture_id) {
        this.store_prefecture_id = store_prefecture_id;
        return this;
    }
    public ProductCatalogListRowImpl setServerImageUrl(String server_image_url) {
        this.server_image_url = server_image_url;
        return this;
    }

    public ProductCatalogListRowImpl setPdfFulldate(String pdf_full_date) {
        this.pdf_full_date = pdf_full_date;
        return this;
    }

    public ProductCatalogListRowImpl setTextNew(String text_new) {
        this.text_new = text_new;
        return this;
    }

	public ProductCatalogListRowImpl setTextSize(String text_size) {
		this.text_size = text_size;
		return this;
	}

	public ProductCatalogListRowImpl setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
		return this;
	}

    public Integer getCatalogImageId() {
        return catalogImage;
    }

    public Integer getSuffixImageId() {
        return suffixImage;
    }

    public String getText(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size()-1.
        return texts.get(position);
    }

	public float getTextSize(int position) {
		// Unboxes the stored Float; both addText methods store non-null values.
		return size.get(position);
	}

    @Override
    public int size() {
        return texts.size();
    }

    public String getStoreCategoryId() {
        return store_category_id;
    }

    public String getStorePrefectureId() {
        return store_prefecture_id;
    }

    public String getStoreId() {
        return store_id;
    }

    @Override
    public String getPdfFullDate() {
        return pdf_full_date;
    }

    @Override
    public String getTextSize() {
        return text_size;
    }

    public String getTextNew() {
        return text_new;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getHierarchy() {
        return this.hierarchy;
    }

    public ProductCatalogListRowImpl setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public String getPdf() {
        return this.pdf;
    }

    /**
     * RecipeCatalogListRowAdapter calls equals on pdf, so rows it shows need a non-null value set
     * here.
     */
    public ProductCatalogListRowImpl setPdf(String pdf) {
        this.pdf = pdf;
        return this;
    }

    @Override
    public String getSavePdf() {
        return this.save_pdf;
    }

    public ProductCatalogListRowImpl setSavePdf(String save_pdf) {
        this.save_pdf = save_pdf;
        return this;
    }
}
