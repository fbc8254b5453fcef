/*
 * Tests the theme preview activity. The pager holds one image page per file in the preview asset
 * folder plus a final download page. The dot indicator is drawn into a bitmap to check which dot
 * carries the current colour. Pressing launch sends an apply broadcast, which is also sticky, to
 * the chosen launcher and then starts that launcher's main activity.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw() write real pixels, which dots() reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemePreviewActivityTest {

    /** The colours of the dots that the indicator draws, left to right. */
    private static List<Integer> dots(View indicator) {
        // Renders the indicator and scans the row at half its height; a run of non-transparent
        // pixels is one dot, sampled at the run's midpoint.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        List<Integer> dots = new ArrayList<Integer>();
        int y = indicator.getHeight() / 2, start = -1;
        // x runs one past the last column, where drawn is forced false, so a dot touching the
        // right edge is still closed and counted.
        for (int x = 0; x <= bitmap.getWidth(); x++) {
            boolean drawn = x < bitmap.getWidth() && bitmap.getPixel(x, y) != 0;
            if (drawn && start < 0) {
                start = x;
            } else if (!drawn && start >= 0) {
                // For a run covering pixels 10 to 19, the scan closes at x = 20 and samples (10 +
                // 20) / 2 = 15.
                dots.add(bitmap.getPixel((start + x) / 2, y));
                start = -1;
            }
        }
        return dots;
    }

    @Test
    public void opensWithOnePagePerPreviewAndTheDownloadPage() throws Exception {
        Host host = new Host();
        ThemePreviewActivity activity = host.start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        String[] previews = activity.getAssets().list("preview");
        // One page per preview asset plus one download page, so three previews give a count of
        // four.
        assertEquals(previews.length + 1, adapter.getCount());
        for (int i = 0; i < previews.length; i++) {
            Fragment page = adapter.getItem(i);
            assertEquals("image", page.getArguments().getString("type"));
            assertEquals("preview/" + previews[i], page.getArguments().getString("path"));
        }
        Fragment first = adapter.getItem(0);
        assertNotNull(((ImageView) first.getView().findViewById(R.id.preview_theme_image)).getDrawable());
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.preview_imageview).getVisibility());
        assertEquals("download", adapter.getItem(previews.length).getArguments().getString("type"));

        View indicator = activity.findViewById(R.id.screen_indicator);
        int current = activity.getResources().getColor(R.color.blue);
        int other = activity.getResources().getColor(R.color.gray);
        List<Integer> expected = new ArrayList<Integer>();
        // Only the dot of the current page, page 0, is blue; after moving to the last page, the
        // blue and gray swap between the first and last dots.
        for (int i = 0; i <= previews.length; i++) {
            expected.add(i == 0 ? current : other);
        }
        assertEquals(expected, dots(indicator));
        pager.setCurrentItem(previews.length);
        expected.set(0, other);
        expected.set(previews.length, current);
        assertEquals(expected, dots(indicator));
        View downloadPage = adapter.getItem(previews.length).getView();
        assertEquals(View.VISIBLE, downloadPage.findViewById(R.id.preview_downloadview).getVisibility());

        // With no launcher installed, the launch button still shows the apply text.
        assertEquals(activity.getString(R.string.bottom_btn_text_apply), host.text(R.id.launch_btn));
    }

    /**
     * Takes the last apply broadcast sent, checks its extras, and checks that registering a null
     * receiver for the same action returns it as the sticky broadcast aimed at the same launcher.
     * Last, the launcher's main activity must have been started.
     */
    private static void assertApplied(Host host, String launcher) {
        Intent apply = null;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if ("cyou.cma.clauncher.theme.apply.active".equals(sent.getAction())) {
                apply = sent;
            }
        }
        assertNotNull(apply);
        assertEquals(launcher, apply.getPackage());
        assertEquals(host.app.getPackageName(), apply.getStringExtra("package"));
        assertEquals("320.amr", apply.getStringExtra("filename"));
        assertEquals("customize_theme.properties", apply.getStringExtra("property"));
        assertArrayEquals(new String[] {"preview_1.png", "preview_2.png"}, apply.getStringArrayExtra("preview"));
        Intent sticky = host.app.registerReceiver(null, new android.content.IntentFilter(apply.getAction()));
        assertEquals(launcher, sticky.getPackage());
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(launcher, started.getPackage());
    }

    @Test
    public void appliesTheThemeToTheInstalledLauncher() throws Exception {
        Host host = new Host();
        host.installLauncher("com.zenlanor.cma.clauncher", 30, 0);
        host.start();
        host.press(R.id.launch_btn);
        assertApplied(host, "com.zenlanor.cma.clauncher");
    }

    @Test
    public void appliesToTheDefaultLauncherOfTwo() throws Exception {
        Host host = new Host();
        // The launcher installed with 10 as the third argument gets the theme, even though its
        // second argument, 20, is lower than the other's 35.
        host.installLauncher("com.zenlanor.cma.clauncher", 35, 0);
        host.installLauncher("com.zenlanor.cma.xlauncher", 20, 10);
        host.start();
        host.press(R.id.launch_btn);
        assertApplied(host, "com.zenlanor.cma.xlauncher");
    }
}
