/*
 * Shows the current account's avatar full size in a single ImageView and rebuilds it on every
 * resume. onCreate inflates the layout and looks up the view once. bindAvatarData then tries three
 * sources in order: a cropped JPEG at the external storage root, then the stored vCard photo path,
 * then the bitmap the vCard manager returns for the account number.
 */
package com.quarovex.freeppmobile.android.ui.vcard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.VcardPhoto;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;

public class AvatarActivity extends Activity
{
    public static final String TAG = AvatarActivity.class.getSimpleName();
    
    private ImageView mImgAvatar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vcard_avatar);
        
        bindViews();
    }

    @Override
    protected void onResume() {
        // Rebinding on each resume rather than once in onCreate means a newly saved photo shows
        // when the user returns to this screen.
        bindAvatarData();
        super.onResume();
    }

    public void bindViews() {
        mImgAvatar = (ImageView) findViewById(R.id.img_avatar);
    }
    
    public void bindAvatarData() {
        Account mMainAccount = AccountManager.getInstance().getCurrentAccount(); 
        // With no current account nothing is bound, and the view keeps whatever the layout set.
        if (mMainAccount != null) {
        	
        	Bitmap bm = null;
        	// If a crop file is on external storage, it is used before the saved vCard photo is
        	// consulted.
        	String avatarPath = SDCardUtil.getESDString() + "/avatar_crop.jpg";
        	File avatarFile = new File(avatarPath);
        	if (avatarFile.exists()) {
        		bm = BitmapFactory.decodeFile(avatarPath);
        		
        	}else{
        		VcardPhoto vPhoto     = VcardManagerImpl.getInstances().getVardPhoto(mMainAccount.number);
        	
        		String path = vPhoto.getPhotoPath();
        		bm = ImageUtil.decodePath(path);
        	}

            
            // If neither decode produced a bitmap, fall back to the manager's bitmap for the
            // number. If that is also null, the view is left unchanged.
            if(bm != null) {
                mImgAvatar.setImageBitmap(bm);
            } else {
                bm = VcardManagerImpl.getInstances().getVcardBitmap(mMainAccount.number);
                if(bm != null) {
                    mImgAvatar.setImageBitmap(bm);
                }
            }
        }
    }
}
