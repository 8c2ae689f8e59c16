/*
 * A dialog for choosing a color, combining a color wheel with an SVBar, a saturation bar, a value
 * bar and three text boxes for red, green and blue. Changes on the wheel reach onColorChanged,
 * which rewrites the three boxes. A box losing focus runs SetupColors, which pushes the typed
 * values back to the wheel. setCurrentValue sets the starting color, and OK and Cancel both report
 * through the optional done listener and then dismiss the dialog.
 */
package com.garnofen.android.handbase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class ColorPickerDialog extends Dialog implements ColorPicker.OnColorChangedListener, View.OnClickListener {

    Context parentContext;

    Button okButton, cancelButton;

    /**
     * May stay null; onClick checks it before each call.
     */
    private OnDoneButtonListener onDonePressListener;

    public ColorPickerDialog(Context context) {
        super(context);

        parentContext = context;
        onDonePressListener = null;

        setContentView(R.layout.colorpicker);

        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);
        SVBar svBar = (SVBar) findViewById(R.id.svbar);
        SaturationBar saturationBar = (SaturationBar) findViewById(R.id.saturationbar);
        ValueBar valueBar = (ValueBar) findViewById(R.id.valuebar);

        // Attaching the bars links them to the picker, so moving a bar changes the picker's color.
        picker.addSVBar(svBar);
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);

        picker.setOnColorChangedListener(this);

        EditText redval = (EditText) findViewById(R.id.redvalue);

        // Values are read only when the box loses focus, not on each keystroke, so a half-typed
        // number is not applied while typing.
        redval.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    SetupColors();
                }
            }
        });

        EditText greenval = (EditText) findViewById(R.id.greenvalue);

        greenval.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    SetupColors();
                }
            }
        });

        EditText blueval = (EditText) findViewById(R.id.bluevalue);

        blueval.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    SetupColors();
                }
            }
        });


        okButton = (Button) findViewById(R.id.btnOK);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * action is 0 for OK, with the chosen color, and 1 for Cancel, with color 0.
     */
    public interface OnDoneButtonListener {
        public abstract void donepress(int color, int action);
    }

    public void setDoneListener(OnDoneButtonListener onDonePressListenerIn) {
        onDonePressListener = onDonePressListenerIn;
    }

    /**
     * Replaces only the red channel, keeping green and blue from the picker and forcing alpha to
     * 255. Example: a picker at (10, 20, 30) and redval 200 gives (200, 20, 30).
     */
    public void updateRedVal(int redval) {
        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);

        int colorvalue = picker.getColor();
        int blueval = Color.blue(colorvalue);
        int greenval = Color.green(colorvalue);
        picker.setColor(Color.argb(255, redval, greenval, blueval));

    }

    /**
     * Same as updateRedVal, but for the green channel.
     */
    public void updateGreenVal(int greenval) {
        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);

        int colorvalue = picker.getColor();
        int blueval = Color.blue(colorvalue);
        int redval = Color.red(colorvalue);
        picker.setColor(Color.argb(255, redval, greenval, blueval));

    }


    /**
     * Same as updateRedVal, but for the blue channel.
     */
    public void updateBlueVal(int blueval) {
        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);

        int colorvalue = picker.getColor();
        int redval = Color.red(colorvalue);
        int greenval = Color.green(colorvalue);
        picker.setColor(Color.argb(255, redval, greenval, blueval));

    }

    /**
     * Reads all three fields. If any one is empty, not a number or outside 0-255, the picker is
     * left unchanged.
     */
    public void SetupColors() {
        EditText redval = (EditText) findViewById(R.id.redvalue);
        EditText greenval = (EditText) findViewById(R.id.greenvalue);
        EditText blueval = (EditText) findViewById(R.id.bluevalue);
        int bluevalue;
        int redvalue;
        int greenvalue;
        // Ignore fields that are empty or not numeric
        try {
            bluevalue = Integer.parseInt(blueval.getText().toString());
            redvalue = Integer.parseInt(redval.getText().toString());
            greenvalue = Integer.parseInt(greenval.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        if (redvalue < 0 || redvalue > 255 || greenvalue < 0 || greenvalue > 255 || bluevalue < 0 || bluevalue > 255)
            return;

        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);

        picker.setColor(Color.argb(255, redvalue, greenvalue, bluevalue));
    }

    /**
     * Sets both the current color and the old center color to the given value, so the picker
     * starts with them equal. onColorChanged is then called directly to fill the three boxes.
     */
    public void setCurrentValue(int currentvalue) {
        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);

        picker.setColor(currentvalue);
        picker.setOldCenterColor(currentvalue);

        onColorChanged(currentvalue);


    }


    @Override
    public void onColorChanged(int color) {
        EditText redval = (EditText) findViewById(R.id.redvalue);
        EditText greenval = (EditText) findViewById(R.id.greenvalue);
        EditText blueval = (EditText) findViewById(R.id.bluevalue);
        Integer redvalue = Color.red(color);
        String redstring = redvalue.toString();
        redval.setText(redstring);
        Integer bluevalue = Color.blue(color);
        String bluestring = bluevalue.toString();
        blueval.setText(bluestring);
        Integer greenvalue = Color.green(color);
        String greenstring = greenvalue.toString();
        greenval.setText(greenstring);
    }

    @Override
    public void onClick(View v) {

        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);
        // Read before checking which button was pressed, so OK reports the picker's color at the
        // moment of the click.
        int newvalue = picker.getColor();
        if (v == okButton) {
            if (onDonePressListener != null) {
                onDonePressListener.donepress(newvalue, 0);
            }
            dismiss();
        }
        else if (v == cancelButton) {
            if (onDonePressListener != null) {
                // Cancel reports color 0 with action 1, so listeners must check action before
                // using color.
                onDonePressListener.donepress(0, 1);
            }
            dismiss();
        }
    }


}
