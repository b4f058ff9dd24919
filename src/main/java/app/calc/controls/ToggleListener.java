/*
 * The board's side of the calculator (LicenseStorage of kind 3: the activity and its calculator
 * button), kept by CalculatorView to mark the button and to write results on the page.
 */
package app.calc.controls;

public interface ToggleListener {
}
