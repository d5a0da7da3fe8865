/*
 * Checks that KeyMapper takes key indexes from an INI asset named by the "keymap" parameter.
 * withKeymap writes a one-entry APK zip into a temporary folder, registers it with a new
 * AssetManager, and wraps the Robolectric application so that only getAssets changes. The test
 * then asks KeyMapper for a PIN key under master and session 3DES and expects the value from the
 * file's list.
 */
package com.alnolix.lar.bc.apos.pinpad;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The key map that an app's KEYMAP asset gives, named by the "keymap" parameter.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A context whose assets hold only the given key map file. */
    private Context withKeymap(String name, String text) throws Exception {
        // The entry goes under assets/ because that is where AssetManager.addAssetPath looks in an
        // APK; ISO-8859-1 writes one byte per character.
        File apk = folder.newFile("keymap.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Every other Context call passes through to the application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void listLeftOutOfTheFileKeepsTheOthersMapped() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // A semicolon separates the key slots of one list, and they are picked by key index from
        // 0, so index 1 of "12;14" gives 14.
        params.put("context", withKeymap("KEYMAP_TEST.INI", "MK_3DES_PIN=12;14\nMK_3DES_BLOCK=13\nDUKPT_3DES_PIN=20\n"));
        params.put("keymap", "KEYMAP_TEST.INI");
        KeyMapper km = new KeyMapper(params);
        // Key index 1 of the PIN list, not the default 5 + 2 x 1 + 0 = 7.
        assertEquals(14, km.key(1, KeyMapper.TYPE_PIN, KeyMapper.TDES_MKSK));
    }
}
