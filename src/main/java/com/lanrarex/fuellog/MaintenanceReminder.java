/*
 * Builds a card that shows how far a vehicle is from its next maintenance, using the vehicle's
 * last maintenance odometer, its interval and the current odometer passed in. The constructor
 * computes the due and remaining distance once, then picks a summary text and colour from them. It
 * hands a progress value to the inner Timeline, which only paints it. The edit button opens a
 * dialog that checks both numbers and passes them to app.saveMaintenance, keeping the dialog
 * locked until one of its two callbacks runs.
 */
package com.lanrarex.fuellog;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.InsetDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 保养里程提醒：显示距下次保养的里程，并可编辑上次保养里程和保养间隔。 */
final class MaintenanceReminder extends LinearLayout {
  private final MainActivity app;
  private final FuelStore.Vehicle vehicle;

  MaintenanceReminder(MainActivity app, FuelStore.Vehicle vehicle, long currentKm) {
    super(app);
    this.app = app;
    this.vehicle = vehicle;
    setOrientation(VERTICAL);
    setBackground(app.panel(app.surface, 18, true));
    setPadding(app.dp(14), 0, app.dp(14), app.dp(12));
    Long lastKm = vehicle.lastMaintenanceKm();
    // A reminder counts as set only with a positive interval whose sum with lastKm fits in a long.
    // For example, last 5000 and interval 10000 give due 15000.
    boolean configured = lastKm != null && vehicle.maintenanceKm() > 0
        && vehicle.maintenanceKm() <= Long.MAX_VALUE - lastKm;
    LinearLayout header = app.row();
    header.addView(app.label("保养提醒", 16, app.ink, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    Button edit = app.button(configured ? "编辑" : "设置", false, this::edit);
    edit.setContentDescription("设置保养提醒");
    edit.setBackground(new InsetDrawable(app.clickBackground(app.soft, 99, false),
        0, app.dp(9), 0, app.dp(9)));
    edit.setPadding(app.dp(10), 0, app.dp(10), 0);
    header.addView(edit);
    addView(header);

    long due = configured ? lastKm + vehicle.maintenanceKm() : 0;
    // Taking the max with lastKm treats an odometer below the last maintenance as zero travel, so
    // remaining never exceeds the interval. For example, current 16200 gives remaining -1200,
    // shown as over by 1200.
    long remaining = configured ? due - Math.max(currentKm, lastKm) : 0;
    // Progress can only be shown once both the reminder and a current odometer reading exist.
    boolean tracking = configured && currentKm >= 0;
    // Remaining exactly 0 gets its own summary text below but still uses the danger colour.
    boolean overdue = configured && currentKm >= 0 && remaining <= 0;
    String summary = !configured ? "填写上次保养里程和间隔"
        : currentKm < 0 ? "等待总里程记录"
        : remaining == 0 ? "已到保养里程"
        : (overdue ? "已超 " : "还剩 ") + distance(Math.abs(remaining));
    addView(app.label(summary, 14, overdue ? app.danger : tracking ? app.accent : app.muted, tracking));

    // For example, last 5000, interval 10000 and current 10000 give 5000/10000 = 0.5. Overdue
    // values are capped at 1, and -1 tells Timeline to draw only the empty track.
    float progress = tracking ? Math.min(1,
        (float) (Math.max(currentKm, lastKm) - lastKm) / vehicle.maintenanceKm()) : -1;
    addView(new Timeline(progress, overdue ? app.danger : app.accent),
        new LayoutParams(LayoutParams.MATCH_PARENT, app.dp(23)));

    LinearLayout facts = app.row();
    facts.setGravity(Gravity.TOP);
    facts.addView(app.label("上次 " + (configured ? distance(lastKm) : "未设置"), 14, app.muted, false),
        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    TextView next = app.label("下次 " + (configured ? distance(due) : "待计算"), 14, app.ink, true);
    next.setGravity(Gravity.END);
    facts.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    addView(facts);
  }

  /**
   * A non-breaking space keeps the number and unit on one line.
   */
  private static String distance(long km) { return FuelLog.kilometers(km) + "\u00a0km"; }

  private void edit() {
    LinearLayout form = app.column();
    form.setPadding(app.dp(22), app.dp(10), app.dp(22), app.dp(12));
    EditText last = addInput(form, "上次保养里程（km）", vehicle.lastMaintenanceKm());
    EditText interval = addInput(form, "保养间隔（km）",
        vehicle.maintenanceKm() > 0 ? vehicle.maintenanceKm() : null);
    AlertDialog dialog = new AlertDialog.Builder(app)
        .setTitle("设置保养提醒").setView(app.scroller(form))
        .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
    // The positive button's listener is replaced after show because the builder's default handler
    // would dismiss the dialog before validation. This way invalid input leaves it open.
    dialog.setOnShowListener(shown -> {
      Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
      save.setOnClickListener(v -> {
        long lastValue = parse(last);
        // parse returns -1 for empty or non-numeric text, so such input fails this check.
        if (lastValue < 0 || lastValue > FuelLog.MAX_ODOMETER) {
          last.setError("请输入有效的总里程。");
          last.requestFocus();
          return;
        }
        long intervalValue = parse(interval);
        // This repeats the overflow guard used for configured, so a saved pair can always be
        // summed into a due value.
        if (intervalValue <= 0 || intervalValue > Long.MAX_VALUE - lastValue) {
          interval.setError("请输入大于 0 的整数保养间隔。");
          interval.requestFocus();
          return;
        }
        // Locking both buttons and back-cancel stops a second submission while the save is
        // pending. The first callback dismisses the dialog, and the second unlocks it again.
        save.setEnabled(false);
        cancel.setEnabled(false);
        dialog.setCancelable(false);
        app.saveMaintenance(vehicle.id(), lastValue, intervalValue, dialog::dismiss,
            () -> {
              save.setEnabled(true);
              cancel.setEnabled(true);
              dialog.setCancelable(true);
            });
      });
    });
    dialog.show();
  }

  private EditText addInput(LinearLayout form, String name, Long value) {
    EditText input = new EditText(app);
    // A generated id is needed so setLabelFor can tie the label to this field for accessibility
    // services.
    input.setId(generateViewId());
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setText(value == null ? "" : Long.toString(value));
    TextView label = app.label(name, 14, app.ink, true);
    label.setLabelFor(input.getId());
    app.append(form, label, 8);
    form.addView(input);
    return input;
  }

  private static long parse(EditText input) {
    // Anything that does not parse, including numbers too large for a long, becomes the sentinel
    // -1.
    try { return Long.parseLong(input.getText().toString().trim()); }
    catch (NumberFormatException ignored) { return -1; }
  }

  /** 可读的里程进度轴：起点保养、进度值、终点保养一目了然。 */
  private final class Timeline extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float progress;
    private final int color;

    Timeline(float progress, int color) {
      super(app);
      this.progress = progress;
      this.color = color;
      // Hidden from accessibility because the summary label already states the same distance in
      // text.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
      // Both ends are inset by 6dp so the round caps and the largest 6dp marker are not clipped at
      // the edges.
      float left = app.dp(6), right = getWidth() - left, y = getHeight() / 2f;
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(app.dp(4));
      paint.setColor(app.stroke);
      canvas.drawLine(left, y, right, y, paint);
      paint.setColor(0xff63799d);
      canvas.drawCircle(left, y, app.dp(4), paint);
      canvas.drawCircle(right, y, app.dp(5), paint);
      // Painting a smaller surface-coloured circle over the end marker leaves a hollow ring for
      // the due point.
      paint.setColor(app.surface);
      canvas.drawCircle(right, y, app.dp(3), paint);
      if (progress < 0) return;
      float point = left + (right - left) * progress;
      paint.setColor(color);
      canvas.drawLine(left, y, point, y, paint);
      paint.setColor(app.surface);
      // A surface-coloured halo drawn before the coloured dot separates the progress point from
      // the line beneath it.
      canvas.drawCircle(point, y, app.dp(6), paint);
      paint.setColor(color);
      canvas.drawCircle(point, y, app.dp(4), paint);
    }
  }
}
