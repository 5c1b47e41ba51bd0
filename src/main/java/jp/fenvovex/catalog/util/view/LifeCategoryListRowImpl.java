package jp.fenvovex.catalog.util.view;

/**
 * Mutable LifeCategoryListRow made by create() and chained setters that each return this, so a row
 * can be built in one expression; unset fields stay null.
 */
public class LifeCategoryListRowImpl implements LifeCategoryListRow {
    String category_id;
    String category_name;
    String category_image;

    /**
     * Returns an empty row; every field is null until its setter is called.
     */
    public static LifeCategoryListRowImpl create() {
        LifeCategoryListRowImpl row = new LifeCategoryListRowImpl();
        return row;
    }
    @Override
    public String getCategoryId() {
        return category_id;
    }

    public LifeCategoryListRowImpl setCategoryId(String category_id) {
        this.category_id = category_id;
        return this;
    }

    @Override
    public String getCategoryImage() {
        return category_image;
    }

    public LifeCategoryListRowImpl setCategoryImage(String category_image) {
        this.category_image = category_image;
        return this;
    }

    @Override
    public String getCategoryName() {
        return category_name;
    }

    public LifeCategoryListRowImpl setCategoryName(String category_name) {
        this.category_name = category_name;
        return this;
    }

}
