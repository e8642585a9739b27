package com.lanrarex.fuellog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // A row's texts are not clickable themselves: the tap reaches the row that holds them.
        while (!view.performClick()) {
            if (!(view.getParent() instanceof View parent)) throw new AssertionError("not clickable: " + words);
            view = parent;
        }
        settle(activity);
    }

    /** Types into the field whose content description names it. */
    static void type(View root, String field, String value) {
        EditText input = field(root, field);
        if (input == null) throw new AssertionError("no field " + field + " in " + all(root));
        input.setText(value);
    }

    private static EditText field(View view, String name) {
        if (view instanceof EditText input && name.contentEquals(String.valueOf(input.getContentDescription())))
            return input;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    /** Every view of the given type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) result.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) result.addAll(views(group.getChildAt(i), type));
        return result;
    }

    /** Fills the entry editor from the ＋ button and saves; blank amounts stay empty. Returns the editor. */
    static View addEntry(MainActivity app, String odometer, String fill, String litres, String price, String paid) {
        tap(app, screen(app), "添加加油记录");
        View editor = dialog();
        type(editor, "仪表总里程", odometer);
        if (fill != null) find(editor, fill).performClick();
        type(editor, "加油量", litres);
        type(editor, "单价", price);
        type(editor, "实付金额", paid);
        tap(app, editor, "保存记录");
        return editor;
    }

    /** Presses a button of the latest AlertDialog. */
    static void press(Activity activity, int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle(activity);
    }

    /** On the 管理 tab, opens 导出与备份, chooses an item and answers the picker with the file, as the system would. */
    static void pick(MainActivity app, int item, File file) {
        answerPicker(app, item, file);
        settle(app);
    }

    /** As pick, without waiting for the disk job that the answer starts. */
    static void answerPicker(MainActivity app, int item, File file) {
        tap(app, screen(app), "导出与备份");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        var started = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
