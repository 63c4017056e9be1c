/*
 * Creates, upgrades and empties the app's SQLite schema. createProvider takes a step number and
 * runs only the matching case: -1 empties the tables through deleteTable, 0 builds the full
 * current schema through createTable, and 1 to 29 each apply one change, such as new tables,
 * dropped and rebuilt tables, added columns or a rewrite of stored robot types. Column steps first
 * ask Migration whether the table and column are present and add only what is missing; when the
 * table is absent they create it with its full current column list, so a step can run twice
 * without an ALTER error. The class keeps no state between calls, and each method works only on
 * the database handle passed in.
 */
package com.elvefen.faces.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.nimtable.AiBotProfileTable;
import com.elvefen.faces.android.db.nimtable.MomentsAttachColumns;
import com.elvefen.faces.android.db.nimtable.MomentsColumns;
import com.elvefen.faces.android.db.nimtable.MomentsCommentColumns;
import com.elvefen.faces.android.db.nimtable.RemarkTable;
import com.elvefen.faces.android.db.table.ConvDraftMessagesColumns;
import com.elvefen.faces.android.db.table.LocalContactsColumns;
import com.elvefen.faces.android.db.table.LocalDataColumns;
import com.elvefen.faces.android.db.table.StickerColumns;
import com.elvefen.faces.android.db.table.StickerPkgColumns;
import com.elvefen.faces.android.db.table.StickerPkgDownloadColumns;
import com.elvefen.faces.android.entity.component.BaseComponent;
import com.elvefen.faces.android.entity.component.BaseComponents;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.ui.outbound.CallLogColumns;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so callers use the methods without creating an instance.
 */
public class FreeppDbProvider {
    /**
     * Log tag taken from the class's simple name and used by every Print call here.
     */
    private static final String TAG = FreeppDbProvider.class.getSimpleName();

