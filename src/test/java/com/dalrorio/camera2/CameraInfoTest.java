package com.dalrorio.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera's status reply (CommandManager reads every reply through CameraInfo.fromJson). */
@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {

    /** A reply missing a part gives a snapshot whose fields from that part on keep their defaults. */
    @Test
    public void replyWithoutAPartStopsParsingThere() throws Exception {
        // With no PARAM at all, every field keeps its default.
        CameraInfo noParam = CameraInfo.fromJson(new JSONObject("{\"CMD\":7,\"RESULT\":1}"));
        assertEquals(0, noParam.getSdStatus());

        // M_CARD reports online 1, but Wifi_Param comes first and is absent, so the card part is
        // never read and sdStatus stays 0.
        CameraInfo noWifi = CameraInfo.fromJson(new JSONObject(
                "{\"CMD\":0,\"RESULT\":0,\"PARAM\":{\"M_CARD\":{\"online\":1}}}"));
        assertEquals(0, noWifi.getSdStatus());

        // Wifi_Param is present but M_CARD is not. Parsing stops before the card, so run_stat 1
        // never makes isRecording true.
        CameraInfo noCard = CameraInfo.fromJson(new JSONObject("{\"CMD\":0,\"RESULT\":0,\"PARAM\":"
                + "{\"Wifi_Param\":{\"ssid\":\"AirSelfie2_4F2A\"},\"vid_recode_sts\":{\"run_stat\":1}}}"));
        assertEquals(0, noCard.getSdcardTotalSpace());
        assertFalse(noCard.isRecording());
    }
}
