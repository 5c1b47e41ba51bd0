/*
 * Shows five category images; tapping one opens ProductCatalogFragment for brand id "1" to "5".
 * Each tap puts the id under "product_category_id", the key ProductCatalogFragment reads in
 * onCreateView. The catalog replaces the content of R.id.container and the transaction goes on the
 * back stack, so pressing Back returns to this screen.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.fenvovex.catalog.R;

public class ProductCategoryFragment extends Fragment {

    /**
     * Takes no arguments; nothing in this class reads any.
     */
    public static ProductCategoryFragment newInstance() {
        ProductCategoryFragment fragment = new ProductCategoryFragment();
        return fragment;
    }
    public ProductCategoryFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The five ImageViews below are looked up by id in this layout, and each one gets its own
        // listener.
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_product_category, container, false);

        // The first image opens the catalog for brand id "1".
        ImageView product_category_image_1 = (ImageView)rootView.findViewById(R.id.product_category_image_1);
        product_category_image_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // This id becomes the brand_id filter in ProductCatalogFragment's category query.
                bundle.putString("product_category_id", "1");

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragment = fragmentManager.beginTransaction();
                ProductCatalogFragment productCatalog = ProductCatalogFragment.newInstance();
                productCatalog.setArguments(bundle);
                // Replaces whatever R.id.container holds with the catalog for this brand.
                fragment.replace(R.id.container, productCatalog);
                // Adding the transaction to the back stack lets Back pop the catalog and restore
                // this fragment.
                fragment.addToBackStack(null);
                fragment.addToBackStack("ProductCatalogFragment");
                fragment.commit();
            }
        });

        // The second image opens the catalog for brand id "2"; the steps are the same as for the
        // first.
        ImageView product_category_image_2 = (ImageView)rootView.findViewById(R.id.product_category_image_2);
        product_category_image_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("product_category_id", "2");

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragment = fragmentManager.beginTransaction();
                ProductCatalogFragment productCatalog = ProductCatalogFragment.newInstance();
                productCatalog.setArguments(bundle);
                fragment.replace(R.id.container, productCatalog);
                fragment.addToBackStack(null);
                fragment.addToBackStack("ProductCatalogFragment");
                fragment.commit();
            }
        });

        // The third image opens the catalog for brand id "3".
        ImageView product_category_image_3 = (ImageView)rootView.findViewById(R.id.product_category_image_3);
        product_category_image_3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("product_category_id", "3");

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragment = fragmentManager.beginTransaction();
                ProductCatalogFragment productCatalog = ProductCatalogFragment.newInstance();
                productCatalog.setArguments(bundle);
                fragment.replace(R.id.container, productCatalog);
                fragment.addToBackStack(null);
                fragment.addToBackStack("ProductCatalogFragment");
                fragment.commit();
            }
        });

        // The fourth image opens the catalog for brand id "4".
        ImageView product_category_image_4 = (ImageView)rootView.findViewById(R.id.product_category_image_4);
        product_category_image_4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("product_category_id", "4");

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragment = fragmentManager.beginTransaction();
                ProductCatalogFragment productCatalog = ProductCatalogFragment.newInstance();
                productCatalog.setArguments(bundle);
                fragment.replace(R.id.container, productCatalog);
                fragment.addToBackStack(null);
                fragment.addToBackStack("ProductCatalogFragment");
                fragment.commit();
            }
        });

        // The fifth image opens the catalog for brand id "5".
        ImageView product_category_image_5 = (ImageView)rootView.findViewById(R.id.product_category_image_5);
        product_category_image_5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("product_category_id", "5");

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragment = fragmentManager.beginTransaction();
                ProductCatalogFragment productCatalog = ProductCatalogFragment.newInstance();
                productCatalog.setArguments(bundle);
                fragment.replace(R.id.container, productCatalog);
                fragment.addToBackStack(null);
                fragment.addToBackStack("ProductCatalogFragment");
                fragment.commit();
            }
        });

        return rootView;
    }


    /**
     * Adds no behaviour beyond the superclass call.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
