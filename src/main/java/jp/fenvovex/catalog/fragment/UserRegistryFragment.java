/*
 * Shows a registration screen with two spinners whose positions are restored from and saved to
 * default shared preferences under "prefecture_1" and "prefecture_2". Tapping the image button
 * stores both positions and builds a query URL from the stored user id and device token, a fresh
 * random UUID, the positions and the SDK level. It then hands that URL to AsyncManager. The
 * AsyncManager callbacks drive a non-cancelable progress dialog and keep the server's returned id
 * if none was stored. When the request finishes, they replace the container with HomeFragment. The
 * dialog and context fields are shared between the click handler and those callbacks.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.UUID;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.util.AsyncCallback;
import jp.fenvovex.catalog.util.AsyncManager;

public class UserRegistryFragment extends Fragment {

    private GoogleCloudMessaging gcm;
    /**
     * Log tag used by every log call in this fragment.
     */
    final String TAG = "MainActivity";
    /**
     * Created anew on each tap and set back to null when the request finishes or is cancelled; the
     * callbacks assume it is non-null while they run.
     */
    private ProgressDialog dialog = null;

    /**
     * Starts as the activity and is replaced by the clicked view's context on each tap; the
     * success callback reads preferences through it.
     */
    private Context context = null;

    private Spinner prefecture_1 = null;
    private Spinner prefecture_2 = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment UserRegistryFragment.
     */
    public static UserRegistryFragment newInstance() {
        UserRegistryFragment fragment = new UserRegistryFragment();
        return fragment;
    }

    public UserRegistryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_user_registry, container, false);


        prefecture_1 = (Spinner) rootView.findViewById(R.id.spinner1);
        prefecture_2 = (Spinner) rootView.findViewById(R.id.spinner2);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Positions are stored as decimal strings; on first run the default "0" selects the first
        // item of each spinner.
        String prefecture_selected_1 = sp.getString("prefecture_1","0");
        String prefecture_selected_2 = sp.getString("prefecture_2", "0");
        Log.d(TAG, prefecture_selected_1);
        Log.d(TAG, prefecture_selected_2);

        // A stored "3" selects the fourth item; a value that is not a number would make
        // Integer.valueOf throw NumberFormatException.
        prefecture_1.setSelection(Integer.valueOf(prefecture_selected_1));
        prefecture_2.setSelection(Integer.valueOf(prefecture_selected_2));

        context = getActivity();
        ImageView user_registry = (ImageView) rootView.findViewById(R.id.user_registry_button);
        user_registry.setOnClickListener(new ImageView.OnClickListener(){

            @Override
            public void onClick(final View v) {

                Log.d(TAG, "Spinner1 : " + prefecture_1.getSelectedItem());
                Log.d(TAG, "Spinner1 : " + prefecture_1.getSelectedItemPosition());
                Log.d(TAG, "Spinner2 : " + prefecture_2.getSelectedItem());
                Log.d(TAG, "Spinner2 : " + prefecture_2.getSelectedItemPosition());

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // commit writes synchronously, so the new positions are stored before the request
                // is built.
                sp.edit().putString("prefecture_1", String.valueOf(prefecture_1.getSelectedItemPosition())).commit();
                sp.edit().putString("prefecture_2", String.valueOf(prefecture_2.getSelectedItemPosition())).commit();

                String url = "https://www.catalog-app.example/front/user_registry_android?";

                // Without a stored id the query carries an empty "user_id=" parameter.
                String user_id = sp.getString("user_id", null);

                // 未登録の場合は空文字で送る
                if (user_id == null) {
                    user_id = "";
                }

                url += ("user_id=" + user_id);

                // The token parameter is appended only when a token has been stored.
                String device_token = sp.getString("device_token", null);
                if(device_token != null){
                    url += ("&device_token="+device_token);
                }

                // A new UUID is made on every tap and is not stored anywhere.
                String uuid = UUID.randomUUID().toString();
                if (uuid != null) {
                    url += "&uiid=" + uuid;
                }

                //選択中の地域をセット
                if ((prefecture_1.getSelectedItemPosition()) >= 0 && (prefecture_1.getSelectedItemPosition()) <= 10) {
                    url += ("&store_area_category_id1=" + prefecture_1.getSelectedItemPosition());
                }
                if ((prefecture_2.getSelectedItemPosition()) >= 0 && (prefecture_2.getSelectedItemPosition()) <= 10) {
                    url += ("&store_area_category_id2=" + prefecture_2.getSelectedItemPosition());
                }

                // The SDK level, for example 19, is sent, while the model parameter goes out with
                // no value.
                int os_version = Build.VERSION.SDK_INT;
                url += ("&ios_version=" + os_version);
                url += ("&ios_model=");
                url += ("&ios_platform=android");


                context = v.getContext();
                dialog = new ProgressDialog(context);
                dialog.setTitle("CATALOG APP");
                dialog.setMessage("データ通信中です");
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The user cannot dismiss the dialog; it closes only in onPostExecute or
                // onCancelled.
                dialog.setCancelable(false);
                dialog.setMax(100);
                dialog.setProgress(0);

                //非同期処理
                AsyncManager asyncManager = new AsyncManager(new AsyncCallback() {

                    @Override
                    public void onPreExecute() {
                        dialog.show();
                    }

                    @Override
                    public void onProgressUpdate(int percent) {

                        // Receives a percentage from AsyncManager; the bar's maximum was set to
                        // 100 to match.
                        dialog.setProgress(percent);

                    }

                    @Override
                    public void onPostExecute(String responseStr) {

                        dialog.dismiss();
                        // Cleared so the next tap builds a fresh dialog.
                        dialog = null;
                        Log.d(TAG, responseStr);

                        // 返ってきたユーザIDを未登録の場合のみ保存する
                        if(!responseStr.equals("")){
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            String user_id = sp.getString("user_id",null);
                            // A stored string "null" also counts as unregistered. Once an id is
                            // kept, later responses never overwrite it.
                            if(user_id == null || user_id.equals("null")){
                                sp.edit().putString("user_id", responseStr).commit();
                            }
                        }

                        // ホーム画面へ遷移
                        android.app.FragmentManager fragmentManager = getFragmentManager();
                        android.app.FragmentTransaction fragment = fragmentManager.beginTransaction();
                        // The transaction is put on the back stack, so Back returns from the home
                        // screen to this one.
                        fragment.replace(R.id.container, HomeFragment.newInstance());
                        fragment.addToBackStack(null);
                        fragment.addToBackStack("HomeFragment");
                        fragment.commit();

                    }

                    @Override
                    public void onCancelled() {
                        // A cancelled request only closes the dialog; it saves nothing and stays
                        // on this screen.
                        dialog.dismiss();
                        dialog = null;
                    }
                });
                // The request runs on AsyncManager's background work, so the URL is logged right
                // after it starts, not after it finishes.
                asyncManager.execute(url);
                Log.d(TAG, url);

            }

        });

        return rootView;

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

}
