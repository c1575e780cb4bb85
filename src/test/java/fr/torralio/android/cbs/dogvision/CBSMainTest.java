package fr.torralio.android.cbs.dogvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fr.torralio.android.cbs.common.Launcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CBSMainTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CBSMain.Prefs", Context.MODE_PRIVATE);
	}

	private static String text(Launcher host, int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startRestoresTheSavedSettingsOnceTheSessionRuns() {
		prefs().edit().putInt("src", 1).commit();
		Launcher host = Launcher.start(CBSMain.class);

		for (int id : new int[] { R.id.btn_share, R.id.btn_pause, R.id.txt_right, R.id.txt_bottom })
			assertNotNull(host.activity.findViewById(id));
		assertTrue(((ViewGroup) host.activity.findViewById(R.id.ad_holder)).getChildAt(0) instanceof AdView);
		assertEquals(2, prefs().getInt("qual", 0));
		assertNotNull(host.view.getVision());
		assertEquals("Fullscreen", text(host, R.id.txt_right));
	}
}
