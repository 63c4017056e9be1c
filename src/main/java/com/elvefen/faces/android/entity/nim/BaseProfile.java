/*
 * Models a user profile that Android components can pass to each other as a Parcelable and that
 * contact lists can sort. It holds id and avatar fields, seven profile properties stored as
 * strings, and a matching int switch for each property; constructors, setters and the Parcel round
 * trip fill these in. Equality and hashing use only pid, which is also what getItemId and getKey
 * return. Sorting builds sortKey on first use from the alias that Util looks up for pid.
 * getSortKey then cuts it to a heading letter or to initials, and compareTo orders profiles by the
 * cached key.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.text.Collator;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class BaseProfile implements IItem {

	protected String pid;
	protected String name;
	protected String nickname;
	protected String avatarUrl;
	protected String avatarVersion;
	protected String momentCoverUrl;
	protected String friendType;
	/**
	 * Comma-separated list of identity values; getIdentityList, addOneIdentity and
	 * removeOneIdentity parse it and write it back as one whole string.
	 */
	protected String identity;

	/**
	 * Cached sort key where empty means not yet generated; generateSortKey fills it only while it
	 * is null or empty, so changing pid later does not refresh it unless the key is cleared.
	 */
	public String sortKey = "";

	/**
	 * Defaults for properties a constructor leaves unset: gender, education and marriage start as
	 * "0", locale starts null, and the rest start as empty text.
	 */
	protected String gender = "0";
	protected String birthday = "";
	protected String interest = "";
	protected String education = "0";
	protected String locale = null;
	protected String marriage = "0";
	protected String company = "";

	/**
	 * One int switch per property, all 0 unless set by the first long constructor,
	 * setPropertySwitchies, the single setters or a Parcel.
	 */
	protected int genderSwitch = 0;
	protected int birthdaySwitch = 0;
	protected int interestSwitch = 0;
	protected int educationSwitch = 0;
	protected int localeSwitch = 0;
	protected int marriageSwitch = 0;
	protected int companySwitch = 0;

	protected static final String PROFILE_ID = "pid";
	protected static final String NAME = "name";
	protected static final String NICKNAME = "nick";
	protected static final String LOCALE = "locale";
	protected static final String AVATAR_URL = "avatar_url";
	protected static final String AVATAR_VERSION = "avatar_version";
	protected static final String FRIENDTYPE = "friendType";
	protected static final String MOMENT_COVER_URL = "moment_cover_url";

	/**
	 * Android rebuilds instances from a Parcel through this creator, which calls the protected
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<BaseProfile> CREATOR = new Parcelable.Creator<BaseProfile>() {
		public BaseProfile createFromParcel(Parcel in) {
			return new BaseProfile(in);
		}

		public BaseProfile[] newArray(int size) {
			return new BaseProfile[size];
		}
	};

	public BaseProfile() {

	}

	/**
	 * Reads values in exactly the order writeToParcel writes them: five id and avatar strings,
	 * identity, friendType, the seven properties, then the seven switches; reordering either side
	 * shifts every later value.
	 */
	protected BaseProfile(Parcel in) {
		this.pid = in.readString();
		this.name = in.readString();
		this.nickname = in.readString();
		this.avatarUrl = in.readString();
		this.avatarVersion = in.readString();
		this.identity = in.readString();
		this.friendType = in.readString();

		this.gender = in.readString();
		this.birthday = in.readString();
		this.interest = in.readString();
		this.education = in.readString();
		this.locale = in.readString();
		this.marriage = in.readString();
		this.company = in.readString();

		this.genderSwitch = in.readInt();
		this.birthdaySwitch = in.readInt();
		this.interestSwitch = in.readInt();
		this.educationSwitch = in.readInt();
		this.localeSwitch = in.readInt();
		this.marriageSwitch = in.readInt();
		this.companySwitch = in.readInt();
	}

	/**
	 * Sets id and avatar data, all seven switches and friendType, which arrives as friendName; the
	 * properties keep their defaults.
	 */
	public BaseProfile(String myPid, String name, String nickName,
			String avatarUrl, String avatarVersion, int genderSwitch, int birthdaySwitch,
			int interestSwitch, int educationSwitch, int localeSwitch, int marriageSwitch, int companySwitch,
			String friendName) {
		this.pid = myPid;
		this.name = name;
		this.nickname = nickName;
		this.avatarUrl = avatarUrl;
		this.avatarVersion = avatarVersion;
		this.genderSwitch = genderSwitch;
		this.birthdaySwitch = birthdaySwitch;
		this.interestSwitch = interestSwitch;
		this.educationSwitch = educationSwitch;
		this.localeSwitch = localeSwitch;
		this.marriageSwitch = marriageSwitch;
		this.companySwitch = companySwitch;
		this.friendType = friendName;
	}

	/**
	 * Sets id and avatar data plus momentCoverUrl; properties and switches keep their defaults.
	 */
	public BaseProfile(String pid, String name, String nickname,
			String avatarUrl, String avatarVersion, String momentCoverUrl) {
		this.pid = pid;
		this.name = name;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		this.avatarVersion = avatarVersion;
		this.momentCoverUrl = momentCoverUrl;
	}

	/**
	 * Sets id and avatar data and all seven properties; the switches stay 0 and friendType stays
	 * null.
	 */
	public BaseProfile(String pid, String name, String nickname,
			String avatarUrl, String avatarVersion, String gender, String birthday,
			String interest, String education, String locale, String marriage, String company) {
		this.pid = pid;
		this.name = name;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		this.avatarVersion = avatarVersion;
		this.gender = gender;
		this.birthday = birthday;
		this.interest = interest;
		this.education = education;
		this.locale = locale;
		this.marriage = marriage;
		this.company = company;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order mirrors the Parcel constructor, so a new field must go at the same position in
	 * both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pid);
		dest.writeString(name);
		dest.writeString(nickname);
		dest.writeString(avatarUrl);
		dest.writeString(avatarVersion);

		dest.writeString(identity);
		dest.writeString(friendType);

		dest.writeString(gender);
		dest.writeString(birthday);
		dest.writeString(interest);
		dest.writeString(education);
		dest.writeString(locale);
		dest.writeString(marriage);
		dest.writeString(company);

		dest.writeInt(genderSwitch);
		dest.writeInt(birthdaySwitch);
		dest.writeInt(interestSwitch);
		dest.writeInt(educationSwitch);
		dest.writeInt(localeSwitch);
		dest.writeInt(marriageSwitch);
		dest.writeInt(companySwitch);
	}

	@Override
	public String getFriendType() {
		return friendType;
	}

	public void setFriendType(String friendType) {
		this.friendType = friendType;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getAvatarVersion() {
		return avatarVersion;
	}

	public void setAvatarVersion(String avatarVersion) {
		this.avatarVersion = avatarVersion;
	}

	public String getMomentCoverUrl() {
		return momentCoverUrl;
	}

	public void setMomentCoverUrl(String momentCoverUrl) {
		this.momentCoverUrl = momentCoverUrl;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getMarriage() {
		return marriage;
	}

	public void setMarriage(String marriage) {
		this.marriage = marriage;
	}

	/**
	 * The switch accessors return the stored int as it is; the "is" prefix does not make it a
	 * boolean.
	 */
	public int isGenderSwitch() {
		return genderSwitch;
	}

	public void setGenderSwitch(int genderSwitch) {
		this.genderSwitch = genderSwitch;
	}

	public int isCompanySwitch() {
		return companySwitch;
	}

	public void setCompanySwitch(int companySwitch) {
		this.companySwitch = companySwitch;
	}

	public int isMarriageSwitch() {
		return marriageSwitch;
	}

	public void setMarriageSwitch(int mariageSwitch) {
		this.marriageSwitch = mariageSwitch;
	}

	public int isLocaleSwitch() {
		return localeSwitch;
	}

	public void setLocaleSwitch(int localeSwitch) {
		this.localeSwitch = localeSwitch;
	}

	public int isEducationSwitch() {
		return educationSwitch;
	}

	public void setEducationSwitch(int educationSwitch) {
		this.educationSwitch = educationSwitch;
	}

	public int isInterestSwitch() {
		return interestSwitch;
	}

	public void setInterestSwitch(int interestSwitch) {
		this.interestSwitch = interestSwitch;
	}

	public int isBirthdaySwitch() {
		return birthdaySwitch;
	}

	public void setBirthdaySwitch(int birthdaySwitch) {
		this.birthdaySwitch = birthdaySwitch;
	}

	/**
	 * set all profile values
	 */
	public void setProperties(String gender, String birthday, String interest,
			String education, String locale, String marriage, String company) {
		// Overwrites all seven properties, nulls included, and leaves the switches untouched.
		this.gender = gender;
		this.birthday = birthday;
		this.interest = interest;
		this.education = education;
		this.locale = locale;
		this.marriage = marriage;
		this.company = company;
	}

	public String getIdentity() {
		return identity;
	}

	/**
	 * Splits identity on commas into an insertion-ordered set, so duplicates collapse and the
	 * first-seen order is kept. For example, "a,b,a" gives [a, b], and a null or empty identity
	 * gives an empty set.
	 */
	public Set<String> getIdentityList() {
		Set<String> set = new LinkedHashSet<String>();
		if (!TextUtils.isEmpty(identity)) {
			set.addAll(Arrays.asList(identity.split(",")));
		}
		return set;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public void addOneIdentity(String identity) {
		Set<String> ss = getIdentityList();
		// When the current list is empty, identity is replaced outright. Otherwise the new value
		// is appended after a comma with no duplicate check, so adding "b" to "a" gives "a,b", and
		// adding "a" again gives "a,b,a".
		if (ss.size() == 0) {
			this.identity = identity;
		} else {
			this.identity = this.identity + "," + identity;
		}
	}

	public void removeOneIdentity(String identity) {

		// Rebuilds identity from the de-duplicated set, so removing "b" from "a,b,a" leaves "a";
		// removing the last value leaves an empty string, not null.
		Set<String> ss = getIdentityList();
		ss.remove(identity);
		StringBuilder sb = new StringBuilder();
		for (String s : ss) {
			sb.append(s);
			sb.append(",");
		}
		// Drops the trailing comma the loop leaves behind; skipped when nothing remains.
		if (sb.length() != 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		this.identity = sb.toString();
	}

	public void setPropertySwitchies(int genderSwitch, int birthdaySwitch,
			int interestSwitch, int educationSwitch, int localeSwitch,
			int marriageSwitch, int companySwitch) {
		this.genderSwitch = genderSwitch;
		this.birthdaySwitch = birthdaySwitch;
		this.interestSwitch = interestSwitch;
		this.educationSwitch = educationSwitch;
		this.localeSwitch = localeSwitch;
		this.marriageSwitch = marriageSwitch;
		this.companySwitch = companySwitch;
	}

	@Override
	public String getItemId() {
		return pid;
	}

	@Override
	public String getItemName() {
		return name;
	}

	@Override
	public String getItemAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public String getItemAvatarVer() {
		return avatarVersion;
	}

	@Override
	public boolean equals(Object b) {

		// Compares only item ids, so two profiles with the same pid are equal whatever their other
		// fields hold.
		if (b == null) {
			return false;
		}
		IItem bPro = (IItem) b;
		return bPro.getItemId().equals(this.getItemId());
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, using 0 for a null pid, so hash-based sets
		// agree with equals.
		String id = getItemId();
		return id == null ? 0 : id.hashCode();
	}

	// ////////////////////////Sortable/////////////////////////
	@Override
	public void generateSortKey() {
		// Generates only when no key is cached; a profile with no pid gets a key generated from an
		// empty alias.
		if (sortKey == null || TextUtils.isEmpty(sortKey)) {
			String alias = "";
			alias = TextUtils.isEmpty(pid) ? ""
					: Util.getNameOrAlias(pid, Util.getCurrentProfileId());
			alias = TextUtils.isEmpty(alias) ? "" : alias;

			// Uppercasing with Locale.US keeps the result independent of the device locale, since
			// some locales map letters such as i differently.
			sortKey = ContactSortUtil.generationSortKey(alias).toUpperCase(Locale.US);
		}
	}

	@Override
	public String getSortKey(SortKeyType type) {
		String key = sortKey;

		// Makes sure the cached key exists first; types other than the two handled below return it
		// unchanged.
		if (TextUtils.isEmpty(key)) {
			generateSortKey();
			key = sortKey;
		}
		switch (type) {
		case HEAD_CHAT:
			// Example: a key "ZHANG" gives "Z", while "9ABC" or an empty key gives "#".
			if (TextUtils.isEmpty(key)) {
				key = String.valueOf('#');
			} else {
				char firstChar = Character.toUpperCase(sortKey.charAt(0));
				key = Character.isLetter(firstChar) ? String
						.valueOf(firstChar) : String.valueOf('#');
			}
			break;
		case ALL_HEAD_CHAT:
			// Builds initials by looking up the alias again and mapping each of its characters to
			// one character taken from the sort key.
			String alias = Util.getNameOrAlias(pid, Util.getCurrentProfileId());
			StringBuilder builder = new StringBuilder();
			// A null key or an empty alias gives an empty string.
			if (key == null || TextUtils.isEmpty(alias)) {
				key = builder.toString();
				break;
			}
			// Equal lengths return the whole key, so alias "Bob" with key "BOB" returns "BOB".
			if (key.length() == alias.length()) {
				return key;
			}
			// Spaces are removed before matching so they are never picked as initials.
			if (sortKey.indexOf(" ") != -1) {
				key = key.replaceAll(" ", "");
			}
			try {
				// keep, for each alias character, the first letter of its part in the sort key
				String tempSortKey = new String(key);
				// Each alias character is searched for in what remains of the key. If it is found
				// after a prefix, the prefix's first character is kept; if it is found at the
				// start, the alias character itself is kept; the key is then cut after the match.
				// Example: key "ABXCDY" and alias "XY": X at index 2 keeps 'A' and leaves "CDY",
				// then Y at index 2 keeps 'C', giving "AC".
				for (int i = 0; i < alias.length(); i++) {
					char aliasChar = alias.charAt(i);
					int pos = tempSortKey.indexOf(aliasChar);
					if (pos != -1) {
						String substring = tempSortKey.substring(0, pos);
						if (substring.length() > 0) {
							builder.append(substring.charAt(0));
						} else {
							builder.append(aliasChar);
						}
					}
					// A missing character has pos -1, so substring(0) leaves the remaining key as
					// it was and that character adds nothing.
					if (pos < tempSortKey.length()) {
						tempSortKey = tempSortKey.substring(pos + 1,
								tempSortKey.length());
					}
				}
			} catch (Exception e) {
				// On any exception, the initials built so far are still returned below.
				Print.w(getClass().getSimpleName(), " getSortKey ", e);
			}
			key = builder.toString();
			break;
		default:
			break;
		}
		return key;
	}

	@Override
	public int compareTo(Sortable another) {
		// When both keys exist, they are compared with the default-locale Collator; an empty key
		// sorts before a non-empty one, and two empty keys compare equal.
		String myKey = getSortKey(SortKeyType.RAW);
		String anotherKey = another.getSortKey(SortKeyType.RAW);
		if (!TextUtils.isEmpty(myKey) && !TextUtils.isEmpty(anotherKey)) {
			return Collator.getInstance().compare(myKey, anotherKey);
		}
		if (TextUtils.isEmpty(myKey) != TextUtils.isEmpty(anotherKey)) {
			return TextUtils.isEmpty(myKey) ? -1 : 1;
		}
		return 0;
	}

	// ////////////////////////Sortable//end///////////////////////////

	@Override
	public String getKey() {
		// Same id as getItemId, and the same one equals compares.
		return pid;
	}
}
