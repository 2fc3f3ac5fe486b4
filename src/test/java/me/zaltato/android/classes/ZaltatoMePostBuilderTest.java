/*
 * Checks the JSON envelope ZaltatoMePostBuilder builds for batched service calls. Each addCall
 * becomes one entry of the calls array, in the order added, carrying its service name and a
 * parameters array. A call given null parameters has no parameters key at all.
 */
package me.zaltato.android.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZaltatoMePostBuilderTest {
    @Test
    public void batchEnvelopeHoldsEachCallInOrder() throws Exception {
        JSONObject json = new JSONObject(new ZaltatoMePostBuilder()
                .addCall("loginService", "loginByCredentials", new Object[]{"user@example.org", "secret"})
                .addCall("userInfo", "getMyProfile", null)
                .build());
        assertEquals(2, json.getJSONArray("calls").length());
        JSONObject first = json.getJSONArray("calls").getJSONObject(0);
        assertEquals("loginService", first.getString("service"));
        // Index 1 holds the second argument, so the parameters keep their order.
        assertEquals("secret", first.getJSONArray("parameters").getString(1));
        // a call without parameters leaves the key out
        assertFalse(json.getJSONArray("calls").getJSONObject(1).has("parameters"));
    }
}
