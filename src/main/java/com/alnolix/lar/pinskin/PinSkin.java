/*
 * Holds one PIN skin setting, sends it out as a broadcast and keeps it in the app's default shared
 * preferences. The builder starts from the stored values and is changed through chained setters.
 * On submit it broadcasts all seven values under the key constants, writes them back to
 * preferences and returns a PinSkin copying them. The same string constants serve as intent extra
 * names and as preference keys.
 */
package com.alnolix.lar.pinskin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;

public class PinSkin {
    /**
     * Each key names both an intent extra and a preference entry, so renaming one changes both
     * what the broadcast carries and where stored values are found.
     */
    public static String PIN_WIDTH = "skb_width";
    public static String PIN_HEIGHT = "skb_height";
    public static String DIM_AMOUNT = "dim_amount";
    public static String GRAVITY = "gravity";
    public static String SKIN_NAME = "skin_name";
    public static String HANDLE_BACK_KEY = "handle_back_key";
    public static String SHOW_INPUT = "show_input";
    /**
     * Action of the broadcast sent by submit().
     */
    public static String SET_SKIN_ACTION = "com.landicorp.pinpad.pinentry.server.SET_SKIN";

    /**
     * Fields copy the builder at submit time, so later builder changes don't reach this object.
     */
    public String skinName;
    public int pinHeight;
    public int pinWidth;
    public int dimAmount;
    public int pinGravity;
    public boolean isBackKeyHandled;
    public boolean isInputShown;

    private PinSkin(Builder builder) {
        this.skinName = builder.skinName;
        this.pinHeight = builder.pinHeight;
        this.pinWidth = builder.pinWidth;
        this.dimAmount = builder.dimAmount;
        this.pinGravity = builder.pinGravity;
        this.isInputShown = builder.isInputShown;
        this.isBackKeyHandled = builder.isBackKeyHandled;
    }

    static class Builder {
        /**
         * Used for the broadcast as well as for every preference read and write.
         */
        private Context context;

        private String skinName;
        private int pinHeight;
        private int pinWidth;
        private int dimAmount;
        private int pinGravity;
        private boolean isBackKeyHandled;
        private boolean isInputShown;

        public Builder(Context context) {
            this.context = context;
            // Missing entries fall back to the defaults in SkinPreferences, such as a width of -1
            // and a dim of 30.
            skinName = SkinPreferences.getSkinName(context);
            pinHeight = SkinPreferences.getPinHeight(context);
            pinWidth = SkinPreferences.getPinWidth(context);
            dimAmount = SkinPreferences.getDimAmount(context);
            pinGravity = SkinPreferences.getPinGravity(context);
            isInputShown = SkinPreferences.getInputVisible(context);
            isBackKeyHandled = SkinPreferences.getBackKeyHandled(context);
        }

        public Builder setSkinName(String skinName) {
            this.skinName = skinName;
            return this;
        }

        public Builder setPinHeight(int pinHeight) {
            this.pinHeight = pinHeight;
            return this;
        }

        public Builder setPinWidth(int pinWidth) {
            this.pinWidth = pinWidth;
            return this;
        }

        public Builder setDimAmount(int dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        public Builder setPinGravity(int pinGravity) {
            this.pinGravity = pinGravity;
            return this;
        }

        public Builder setInputVisible(boolean isInputShown) {
            this.isInputShown = isInputShown;
            return this;
        }

        public Builder setBackKeyHandled(boolean isBackKeyHandled) {
            this.isBackKeyHandled = isBackKeyHandled;
            return this;
        }

        public PinSkin submit() {
            // The broadcast carries all seven values, whether or not they were changed since the
            // builder was made.
            Intent i = new Intent(PinSkin.SET_SKIN_ACTION);
            i.putExtra(PinSkin.SKIN_NAME, this.skinName);
            i.putExtra(PinSkin.GRAVITY, this.pinGravity);
            i.putExtra(PinSkin.PIN_WIDTH, this.pinWidth);
            i.putExtra(PinSkin.PIN_HEIGHT, this.pinHeight);
            i.putExtra(PinSkin.SHOW_INPUT, this.isInputShown);
            i.putExtra(PinSkin.HANDLE_BACK_KEY, this.isBackKeyHandled);
            i.putExtra(PinSkin.DIM_AMOUNT, this.dimAmount);
            context.sendBroadcast(i);

            // Storing happens after the broadcast, and each value is saved by its own edit and
            // apply.
            SkinPreferences.setBackKeyHandled(context, isBackKeyHandled);
            SkinPreferences.setInputVisible(context, isInputShown);
            SkinPreferences.setPinGravity(context, pinGravity);
            SkinPreferences.setPinWidth(context, pinWidth);
            SkinPreferences.setDimAmount(context, dimAmount);
            SkinPreferences.setPinHeight(context, pinHeight);
            SkinPreferences.setSkinName(context, skinName);

            // Snapshot of the values just sent and stored.
            return new PinSkin(this);
        }
    }

