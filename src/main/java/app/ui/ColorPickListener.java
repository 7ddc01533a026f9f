/*
 * Stores a colour picked in the grid on its ColorPreference: it sets the field, persists it,
 * updates the swatch and then closes the preference's dialog.
 */
package app.ui;

final class ColorPickListener implements ColorGridView.OnColorSelectedListener {
    private ColorPreference preference;

    ColorPickListener(ColorPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onColorSelected(int color) {
        this.preference.color = color;
        this.preference.persistInt(this.preference.color);
        this.preference.colorSwatch.setColor(this.preference.color);
        this.preference.getDialog().dismiss();
    }
}
