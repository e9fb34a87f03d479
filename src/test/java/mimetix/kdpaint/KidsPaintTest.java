package mimetix.kdpaint;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KidsPaintTest {
    KidsPaint activity = Robolectric.buildActivity(KidsPaint.class).setup().get();
    KidsPaintView view = activity.view;

    @Test
    public void startClearsToBlackAndShowsTheLogoAndShakeHint() {
        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_name)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.shake)));
    }
}
