package com.lanrarex.fuellog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: starts the app as the launcher does and drives its views. */
final class App {
    private App() {}

    /** Launches the manifest's launcher entry and waits until the first load has finished. */
    static ActivityController<MainActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) throw new AssertionError("no launcher entry");
        ActivityController<MainActivity> controller = Robolectric
                .buildActivity(MainActivity.class, launch).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs the main looper until the activity's disk job is done. */
    static void settle(Activity activity) {
        waitFor(() -> !busy(activity));
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean busy(Activity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("busy");
            field.setAccessible(true);
            return field.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog");
        return dialog.getWindow().getDecorView();
    }

    static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) out.add(text.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    static String all(View root) {
        return String.join(" | ", texts(root));
    }

    /** First visible view whose text or description starts with the given words. */
    static View find(View root, String words) {
        View found = search(root, words);
        if (found == null) throw new AssertionError("not on screen: " + words + " in " + all(root));
        return found;
    }

    private static View search(View view, String words) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        if (view instanceof TextView text && text.getText().toString().startsWith(words)
                || description != null && description.toString().startsWith(words)) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), words);
                if (found != null) return found;
            }
        return null;
    }

    static void tap(Activity activity, View root, String words) {
        View view = find(root, words);
        if (!view.performClick()) throw new AssertionError("not clickable: " + words);
        settle(activity);
    }

    /** Types into the field whose content description names it. */
    static void type(View root, String field, String value) {
        ((EditText) find(root, field)).setText(value);
    }
}
