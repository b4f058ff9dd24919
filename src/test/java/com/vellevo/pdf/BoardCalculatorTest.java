/*
 * Drives the calculator overlay of MainActivity through its own key views. The toolbar button
 * shows it, and taps on keys found by item or by code evaluate an expression. The board key adds
 * the calculation to the open document as a text label, and a second toolbar click hides the
 * calculator again.
 */
package com.vellevo.pdf;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.calc.controls.LabelHolder;
import app.drawing.Shape;
import app.drawing.TextLabel;
import com.vellevo.calc.ui.CalculatorView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The calculator that MainActivity hosts: opened from the toolbar, keyed in, its result put on the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class BoardCalculatorTest extends BoardHarness {
    // Clicks the first key whose item is the given object itself or, when an Integer is given,
    // whose item code equals it; if no key matches, the test fails instead of going on without the
    // tap.
    static void tap(CalculatorView calc, Object key) {
        for (LabelHolder h : calc.keyViews) {
            if (h.item == key || key instanceof Integer && h.item.code == (Integer) key) {
                h.label.performClick();
                return;
            }
        }
        throw new AssertionError("no key " + key);
    }

    @Test
    public void evaluatesOnItsKeysAndWritesTheCalculationOnThePage() {
        MainActivity a = start();
        open(a, "Lesson.pdf", 1);
        a.findViewById(R.id.btn_calc).performClick();
        assertEquals(View.VISIBLE, a.calculator.getVisibility());
        for (int code : new int[]{41, 44, 42, 39, 43, 50}) tap(a.calculator, code);   // 1+2×3=
        assertEquals("7", a.calculator.display.result.summary);

        ArrayList<Shape> elements = MainActivity.currentDocument().elements;
        int before = elements.size();
        // The board key adds exactly one element, at the old end of the list, so index before
        // holds it.
        tap(a.calculator, CalculatorView.BOARD_KEY);
        assertEquals(before + 1, elements.size());
        assertEquals("1+2×3 = 7", ((TextLabel) elements.get(before)).text);

        a.findViewById(R.id.btn_calc).performClick();
        assertEquals(View.GONE, a.calculator.getVisibility());
    }
}
