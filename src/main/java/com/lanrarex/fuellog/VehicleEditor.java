/*
 * Builds and runs the add-or-edit vehicle dialog: brand and model spinners, optional custom-text
 * fields, a maintenance interval and an optional name, prefilled from a given vehicle. The
 * constructor lays out the views, then initialize selects the stored values, and updateModels
 * rebuilds the model list whenever the brand changes. displayedBrand and displayedModel hold what
 * the spinners were last set to, so the selection listeners can skip events that repeat the
 * current value. show opens the dialog; save validates the form, builds a FuelStore.Vehicle and
 * passes it to MainActivity.saveVehicle, keeping the dialog locked until a callback runs.
 */
package com.lanrarex.fuellog;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class VehicleEditor {
    private static final String CUSTOM = "手动填写";
    /**
     * Index 0 is a placeholder and the last entry is CUSTOM. initialize and save rely on those
     * positions, so any new brand must go between them, and the subList(1, 3) in initialize must
     * grow with it.
     */
    private static final List<String> BRANDS = Arrays.asList("请选择品牌", "本田", "丰田", CUSTOM);

    private final MainActivity app;
    private final FuelStore.Vehicle vehicle;
    private final LinearLayout form;
    private final Spinner brand;
    private final Spinner model;
    private final EditText customBrand;
    private final EditText customModel;
    private final LinearLayout brandField;
    private final LinearLayout modelField;
    private final EditText interval;
    private final EditText name;
    private final TextView error;
    /**
     * Both are set before the spinners are, so the listeners ignore the selection events that
     * follow programmatic setSelection calls.
     */
    private String displayedBrand;
    private String displayedModel;

    VehicleEditor(MainActivity app, FuelStore.Vehicle vehicle) {
        this.app = app;
        this.vehicle = vehicle;
        // Fields are stacked in the order addField is called below.
        form = app.column();
        form.setPadding(app.dp(22), app.dp(10), app.dp(22), app.dp(16));
        brand = addSpinner("品牌");
        customBrand = input("例如 本田", 30, false);
        brandField = addField("自定义品牌", customBrand);
        model = addSpinner("型号");
        customModel = input("例如 CGX150", 30, false);
        modelField = addField("自定义型号", customModel);
        interval = input("km", 18, true);
        addField("保养间隔（km）", interval);
        name = input("默认使用品牌和型号", 61, false);
        addField("车辆名称（选填）", name);
        error = app.label("", 14, app.danger, true);
        // The polite live region lets screen readers announce validation messages when they
        // appear.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        app.append(form, error, 8);
        // Runs last because it fills views that must already exist.
        initialize();
    }

    private void initialize() {
        setOptions(brand, BRANDS);
        // With no vehicle, the empty strings select the placeholders.
        String currentBrand = vehicle == null ? "" : vehicle.brand();
        String currentModel = vehicle == null ? "" : vehicle.model();
        // Known brands sit between the placeholder and the custom entry; anything else is custom.
        int brandIndex = currentBrand.isEmpty() ? 0 : BRANDS.subList(1, 3).indexOf(currentBrand) + 1;
        // A stored brand that is not listed gives indexOf -1, plus 1 = 0, and is moved to the
        // custom index 3, with its text placed in customBrand.
        if (!currentBrand.isEmpty() && brandIndex == 0) brandIndex = BRANDS.size() - 1;
        brand.setSelection(brandIndex);
        customBrand.setText(brandIndex == BRANDS.size() - 1 ? currentBrand : "");
        updateModels(BRANDS.get(brandIndex), currentModel);
        if (vehicle != null && vehicle.maintenanceKm() > 0) {
            interval.setText(Long.toString(vehicle.maintenanceKm()));
        }
        // A name equal to the default "brand model" is left blank so that save regenerates it from
        // the current brand and model.
        if (vehicle != null && !vehicle.name().equals(currentBrand + " " + currentModel)) {
            name.setText(vehicle.name());
        }
        onSelection(brand, () -> {
            // A real brand change clears the custom brand and the interval, then reloads the
            // models with nothing preselected.
            String selected = (String) brand.getSelectedItem();
            if (selected.equals(displayedBrand)) return;
            customBrand.setText("");
            interval.setText("");
            updateModels(selected, "");
        });
        onSelection(model, () -> {
            String selected = (String) model.getSelectedItem();
            if (selected.equals(displayedModel)) return;
            // Presets the interval for the two listed models, and clears it for the placeholder or
            // custom entry.
            displayedModel = selected;
            modelField.setVisibility(CUSTOM.equals(selected) ? View.VISIBLE : View.GONE);
            if ("本田".equals(displayedBrand) && "CGX150".equals(selected)) {
                interval.setText("3000");
            } else if ("丰田".equals(displayedBrand) && "凯美瑞".equals(selected)) {
                interval.setText("10000");
            } else {
                interval.setText("");
            }
        });
    }

    private void updateModels(String selectedBrand, String currentModel) {
        displayedBrand = selectedBrand;
        // Every list starts with the placeholder and ends with CUSTOM, which is what the index
        // logic below expects.
        List<String> models = switch (selectedBrand) {
            case "本田" -> Arrays.asList("请选择型号", "CGX150", CUSTOM);
            case "丰田" -> Arrays.asList("请选择型号", "凯美瑞", CUSTOM);
            default -> Arrays.asList("请选择型号", CUSTOM);
        };
        int modelIndex = models.indexOf(currentModel);
        // If the model is not listed, an empty model under a non-custom brand selects the
        // placeholder; anything else selects CUSTOM. For example, stored model "Y" under a listed
        // brand gives CUSTOM with "Y" in customModel. With the custom brand and an empty model,
        // the default list gives index 1, which is CUSTOM.
        if (modelIndex < 0) {
            modelIndex = currentModel.isEmpty() && !CUSTOM.equals(selectedBrand)
                    ? 0 : models.size() - 1;
        }
        // Set before setSelection so the model listener returns early and does not wipe the
        // interval loaded by initialize.
        displayedModel = models.get(modelIndex);
        setOptions(model, models);
        // The model spinner stays disabled while the brand placeholder is selected.
        model.setEnabled(brand.getSelectedItemPosition() != 0);
        model.setSelection(modelIndex);
        brandField.setVisibility(CUSTOM.equals(selectedBrand) ? View.VISIBLE : View.GONE);
        modelField.setVisibility(CUSTOM.equals(displayedModel) ? View.VISIBLE : View.GONE);
        // The text is kept only when CUSTOM is chosen. For example, "CGX150" under its own brand
        // finds index 1, not the last index, so the field is cleared.
        customModel.setText(modelIndex == models.size() - 1 ? currentModel : "");
    }

    private void onSelection(Spinner spinner, Runnable action) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs for every selection, whatever its position; the action reads the selected item
            // itself.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { action.run(); }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void setOptions(Spinner spinner, List<String> options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private Spinner addSpinner(String label) {
        Spinner spinner = new Spinner(app);
        spinner.setMinimumHeight(app.dp(48));
        addField(label, spinner);
        return spinner;
    }

    private EditText input(String hint, int length, boolean number) {
        EditText input = new EditText(app);
        input.setSingleLine(true);
        input.setTextColor(app.ink);
        input.setHintTextColor(app.muted);
        input.setTextSize(16);
        input.setHint(hint);
        input.setInputType(number
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The interval's 18-digit cap keeps the largest value, 999999999999999999, below
        // Long.MAX_VALUE, so parseLong cannot overflow.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        return input;
    }

    private LinearLayout addField(String label, View field) {
        LinearLayout item = app.column();
        TextView title = app.label(label, 14, app.ink, true);
        // A generated id lets setLabelFor tie the title to its field for accessibility.
        field.setId(View.generateViewId());
        title.setLabelFor(field.getId());
        item.addView(title);
        app.append(item, field, 2);
        // The first field gets no top gap.
        app.append(form, item, form.getChildCount() == 0 ? 0 : 7);
        return item;
    }

    void show() {
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(vehicle == null ? "添加车辆" : "编辑车辆")
                .setView(app.scroller(form))
                .setNegativeButton("取消", null)
                .setPositiveButton("保存车辆", null).create();
        // The button exists only after show. Replacing its click listener here stops the default
        // auto-dismiss, so the dialog stays open when validation fails.
        dialog.setOnShowListener(unused -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(view -> save(dialog, save));
        });
        dialog.show();
    }

    private void save(AlertDialog dialog, Button save) {
        String brandName = (String) brand.getSelectedItem();
        String modelName = (String) model.getSelectedItem();
        if (CUSTOM.equals(brandName)) brandName = value(customBrand);
        if (CUSTOM.equals(modelName)) modelName = value(customModel);
        // Position 0 is the placeholder. The empty checks catch CUSTOM chosen with blank text.
        if (brand.getSelectedItemPosition() <= 0
                || model.getSelectedItemPosition() <= 0
                || brandName.isEmpty() || modelName.isEmpty()) {
            showError("请输入车辆品牌和型号。");
            return;
        }
        final long maintenanceKm;
        try {
            maintenanceKm = Long.parseLong(value(interval));
            // Zero and negatives share the parse-error path, as do empty or non-numeric text.
            if (maintenanceKm <= 0) throw new NumberFormatException();
        } catch (NumberFormatException error) {
            showError("请输入大于 0 的整数保养间隔。");
            return;
        }
        String vehicleName = value(name);
        if (vehicleName.isEmpty()) vehicleName = brandName + " " + modelName;
        // Editing keeps the existing id; a new vehicle gets a random UUID.
        String id = vehicle == null ? UUID.randomUUID().toString() : vehicle.id();
        FuelStore.Vehicle saved = new FuelStore.Vehicle(
                id, vehicleName, brandName, modelName, maintenanceKm);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        error.setVisibility(View.GONE);
        // Buttons and back-dismissal are locked while saveVehicle runs. Its first callback
        // dismisses the dialog, and the second unlocks it for another try.
        save.setEnabled(false);
        cancel.setEnabled(false);
        dialog.setCancelable(false);
        app.saveVehicle(saved, vehicle != null, dialog::dismiss, () -> {
            save.setEnabled(true);
            cancel.setEnabled(true);
            dialog.setCancelable(true);
        });
    }

    private static String value(EditText input) {
        // Trimming makes whitespace-only input count as empty.
        return input.getText().toString().trim();
    }

    private void showError(String text) {
        error.setText(text);
        error.setVisibility(View.VISIBLE);
        // Asks the scroll container to bring the message into view, since the form can be taller
        // than the dialog.
        error.requestRectangleOnScreen(new Rect(0, 0, error.getWidth(), error.getHeight()));
    }
}
