/*
 * Shows colour swatches in a GridLayout inside an AlertDialog, built from the arguments that
 * newInstance stores, so they survive the fragment being recreated. Each ColorPickerSwatch reports
 * its tap to this dialog. The dialog forwards the colour to the listener given to
 * setOnColorSelectedListener and then dismisses itself.
 */
package com.alrivel.colorpick;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.GridLayout;

/**
 * A grid of colour swatches with the selected one marked; a tap reports the colour and closes.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    private static final String KEY_TITLE = "title";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    /**
     * Not kept in the arguments, so it is lost when the fragment is recreated and must be set
     * again.
     */
    private ColorPickerSwatch.OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        // The string title is null here, so the resource id stored under "title" supplies the
        // title in onCreateDialog.
        ColorPickerDialog dialog = newInstance(null, colors, selectedColor, columns, size, false);
        dialog.getArguments().putInt(KEY_TITLE, titleResId);
        return dialog;
    }

    public static ColorPickerDialog newInstance(String title, int[] colors, int selectedColor, int columns, int size,
                                                boolean showAlphaSlider) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        // The string title goes under the key "titles", apart from the int resource id under
        // "title", so one Bundle can hold both.
        args.putString(KEY_TITLE + "s", title);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selected = args.getInt(KEY_SELECTED);
        GridLayout grid = new GridLayout(getActivity());
        // A column count of zero or less becomes a single column.
        grid.setColumnCount(Math.max(1, args.getInt(KEY_COLUMNS)));
        float density = getResources().getDisplayMetrics().density;
        // Size 1 gives 64 dp swatches and any other value 48 dp; at density 2.0 that is 128 or 96
        // pixels.
        int side = (int) ((args.getInt(KEY_SIZE) == 1 ? 64 : 48) * density);
        int pad = (int) (16 * density);
        grid.setPadding(pad, pad, pad, pad);
        for (int color : colors) {
            // Every swatch whose colour equals selectedColor gets the ring, including duplicates.
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == selected, this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = side;
            lp.height = side;
            grid.addView(swatch, lp);
        }
        String title = args.getString(KEY_TITLE + "s");
        // A string title wins; otherwise a non-zero resource id is looked up, and with neither the
        // dialog has no title.
        if (title == null && args.getInt(KEY_TITLE) != 0) {
            title = getString(args.getInt(KEY_TITLE));
        }
        return new AlertDialog.Builder(getActivity()).setTitle(title).setView(grid).create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
        // Dismisses after forwarding the colour, even when no listener is set.
        dismiss();
    }
}