    /**
     * Runs one migration step chosen by version. The one exception is 23, which has no break and
     * also runs 24. Any number outside -1 to 29 reaches default and changes nothing. Nothing here
     * loops over versions, so taking a database from step 20 to step 29 needs one call per step,
     * each with its own number. The method returns nothing, and an SQLException thrown by execSQL
     * on a bad statement passes straight to the caller.
     */
    public static void createProvider(SQLiteDatabase db, int version, Context context) {
        Print.d(TAG, "ugprade : " + version);
        switch (version) {
            // Step -1 clears data, not schema. deleteTable removes the rows from each table it
            // names but keeps the table definitions and any columns added by later steps.
            case -1: {
                deleteTable(db);
                break;
            }
            // Step 0 builds the whole schema. createTable's literal statements use IF NOT EXISTS,
            // so on an existing database those tables keep their data and their old column lists.
            case 0: {
                createTable(db);
                break;
            }
            case 1: {
                // The drop runs before the create so moments_attach is rebuilt from
                // MomentsAttachColumns.SQL_TABLE_CREATE rather than left in its old shape. Every
                // row stored in moments_attach is lost in this step.
                dropTable("moments_attach", db);
                db.execSQL(MomentsAttachColumns.SQL_TABLE_CREATE);
                break;
            }
            case 2: {
                // Creates the table defined by ConvDraftMessagesColumns and leaves every existing
                // table as it is.
                db.execSQL(ConvDraftMessagesColumns.SQL_TABLE_CREATE);
                break;
            }
            case 3: {
                // Most steps below follow this pattern. When Migration.validateTable reports the
                // table, each new column is added only if checkColumnExists says it is absent,
                // because SQLite rejects ADD for a column name that already exists. Rows already
                // stored take the DEFAULT, here 0 for both columns. When the table is not
                // reported, the full current CREATE runs instead.
                if (Migration.validateTable(db, "message")) {
                    // tmp holds the ALTER prefix. Formatting it with a column name and type gives,
                    // for example, "ALTER TABLE message ADD is_group INTEGER DEFAULT 0". SQLite
                    // accepts ADD without the COLUMN keyword.
                    String tmp = String.format("ALTER TABLE %s", "message");
                    if (!Migration.checkColumnExists(db, "message", "is_group")) {
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 0", tmp, "is_group"));
                    }

                    if (!Migration.checkColumnExists(db, "message", "read_count")) {
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 0", tmp, "read_count"));
                    }

                } else {
                    // This fallback already has every later message column, such as length, via,
                    // is_bot_auto_reply, is_translate and withdraw_status. Steps 17, 22, 24, 25
                    // and 29 then skip their ALTERs when the column check reports those columns.
                    db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                break;
            }
            case 4: {
                // Creates the three sticker tables from their constants. Unlike step 5, it drops
                // nothing first.
                db.execSQL(StickerColumns.SQL_TABLE_CREATE);
                db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);
                db.execSQL(StickerPkgDownloadColumns.SQL_TABLE_CREATE);
                break;
            }
            case 5: {
                // All three tables are dropped before they are recreated, so every row stored in
                // them is discarded. Because dropTable uses IF EXISTS, a table that is missing
                // causes no error.
                dropTable("mms_sticker", db);
                dropTable("sticker_pkg", db);
                dropTable("sticker_pkg_download", db);

                db.execSQL(StickerColumns.SQL_TABLE_CREATE);
                db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);
                db.execSQL(StickerPkgDownloadColumns.SQL_TABLE_CREATE);
                break;
            }
            case 6: {
                // moment_cover_url is added with no DEFAULT, so profile rows already stored read
                // NULL in it until they are written again.
                if (Migration.validateTable(db, "profiles")) {
                    String tmp = String.format("ALTER TABLE %s", "profiles");
                    if (!Migration.checkColumnExists(db, "profiles", "moment_cover_url")) {
                        db.execSQL(String.format("%s ADD %s TEXT", tmp, "moment_cover_url"));
                    }
                } else {
                    // The fallback profiles definition already includes service_token and
                    // friendType, which steps 8 and 23 otherwise add by ALTER.
                    db.execSQL("CREATE TABLE IF NOT EXISTS profiles(pid TEXT NOT NULL PRIMARY KEY, u_id TEXT,identity TEXT,name TEXT,friendType TEXT,nick TEXT,avatar_url TEXT,avatar_version INTEGER,moment_cover_url TEXT,create_time LONG,color_index INTEGER DEFAULT -1,service_token TEXT,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,gender_switch INTEGER DEFAULT 1,birthday_switch INTEGER DEFAULT 1,interest_switch INTEGER DEFAULT 1,education_switch INTEGER DEFAULT 1,locale_switch INTEGER DEFAULT 1,marriage_switch INTEGER DEFAULT 1,company_switch INTEGER DEFAULT 1,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                //invi rcv
                if (Migration.validateTable(db, "invitation_received")) {
                    // isChecked is added with DEFAULT 0, so each invitation row already stored
                    // reads 0 in that column.
                    String tmp = String.format("ALTER TABLE %s", "invitation_received");
                    if (!Migration.checkColumnExists(db, "invitation_received", "isChecked")) {
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 0", tmp, "isChecked"));
                    }
                } else {
                    // The fallback already carries ignoreExpiration and receive_time, the columns
                    // that steps 10 and 14 add to an older table.
                    db.execSQL("CREATE TABLE IF NOT EXISTS invitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,sourceType TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                //user invi rcv
                if (Migration.validateTable(db, "userinvitation_received")) {
                    // Same check as above for userinvitation_received. That table has a key column
                    // and no sourceType, so its CREATE differs from invitation_received.
                    String tmp = String.format("ALTER TABLE %s", "userinvitation_received");
                    if (!Migration.checkColumnExists(db, "userinvitation_received", "isChecked")) {
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 0", tmp, "isChecked"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS userinvitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,key TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 7: {
                // member_number and the later columns are each checked on their own, so every
                // missing column is added in one run.
                if (Migration.validateTable(db, "nim_group")) {
                    String tmp = String.format("ALTER TABLE %s", "nim_group");
                    if (!Migration.checkColumnExists(db, "nim_group", "member_number")) {
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 0", tmp, "member_number"));
                    }
                    // each missing column is added
                    if(!Migration.checkColumnExists(db, "nim_group", "groupType")) {
                        // groupType, groupTags and gtid get an empty-string default, so existing
                        // group rows read "" rather than NULL.
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\"", tmp, "groupType"));
                    }
                    if(!Migration.checkColumnExists(db, "nim_group", "groupTags")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\"", tmp, "groupTags"));
                    }
                    if(!Migration.checkColumnExists(db, "nim_group", "gtid")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\"", tmp, "gtid"));
                    }
                } else {
                    // The fallback nim_group CREATE declares groupType, groupTags and gtid with no
                    // DEFAULT. A table built this way gives new rows NULL there, while a table
                    // upgraded by ALTER gives "".
                    db.execSQL("CREATE TABLE IF NOT EXISTS nim_group(group_id TEXT NOT NULL,my_profile_id TEXT NOT NULL,admin_profile_id TEXT,group_name TEXT,groupType TEXT,groupTags TEXT,gtid TEXT,public TEXT,member_number INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 8: {
                if (Migration.validateTable(db, "profiles")) {
                    // Only service_token is checked here. Step 6's fallback CREATE already
                    // declares it, so a table created there skips this ALTER.
                    String tmp = String.format("ALTER TABLE %s", "profiles");
                    if (!Migration.checkColumnExists(db, "profiles", "service_token")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\" ", tmp, "service_token"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS profiles(pid TEXT NOT NULL PRIMARY KEY, u_id TEXT,identity TEXT,name TEXT,friendType TEXT,nick TEXT,avatar_url TEXT,avatar_version INTEGER,moment_cover_url TEXT,create_time LONG,color_index INTEGER DEFAULT -1,service_token TEXT,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,gender_switch INTEGER DEFAULT 1,birthday_switch INTEGER DEFAULT 1,interest_switch INTEGER DEFAULT 1,education_switch INTEGER DEFAULT 1,locale_switch INTEGER DEFAULT 1,marriage_switch INTEGER DEFAULT 1,company_switch INTEGER DEFAULT 1,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 9: {
                // Creates the local data and local contacts tables from their constants, with no
                // drop beforehand.
                db.execSQL(LocalDataColumns.SQL_TABLE_CREATE);
                db.execSQL(LocalContactsColumns.SQL_TABLE_CREATE);
                break;
            }
            case 10: {
                if (Migration.validateTable(db, "invitation_received")) {
                    String tmp = String.format("ALTER TABLE %s", "invitation_received");
                    // LONG is not a SQLite type name, so under SQLite's affinity rules the column
                    // gets NUMERIC affinity. Whole numbers stored in it keep integer form, and
                    // existing rows read 0.
                    if (!Migration.checkColumnExists(db, "invitation_received", "ignoreExpiration")) {
                        db.execSQL(String.format("%s ADD %s LONG DEFAULT 0", tmp, "ignoreExpiration"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS invitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,sourceType TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                if (Migration.validateTable(db, "userinvitation_received")) {
                    String tmp = String.format("ALTER TABLE %s", "userinvitation_received");
                    if (!Migration.checkColumnExists(db, "userinvitation_received", "ignoreExpiration")) {
                        db.execSQL(String.format("%s ADD %s LONG DEFAULT 0", tmp, "ignoreExpiration"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS userinvitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,key TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                break;
            }
            case 11: {
                //friend Setting
                if (Migration.validateTable(db, "friendSetting")) {
                    String tmp = String.format("ALTER TABLE %s", "friendSetting");
                    if (!Migration.checkColumnExists(db, "friendSetting", "addTime")) {
                        // addTime is added with DEFAULT 0 so that friendSetting rows stored before
                        // this step read 0 rather than NULL.
                        db.execSQL(String.format("%s ADD %s LONG DEFAULT 0", tmp, "addTime"));
                    }
                } else {
                    // This fallback already contains alias, so step 13's later check finds it
                    // present.
                    db.execSQL("CREATE TABLE IF NOT EXISTS friendSetting(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,alias TEXT,addTime LONG DEFAULT 0,moment INTEGER,message INTEGER,info INTEGER,isBlack INTEGER,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                break;
            }
            case 12: {
                // broadcaster.name is UNIQUE, so inserting a second row with the same name fails
                // unless the insert asks for a conflict strategy.
                db.execSQL("CREATE TABLE IF NOT EXISTS broadcaster(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE NOT NULL,avatar TEXT);");
                // pmid is UNIQUE NOT NULL, and time defaults to CURRENT_TIMESTAMP, which SQLite
                // stores as UTC text when the insert gives no value.
                db.execSQL("CREATE TABLE IF NOT EXISTS broadcast(_id INTEGER PRIMARY KEY AUTOINCREMENT,pmid TEXT UNIQUE NOT NULL,broadcaster_name TEXT NOT NULL,owner_id TEXT NOT NULL,type TEXT NOT NULL,content TEXT NOT NULL,extra TEXT,is_read INTEGER DEFAULT 0,time DATETIME DEFAULT CURRENT_TIMESTAMP);");
                break;
            }
            case 13: {
                //friend Setting
                if (Migration.validateTable(db, "friendSetting")) {
                    String tmp = String.format("ALTER TABLE %s", "friendSetting");
                    if (!Migration.checkColumnExists(db, "friendSetting", "alias")) {
                        // alias is added with an empty-string default for friendSetting rows
                        // already stored.
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\" ", tmp, "alias"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS friendSetting(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,alias TEXT,addTime LONG DEFAULT 0,moment INTEGER,message INTEGER,info INTEGER,isBlack INTEGER,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 14: {
                // set invi received table add receive_time field
                if (Migration.validateTable(db, "invitation_received")) {
                    String tmp = String.format("ALTER TABLE %s", "invitation_received");
                    if (!Migration.checkColumnExists(db, "invitation_received", "receive_time")) {
                        // Existing invitation rows get receive_time 0 from this ADD's DEFAULT.
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT 0 ", tmp, "receive_time"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS invitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,sourceType TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                if (Migration.validateTable(db, "userinvitation_received")) {
                    String tmp = String.format("ALTER TABLE %s", "userinvitation_received");
                    if (!Migration.checkColumnExists(db, "userinvitation_received", "receive_time")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT 0 ", tmp, "receive_time"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS userinvitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,key TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 15: {
                // rid is the primary key, so there is one row per robot id. type starts empty for
                // robots written before step 20 fills it in.
                db.execSQL("CREATE TABLE IF NOT EXISTS robot(rid TEXT NOT NULL PRIMARY KEY, pid TEXT, type TEXT,name TEXT,nick TEXT,avatar_url TEXT,avatar_version INTEGER,cover_url TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                break;
            }
            case 16: {
                // device is keyed by did. device_robot_mapping declares no key or UNIQUE
                // constraint, so the same did and rid pair can be stored more than once.
                db.execSQL("CREATE TABLE IF NOT EXISTS device(did TEXT NOT NULL PRIMARY KEY, group_name TEXT,model TEXT,id TEXT,config_name TEXT,toggle_status TEXT,alias TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                db.execSQL("CREATE TABLE IF NOT EXISTS device_robot_mapping(did TEXT NOT NULL, rid TEXT NOT NULL, excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                break;
            }
            case 17: {
                if (Migration.validateTable(db, "message")) {
                    String tmp = String.format("ALTER TABLE %s", "message");
                    if (!Migration.checkColumnExists(db, "message", "length")) {
                        db.execSQL(String.format("%s ADD %s LONG DEFAULT 0", tmp, "length"));
                    }

                    if (!Migration.checkColumnExists(db, "message", "file_name")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\" ", tmp, "file_name"));
                    }

                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }

                break;
            }
            case 18: {
                // Each row is one component and carries its group in comps_id and comps_type. Step
                // 20 reads these rows back per robot through Migration.queryAllComponents with the
                // robot's rid.
                db.execSQL("CREATE TABLE IF NOT EXISTS component(_id INTEGER PRIMARY KEY AUTOINCREMENT,robot_id TEXT NOT NULL, comps_id INTEGER,comps_type TEXT,comps_ver_major INTEGER,comps_ver_minor INTEGER,comp_name TEXT,comp_type TEXT,comp_value TEXT,comp_control TEXT,comp_definition TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                break;
            }
            case 19: {
                // id is UNIQUE NOT NULL, so each rule id can be stored only once.
                db.execSQL("CREATE TABLE IF NOT EXISTS Rule(id TEXT UNIQUE NOT NULL,trigger_id TEXT,action_id TEXT,description TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                break;
            }
            case 20: {
                // This is a data step, not a schema step. It runs only when both robot and
                // component are reported, and otherwise it does nothing.
                if (Migration.validateTable(db, "robot") && Migration.validateTable(db, "component")) {
                    // One list is reused for every robot and cleared before each robot's
                    // components are gathered, so names never carry over from one robot to the
                    // next.
                    List<String> robotComponents = new ArrayList<String>();
                    Map<String, BaseRobot> allRobots = Migration.queryAllRobots(db);
                    for (Map.Entry<String, BaseRobot> entry : allRobots.entrySet()) {
                        BaseRobot robot = entry.getValue();
                        // Only robots whose type is null or empty are looked at. TextUtils.isEmpty
                        // is true for both, so robots that already have a type are never
                        // rewritten.
                        if (TextUtils.isEmpty(robot.getType())) {
                            Map<String, BaseComponents> baseComponentses = Migration.queryAllComponents(db, robot.getRid());
                            robotComponents.clear();
                            // Collects component names across every component group of the robot
                            // into one flat list, using the group ids as map keys.
                            for (String compsId : baseComponentses.keySet()) {
                                BaseComponents comps = baseComponentses.get(compsId);
                                List<BaseComponent> baseComponentList = comps.getBaseComponentList();
                                for (int i = 0; i < baseComponentList.size(); i++) {
                                    robotComponents.add(baseComponentList.get(i).getName());
                                }
                            }

                            // Example: names [Power, Snapshot, VideoStream] give "WIPCG-216N",
                            // because this branch is tested first. Names [Power] give "WSMM-109".
                            // Names [Switch] match neither branch and leave the type empty.
                            if (robotComponents.contains("Snapshot") && robotComponents.contains("VideoStream")) {
                                robot.setType("WIPCG-216N");
                            } else if (robotComponents.contains("Power")) {
                                robot.setType("WSMM-109");
                            }
                            // This call runs for every untyped robot, including one whose type is
                            // still empty because no branch matched.
                            Migration.insertRobot(db, robot);
                        }
                    }
                }
                break;
            }
            case 21: {
                // model is the primary key, so each model maps to exactly one agid.
                db.execSQL("CREATE TABLE IF NOT EXISTS model_agent_mapping(model TEXT NOT NULL PRIMARY KEY, agid TEXT NOT NULL, excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                break;
            }
            case 22: {
                if (Migration.validateTable(db, "message")) {
                    String tmp = String.format("ALTER TABLE %s", "message");
                    // via is added with an empty-string default, so messages stored earlier read
                    // "".
                    if (!Migration.checkColumnExists(db, "message", "via")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\" ", tmp, "via"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 23: {
                // Error-level log lines mark each branch that step 23 takes. They write trace text
                // only and change no data.
                Print.e(TAG, "createProvider: 重新创建111");
                if (Migration.validateTable(db, "profiles")) {
                    Print.e(TAG, "createProvider: 重新创建222");
                    String tmp = String.format("ALTER TABLE %s", "profiles");
                    Print.e(TAG, "createProvider: 重新创建333");
                    // friendType is added with an empty-string default to profile rows already
                    // present.
                    if (!Migration.checkColumnExists(db, "profiles", "friendType")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\" ", tmp, "friendType"));
                    }
                } else {
                    Print.e(TAG, "createProvider: 重新创建444");
                    db.execSQL("CREATE TABLE IF NOT EXISTS profiles(pid TEXT NOT NULL PRIMARY KEY, u_id TEXT,identity TEXT,name TEXT,friendType TEXT,nick TEXT,avatar_url TEXT,avatar_version INTEGER,moment_cover_url TEXT,create_time LONG,color_index INTEGER DEFAULT -1,service_token TEXT,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,gender_switch INTEGER DEFAULT 1,birthday_switch INTEGER DEFAULT 1,interest_switch INTEGER DEFAULT 1,education_switch INTEGER DEFAULT 1,locale_switch INTEGER DEFAULT 1,marriage_switch INTEGER DEFAULT 1,company_switch INTEGER DEFAULT 1,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                // falls through to the version 24 upgrade
            }
            case 24: {
                // A call with version 24 runs only this block. A call with 23 reaches it as well,
                // so either one creates the AiBotProfile table before is_bot_auto_reply is checked
                // on message.
                db.execSQL(AiBotProfileTable.SQL_TABLE_CREATE);
                if (Migration.validateTable(db, "message")) {
                    String tmp = String.format("ALTER TABLE %s", "message");
                    if (!Migration.checkColumnExists(db, "message", "is_bot_auto_reply")) {
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT \"\" ", tmp, "is_bot_auto_reply"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 25: {
                // The full message CREATE runs before the check. It is IF NOT EXISTS, so an
                // existing table keeps its rows and columns, and the check that follows still
                // decides whether is_translate is added.
                db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                if (Migration.validateTable(db, "message")) {
                    String tmp = String.format("ALTER TABLE %s", "message");
                    if (!Migration.checkColumnExists(db, "message", "is_translate")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\"", tmp, "is_translate"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            case 26: {
                // Three moments columns are checked one at a time, so a table missing only some of
                // them gets just those added.
                if (Migration.validateTable(db, "moments")) {
                    String tmp = String.format("ALTER TABLE %s", "moments");
                    if (!Migration.checkColumnExists(db, "moments", "author_name")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\"", tmp, "author_name"));
                    }

                    if (!Migration.checkColumnExists(db, "moments", "public_type")) {
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT friend", tmp, "public_type"));
                    }

                    if (!Migration.checkColumnExists(db, "moments", "is_friend")) {
                        // is_friend defaults to 1, so every moment already stored reads 1 after
                        // the upgrade.
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 1", tmp, "is_friend"));
                    }
                } else {
                    // When the moments table is absent, it is created from
                    // MomentsColumns.SQL_TABLE_CREATE instead of being altered.
                    db.execSQL(MomentsColumns.SQL_TABLE_CREATE);
                }
                break;
            }
            case 27: {
                if (Migration.validateTable(db, "conversation")) {
                    String tmp = String.format("ALTER TABLE %s", "conversation");
                    // top_conversation_time is added with DEFAULT 0, so conversations stored
                    // earlier read 0 in it.
                    if (!Migration.checkColumnExists(db, "conversation", "top_conversation_time")) {
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 0", tmp, "top_conversation_time"));
                    }
                } else {
                    // The fallback conversation CREATE lists top_conversation_time last, matching
                    // where ALTER would append it on an older table.
                    db.execSQL("CREATE TABLE IF NOT EXISTS conversation(_id INTEGER PRIMARY KEY AUTOINCREMENT,conv_id TEXT NOT NULL,my_profileid TEXT NOT NULL,conv_type INTEGER,conv_name TEXT,create_time TEXT,is_remind INTEGER,last_msg_id INTEGER,last_msg_time INTEGER,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT,top_conversation_time INTEGER DEFAULT 0);");
                }
                break;
            }
            case 28: {
                if (Migration.validateTable(db, "moments")) {
                    String tmp = String.format("ALTER TABLE %s", "moments");
                    if (!Migration.checkColumnExists(db, "moments", "msgTranslate")) {
                        // msgTranslate is added with an empty-string default to moments already
                        // stored.
                        db.execSQL(String.format("%s ADD %s TEXT DEFAULT \"\"", tmp, "msgTranslate"));
                    }
                } else {
                    db.execSQL(MomentsColumns.SQL_TABLE_CREATE);
                }
                break;
            }
            case 29: {
                if (Migration.validateTable(db, "message")) {
                    String tmp = String.format("ALTER TABLE %s", "message");
                    if (!Migration.checkColumnExists(db, "message", "withdraw_status")) {
                        // withdraw_status is added with DEFAULT 0, so every message stored earlier
                        // reads 0.
                        db.execSQL(String.format("%s ADD %s INTEGER DEFAULT 0", tmp, "withdraw_status"));
                    }
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
                }
                break;
            }
            // Versions with no case land here and leave the database unchanged.
            default:
                break;
        }
    }

    /**
     * SQL cannot bind a table name as a parameter, so the name is formatted into the statement
     * text. Every caller in this class passes a fixed literal. Because of IF EXISTS, dropping a
     * table that is not there causes no error.
     */
    private static void dropTable(String table, SQLiteDatabase db) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", table));
    }

    /**
     * Creates every table of the current schema. The literal statements use IF NOT EXISTS, so the
     * method can run on a partly built database and creates only the missing tables. It never adds
     * a column to an existing table; that work belongs to createProvider's numbered steps. The
     * literal column lists here match the fallback CREATEs in those steps, so a change to one of
     * these tables needs the same change in each of its copies.
     */
    public static void createTable(SQLiteDatabase db) {
        // NIM_account is keyed by uid, so each account id has one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS NIM_account(uid TEXT NOT NULL PRIMARY KEY,password TEXT,profileid TEXT,allprofileid TEXT,identity TEXT,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");

        db.execSQL(CallLogColumns.SQL_TABLE_CREATE);
        db.execSQL("CREATE TABLE IF NOT EXISTS profiles(pid TEXT NOT NULL PRIMARY KEY, u_id TEXT,identity TEXT,name TEXT,friendType TEXT,nick TEXT,avatar_url TEXT,avatar_version INTEGER,moment_cover_url TEXT,create_time LONG,color_index INTEGER DEFAULT -1,service_token TEXT,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,gender_switch INTEGER DEFAULT 1,birthday_switch INTEGER DEFAULT 1,interest_switch INTEGER DEFAULT 1,education_switch INTEGER DEFAULT 1,locale_switch INTEGER DEFAULT 1,marriage_switch INTEGER DEFAULT 1,company_switch INTEGER DEFAULT 1,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS NIMIdentity(identity TEXT NOT NULL PRIMARY KEY,isVerified INTEGER,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS friendSetting(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,alias TEXT,addTime LONG DEFAULT 0,moment INTEGER,message INTEGER,info INTEGER,isBlack INTEGER,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS invitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,sourceType TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS userinvitation_received(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,msg TEXT,isChecked INTEGER DEFAULT 0,ignoreExpiration LONG DEFAULT 0,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,key TEXT,receive_time LONG DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS invitation_sent(myProfileId TEXT NOT NULL,friendProfileId TEXT NOT NULL,status INTEGER,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS nim_group(group_id TEXT NOT NULL,my_profile_id TEXT NOT NULL,admin_profile_id TEXT,group_name TEXT,groupType TEXT,groupTags TEXT,gtid TEXT,public TEXT,member_number INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS group_member(group_id TEXT NOT NULL,member_profileid TEXT NOT NULL,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS group_member_info(pid TEXT NOT NULL PRIMARY KEY, name TEXT,nick TEXT,avatar_url TEXT,avatar_version INTEGER,gender TEXT,birthday TEXT,interest TEXT,education TEXT,locale TEXT,marriage TEXT,company TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS conversation(_id INTEGER PRIMARY KEY AUTOINCREMENT,conv_id TEXT NOT NULL,my_profileid TEXT NOT NULL,conv_type INTEGER,conv_name TEXT,create_time TEXT,is_remind INTEGER,last_msg_id INTEGER,last_msg_time INTEGER,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT,top_conversation_time INTEGER DEFAULT 0);");
        // This message definition matches the fallback in steps 3, 17, 22, 24, 25 and 29. Those
        // steps rely on it to already have their columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,another_profileid TEXT,mime TEXT,type INTEGER,direction INTEGER,sender_status INTEGER DEFAULT 1,read_status INTEGER DEFAULT 0,receive_status INTEGER DEFAULT 1,thumbnail_download_status INTEGER DEFAULT 1,file_download_status INTEGER DEFAULT 1,content TEXT,msg_time INTEGER,create_time INTEGER,file_path TEXT,thumbnail_path TEXT,file_local TEXT,thumbnail_local TEXT,duration INTEGER,length LONG,file_name TEXT,is_group INTEGER DEFAULT 0,read_count INTEGER DEFAULT 0,cmd_provider_agid TEXT,command TEXT,participants TEXT,via TEXT  DEFAULT \"\",is_bot_auto_reply INTEGER DEFAULT 0,is_translate TEXT,withdraw_status INTEGER DEFAULT 0,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL(ConvDraftMessagesColumns.SQL_TABLE_CREATE);
        db.execSQL(RemarkTable.SQL_TABLE_CREATE);
        db.execSQL(MomentsColumns.SQL_TABLE_CREATE);
        db.execSQL(MomentsCommentColumns.SQL_TABLE_CREATE);
        db.execSQL(MomentsAttachColumns.SQL_TABLE_CREATE);
        // SQLite does not enforce the lengths in BINARY(16), CHAR(36) or VARCHAR(36). They only
        // decide column affinity, so longer values are still stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS timeline_event(tid BINARY(16) PRIMARY KEY ,time DATETIME DEFAULT CURRENT_TIMESTAMP,owner CHAR(36) NOT NULL,origin CHAR(36) NOT NULL,action TEXT NOT NULL,type VARCHAR(36) NOT NULL,id CHAR(36) NOT NULL,author CHAR(36) NOT NULL,public BOOLEAN DEFAULT FALSE,is_read BOOLEAN DEFAULT FALSE,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        // key has no UNIQUE constraint, so the settings table can hold more than one row with the
        // same key.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings(id INTEGER PRIMARY KEY AUTOINCREMENT,key VARCHAR(128) NOT NULL,value VARCHAR(128) NOT NULL);");

        db.execSQL(StickerColumns.SQL_TABLE_CREATE);

        db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);

        db.execSQL(StickerPkgDownloadColumns.SQL_TABLE_CREATE);

        db.execSQL(LocalDataColumns.SQL_TABLE_CREATE);
        db.execSQL(LocalContactsColumns.SQL_TABLE_CREATE);

        // broadcast is created before broadcaster here, the reverse of step 12. Neither statement
        // declares a foreign key, so the order does not change the result.
        db.execSQL("CREATE TABLE IF NOT EXISTS broadcast(_id INTEGER PRIMARY KEY AUTOINCREMENT,pmid TEXT UNIQUE NOT NULL,broadcaster_name TEXT NOT NULL,owner_id TEXT NOT NULL,type TEXT NOT NULL,content TEXT NOT NULL,extra TEXT,is_read INTEGER DEFAULT 0,time DATETIME DEFAULT CURRENT_TIMESTAMP);");
        db.execSQL("CREATE TABLE IF NOT EXISTS broadcaster(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE NOT NULL,avatar TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS robot(rid TEXT NOT NULL PRIMARY KEY, pid TEXT, type TEXT,name TEXT,nick TEXT,avatar_url TEXT,avatar_version INTEGER,cover_url TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS device(did TEXT NOT NULL PRIMARY KEY, group_name TEXT,model TEXT,id TEXT,config_name TEXT,toggle_status TEXT,alias TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS device_robot_mapping(did TEXT NOT NULL, rid TEXT NOT NULL, excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        // device_data appears in no numbered step of createProvider. It is created only by this
        // method.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_data(id TEXT NOT NULL PRIMARY KEY, data_1 TEXT,data_2 TEXT,data_3 TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS component(_id INTEGER PRIMARY KEY AUTOINCREMENT,robot_id TEXT NOT NULL, comps_id INTEGER,comps_type TEXT,comps_ver_major INTEGER,comps_ver_minor INTEGER,comp_name TEXT,comp_type TEXT,comp_value TEXT,comp_control TEXT,comp_definition TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Rule(id TEXT UNIQUE NOT NULL,trigger_id TEXT,action_id TEXT,description TEXT,excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS model_agent_mapping(model TEXT NOT NULL PRIMARY KEY, agid TEXT NOT NULL, excol_1 TEXT,excol_2 TEXT,excol_3 TEXT);");
        db.execSQL(AiBotProfileTable.SQL_TABLE_CREATE);
    }

    /**
     * Empties each named table with delete and a null where clause, which removes every row but
     * keeps the table. If any named table does not exist, SQLiteDatabase.delete throws, and the
     * tables after it are not cleared. A table added to createTable needs a line here too, or step
     * -1 will leave its rows in place.
     */
    private static void deleteTable(SQLiteDatabase db) {
        db.delete("calllog", null, null);
        db.delete("NIM_account", null, null);
        db.delete("profiles", null, null);
        db.delete("NIMIdentity", null, null);
        db.delete("friendSetting", null, null);
        db.delete("invitation_received", null, null);
        db.delete("userinvitation_received", null, null);
        db.delete("invitation_sent", null, null);
        db.delete("nim_group", null, null);
        db.delete("group_member", null, null);
        db.delete("group_member_info", null, null);
        db.delete("conversation", null, null);
        db.delete("message", null, null);
        db.delete("remark", null, null);
        db.delete("moments", null, null);
        db.delete("comments", null, null);
        db.delete("moments_attach", null, null);
        db.delete("timeline_event", null, null);
        db.delete("settings", null, null);
        db.delete("mms_sticker", null, null);
        db.delete("sticker_pkg", null, null);
        db.delete("sticker_pkg_download", null, null);
        db.delete("local_contacts", null, null);
        db.delete("local_data", null, null);
        db.delete("broadcast", null, null);
        db.delete("broadcaster", null, null);
        db.delete("robot", null, null);
        db.delete("device", null, null);
        db.delete("device_robot_mapping", null, null);
        db.delete("device_data", null, null);
        db.delete("component", null, null);
        db.delete("Rule", null, null);
        db.delete("model_agent_mapping", null, null);
        db.delete("AiBotProfile", null, null);
    }

    private static void deleteV9TableOrTrigger(SQLiteDatabase db) {
        // Drops request_cache first and then the triggers. Each statement uses IF EXISTS, so a
        // database that lacks them passes through without error.
        db.execSQL("DROP TABLE IF EXISTS request_cache");
        deleteTrigger(db);
    }

    private static void deleteTrigger(SQLiteDatabase db) {
        // drop legacy triggers
        db.execSQL(String.format("%s%s", "DROP TRIGGER IF EXISTS ", "trigger_sticker_pkg_del_fk"));
        // Each statement joins the DROP prefix and a trigger name, for example "DROP TRIGGER IF
        // EXISTS trigger_sticker_insert_fk". A trigger that is already gone is skipped rather than
        // raising an error.
        db.execSQL(String.format("%s%s", "DROP TRIGGER IF EXISTS ", "trigger_sticker_insert_fk"));
        db.execSQL(String.format("%s%s", "DROP TRIGGER IF EXISTS ", "trigger_draft_message_insert_fk"));
        db.execSQL(String.format("%s%s", "DROP TRIGGER IF EXISTS ", "trigger_message_insert_fk"));
        db.execSQL(String.format("%s%s", "DROP TRIGGER IF EXISTS ", "trigger_conv_del_fk"));
        db.execSQL(String.format("%s%s", "DROP TRIGGER IF EXISTS ", "trigger_users_insert_fk"));
    }

}
