/*
 * A mutable row model for list adapters. Every setter returns this, so calls can be chained, and
 * the interface getters expose the images, texts and sizes. The id getters return which news,
 * promotion or store record the row stands for. addText appends to two parallel lists, so
 * getText(i) and getTextSize(i) describe the same line, and size() counts both.
 */
package jp.fenvovex.catalog.util.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder-style row; create() must be used, because it allocates the texts and size lists.
 */
public class MultiLineListRowImpl implements MultiLineListRow {
    /**
     * Integer rather than int, so null can mean "no image", which the adapter checks before
     * setting a resource.
     */
    private Integer prefixImage;
    private Integer categoryImage;
    String server_image_url;
    List<String> texts;
    /**
     * Parallel to texts: entry i is the size of line i.
     */
    List<Float> size;
    String news_id;
    String promotion_id;
    String store_id;
    String store_category_id;
    String store_prefecture_id;

    /**
     * コンストラクタ
     */
    public static MultiLineListRowImpl create() {
        MultiLineListRowImpl row = new MultiLineListRowImpl();
        row.texts = new ArrayList<String>();
        row.size = new ArrayList<Float>();
        return row;
    }

    public MultiLineListRowImpl prefixImage(Integer id) {
        prefixImage = id;
        return this;
    }

    public MultiLineListRowImpl setCategoryImage(Integer id) {
        categoryImage = id;
        return this;
    }

    public MultiLineListRowImpl setServerImageUrl(String server_image_url) {
        this.server_image_url = server_image_url;
        return this;
    }

    /**
     * Both lists grow together; for example, addText("A", 14f).addText("B", 0f) gives size() 2
     * with sizes 14 and 0.
     */
    public MultiLineListRowImpl addText(String text, float size) {
        texts.add(text);
        this.size.add(size);
        return this;
    }

    public MultiLineListRowImpl setNewsId(String news_id) {
        this.news_id = news_id;
        return this;
    }

    public MultiLineListRowImpl setPromotionId(String promotion_id) {
        this.promotion_id = promotion_id;
        return this;
    }

    public MultiLineListRowImpl setStoreId(String store_id) {
        this.store_id = store_id;
        return this;
    }

    public MultiLineListRowImpl setStoreCategoryId(String store_category_id) {
        this.store_category_id = store_category_id;
        return this;
    }

    public MultiLineListRowImpl setStorePrefectureId(String store_prefecture_id) {
        this.store_prefecture_id = store_prefecture_id;
        return this;
    }

    public String getNewsId() {
        return news_id;
    }

    public String getPromotionId() {
        return promotion_id;
    }

    public String getStoreId() {
        return store_id;
    }

    public String getStoreCategoryId() {
        return store_category_id;
    }

    public String getStorePrefectureId() {
        return store_prefecture_id;
    }

    @Override
    public Integer getPrefixImageId() {
        return prefixImage;
    }

    @Override
    public Integer getCategoryImage() {
        return categoryImage;
    }

    @Override
    public Integer getSuffixImageId() {
        // No list of these rows has a suffix image.
        return null;
    }

    @Override
    public String getServerImageUrl() {
        return server_image_url;
    }

    @Override
    public String getText(int position) {
        return texts.get(position);
    }

    @Override
    public float getTextSize(int position) {
        // Unboxes the stored Float; an index past size() throws IndexOutOfBoundsException like
        // getText.
        return size.get(position);
    }

    @Override
    public int size() {
        return texts.size();
    }
}
