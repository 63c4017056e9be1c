/*
 * Builds arrays of fake friend profiles for tests. Each profile gets a random name from a fixed
 * list plus its index, a "TW" locale, a random hex profile id, and a FriendSetting tied to that id
 * and to the current account.
 */
package com.elvefen.faces.android.testutility;

import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;

import java.util.Random;

public class FriendProfileGenerator {

	private static String[] nameSet = { "Amanda", "Rogers", "Elsevier", "Elton", "Babara", 
										"McKinsey", "Dalton", "Voldamic", "Dominic", "Amier",
										"Beyonce", "Kadtrisha", "Kevin", "Adela", "Beatrice",
										"Candance", "Barton", "Dominic", "Florence", "Felix",
										"Harriet", "Harvey", "Geraldine", "Judy", "Lauren", 
										"Nicola", "Kenneth", "Michell", "Regan", "Rosalind",
										"Zoe", "Webster", "Zachary", "York", "Steven", "Sandra",
										"Lydia", "Moore", "Hale"};
	private static String[] hexSet = {"0", "1", "2", "3","4", "5", "6", "7","8", "9", "A", "B","C", "D", "E", "F"};
	private static Random ran = new Random();
	
	public static FriendProfile[] generateDummyProfiles(int nCount) {
		// A zero or negative count returns null, not an empty array.
		if ( nCount <= 0 )
			return null;
		
		FriendProfile[] results = new FriendProfile[nCount];
		
		for ( int i = 0 ; i < nCount ; i++ ) {
			results[i] = new FriendProfile();
			results[i].setLocale("TW");
			
			String rangeName = nameSet[ran.nextInt(nameSet.length)];
			
			results[i].setName(rangeName + " " + i);
			results[i].setNickname(rangeName + "_nick_" + i);
			
			String randomValue = "";
			
			// Eleven random hex digits plus the last digit of the index form the final id group.
			// For example, digits "3F0A9C21B7E" with i = 13 give "...-3F0A9C21B7E3".
			for ( int j = 0 ; j < 11 ; j++ ) {
				randomValue = randomValue + hexSet[ran.nextInt(hexSet.length)];
			}
			
			results[i].setPid("000000AA-FFFF-EEEE-1111-" + randomValue + (i%10));
			
			FriendSetting friendSetting = new FriendSetting();
			// Uses the same id string as the profile's pid, so the setting and the profile match.
			friendSetting.setFriendProfileId("000000AA-FFFF-EEEE-1111-" + randomValue + (i%10));
			friendSetting.setInBlackList(0);
			friendSetting.setMmsSendAvailable(1);
			friendSetting.setMmtPushAvailable(1);
			// Profile id of NIMAccountManager's current account, shared by all generated settings.
			friendSetting.setMyProfileId(NIMAccountManager.getInstance().getCurrentAccount().getProfileId());
			
			results[i].setFriendSetting(friendSetting);
		}		
		return results;
	}
}
