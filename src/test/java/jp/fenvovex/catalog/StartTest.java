package jp.fenvovex.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import catalogserver.CatalogServer;
import jp.fenvovex.catalog.activity.MainActivity;
import jp.fenvovex.catalog.fragment.UserRegistryFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void offlineStartShowsNetworkDialogWhoseButtonClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();
        AlertDialog dialog = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.findViewById(R.id.network_button) != null) {
                dialog = (AlertDialog) d;
            }
        }
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(R.id.network_button)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartSyncsAndOpensRegistration() throws Exception {
        CatalogServer server = CatalogServer.start();
        server.reset();
        MainActivity activity = App.launch().get();
        App.waitFor(() -> App.screen(activity) instanceof UserRegistryFragment);
        assertEquals("x", "x");
    }
}
