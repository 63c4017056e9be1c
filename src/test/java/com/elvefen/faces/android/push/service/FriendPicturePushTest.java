/*
 * Checks that a picture the friend uploads as its avatar reaches my phone by push. A 64 by 64
 * green PNG is encoded and sent through friendCommand's multipart upload. The test then waits
 * until the file at AvatarManager's path for the friend holds exactly those bytes.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvefen.faces.android.manager.nim.AvatarManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The picture a friend sets reaches my phone while I am online, with no new log-in (PFL ProfileChange). */
@RunWith(RobolectricTestRunner.class)
public class FriendPicturePushTest extends FriendClientRig {
    @Test
    public void aPictureAFriendSetsReachesMyPhoneWhileIAmOnline() throws Exception {
        String[] friend = meAndAnOnlineFriend()[1];
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // the friend's phone uploads it as its Me screen does
        assertEquals("UploadFile.Success", friendCommand(friend, "USR", "UploadFile", new JSONObject().put("type", new JSONObject()
                .put("type", "avatar").put("value", new JSONObject().put("pid", friend[1]).put("size", "Large"))), png.toByteArray()).getString("type"));
        // The comparison is byte for byte, so the stored file must equal the upload; holds stays
        // false until the file exists.
        File kept = new File(AvatarManager.getAvatarPath(friend[1]));
        pumpUntil("the friend's picture on my phone", () -> holds(kept, png.toByteArray()));
    }
}
