package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.start.StartScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A call with a friend shows as a row of the chat (the call log the app keeps after each call). */
@RunWith(RobolectricTestRunner.class)
public class CallLogRowTest {
    @Before
    public void signIn() {
        new ChatTest().signIn();
    }

    @Test
    public void aCallIMadeShowsItsLengthInTheChat() throws Exception {
        // what the call screens keep when I hang up a call of 65 seconds with friend 810
        MessageManager.getInstance().saveCallLog(true, ChatTest.ME, "810", "2026-12-12T10:00:00.000", "65", "call-1", 0, false);
        Activity chat = ChatTest.openChat("810");
        List<String> texts = StartScreens.visibleTexts(chat);
        assertTrue(texts.toString(), texts.contains("1:05"));
    }
}