    static class SkinPreferences {

        /**
         * Shared by all setters and overwritten by each, so it only ever holds the last editor
         * used.
         */
        private static SharedPreferences.Editor editor;

        static SharedPreferences getSharedPreferences(Context context) {
            // Every read and write goes to the app's default preferences file.
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        public static void setPinHeight(Context context, int value) {
            editor = getSharedPreferences(context).edit();
            editor.putInt(PIN_HEIGHT, value);
            editor.apply();
        }

        public static int getPinHeight(Context context) {
            // Returns 600 until a height is stored.
            return getSharedPreferences(context).getInt(PIN_HEIGHT, 600);
        }

        public static void setPinWidth(Context context, int value) {
            editor = getSharedPreferences(context).edit();
            editor.putInt(PIN_WIDTH, value);
            editor.apply();
        }

        public static int getPinWidth(Context context) {
            // Returns -1 until a width is stored, and MainActivity shows -1 as the full seek bar.
            return getSharedPreferences(context).getInt(PIN_WIDTH, -1);
        }

        public static void setPinGravity(Context context, int value) {
            editor = getSharedPreferences(context).edit();
            editor.putInt(GRAVITY, value);
            editor.apply();
        }

        public static int getPinGravity(Context context) {
            // Returns Gravity.BOTTOM until a gravity is stored.
            return getSharedPreferences(context).getInt(GRAVITY, Gravity.BOTTOM);
        }

        public static void setSkinName(Context context, String value) {
            editor = getSharedPreferences(context).edit();
            editor.putString(SKIN_NAME, value);
            editor.apply();
        }

        public static String getSkinName(Context context) {
            // Returns LAR_LIGHT until a skin name is stored.
            return getSharedPreferences(context).getString(SKIN_NAME, "LAR_LIGHT");
        }

        public static void setDimAmount(Context context, int value) {
            editor = getSharedPreferences(context).edit();
            editor.putInt(DIM_AMOUNT, value);
            editor.apply();
        }

        public static int getDimAmount(Context context) {
            // Returns 30 until a dim amount is stored.
            return getSharedPreferences(context).getInt(DIM_AMOUNT, 30);
        }

        public static void setBackKeyHandled(Context context, boolean value) {
            editor = getSharedPreferences(context).edit();
            editor.putBoolean(HANDLE_BACK_KEY, value);
            editor.apply();
        }

        public static boolean getBackKeyHandled(Context context) {
            // Returns false until a value is stored.
            return getSharedPreferences(context).getBoolean(HANDLE_BACK_KEY, false);
        }

        public static void setInputVisible(Context context, boolean value) {
            editor = getSharedPreferences(context).edit();
            editor.putBoolean(SHOW_INPUT, value);
            editor.apply();
        }

        public static boolean getInputVisible(Context context) {
            // Returns false until a value is stored.
            return getSharedPreferences(context).getBoolean(SHOW_INPUT, false);
        }

        public static void clear(Context context) {
            editor = getSharedPreferences(context).edit();
            // clear() removes every entry in the default preferences file, not only the skin keys,
            // and each getter then returns its default.
            editor.clear();
            editor.apply();
        }
    }
}
