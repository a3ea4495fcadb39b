/*
 * A single test that fills a sample external-storage folder and plugs in a stick, starts the
 * activity, and prints the tab count, the current folder, the listing and the visible action
 * buttons. It then draws the whole window into a PNG. Native graphics mode is set so that drawing
 * the decor view produces real pixels.
 */
package com.quadatia.filemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.widgets.ActionButton;
import com.rey.material.widget.TabIndicatorView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import usbstick.FakeUsbStick;
import usbstick.Fat32Image;

/**
 * Starts the app as the host would: OtgFileManager on an external storage folder with a few
 * entries, storage permission granted and the USB stick stand-in plugged in. Prints what the main
 * screen shows and saves it as target/main-screen.png. Run it with the README's start command.
 */
@Config(shadows = FakeUsbStick.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void showMainScreen() throws Exception {
        new File(SDCARD, "Download").mkdir();
        new File(SDCARD, "Music").mkdir();
        write("notes.txt", "Shopping list");
        write("photo.jpg", "not really a picture");
        // The stick is plugged in but never connected here, so the screen is captured with the
        // drive unmounted.
        FakeUsbStick.plugIn(RuntimeEnvironment.getApplication(),
                Fat32Image.create(new File("target/usb-stick.img"), 4096, "STICK"));
        start();

        TabIndicatorView tabs = (TabIndicatorView) activity.findViewById(R.id.tabPage);
        System.out.println("Tabs: " + tabs.getAdapter().getItemCount() + ", current folder "
                + page().getCurrentDirectory().getPath());
        System.out.println("Listed: " + listed());
        StringBuilder actions = new StringBuilder();
        // The walk starts one level above singleselect_layout, so the layouts beside it are
        // searched too.
        collectVisibleActions((ViewGroup) activity.findViewById(R.id.singleselect_layout).getParent(), actions);
        System.out.println("Actions behind the menu button:" + actions);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view. createBitmap throws if that width
        // or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        // The quality value of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved to target/main-screen.png");
    }

    /**
     * A depth-first walk that appends the text of each visible ActionButton in child order. A
     * hidden group is skipped with all its children, and a visible ActionButton is not searched
     * further. The cast to TextView relies on ActionButton being a TextView.
     */
    private static void collectVisibleActions(ViewGroup parent, StringBuilder actions) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof ActionButton) {
                actions.append(" [").append(((TextView) child).getText()).append(']');
            } else if (child instanceof ViewGroup) {
                collectVisibleActions((ViewGroup) child, actions);
            }
        }
    }
}
