package com.velnenor.simplehome;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.home.resourceprovider.BadgeStandInProvider;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;
import com.velnenor.simplehome.stubs.ContactsStandInProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: Robolectric as the host, the way a user meets the home screen. Installs the phone
 * apps the item lists name, registers the stand-in providers from stubs/, sends the HOME intent
 * (resolved to the HomeActivity alias; the Application comes from the manifest), prints each
 * tile's label and renders the screen to target/home-legacy.png or target/home-new.png.
 * Run with {@code mvn test -Dtest=StartHome#legacy} or {@code -Dtest=StartHome#newLayout}.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartHome {

    /** The legacy layout (ro.semc.product.device empty). */
    @Test
    public void legacy() throws IOException {
        start("home-legacy.png");
    }

    /** The new layout (ro.semc.product.device "QX"). */
    @Test
    @Config(application = NewLayoutApplication.class)
    public void newLayout() throws IOException {
        start("home-new.png");
    }

    private void start(String picture) throws IOException {
        Device.installPhoneApps();
        Robolectric.setupContentProvider(BadgeStandInProvider.class,
                BadgeProviderContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // HOME resolves to the HomeActivity alias; the setup screen counts as done before.
        assertEquals("com.velnenor.simplehome.HomeActivity",
                Device.homeIntent().getComponent().getClassName());
        SimpleHomeActivity activity = Device.startHome().get();

        int[] grids = {R.id.home_root_9, R.id.home_root_12, R.id.home_root_15, R.id.home_grid_4};
        for (int id : grids) {
            ViewGroup grid = activity.findViewById(id);
            if (grid == null || !grid.isShown()) {
                continue;
            }
            System.out.println(activity.getResources().getResourceEntryName(id) + ":");
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView name = grid.getChildAt(i).findViewById(R.id.item_name);
                System.out.println("  " + (i + 1) + ". " + name.getText());
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", picture);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
