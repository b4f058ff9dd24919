/*
 * The activity that hosts the floating calculator, handed to CalculatorView.setFloatingHost.
 */
package app.calc.controls;

public interface FloatingHost {
}
