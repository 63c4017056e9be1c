package com.elvefen.faces.android.ui.recommendgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.becomes.QrcodeRecommondGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A recommended group shows its name, intro and size, and its QR code can be opened to share it. */
@RunWith(RobolectricTestRunner.class)
public class GroupRecommendTest {
    @Test
    public void aRecommendedGroupShowsItselfAndOpensItsQrCode() throws Exception {
        // what the recommended-group list sends for the group tapped
        Intent picked = new Intent().putExtra("gtid", "gt-0007").putExtra("name", "Chess lovers")
                .putExtra("description", "Daily puzzles").putExtra("agids", 4);
        Activity group = StartScreens.open(".ui.recommendgroup.GroupRecommondActivity", picked, Duration.ofSeconds(1));
        List<String> texts = StartScreens.visibleTexts(group);
        assertTrue(texts.toString(), texts.contains("Chess lovers") && texts.contains("Daily puzzles") && texts.contains("(4 members)"));
        group.findViewById(R.id.rl_code).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QrcodeRecommondGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gt-0007", next.getStringExtra("gtid"));
    }
}
