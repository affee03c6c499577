/*
 * Pins the backtick-separated strings that WakeupMessageHelper builds and parses, field by field,
 * with no Android or sockets involved.
 */
package com.ixmetec.pushmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixmetec.pushmessage.entity.NotificationMessage;

import java.util.ArrayList;

import org.junit.Test;

public class WakeupMessageHelperTest {

    @Test
    public void requestsKeepTheirFieldPositions() {
        // Empty fields keep later fields in fixed positions. The four-argument form adds one more
        // empty field and then its last argument, here 9.
        assertEquals("34`1`ucall`u1``5`30``", WakeupMessageHelper.getIpAndPort("u1", 5, 30));
        assertEquals("34`1`ucall`u1``-1`300```9", WakeupMessageHelper.getIpAndPort("u1", -1, 300, 9));
        assertEquals("36`1`ucall`c7`tk`u1`3`0`", WakeupMessageHelper.getWakeup("c7", "tk", "u1", 3));
        // An ack is type 2 and ends with the count of sids followed by each sid, here 2, 11 and
        // 12.
        assertEquals("36`2`ucall`c7`tk`u1`4`2`11`12",
                WakeupMessageHelper.getAck("c7", "tk", "u1", 4, 2, new int[]{11, 12}));
    }

    @Test
    public void parseIpAndPortNeedsCodeZero() {
        // With result field 4 at 0, the parse gives field 6 (ip), 7 (port), 8 (connect id) and 5
        // (token). A non-zero result, or fewer than nine fields, gives null.
        assertArrayEquals(new String[]{"127.0.0.1", "4000", "c7", "tk"},
                WakeupMessageHelper.parseIpAndPort("35`1`ucall`u1`0`tk`127.0.0.1`4000`c7".split("`")));
        assertNull(WakeupMessageHelper.parseIpAndPort("35`1`ucall`u1`1`tk`127.0.0.1`4000`c7".split("`")));
        assertNull(WakeupMessageHelper.parseIpAndPort("35`1`ucall`u1`0`tk`127.0.0.1".split("`")));
    }

    @Test
    public void parseNotificationMsgReadsGroupsOfFour() {
        // Field 7 holds the count, here 2, followed by groups of sid, date, type and content.
        ArrayList<NotificationMessage> list = WakeupMessageHelper.parseNotificationMsg(
                "37`2`ucall`c7`tk`4`u1`2`11`2026-01-01`102`hi`12`2026-01-02`101`yo".split("`"));
        assertEquals(2, list.size());
        assertEquals(11, list.get(0).sid);
        assertEquals("2026-01-01", list.get(0).availablyDate);
        assertEquals(102, list.get(0).type);
        assertEquals("hi", list.get(0).content);
        assertEquals("yo", list.get(1).content);
        // The count says 1, but only two fields follow instead of four, so the result is null.
        assertNull(WakeupMessageHelper.parseNotificationMsg("37`2`ucall`c7`tk`4`u1`1`11`d".split("`")));
    }

    @Test
    public void parseWakeupWithoutResultField() {
        // Both a missing result field and a null array give Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, WakeupMessageHelper.parseWakeup("37`1`ucall`c7`tk`3".split("`")));
        assertEquals(Integer.MAX_VALUE, WakeupMessageHelper.parseWakeup(null));
    }
}
