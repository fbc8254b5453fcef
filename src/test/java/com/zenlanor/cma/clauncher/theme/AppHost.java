/*
 * print walks the visible view tree depth first, indenting two spaces per level and showing class,
 * resource name and any text. The single test starts the activity through Host, lets one round of
 * work run, then prints the tree and draws the decor view into a bitmap. Nothing is asserted, so
 * the test fails only when something throws.
 */
package com.zenlanor.cma.clauncher.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, with the stand-in server behind it:
 * mvn -q test -Dtest=AppHost
 * It prints what the screen shows and saves it as target/ThemePreviewActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            // An invisible or gone view hides its whole subtree too.
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views without an id carry View.NO_ID (-1), so the check avoids a name lookup that would
        // throw.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        // The pager's pages are not walked; only their count is printed.
        if (view instanceof ViewGroup && !(view instanceof ViewPager)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        ThemePreviewActivity activity = host.start();
        // A condition that holds at once still runs one round of looper idling and service intents
        // before returning.
        host.waitFor(() -> true);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        System.out.println("Preview pages: " + pager.getAdapter().getCount());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // NATIVE graphics mode makes this draw real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/ThemePreviewActivity.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
