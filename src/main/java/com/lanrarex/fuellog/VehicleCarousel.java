/*
 * Turns a horizontal scroll view into a pager of cards that always settles on one card; each card
 * is as wide as the viewport, with a fixed gap between cards. Touch release, fling, arrow keys and
 * accessibility scrolls all go through select. select asks onChange whether the switch is allowed,
 * moves screen-reader visibility to the new card and scrolls to it; a refused switch snaps back to
 * the active card. Layout direction is forced to left-to-right so scroll offsets map to card
 * indexes the same way in every locale.
 */
package com.lanrarex.fuellog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.function.IntPredicate;

final class VehicleCarousel extends HorizontalScrollView {
    private final LinearLayout cards;
    private final IntPredicate onChange;
    private final int gap;
    /**
     * Index of the settled card; it changes only when onChange accepts the switch.
     */
    private int active;
    /**
     * Width used for the last positioning scroll, kept to detect size changes.
     */
    private int laidOutWidth;
    /**
     * Scroll offset at touch-down, which fling uses to tell a real swipe from a tap.
     */
    private int downScroll;
    /**
     * Set when the framework turns a release into a fling, so onTouchEvent does not snap a second
     * time.
     */
    private boolean flung;

    VehicleCarousel(
            MainActivity app,
            int active,
            IntPredicate onChange) {
        super(app);
        this.active = active;
        this.onChange = onChange;
        gap = app.dp(10);
        cards = app.row();
        cards.setGravity(Gravity.TOP);
        addView(cards, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setHorizontalScrollBarEnabled(false);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setContentDescription("车辆油耗卡片");
        setFocusable(true);
    }

    void addCard(View card) {
        // The gap goes on the previous card's right margin, so the last card never has one.
        if (cards.getChildCount() > 0) {
            ((LinearLayout.LayoutParams) cards.getChildAt(cards.getChildCount() - 1)
                    .getLayoutParams()).rightMargin = gap;
        }
        // Non-active cards and their contents are hidden from accessibility; the index checked is
        // the one this card is about to get.
        card.setImportantForAccessibility(cards.getChildCount() == active
                ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Width starts at zero here; onMeasure sets the real width.
        cards.addView(card, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int pageWidth = MeasureSpec.getSize(widthSpec);
        for (int index = 0; index < cards.getChildCount(); index++) {
            // Every card is made exactly one viewport wide before the row is measured.
            cards.getChildAt(index).getLayoutParams().width = pageWidth;
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On the first layout or after a size change, the active card's offset changes, so the
        // view jumps there without animation.
        if (laidOutWidth != getWidth()) {
            laidOutWidth = getWidth();
            scrollTo(active * stride(), 0);
        }
    }

    void select(int position) {
        // Positions that are out of range or unchanged, and switches that onChange refuses, still
        // reach the scroll, which snaps back to the active card.
        if (position >= 0 && position < cards.getChildCount() && position != active) {
            if (onChange.test(position)) {
                cards.getChildAt(active).setImportantForAccessibility(
                        IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                active = position;
                cards.getChildAt(active).setImportantForAccessibility(
                        IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        }
        smoothScrollTo(active * stride(), 0);
    }

    // Distance between the left edges of neighbouring cards.
    private int stride() {
        // At least 1, so index division still works before the first layout.
        return Math.max(1, getWidth() + gap);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recorded here too, because a child may take the down event, and the gesture then
            // reaches onTouchEvent only after interception.
            downScroll = getScrollX();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downScroll = getScrollX();
        }
        // Cleared before the base handler runs, because it may call fling during an up event.
        flung = false;
        boolean handled = super.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP && !flung) {
            // Snaps to the nearest card. Example: stride 1090 and scroll offset 600 round to card
            // 1.
            select(Math.round(getScrollX() / (float) stride()));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture returns to the current card.
            select(active);
        }
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        flung = true;
        int nearest = Math.round(getScrollX() / (float) stride());
        // A short, fast swipe that ends nearer the active card still advances one card in the
        // fling's direction, provided it travelled at least one gap.
        if (nearest == active && Math.abs(getScrollX() - downScroll) >= gap)
            nearest += Integer.signum(velocityX);
        // Clamped to valid indexes, so flinging past either end stays on the edge card.
        int target = Math.max(0, Math.min(nearest, cards.getChildCount() - 1));
        select(target);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Arrow keys page one card at a time; at either end they fall through to default handling,
        // which can move focus.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && active > 0) {
                select(active - 1);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                    && active + 1 < cards.getChildCount()) {
                select(active + 1);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Screen-reader scrolling pages one card at a time, like the arrow keys.
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                && active + 1 < cards.getChildCount()) {
            select(active + 1);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && active > 0) {
            select(active - 1);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
