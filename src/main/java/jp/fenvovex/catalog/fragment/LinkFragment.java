/*
 * Shows a page of seven clickable images. A tap on any of them is handled by the fragment's own
 * onClick, which looks up the string resource matching the view id and opens it with an
 * ACTION_VIEW intent. The inflated layout is wrapped in a ScrollView built in code, so the page
 * can scroll.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.fenvovex.catalog.R;

public class LinkFragment extends Fragment implements View.OnClickListener {
    public static LinkFragment newInstance() {
        LinkFragment fragment = new LinkFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, so it has no parent yet and
        // can be added to the ScrollView below.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_link, container, false);

        ImageView zwilling_fb = (ImageView)rootView.findViewById(R.id.zwilling_fb);
        ImageView miyabi_fb = (ImageView)rootView.findViewById(R.id.miyabi_fb);
        ImageView staub_fb = (ImageView)rootView.findViewById(R.id.staub_fb);
        ImageView tweezerman_fb = (ImageView)rootView.findViewById(R.id.tweezerman_fb);
        zwilling_fb.setClickable(true);
        miyabi_fb.setClickable(true);
        staub_fb.setClickable(true);
        tweezerman_fb.setClickable(true);
        zwilling_fb.setOnClickListener(this);
        miyabi_fb.setOnClickListener(this);
        staub_fb.setOnClickListener(this);
        tweezerman_fb.setOnClickListener(this);

        ImageView zwilling_tw = (ImageView)rootView.findViewById(R.id.zwilling_tw);
        ImageView staub_tw = (ImageView)rootView.findViewById(R.id.staub_tw);
        ImageView tweezerman_tw = (ImageView)rootView.findViewById(R.id.tweezerman_tw);
        zwilling_tw.setClickable(true);
        staub_tw.setClickable(true);
        tweezerman_tw.setClickable(true);
        zwilling_tw.setOnClickListener(this);
        staub_tw.setOnClickListener(this);
        tweezerman_tw.setOnClickListener(this);

        // The ScrollView becomes the fragment's root view, so the container holds the scroll view
        // with the layout inside it.
        ScrollView sv = new ScrollView(getActivity());
        sv.addView(rootView);
        return sv;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Only the seven views registered in onCreateView use this listener, so each click matches
        // one case and sets urlStr.
        String urlStr = null;
        switch(v.getId()){
            case R.id.zwilling_fb:
                urlStr = getResources().getString(R.string.zwilling_fb);
                break;
            case R.id.miyabi_fb:
                urlStr = getResources().getString(R.string.miyabi_fb);
                break;
            case R.id.staub_fb:
                urlStr = getResources().getString(R.string.staub_fb);
                break;
            case R.id.tweezerman_fb:
                urlStr = getResources().getString(R.string.tweezerman_fb);
                break;
            case R.id.zwilling_tw:
                urlStr = getResources().getString(R.string.zwilling_tw);
                break;
            case R.id.staub_tw:
                urlStr = getResources().getString(R.string.staub_tw);
                break;
            case R.id.tweezerman_tw:
                urlStr = getResources().getString(R.string.tweezerman_tw);
                break;
        }
        Uri uri = Uri.parse(urlStr);
        // ACTION_VIEW with the parsed URI lets the system choose an app that can open that
        // address.
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
}
