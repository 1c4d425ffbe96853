/*
 * Checks that the activity loads the asset page with the bridge attached and that the asset
 * exists. It also checks that a fresh start lists no recordings and that a path-like record id is
 * refused.
 */
package ru.ixberel.lab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class AppTest extends BridgeTest {
    @Test
    public void opensThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
        activity.getAssets().open("index.html").close();
        assertEquals("[]", call("list", "{}").getJSONArray("result").toString());
        assertEquals("Неверный идентификатор записи", answer("read", "{\"id\":\"../x\"}"));
    }
}
