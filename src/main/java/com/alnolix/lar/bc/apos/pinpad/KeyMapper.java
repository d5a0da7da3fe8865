/*
 * Turns a logical key request (slot, PIN or data use, MKSK or DUKPT mode) into a physical pinpad
 * location and key index. The constructor reads a properties asset, KEYMAP.INI by default. Its
 * working-key entries set the three working-key indices, and each semicolon-separated list fills a
 * map from KeyInformation to KeyLocation, with the list position as the slot. If the asset is
 * missing or malformed, the map is dropped and fixed defaults are used. pinpad and key then read
 * the map, or compute defaults, and open the pinpad through DeviceHelper.
 */
package com.alnolix.lar.bc.apos.pinpad;

import android.content.Context;

import com.alnolix.lar.bc.apos.helper.DeviceHelper;
import com.brirara.apiservice.aidl.pinpad.UPinpad;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyMapper {

    public static final int TYPE_PIN = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_SECURE = 2;

    public static final int DES_MKSK = 0;
    public static final int DES_DUKPT = 2;
    public static final int TDES_MKSK = 1;
    public static final int TDES_DUKPT = 3;

    public static final int MANUFACTURE_MODE = 0;
    public static final int PRODUCT_MODE = 1;
    public static final int MAINTENANCE_MODE = 2;
    public static final int MOCKUP_MODE = 3;

    private static final int ENC_DES = -1;
    private static final int ENC_TDES = 0;

    private static final String KEYMAP_INI = "KEYMAP.INI";
    private static final int FIRST_MASTER_KEY = 5;
    private static final int DATA_SESSION_KEY = 4;
    private static final int PIN_SESSION_KEY = 3;

    private static final String WK_3DES_SECURE = "WK_3DES_SECURE";
    private static final String WK_3DES_BLOCK = "WK_3DES_BLOCK";
    private static final String WK_3DES_PIN = "WK_3DES_PIN";
    private static final String DUKPT_3DES_PIN = "DUKPT_3DES_PIN";
    private static final String DUKPT_3DES_BLOCK = "DUKPT_3DES_BLOCK";
    private static final String MK_3DES_PIN = "MK_3DES_PIN";
    private static final String MK_3DES_BLOCK = "MK_3DES_BLOCK";

    private static final Logger LOG = LoggerFactory.getLogger(KeyMapper.class);
    /**
     * Default region and KAP for entries that do not give their own; both become 0 in mockup mode.
     */
    private Integer mRegionId = 0;
    private Integer mKAPId = 0;

    class KeyLocation {
        int region, kap, id;

        /**
         * Parses "id[:kap[:region]]", e.g. "12:1:2" gives id 12, kap 1, region 2, and "12" gives
         * id 12 with the default kap and region; in mockup mode kap and region are always 0. A
         * non-numeric part throws NumberFormatException.
         */
        public KeyLocation(String s, int defaultRegion, int defaultKAP) {

            String st[] = s.split("\\:");
            if (st.length > 0) {
                id = Integer.parseInt(st[0]);
            }
            if (getMode() != MOCKUP_MODE) {
                if (st.length > 1) {
                    kap = Integer.parseInt(st[1]);
                } else {
                    kap = defaultKAP;
                }
                if (st.length > 2) {
                    region = Integer.parseInt(st[2]);
                } else {
                    region = defaultRegion;
                }
            } else {
                kap = 0;
                region = 0;
            }
        }

        public KeyLocation(int region, int kap, int id) {
            this.region = region;
            this.kap = kap;
            this.id = id;
        }

        @Override
        public String toString() {
            return "KeyLocation{" +
                    "region=" + region +
                    ", kap=" + kap +
                    ", id=" + id +
                    '}';
        }
    }

    /**
     * Working-key indices set from the asset, or from the fallback values when parsing fails; a
     * key absent from a valid file leaves its field at 0.
     */
    private int wkPIN;
    private int wkDATA;
    private int wkSECURE;

    /**
     * Map key: equals and hashCode use slot, type and mode together, so the same slot may hold
     * different entries for PIN and data, or for MKSK and DUKPT.
     */
    class KeyInformation {
        int slot, type, mode;

        public KeyInformation(int slot, int type, int mode) {
            this.slot = slot;
            this.type = type;
            this.mode = mode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            KeyInformation that = (KeyInformation) o;
            if (slot != that.slot)
                return false;
            if (type != that.type)
                return false;
            return mode == that.mode;
        }

        @Override
        public int hashCode() {
            int result = slot;
            result = 31 * result + type;
            result = 31 * result + mode;
            return result;
        }

        @Override
        public String toString() {
            return "KeyInformation{" +
                    "slot=" + slot +
                    ", type=" + type +
                    ", mode=" + mode +
                    '}';
        }
    }

    /**
     * Null means no usable key map; pinpad and key then fall back to computed locations.
     */
    private Map<KeyInformation, KeyLocation> mMap;

    public KeyMapper(Map<String, Object> parms) {

        // The values must be Integers if present, or the casts throw ClassCastException; missing
        // values default to 0.
        mRegionId = (Integer) parms.get("region");
        mKAPId = (Integer) parms.get("kap");
        if (mRegionId == null)
            mRegionId = 0;
        if (mKAPId == null)
            mKAPId = 0;
        if (getMode() == MOCKUP_MODE) {
            mRegionId = 0;
            mKAPId = 0;
        }

        // A Context is required to read the asset; without one the constructor throws before any
        // parsing.
        Context context = (Context) parms.get("context");
        if (context == null)
            throw new IllegalArgumentException();
        String s = (String) parms.get("keymap");
        String keymapFile = s == null ? KEYMAP_INI : s;

        try {
            mMap = new HashMap<>();
            processKeyMap(context, keymapFile);
        } catch (Exception e) {
            LOG.debug("Error Parsing KeyMap, using default mapping. ", e);
            mMap = null;

            wkPIN = PIN_SESSION_KEY;
            wkDATA = DATA_SESSION_KEY;
            wkSECURE = DES_MKSK;
        }
    }

    /**
     * Working keys are read first, then the four key lists; lists for DES (not 3DES) modes are
     * never loaded, so lookups in those modes miss the map.
     */
    private void processKeyMap(Context c, String keymapFile) throws IOException {

        Properties p = new Properties();
        try (InputStream in = c.getAssets().open(keymapFile)) {
            p.load(in);
        }

        String s = p.getProperty(WK_3DES_SECURE);
        if (s != null && !s.isEmpty())
            wkSECURE = Integer.parseInt(s);

        s = p.getProperty(WK_3DES_PIN);
        if (s != null && !s.isEmpty())
            wkPIN = Integer.parseInt(s);

        s = p.getProperty(WK_3DES_BLOCK);
        if (s != null && !s.isEmpty())
            wkDATA = Integer.parseInt(s);

        processKey(p.getProperty(MK_3DES_PIN), TYPE_PIN, TDES_MKSK);
        processKey(p.getProperty(MK_3DES_BLOCK), TYPE_DATA, TDES_MKSK);
        processKey(p.getProperty(DUKPT_3DES_PIN), TYPE_PIN, TDES_DUKPT);
        processKey(p.getProperty(DUKPT_3DES_BLOCK), TYPE_DATA, TDES_DUKPT);

    }

    /**
     * The index i is the slot, and empty entries are skipped but still use up their index, e.g.
     * "10;;14" maps slot 0 to id 10 and slot 2 to id 14, with slot 1 unmapped.
     */
    private void processKey(String s, int type, int mode) {

        if (s == null)
            return;
        String st[] = s.split("\\;");
        for (int i = 0; i < st.length; i++) {
            String k = st[i].trim();
            if (!k.isEmpty()) {
                mMap.put(new KeyInformation(i, type, mode), new KeyLocation(k, mRegionId, mKAPId));
            }
        }
    }

    // Mode: MKSK/DUKPT
    public UPinpad pinpad(int slot, int type, int mode) {
        // Without a map, every request opens the pinpad at the default region and KAP; with one,
        // an unmapped slot gives null.
        if (mMap == null)
            return DeviceHelper.me().getPinpad(mRegionId, mKAPId, modeToKS(mode));
        KeyLocation k = mMap.get(new KeyInformation(slot, type, mode));
        if (k == null)
            return null;
        return DeviceHelper.me().getPinpad(k.region, k.kap, modeToKS(mode));
    }

    // Mode: MKSK/DUKPT
    public int key(int slot, int type, int mode) {

        // Secure keys are stored under the data lists, so TYPE_SECURE is looked up as TYPE_DATA;
        // pinpad does not do this remapping.
        if (type == TYPE_SECURE)
            type = TYPE_DATA;

        if (mMap == null)
            return FIRST_MASTER_KEY + slot * 2 + type;
        KeyLocation k = mMap.get(new KeyInformation(slot, type, mode));
        if (k == null)
            return -1;
        return k.id;
    }

    // type: TYPE_PIN / TYPE_DATA / TYPE_SECURE
    public int workingKey(int type) {
        switch (type) {
            case KeyMapper.TYPE_DATA:
                return wkDATA;
            case KeyMapper.TYPE_PIN:
                return wkPIN;
            case KeyMapper.TYPE_SECURE:
                return wkSECURE;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Reads the ro.epay.mode system property by reflection because SystemProperties is not public
     * API; any failure, or an unset property, yields PRODUCT_MODE.
     */
    private int getMode() {
        try {
            Class<?> c = getClass().getClassLoader().loadClass("android.os.SystemProperties");
            Method method = c.getMethod("getInt", String.class, int.class);
            return (int) method.invoke(c, "ro.epay.mode", PRODUCT_MODE);
        } catch (Exception e) {
            LOG.error("KeyMapper.getMode(): " + e.getMessage() + "; returning 1 (PRODUCT_MODE)", e);
            return PRODUCT_MODE;
        }
    }

    // MKSK modes use key set 0, DUKPT modes key set 1
    private int modeToKS(int mode) {
        return mode == DES_MKSK || mode == TDES_MKSK ? 0 : 1;
    }
}
