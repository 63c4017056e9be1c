/*
 * Parses a server moment JSON with Moment.parseMoment and checks its id, message, single comment
 * and two likes, then checks that removing commentList makes the parse return null.
 */
package com.elvefen.faces.android.entity.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentParseTest {

    /**
     * Everything sits under "value". The moment's own "time" is not a timestamp, yet the first
     * test still gets a moment back, so that field does not stop the parse.
     */
    private static final String MOMENT = "{\"value\":{"
            + "\"mnt\":{\"value\":{\"id\":\"m1\",\"author\":\"alice\",\"authorName\":\"Alice\",\"public\":true}},"
            + "\"time\":\"x\","
            + "\"content\":{\"msg\":\"hello\"},"
            + "\"commentList\":{\"comments\":[{\"cmtId\":\"c1\",\"author\":\"bob\",\"dst\":\"alice\","
            + "\"time\":\"2017-08-09T16:02:00.000\",\"content\":{\"msg\":\"hi back\"}}]},"
            + "\"remarkLists\":{\"Like\":{\"pids\":[\"bob\",\"me\"]}}}}";

    @Test
    public void aMomentFromTheServerKeepsItsCommentsAndLikes() throws Exception {
        // Both viewer ids are "me", which is also one of the two liker pids in remarkLists.
        Moment moment = Moment.parseMoment("me", "me", new JSONObject(MOMENT));

        assertEquals("m1", moment.getMomentId());
        assertEquals("hello", moment.getMsg());
        assertEquals(1, moment.getHasComment());
        Comment comment = moment.getCommentList().get(0);
        // The comment JSON holds no moment id, so the comment takes it from the enclosing moment.
        assertEquals("m1", comment.getMomentId());
        assertEquals("bob", comment.getAuthor());
        assertEquals("alice", comment.getReplyTo());
        assertEquals("hi back", comment.getMsg());
        assertEquals(1502294520000L, comment.getCreateTime());
        assertEquals(1, comment.getCommentStatus());

        assertEquals(2, moment.getHasRemark());
        List<Remark> likes = moment.getRemarks();
        // The remark order differs from the pids order ("bob", "me"): the viewer's own like comes
        // first.
        assertEquals("me", likes.get(0).getPid());
        assertEquals("Like", likes.get(1).getType());
        assertTrue("the viewer's own like marks the moment liked", moment.isLike());
    }

    @Test
    public void aMomentWithoutItsCommentListIsNotParsed() throws Exception {
        JSONObject json = new JSONObject(MOMENT);
        json.getJSONObject("value").remove("commentList");
        assertNull(Moment.parseMoment("me", "me", json));
    }
}
