/*
 * A Preference that holds one int color: it shows it as a 48dp swatch in the row's widget frame
 * and lets the user change it through ColorPickerDialog. The constructor reads the palette, title,
 * column count and alpha-slider flag from XML. onSetInitialValue then loads the stored or default
 * color. onCreateView builds the swatch, and onClick opens the dialog with this object as
 * listener, so onColorSelected saves the choice and repaints the swatch. onColorSelected and
 * onRestoreInstanceState both paint swatchView, so they depend on onCreateView having run first;
 * SavedState carries the values only for non-persistent instances.
 */
package com.alrivel.colorpick;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class ColorPreference extends Preference implements
		ColorPickerSwatch.OnColorSelectedListener {
	/**
	 * Holds selectedColor, colors and columns across instance-state saves; it is only produced by
	 * onSaveInstanceState when the preference is not persistent.
	 */
	private static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
		int[] colors;
		int columns;
		int selectedColor;

		public SavedState(Parcel parcel) {
			super(parcel);
			// Reads fields in the same order writeToParcel writes them (color, palette, columns);
			// changing one order without the other would read columns as the color.
			selectedColor = parcel.readInt();
			colors = parcel.createIntArray();
			columns = parcel.readInt();
		}

		/**
		 * Wraps the parent's state; onSaveInstanceState fills the three fields after construction.
		 */
		public SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(selectedColor);
			dest.writeIntArray(colors);
			dest.writeInt(columns);
		}

		/**
		 * Lets the framework rebuild SavedState from a Parcel.
		 */
		static class SavedStateCreator implements Parcelable.Creator<SavedState> {
			@Override
			public final SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		}
	}

	/**
	 * Palette from cpColors; stays null when the attribute is absent, which onClick replaces with
	 * a five-color list.
	 */
	private int[] colors;
	private int columns;
	/**
	 * Current color, set from storage, the default, the dialog or restored state.
	 */
	private int selectedColor;
	private boolean showAlphaSlider;
	/**
	 * Created in onCreateView; null until the row's view has been built.
	 */
	private View swatchView;
	private String title;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ColorPreference, 0, 0);


		// The finally block recycles the TypedArray even if a resource lookup throws.
		try {
            int resourceId = typedArray.getResourceId(R.styleable.ColorPreference_cpColors, 0);
            if(resourceId != 0)
                colors = getContext().getResources().getIntArray(resourceId);
            // cpTitle may be a string resource reference or a literal string; if both are missing
            // the default picker title string is used.
            resourceId = typedArray.getResourceId(R.styleable.ColorPreference_cpTitle, 0);
            if(resourceId != 0)
            {
                title = getContext().getResources().getString(resourceId);
            } else
            {
                title = typedArray.getString(R.styleable.ColorPreference_cpTitle);
                if(title == null)
                    title = getContext().getResources().getString(R.string.color_picker_default_title);
            }
            // Defaults to 2 columns and no alpha slider when the attributes are not set.
            columns = typedArray.getInt(R.styleable.ColorPreference_cpColumns, 2);
            showAlphaSlider = typedArray.getBoolean(R.styleable.ColorPreference_cpShowAlphaSlider, false);
		} finally {
			typedArray.recycle();
		}
	}

	protected void onClick() {
		// A null or empty palette falls back to black, white, red, green and blue; the current
		// selection is passed so the dialog can mark it.
		ColorPickerDialog dialog = ColorPickerDialog
				.newInstance(
						title,
						colors != null && colors.length != 0 ? colors : new int[] { Color.BLACK,
								Color.WHITE, Color.RED, Color.GREEN, Color.BLUE },
						selectedColor, columns, 2, showAlphaSlider);
		dialog.setOnColorSelectedListener(this);
		// The cast requires the preference to be hosted in a FragmentActivity; any other context
		// throws ClassCastException.
		dialog
				.show(((FragmentActivity) getContext())
						.getSupportFragmentManager(), null);
	}

	/**
	 * Saves the color first, then repaints: on Lollipop and later the oval's paint is recolored in
	 * place and invalidate forces a redraw; older versions use a flat background.
	 */
	public void onColorSelected(int color) {
		persistInt(color);
		selectedColor = color;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ShapeDrawable swatch = (ShapeDrawable)swatchView.getBackground();
            swatch.getPaint().setColor(selectedColor);
            swatchView.invalidate();
        } else
        {
            swatchView.setBackgroundColor(selectedColor);
        }
	}

	protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        swatchView = new View(getContext());
        // 48dp becomes 96 px at density 2.0.
        int i = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48F, getContext().getResources().getDisplayMetrics());
        swatchView.setLayoutParams(new android.view.ViewGroup.LayoutParams(i, i));
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // Lollipop and later get a round swatch; older versions get a square filled with the
            // color.
            swatchView.setBackground(new ShapeDrawable(new OvalShape()));
            ((ShapeDrawable)swatchView.getBackground()).getPaint().setColor(selectedColor);
        } else
        {
            swatchView.setBackgroundColor(selectedColor);
        }
        ViewGroup viewgroup = (ViewGroup)view.findViewById(android.R.id.widget_frame);
        // The widget frame must be shown for the swatch to appear.
        viewgroup.setVisibility(View.VISIBLE);
        viewgroup.addView(swatchView);
        return view;
	}

	/**
	 * The XML default is read as an integer, falling back to Color.BLACK when it cannot be read.
	 */
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, Color.BLACK);
	}

	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState is unpacked; null or any other state goes straight to the
		// parent.
		if ((state == null) || (!state.getClass().equals(SavedState.class))) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		// The parent state is restored before this class's own fields.
		super.onRestoreInstanceState(myState.getSuperState());
		selectedColor = myState.selectedColor;
		colors = myState.colors;
		columns = myState.columns;
        // A new oval drawable is created here, not recolored, so the swatch is round after
        // restore.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            swatchView.setBackground(new ShapeDrawable(new OvalShape()));
            ((ShapeDrawable)swatchView.getBackground()).getPaint().setColor(selectedColor);
        } else
        {
            swatchView.setBackgroundColor(selectedColor);
        }
	}

	/**
	 * Persistent instances skip SavedState because onSetInitialValue reloads the color from
	 * preferences.
	 */
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			return superState;
		} else {
			SavedState myState = new SavedState(superState);
			myState.selectedColor = selectedColor;
			myState.colors = colors;
			myState.columns = columns;
			return myState;
		}
	}

	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// Restoring reads the stored int (black if none); otherwise the default is stored at once,
		// so defaultValue must be a non-null Integer or unboxing throws.
		if (restorePersistedValue) {
			selectedColor = getPersistedInt(Color.BLACK);
		} else {
			selectedColor = (Integer) defaultValue;
			persistInt(selectedColor);
		}
	}
}
