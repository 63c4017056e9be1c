/*
 * Reads and writes rows of the SQLite "profiles" table, one row per profile keyed by the pid
 * column. Every read passes its cursor row through build(), so even the methods typed as
 * BaseProfile return MyProfile objects. Whole-profile writes go through setContentValues and an
 * update-or-insert in insertProfile. updateProfile builds a partial set of values and skips empty
 * identity fields. The DAO holds no state of its own and asks the FreeppDb singleton for the
 * database on every call. Read methods log exceptions and return null or a possibly partial map,
 * while the identity and token updaters let exceptions propagate.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.NIMProfilesTable;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.utility.Print;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NIMProfilesDao implements NIMProfilesTable {
  /**
   * The tag is taken from the table interface, not from this DAO, so log lines appear under
   * NIMProfilesTable's simple name.
   */
  private static final String TAG = NIMProfilesTable.class.getSimpleName();

  /**
   * No reference is cached: each query, insert, update or delete fetches the database again from
   * the FreeppDb singleton.
   */
  private SQLiteDatabase getHolaDB() {
    return FreeppDb.getInstance().getSqlDateBase();
  }

  /**
   * Fills the values with every profiles column that applies to the given profile and returns
   * false only when either argument is null. For a plain BaseProfile the u_id, create_time,
   * color_index, service_token and excol_1 columns are left out. An insert then
   * leaves them at their column defaults, and an update leaves them unchanged.
   */
  private boolean setContentValues(ContentValues values, BaseProfile baseProfile) {
    if (values == null || baseProfile == null) {
      return false;
    }

    values.put("pid", baseProfile.getPid());
    values.put("name", baseProfile.getName());
    values.put("friendType", baseProfile.getFriendType());
    values.put("nick", baseProfile.getNickname());
    values.put("avatar_url", baseProfile.getAvatarUrl());
    values.put("avatar_version", baseProfile.getAvatarVersion());
    values.put("moment_cover_url", baseProfile.getMomentCoverUrl());

    if (baseProfile instanceof MyProfile) {
      MyProfile myProfile = (MyProfile) baseProfile;
      values.put("u_id", myProfile.getUid());
      values.put("identity", myProfile.getIdentity());
      values.put("create_time", myProfile.getCreateTime());
      values.put("color_index", myProfile.getColorIndex());
      values.put("service_token", myProfile.getServiceToken());
      values.put("gender", baseProfile.getGender());
      values.put("birthday", baseProfile.getBirthday());
      values.put("interest", baseProfile.getInterest());
      values.put("education", baseProfile.getEducation());
      values.put("locale", baseProfile.getLocale());
      values.put("marriage", baseProfile.getMarriage());
      values.put("company", baseProfile.getCompany());

      // The switch getters feed ContentValues' Boolean overload, which SQLite stores as 1 or 0;
      // build() reads these columns back with getInt.
      values.put("gender_switch", myProfile.isGenderSwitch());
      values.put("birthday_switch", myProfile.isBirthdaySwitch());
      values.put("interest_switch", myProfile.isInterestSwitch());
      values.put("education_switch", myProfile.isEducationSwitch());
      values.put("locale_switch", myProfile.isLocaleSwitch());
      values.put("marriage_switch", myProfile.isMarriageSwitch());
      values.put("company_switch", myProfile.isCompanySwitch());

      // excol_1 -> serverFriendListChange
      values.put("excol_1",
          myProfile.isServerFriendListChange() ? "TRUE" : "FALSE");

    }else {
      values.put("identity", baseProfile.getIdentity());
      values.put("gender", baseProfile.getGender());
      values.put("birthday", baseProfile.getBirthday());
      values.put("interest", baseProfile.getInterest());
      values.put("education", baseProfile.getEducation());
      values.put("locale", baseProfile.getLocale());
      values.put("marriage", baseProfile.getMarriage());
      values.put("company", baseProfile.getCompany());

      values.put("gender_switch", baseProfile.isGenderSwitch());
      values.put("birthday_switch", baseProfile.isBirthdaySwitch());
      values.put("interest_switch", baseProfile.isInterestSwitch());
      values.put("education_switch", baseProfile.isEducationSwitch());
      values.put("locale_switch", baseProfile.isLocaleSwitch());
      values.put("marriage_switch", baseProfile.isMarriageSwitch());
      values.put("company_switch", baseProfile.isCompanySwitch());


    }
    return true;
  }

  /**
   * Reads every column by name from the cursor's current row, so callers must pass a cursor
   * already moved onto a row and queried with the full projection. All the query methods here do
   * this by passing null columns.
   */
  private MyProfile build(Cursor c) {
    int columnIndex = c.getColumnIndex("pid");
    c.getColumnIndex("nick");
    String pid = c.getString(columnIndex);
    String uid = c.getString(c.getColumnIndex("u_id"));
    String identity = c.getString(c.getColumnIndex("identity"));
    String name = c.getString(c.getColumnIndex("name"));
    String friendType = c.getString(c.getColumnIndex("friendType"));
    String nick = c.getString(c.getColumnIndex("nick"));
    String avatarUrl = c.getString(c.getColumnIndex("avatar_url"));
    String avatarVersion = c.getString(c.getColumnIndex("avatar_version"));
    String momentCoverUrl = c.getString(c.getColumnIndex("moment_cover_url"));

    long createTime = c.getLong(c.getColumnIndex("create_time"));
    int colorIdx = c.getInt(c.getColumnIndex("color_index"));

    String serviceToken = c.getString(c.getColumnIndex("service_token"));
    String gender = c.getString(c.getColumnIndex("gender"));
    String birthday = c.getString(c.getColumnIndex("birthday"));
    String interest = c.getString(c.getColumnIndex("interest"));
    String education = c.getString(c.getColumnIndex("education"));
    String locale = c.getString(c.getColumnIndex("locale"));
    String marriage = c.getString(c.getColumnIndex("marriage"));
    String company = c.getString(c.getColumnIndex("company"));

    int switchGender = c.getInt(c.getColumnIndex("gender_switch"));
    int switchBirthday = c.getInt(c.getColumnIndex("birthday_switch"));
    int switchInterest = c.getInt(c.getColumnIndex("interest_switch"));
    int switchEducation = c.getInt(c.getColumnIndex("education_switch"));
    int switchLocale = c.getInt(c.getColumnIndex("locale_switch"));
    int switchMarriage = c.getInt(c.getColumnIndex("marriage_switch"));
    int switchCompany = c.getInt(c.getColumnIndex("company_switch"));

    // eXcol1 -> server friend list change
    boolean serverFriendListChange =
        "TRUE".equals(c.getString(c.getColumnIndex("excol_1")));

    MyProfile newMyProfile =
        new MyProfile(pid, uid, identity, name, nick, avatarUrl, avatarVersion, momentCoverUrl,
            createTime, colorIdx, friendType);
    // An empty or null stored token is not applied, so the profile keeps whatever token the
    // MyProfile constructor gave it.
    if (!TextUtils.isEmpty(serviceToken)) {
      newMyProfile.setServiceToken(serviceToken);
    }
    newMyProfile.setProperties(gender, birthday, interest, education, locale, marriage, company);
    newMyProfile.setPropertySwitchies(switchGender, switchBirthday, switchInterest, switchEducation,
        switchLocale, switchMarriage, switchCompany);
    newMyProfile.setServerFriendListChange(serverFriendListChange);

    // This flag has no column. Every profile built from the table comes back with it set to true,
    // whatever was saved.
    newMyProfile.setServerGroupListChange(true);
    return newMyProfile;
  }

  /**
   * Looks up a single row by pid and builds it. The result is null when no row matches or the
   * query throws, and only the first row is used if several share the pid.
   */
  public MyProfile getProfile(String pid) {
    String wClause = String.format("%s = ?", "pid");
    String[] wArgs = { pid };

    Cursor c = null;
    MyProfile myProfile = null;
    try {
      c = getHolaDB().query("profiles", null, wClause, wArgs, null, null, null);
      if (c.moveToFirst()) {
        myProfile = build(c);
      }
    } catch (Exception e) {
      Print.w(TAG, "query Profile ID : DB Exception", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return myProfile;
  }

  /**
   * Runs the same pid query as getProfile. It returns the MyProfile from build() typed as
   * BaseProfile, so callers can downcast it.
   */
  public BaseProfile getBaseProfile(String pid) {
    String wClause = String.format("%s = ?", "pid");
    String[] wArgs = { pid };
    MyProfile baseProfile = null;
    Cursor c = null;
    try {
      c = getHolaDB().query("profiles", null, wClause, wArgs, null, null, null);
      if (c.moveToFirst()) {
        baseProfile = build(c);
      }
    } catch (Exception e) {
      Print.w(TAG, "query Profile ID : DB Exception", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return baseProfile;
  }

  /**
   * The LinkedHashMap keeps the cursor's row order. A later row with a duplicate pid replaces the
   * earlier entry, and an exception partway through returns the entries built so far.
   */
  public Map<String, BaseProfile> getAllBaseProfiles() {
    Map<String, BaseProfile> baseProfiles = new LinkedHashMap<String, BaseProfile>();
    Cursor cursor = null;
    try {
      cursor = getHolaDB().query("profiles", null, null, null, null, null, null);
      if (cursor.moveToFirst()) {
        do {
          MyProfile tmpProfile = build(cursor);
          baseProfiles.put(tmpProfile.getPid(), tmpProfile);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Print.w(TAG, "query Profile ID : DB Exception", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return baseProfiles;
  }

  /**
   * Builds one placeholder per pid and binds the set's own array, so both follow the same
   * iteration order. For example, three pids give "?,?,?," and the last comma is trimmed, giving
   * "pid IN(?,?,?);". Pids with no row are simply absent from the result, and a null or empty set
   * returns an empty map without touching the database.
   */
  public Map<String, MyProfile> getProfiles(Set<String> pids) {

    Map<String, MyProfile> holaProfile = new LinkedHashMap<String, MyProfile>();
    if (pids == null || pids.size() == 0) {
      return holaProfile;
    }

    StringBuilder pidStringBuilder = new StringBuilder();
    for (String str : pids) {
      pidStringBuilder.append("?,");
    }
    pidStringBuilder.deleteCharAt(pidStringBuilder.length() - 1);
    StringBuilder sb = new StringBuilder();
    sb.append("pid").append(" IN(").append(pidStringBuilder).append(");");
    Cursor cursor = null;
    try {
      cursor = getHolaDB().query("profiles", null, sb.toString(), pids.toArray(new String[0]), null, null, null);
      if (cursor.moveToFirst()) {
        do {
          MyProfile tmpProfile = build(cursor);
          holaProfile.put(tmpProfile.getPid(), tmpProfile);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Print.e(TAG, "getProfiles -- get UserProfile info from db error", e);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return holaProfile;
  }

  /**
   * Uses the same placeholder query as getProfiles and the same handling of empty input, missing
   * rows and exceptions. Only the declared value type of the returned map differs.
   */
  public Map<String, BaseProfile> getBaseProfiles(Set<String> pids) {

    Map<String, BaseProfile> holaProfile = new LinkedHashMap<String, BaseProfile>();
    if (pids == null || pids.size() == 0) {
      return holaProfile;
    }

    StringBuilder pidStringBuilder = new StringBuilder();
    for (String str : pids) {
      pidStringBuilder.append("?,");
    }
    pidStringBuilder.deleteCharAt(pidStringBuilder.length() - 1);
    StringBuilder sb = new StringBuilder();
    sb.append("pid").append(" IN(").append(pidStringBuilder).append(");");
    Cursor cursor = null;
    try {
      cursor = getHolaDB().query("profiles", null, sb.toString(), pids.toArray(new String[0]), null, null, null);
      if (cursor.moveToFirst()) {
        do {
          MyProfile tmpProfile = build(cursor);
          holaProfile.put(tmpProfile.getPid(), tmpProfile);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Print.e(TAG, "getProfiles -- get UserProfile info from db error", e);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return holaProfile;
  }

  /**
   * Only the pid column is projected, because only the row count matters. A null profile, an empty
   * pid or a query exception all report false.
   */
  public boolean isProfileExist(BaseProfile baseProfile) {
    if (baseProfile == null || TextUtils.isEmpty(baseProfile.getPid())) {
      Print.w(TAG, "isProfileExist profile is null");
      return false;
    }
    boolean exist = false;
    String pid = baseProfile.getPid();
    String cols[] = new String[] { "pid" };
    String wClause = String.format("%s = ?", "pid");
    String[] wArgs = { pid };
    Cursor c = null;
    try {
      c = getHolaDB().query("profiles", cols, wClause, wArgs, null, null, null);
      if (c != null && c.getCount() > 0) {
        exist = true;
      }
    } catch (Exception e) {
      Print.w(TAG, "query Profile ID : DB Exception", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return exist;
  }

  /**
   * Runs the same count-based pid check as the BaseProfile overload, taking the pid directly.
   */
  public boolean isProfileExist(String pid) {
    if (TextUtils.isEmpty(pid)) {
      Print.w(TAG, "isProfileExist pid is Empty");
      return false;
    }
    boolean exist = false;
    String cols[] = new String[] { "pid" };
    String wClause = String.format("%s = ?", "pid");
    String[] wArgs = { pid };
    Cursor c = null;
    try {
      c = getHolaDB().query("profiles", cols, wClause, wArgs, null, null, null);
      if (c != null && c.getCount() > 0) {
        exist = true;
      }
    } catch (Exception e) {
      Print.w(TAG, "query Profile ID : DB Exception", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return exist;
  }

  /**
   * Works as an upsert by pid: an existing row is updated and a missing one is inserted. For a
   * plain BaseProfile the update leaves the MyProfile-only columns untouched. The existence check
   * and the write are separate statements with no transaction around them. The update's row count
   * and the insert's row id are ignored, so true only means a non-null profile was passed.
   */
  public boolean insertProfile(BaseProfile baseProfile) {
    if (baseProfile == null) {
      Print.e(TAG, "insert table error");
      return false;
    }
    ContentValues values = new ContentValues();
    setContentValues(values, baseProfile);
    // The values are built before the existence check, so the same values object serves both the
    // update and the insert.
    if (isProfileExist(baseProfile)) {
      String wClause = String.format("%s=?", "pid");
      String[] wArgs = { baseProfile.getPid() };
      getHolaDB().update("profiles", values, wClause, wArgs);
    } else {
      getHolaDB().insert("profiles", null, values);
    }

    return true;
  }

  /**
   * Each profile goes through insertProfile on its own, with its own existence check. False is
   * returned only for a null or empty set, and per-item results are not collected.
   */
  public boolean insertProfiles(Set<MyProfile> baseProfiles) {
    if (baseProfiles == null || baseProfiles.isEmpty()) {
      return false;
    }
    for (MyProfile b : baseProfiles) {
      insertProfile(b);
    }
    return true;
  }

  /**
   * Groups matching profiles by the first entry of each row's identity list, not by the requested
   * identity that matched. A row that matches several patterns still appears once, because the
   * patterns are joined with OR.
   */
  public Map<String, Set<MyProfile>> getProfileByIdentities(Set<String> identities) {

    Map<String, Set<MyProfile>> holaProfile = new LinkedHashMap<String, Set<MyProfile>>();
    if (identities == null || identities.size() == 0) {
      return holaProfile;
    }

    StringBuilder b = new StringBuilder();
    String[] likeArgs = new String[identities.size()];
    int argIndex = 0;
    for (String identity : identities) {
      // Each identity becomes a substring pattern. For example, "abc" is bound as "%abc%" and
      // matches any identity column containing abc. Percent or underscore characters inside an
      // identity also act as LIKE wildcards.
      b.append("identity").append(" like ?").append(" or ");
      likeArgs[argIndex++] = "%" + identity + "%";
    }
    // This removes the characters from length-4 up to but excluding length-1 of the trailing " or
    // ", which deletes " or" and leaves one space. Two identities therefore give "identity like ?
    // or identity like ? ".
    b.delete(b.length() - 4, b.length() - 1);
    Cursor cursor = null;
    try {
      cursor = getHolaDB().query("profiles", null, b.toString(), likeArgs, null, null, null);
      if (cursor.moveToFirst()) {
        do {
          MyProfile tmpProfile = build(cursor);
          Print.i(TAG, tmpProfile.toString());
          String iden = tmpProfile.getIdentityList().iterator().next();
          // Each group is a HashSet, so two profiles that are equal under MyProfile's equals and
          // hashCode collapse into one entry.
          Set<MyProfile> temp =
              holaProfile.get(iden) == null ? new HashSet<MyProfile>() : holaProfile.get(iden);
          temp.add(tmpProfile);
          holaProfile.put(iden, temp);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Print.e(TAG, "getProfiles -- get UserProfile info from db error", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return holaProfile;
  }

  /**
   * Writes only the parts of the profile that carry data. Text identity fields and the service
   * token are written only when non-empty, create_time only when above 0, and color_index only
   * when 0 or more. The seven property values, their switches and excol_1 are always written, so a
   * null property overwrites the stored value with NULL.
   */
  public int updateProfile(String pid, MyProfile profile) {

    ContentValues values = new ContentValues();

    if (!TextUtils.isEmpty(profile.getUid())) {
      values.put("u_id", profile.getUid());
    }

    if (!TextUtils.isEmpty(profile.getIdentity())) {
      values.put("identity", profile.getIdentity());
    }

    if (!TextUtils.isEmpty(profile.getName())) {
      values.put("name", profile.getName());
    }

    if (!TextUtils.isEmpty(profile.getFriendType())) {
      Print.e(TAG, "updateProfile: 是否为空");
      values.put("friendType", profile.getFriendType());
    }
    Print.e(TAG, "updateProfile: 为空");

    if (!TextUtils.isEmpty(profile.getNickname())) {
      values.put("nick", profile.getNickname());
    }

    if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
      values.put("avatar_url", profile.getAvatarUrl());
    }
    if (!TextUtils.isEmpty(profile.getAvatarVersion())) {
      values.put("avatar_version", profile.getAvatarVersion());
    }
    if (!TextUtils.isEmpty(profile.getMomentCoverUrl())) {
      values.put("moment_cover_url", profile.getMomentCoverUrl());
    }
    if (profile.getCreateTime() > 0) {
      values.put("create_time", profile.getCreateTime());
    }
    if (profile.getColorIndex() >= 0) {
      values.put("color_index", profile.getColorIndex());
    }
    if (!TextUtils.isEmpty(profile.getServiceToken())) {
      values.put("service_token", profile.getServiceToken());
    }
    values.put("gender_switch", profile.isGenderSwitch());
    values.put("birthday_switch", profile.isBirthdaySwitch());
    values.put("interest_switch", profile.isInterestSwitch());
    values.put("education_switch", profile.isEducationSwitch());
    values.put("locale_switch", profile.isLocaleSwitch());
    values.put("marriage_switch", profile.isMarriageSwitch());
    values.put("company_switch", profile.isCompanySwitch());

    values.put("gender", profile.getGender());
    values.put("birthday", profile.getBirthday());
    values.put("interest", profile.getInterest());
    values.put("education", profile.getEducation());
    values.put("locale", profile.getLocale());
    values.put("marriage", profile.getMarriage());
    values.put("company", profile.getCompany());

    // excol_1 -> serverFriendListChange
    values.put("excol_1", profile.isServerFriendListChange() ? "TRUE"
        : "FALSE");

    // The return value is the number of rows updated. It stays 0 when a new row is inserted,
    // because the insert's row id is not kept, and it becomes -2 when an exception is caught.
    int id = 0;
    // if the user doesn't exists
    try {
      // Existence is tested through a full getProfile build. getProfile swallows its own query
      // errors and returns null, which sends this method down the insert path.
      MyProfile myAccount = getProfile(pid);
      if (myAccount != null) {
        String wClause = String.format("%s=?", "pid");
        String[] wArgs = { pid };
        id = getHolaDB().update("profiles", values, wClause, wArgs);
      } else {
        // When no row exists yet, the new row is built from the collected values plus the pid
        // that was passed in.
        values.put("pid", pid);
        getHolaDB().insert("profiles", null, values);
      }
    } catch (Exception e) {
      Print.w(TAG, "updateAccount -- Update account in db is failed. info=" + e.getMessage());
      id = -2;
    }
    return id;
  }

  /**
   * Overwrites only the identity column of the row with this pid and returns how many rows
   * changed. The result is 0 when no row exists, since nothing is inserted. Exceptions reach the
   * caller.
   */
  public int updateIdentity(String pid, String identity) {
    String whereClause =
        String.format(Locale.US, "%s=?", "pid");
    ContentValues values = new ContentValues();

    values.put("identity", identity);

    return getHolaDB().update("profiles", values, whereClause, new String[] { pid });
  }

  /**
   * Overwrites only service_token for the pid and returns the number of rows changed. A null token
   * stores NULL, whereas updateProfile skips empty tokens.
   */
  public int updateServiceToken(String pid,String serviceToken) {
    String whereClause =
            String.format(Locale.US, "%s=?", "pid");
    ContentValues values = new ContentValues();

    values.put("service_token", serviceToken);

    return getHolaDB().update("profiles", values, whereClause, new String[] { pid });
  }

  /**
   * True is set before the delete runs, so the result is true even when no row had this pid. Only
   * a thrown exception turns it false, and the deleted-row count is ignored.
   */
  public boolean deleteProfileByPid(String pid) {
    boolean result = false;
    String wClause = String.format("%s=?", "pid");
    String[] wArgs = { pid };
    try {
      result = true;
      getHolaDB().delete("profiles", wClause, wArgs);
    } catch (Exception e) {
      Print.w(TAG, "deleteProfileByPid -- exception, info=" + e.getMessage());
      result = false;
    }
    return result;
  }

  /**
   * Removes every row with raw SQL. execSQL returns no count, so true only means that no exception
   * was thrown.
   */
  public boolean deleteAllData() {
    boolean result = false;
    StringBuilder deleteSql = new StringBuilder();
    deleteSql.append("delete from ").append("profiles");
    try {
      result = true;
      getHolaDB().execSQL(deleteSql.toString());
    } catch (Exception e) {
      Print.w(TAG, "deleteAllData -- exception, info=" + e.getMessage());
      result = false;
    }
    return result;
  }

}
