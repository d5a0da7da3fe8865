/*
 * Lets the user edit the look of the PIN entry screen and sends the result out through
 * PinSkin.Builder. onCreate builds the Pinpad, starts a builder from stored preferences and opens
 * the pinpad on a worker thread. It then wires every seek bar, check box and spinner so each
 * change goes straight into the builder, and initViews shows the stored values. Nothing is sent or
 * saved until the builder is submitted, which initViews, submitSettings and resetSettings do. The
 * class also serves as the Pinpad's callback target, and its log overloads write each command's
 * return code to the system log.
 */
package com.alnolix.lar.pinskin;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements PinpadCallbacks {

    private Pinpad pinpad;
    private SeekBar sbDim, sbPinHeight, sbPinWidth;
    private CheckBox cbShowInput, cbHandleBackKey;
    private Spinner spSkinName, spPinGravity;
    private TextView tvPinHeight, tvPinWidth, tvDimAmount;
    /**
     * Holds the pending edits. Listeners write to it, submit() sends and stores them, and a reset
     * replaces it with a fresh builder.
     */
    private PinSkin.Builder pinSkin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (pinpad == null) {
            // The map passes the application context plus the region and kap values to
            // Pinpad.build, with this activity as the callbacks.
            Map<String, Object> params = new HashMap<>();
            params.put("context", getApplicationContext());
            params.put("region", 5);
            params.put("kap", 1);
            pinpad = Pinpad.build(params, this);
        }
        pinSkin = new PinSkin.Builder(getApplicationContext());
        // Opening starts before the views are wired and runs on its own thread, so it may finish
        // after onCreate returns.
        openPinpad();
        // Listeners must be attached before initViews, because setting a value there fires them
        // and they round it and write it back into the builder.
        setupViews();
        initViews();
    }

    @Override protected void onDestroy() {
        closePinpad();
        super.onDestroy();
    }

    private void setupViews() {
        sbDim = findViewById(R.id.dim_amount_seek_bar);
        sbPinHeight = findViewById(R.id.pin_height_seek_bar);
        sbPinWidth = findViewById(R.id.pin_width_seek_bar);
        tvPinHeight = findViewById(R.id.pin_height_value);
        tvPinWidth = findViewById(R.id.pin_width_value);
        tvDimAmount = findViewById(R.id.dim_amount_value);
        spPinGravity = findViewById(R.id.pin_position_spinner);
        spSkinName = findViewById(R.id.skin_name_spinner);
        cbShowInput = findViewById(R.id.show_input_check_box);
        cbHandleBackKey = findViewById(R.id.handle_back_check_box);

        setupSeekBars();
        setupCheckBoxes();
        setupSpinners();
    }

    private void initViews() {
        // submit() here also broadcasts and saves the stored values, so every onCreate and reset
        // resends the current skin.
        PinSkin skin = pinSkin.submit();

        sbDim.setProgress(skin.dimAmount);

        // A stored width of -1 is shown as the full seek bar. The width listener then puts the
        // display width, rounded down to ten, into the builder, so a 1085 pixel display gives
        // 1080. That value, not -1, goes out on the next submit.
        if (skin.pinWidth == -1) {sbPinWidth.setProgress(sbPinWidth.getMax());}
        else {sbPinWidth.setProgress(skin.pinWidth);}

        if (skin.pinHeight == -1) {sbPinHeight.setProgress(sbPinHeight.getMax());}
        else {sbPinHeight.setProgress(skin.pinHeight);}

        cbShowInput.setChecked(skin.isInputShown);

        cbHandleBackKey.setChecked(skin.isBackKeyHandled);

        // The stored skin name is matched by equals against the names the adapter was filled with.
        spSkinName.setSelection(((ArrayAdapter<String>) spSkinName.getAdapter()).getPosition(skin.skinName));

        // The stored gravity int is turned back into its label first, and a value outside the five
        // labels shows as Bottom.
        spPinGravity.setSelection(((ArrayAdapter<String>)spPinGravity.getAdapter()).getPosition(getSelectedGravity(skin.pinGravity)));

    }

    private void setupSpinners() {
        final ArrayAdapter<String> skinsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        skinsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Entries are the skin names SkinManager finds at this moment, so with none installed the
        // spinner is empty.
        skinsAdapter.addAll(SkinManager.getInstalledSkins(this));
        spSkinName.setAdapter(skinsAdapter);
        final ArrayAdapter<String> gravitiesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        gravitiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // HashMap key order sets the order of the gravity entries, not the order in which they
        // were put.
        gravitiesAdapter.addAll(getGravities().keySet());
        spPinGravity.setAdapter(gravitiesAdapter);

        spSkinName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The chosen name goes into the builder only and is sent on the next submit.
                pinSkin.setSkinName(skinsAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spPinGravity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The label is mapped back to its Gravity constant through a newly built map.
                pinSkin.setPinGravity(getGravities().get(gravitiesAdapter.getItem(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps each label to its Gravity constant and builds a new map on every call.
     */
    private HashMap<String, Integer> getGravities() {
        HashMap<String, Integer> gravities = new HashMap<>();
        gravities.put("Bottom", Gravity.BOTTOM);
        gravities.put("Top", Gravity.TOP);
        gravities.put("Left", Gravity.LEFT);
        gravities.put("Right", Gravity.RIGHT);
        gravities.put("Center", Gravity.CENTER);

        return gravities;
    }

    /**
     * Reverse lookup over the label map. Integer compared with int unboxes, so the values compare
     * by number.
     */
    private String getSelectedGravity(int gravity) {
        for (Map.Entry<String, Integer> e : getGravities().entrySet()) {
            if (e.getValue() == gravity) {
                return e.getKey();
            }
        }

        return "Bottom";
    }

    private void setupSeekBars() {
        // Seek bar ranges come from the default display size in pixels, so height and width can go
        // up to the full screen.
        Display d = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int displayWidth = size.x;
        int displayHeight = size.y;
        sbPinHeight.setMax(displayHeight);
        sbPinWidth.setMax(displayWidth);
        sbDim.setMax(100);
        sbPinHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds down to a multiple of ten, so 437 becomes 430. Setting 430 back fires
                // this listener once more, where the value is already round, so the recursion
                // stops there.
                progress = progress / 10 * 10;
                seekBar.setProgress(progress);
                pinSkin.setPinHeight(progress);
                tvPinHeight.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbPinWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rounding to tens as the height bar, applied to the width.
                progress = progress / 10 * 10;
                seekBar.setProgress(progress);
                pinSkin.setPinWidth(progress);
                tvPinWidth.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbDim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dim steps by five within 0 to 100, so 37 becomes 35.
                progress = progress / 5 * 5;
                seekBar.setProgress(progress);
                pinSkin.setDimAmount(progress);
                tvDimAmount.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setupCheckBoxes() {
        cbShowInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Changes, including setChecked calls from initViews that flip the state, go
                // straight into the builder.
                pinSkin.setInputVisible(isChecked);
            }
        });

        cbHandleBackKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                pinSkin.setBackKeyHandled(isChecked);
            }
        });
    }

    public void submitSettings(View view) {
        // Sends and stores the builder's current values; the returned snapshot is dropped.
        pinSkin.submit();
    }

    /**
     * Clears the stored values, then shows and submits the defaults as onCreate does.
     */
    public void resetSettings(View view) {
        // The new builder must be made after clearing so that it reads the default values.
        PinSkin.SkinPreferences.clear(getApplicationContext());
        pinSkin = new PinSkin.Builder(getApplicationContext());
        initViews();
    }

    private void openPinpad() {
        // pinpad.open() runs off the main thread, and its return code is logged from that worker
        // thread.
        Thread pinpadOpenThread = new Thread(() -> {
            log("OPN", pinpad.open());
        });
        pinpadOpenThread.start();
    }

    public void closePinpad() {
        // Closing is skipped when no Pinpad object is held.
        if (pinpad != null) {
            log("CLO", pinpad.close());
        }
    }

    /**
     * A null output is logged as the text "null".
     */
    public int log(String cmd, int rc, String output) {
        // Returns rc unchanged, so a call can wrap a command and still pass its code on.
        Log.i("SKIN_APP", cmd + "(" + rc + ") - " + output);
        return rc;
    }

    public int log(String cmd, int rc) {
        return log(cmd, rc, null);
    }

    public int log(PinpadOutput output) {
        return log(output.getCommand(), output.getResultCode(), output.getOutput());
    }

    public void showPin(View view) {
        // Two entries are logged: the code getPIN returns at once, under GPN, and later the full
        // output through the handler when the result arrives.
        log("GPN", pinpad.getPIN("101FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF161234567890123456   10412ENTRE COM O PIN:                ", new PinpadOutputHandler() {
            @Override public void onPinpadResult(PinpadOutput result) {
                log(result);
            }
        }));
    }

    /**
     * The callback methods do nothing, and onShowMessage and onShowPinEntry answer 0.
     */
    @Override
    public void onAbort() {

    }

    @Override
    public void onShowMenu(int id, String title, String[] options, MenuResult uiHandler) {

    }

    @Override
    public int onShowMessage(int index, String message) {
        return 0;
    }

    @Override
    public int onShowPinEntry(String pan, long amount, int retTry) {
        return 0;
    }
}
