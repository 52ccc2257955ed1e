/*
 * Drives both launcher screens through one AppHost, so the second screen finds the services and
 * state the first one left. For each screen, show waits for list rows, lays the window out at a
 * fixed size, walks its view tree for texts and saves a drawing of it.
 */
package com.dralerio.sholawathabib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts each launcher screen under Robolectric, with the stubs/ remote host up and its services
 * run by AppHost, prints the texts on screen and writes a PNG of the window to target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // setupActivity takes the screen through create, start and resume before its list is
        // awaited.
        show(Robolectric.setupActivity(Audio593144.class), host);
        show(Robolectric.setupActivity(Audio593145.class), host);
    }

    private static void show(Activity screen, AppHost host) throws Exception {
        // Audio593145's list is expanded by its playlist manager
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits for rows, not only an adapter, since the list may get its adapter before its
        // playlist has items.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View window = screen.getWindow().getDecorView();
        // Exact specs fix the window at 480 by 800 pixels regardless of the emulated screen; the
        // bitmap below uses the same size.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        String name = screen.getClass().getSimpleName();
        System.out.println("== " + name);
        printTexts(window);
        // ARGB_8888 keeps full colour and alpha; the quality value 100 is ignored by the lossless
        // PNG encoder.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so texts inside hidden containers are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print as well; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
