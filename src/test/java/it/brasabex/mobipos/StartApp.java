/*
 * Walks the app's screen sequence from SplashScreen. Each intent that the current activity started
 * is resolved to its class and built through setup, and the main looper is drained before the next
 * check. When a screen starts nothing more, collectTexts gathers the visible texts of its window
 * depth-first and save draws the window to a bitmap. The latest dialog is handled the same way if
 * it is showing, and the texts also go to standard output.
 */
package it.brasabex.mobipos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.brasabex.mobipos.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start command (not a test: its name keeps it out of the test run; run it with
 * mvn test -Dtest=StartApp). Starts the app at SplashScreen in Robolectric, in Italian (it-rIT) as
 * its users run it, follows the screens it opens, and saves what the last one shows in
 * target/screen/: its texts (screen.txt) and a PNG (screen.png, drawn with Robolectric's native
 * graphics), plus dialog.png for an open dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "it-rIT-w1024dp-h600dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so only one started activity per
        // screen is followed; the loop stops when the newest screen has started none.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(target, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        File dir = new File("target/screen");
        dir.mkdirs();
        StringBuilder texts = new StringBuilder(screen.getClass().getSimpleName()).append('\n');
        View root = screen.getWindow().getDecorView();
        collectTexts(root, texts);
        save(root, new File(dir, "screen.png"));
        // getLatestDialog is not tied to the final screen, so isShowing filters out a dialog that
        // has already been closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("-- dialog --\n");
            collectTexts(dialog.getWindow().getDecorView(), texts);
            save(dialog.getWindow().getDecorView(), new File(dir, "dialog.png"));
        }
        Files.write(new File(dir, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field falls back to its hint, so an empty EditText still shows what it asks
            // for.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0)
                texts.append(text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void save(View view, File file) throws Exception {
        // A view that was never laid out reports 0, so it is drawn at 1280 by 800 after an exact
        // measure and layout pass; a view that was laid out keeps its own size.
        int width = view.getWidth() > 0 ? view.getWidth() : 1280;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
