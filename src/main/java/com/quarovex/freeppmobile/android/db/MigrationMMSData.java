/*
 * Upgrades the messaging and sticker SQLite schema across database versions 9 through 13, with
 * each override handling one step. The 9→10 step rebuilds the conversation, message and draft
 * tables. For each one it renames the old table to a temp name, reads its rows in _id order,
 * recreates the table, inserts converted rows through INSERT … SELECT … UNION ALL statements built
 * as strings, and then drops the temp table. Conversations must be migrated before messages,
 * because the static convMap filled from conversations supplies the registered number used in
 * event-message text. Later steps create missing tables, add missing columns, or run fixes chosen
 * by the previously installed app version code stored in config.
 */
package com.quarovex.freeppmobile.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.table.ConvDraftMessagesColumns;
import com.quarovex.freeppmobile.android.db.table.ConvUsersColumns;
import com.quarovex.freeppmobile.android.db.table.ConvsColumns;
import com.quarovex.freeppmobile.android.db.table.MsgsColumns;
import com.quarovex.freeppmobile.android.db.table.ServiceColumns;
import com.quarovex.freeppmobile.android.db.table.StatResourceColumns;
import com.quarovex.freeppmobile.android.db.table.StickerColumns;
import com.quarovex.freeppmobile.android.db.table.StickerPkgColumns;
import com.quarovex.freeppmobile.android.db.table.StickerPkgDownloadColumns;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.StickerUtil;

import java.util.HashMap;
import java.util.List;

public class MigrationMMSData extends Migration {
	private static final String TAG = MigrationMMSData.class.getSimpleName();
	private static final String EMPTY_STRING = "";
	/**
	 * Name of the old sticker package table that the 11→12 step drops.
	 */
	private static final String STICERPKGV12 = "mms_sticker_pkg";
	/**
	 * Maps each migrated conv_id to its reg_number, already quote-escaped by changeStringValue.
	 * migrationConvData fills it and migrationMmsMsgData reads it for event text. migrationMMSData
	 * sets it to null when it finishes, so it is only usable within one 9→10 run.
	 */
	private static HashMap<String, String> convMap = new HashMap<String, String>();

	/**
	 * Creates each of the eight tables only when validateTable reports it missing, so the step
	 * works on databases that already have some of them. It then applies the same version-gated
	 * fixes that occurEvent applies after the 9→10 step.
	 */
	@Override
	public void migrationV10ToV11(SQLiteDatabase db) {
		// Stat Resource
		boolean isStatResExist = validateTable(db, "mms_res_stat");
		if (!isStatResExist) {
			db.execSQL(StatResourceColumns.SQL_TABLE_CREATE);
		}

		// Service
		boolean isServiceExist = validateTable(db, "mms_service");
		if (!isServiceExist) {
			db.execSQL(ServiceColumns.SQL_TABLE_CREATE);
		}
		
		// conv number 
		boolean isConvUsersExist = validateTable(db, "mms_conv_number");
		if (!isConvUsersExist) {
			db.execSQL(ConvUsersColumns.SQL_TABLE_CREATE);
		}
		
		// conv 
		boolean isConvsExist = validateTable(db, "mms_conv");
		if (!isConvsExist) {
			db.execSQL(ConvsColumns.SQL_TABLE_CREATE);
		}
		
		// msg 
		boolean isMsgExist = validateTable(db, "mms_conv_messages");
		if (!isMsgExist) {
			db.execSQL(MsgsColumns.SQL_TABLE_CREATE);
		}
		
		// draft messages 
		boolean isConvDraftExist = validateTable(db, "mms_conv_draft_messages");
		if (!isConvDraftExist) {
			db.execSQL(ConvDraftMessagesColumns.SQL_TABLE_CREATE);
		}
		
		// sticker pkg 
		boolean isStkPkgExist = validateTable(db, "sticker_pkg");
		if (!isStkPkgExist) {
			db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);
		}

		// sticker 
		boolean isStkExist = validateTable(db, "mms_sticker");
		if (!isStkExist) {
			db.execSQL(StickerColumns.SQL_TABLE_CREATE);
		}
		// Version code of the previously installed app, or 0 when unset, which passes every
		// threshold below. The thresholds are cumulative: code 309 gets all three fixes, 312 gets
		// the index and read-status fixes, and 314 gets only the read-status fix.
		int oldVersionCode = Freepp.getConfig().getInt("key.app.curr.versioncode", 0);
		if (oldVersionCode <= 309) {
			// Dropping and recreating the service table discards all of its rows.
			db.execSQL(ServiceColumns.SQL_TABLE_DROP);
			db.execSQL(ServiceColumns.SQL_TABLE_CREATE);
		}
		if (oldVersionCode <= 313) {
			createIndex(db);
		}
		if (oldVersionCode <= 314) {
			alertReadStatus(db);
		}
	}

	@Override
	public void migrationV9ToV10(SQLiteDatabase db) {
		migrationMmsAllData(db);
	}

	/**
	 * The order is: base tables, the number table, MMS data, sticker data, and finally the
	 * version-gated fixes.
	 */
	private void migrationMmsAllData(SQLiteDatabase db) {
		// These CREATE statements run unconditionally, unlike the existence-checked ones in
		// migrationV10ToV11.
		db.execSQL(StatResourceColumns.SQL_TABLE_CREATE);
		db.execSQL(ServiceColumns.SQL_TABLE_CREATE);

		final String oldTableName = "mms_conv_users";
		boolean isExist = false;
		isExist = validateTable(db, oldTableName);
		// An existing mms_conv_users table is kept by renaming it to mms_conv_number, which
		// preserves its rows; otherwise an empty table is created.
		if (isExist) {
			String alterSql5 = String.format("ALTER TABLE %s RENAME TO %s", oldTableName,
					"mms_conv_number");
			db.execSQL(alterSql5);
		} else {
			db.execSQL(ConvUsersColumns.SQL_TABLE_CREATE);
		}
		// A failure here is rethrown as RuntimeException, so neither the sticker migration nor the
		// fixes below run afterwards.
		migrationMMSData(db);

		// new sticker pkg table
		migrationStickerData(db);

		occurEvent(db, 10);
	}

	/**
	 * Uses the same thresholds as the tail of migrationV10ToV11, but acts only when version is 10;
	 * any other value does nothing.
	 */
	private void occurEvent(SQLiteDatabase db, int version) {
		int oldVersionCode = Freepp.getConfig().getInt("key.app.curr.versioncode", 0);
		Print.d(TAG, "getWritableDatabase -- old application versioncode is " + oldVersionCode);
		if (version == 10 && oldVersionCode <= 309) {
			db.execSQL(ServiceColumns.SQL_TABLE_DROP);
			db.execSQL(ServiceColumns.SQL_TABLE_CREATE);
		}

		if (version == 10 && oldVersionCode <= 313) {
			createIndex(db);
		}
		if (version == 10 && oldVersionCode <= 314) {
			alertReadStatus(db);
		}
	}

	/**
	 * Sets excol_1 to '1' on every row of mms_conv_messages, since there is no WHERE clause. The
	 * message migration already writes the same value through its hasread column.
	 */
	private static void alertReadStatus(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ").append("mms_conv_messages").append(" SET ").append("excol_1")
				.append("='").append("1").append("';");
		Print.d(TAG, "alertReadStatus -- sql=" + sb.toString());
		db.execSQL(sb.toString());
	}

	/**
	 * If sticker_pkg is missing it is simply created. Otherwise its rows are copied into a freshly
	 * created table by way of a temp rename. Failures are logged and rethrown as RuntimeException,
	 * and the finally block drops temp_stickerpkg and closes the cursor.
	 */
	private void migrationStickerData(SQLiteDatabase db) {
		boolean isExist;
		isExist = validateTable(db, "sticker_pkg");
		if (!isExist) {
			db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);
		} else {
			Cursor sticketCursor = null;
			final String tempStickerPkg = "temp_stickerpkg";
			try {
				// rename old sticker pkg table name
				String stickerSql = String.format("ALTER TABLE %s RENAME TO %s", "sticker_pkg",
						tempStickerPkg);
				// Renaming first frees the name sticker_pkg, so the new schema can be created
				// while the old rows stay readable under the temp name.
				db.execSQL(stickerSql);

				sticketCursor = db.query(tempStickerPkg, null, null, null, null, null,
						String.format("%s %s", "_id", "ASC"));

				// create new sticker pkg table
				db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);

				// This column list fixes the order of the values appended in each SELECT below.
				StringBuffer sqlBufSticker = new StringBuffer();
				sqlBufSticker.append("INSERT INTO ").append("sticker_pkg").append("(")
						.append("_id").append(",").append("label").append(",")
						.append("pkg_name").append(",").append("icon_url").append(",")
						.append("icon").append(",").append("snapshot_url").append(",")
						.append("snapshot").append(",").append("pkg_status")
						.append(",").append("version_client").append(") ");
				int id = 0;
				if (sticketCursor != null && sticketCursor.getCount() > 0) {
					String stickerLabel = null;
					String StickerPkgName = null;
					String stickerIconUrl = null;
					String stickerIcon = null;
					String stickerSnapshotURl = null;
					String stickerSnapshot = null;
					int stickerPkgStatus = 0;
					int stickerVersion = 0;
					sticketCursor.moveToFirst();
					while (!sticketCursor.isAfterLast()) {
						id = sticketCursor.getInt(sticketCursor.getColumnIndex("_id"));

						stickerLabel = sticketCursor.getString(sticketCursor.getColumnIndex("label"));
						// The raw label is replaced by StickerUtil's result before the empty check
						// below, so a row whose converted label is empty is dropped.
						stickerLabel = StickerUtil.getStickerPkgInfoByLanguage(stickerLabel);
						StickerPkgName = sticketCursor.getString(sticketCursor
								.getColumnIndex("pkg_name"));
						// Rows whose pkg_name is temp_pkg, in any letter case, are not copied.
						if ("temp_pkg".equalsIgnoreCase(StickerPkgName)) {
							// ignore to handle original sticker
						} else {
							stickerIconUrl = sticketCursor.getString(sticketCursor
									.getColumnIndex("icon_url"));
							stickerIcon = sticketCursor
									.getString(sticketCursor.getColumnIndex("icon"));
							stickerSnapshotURl = sticketCursor.getString(sticketCursor
									.getColumnIndex("snapshot_url"));
							stickerSnapshot = sticketCursor.getString(sticketCursor
									.getColumnIndex("snapshot"));
							stickerPkgStatus = sticketCursor.getInt(sticketCursor
									.getColumnIndex("pkg_status"));
							stickerVersion = sticketCursor.getInt(sticketCursor
									.getColumnIndex("version_client"));
							// These two packages get pkg_status forced to 1, whatever status was
							// stored.
							if (StickerPkgName.equalsIgnoreCase("tubaobao.zip")
									|| StickerPkgName.equalsIgnoreCase("xinkamike.zip")) {
								stickerPkgStatus = 1;
							}
							if (TextUtils.isEmpty(stickerLabel) || TextUtils.isEmpty(StickerPkgName)) {
								// ignore
							} else {
								// Each kept row adds one SELECT of literals. Text values go
								// through quoteValue, so a null column becomes the text null and
								// an apostrophe is doubled, e.g. it's becomes it''s. The two
								// integer fields are appended unquoted.
								sqlBufSticker.append("SELECT ").append(id).append(",'").append(quoteValue(stickerLabel))
								.append("','").append(quoteValue(StickerPkgName)).append("','").append(quoteValue(stickerIconUrl))
								.append("','").append(quoteValue(stickerIcon)).append("','").append(quoteValue(stickerSnapshotURl))
								.append("','").append(quoteValue(stickerSnapshot)).append("',").append(stickerPkgStatus)
								.append(",").append(stickerVersion).append(" UNION ALL ");
							}
							
						}
						sticketCursor.moveToNext();
					}
				}
				if (sticketCursor != null && sticketCursor.getCount() > 0) {
					// Cutting the last 10 characters removes the trailing "UNION ALL " and leaves
					// a single space: "…,3 UNION ALL " becomes "…,3 ". All kept rows then go into
					// one INSERT.
					db.execSQL(sqlBufSticker.substring(0, sqlBufSticker.length() - 10));
				}

			} catch (Exception e) {
				Print.e(TAG, e);
				throw new RuntimeException(e);
			} finally {
				try {
					// drop temp table
					String delTempTableSql = String.format("DROP TABLE IF EXISTS %s", tempStickerPkg);
					db.execSQL(delTempTableSql);
					if (sticketCursor != null) {
						sticketCursor.close();
					}
				} catch (Exception e2) {
					Print.w(TAG, e2);
				}
			}
		}
	}

	/**
	 * Runs the conversation, message and draft migrations in that order, because the message step
	 * depends on the convMap filled by the conversation step. Each helper returns the cursor it
	 * opened so that this method's finally block can close it. Exceptions are logged and rethrown
	 * as RuntimeException.
	 */
	private void migrationMMSData(SQLiteDatabase db) {
		Print.d(TAG, String.format("start migrationMMSData method %s", System.currentTimeMillis()));
		Cursor convCursor = null;
		Cursor mmsCursor = null;
		Cursor draftCursor = null;
		try {
			// migration conversation data
			Print.d(TAG, String.format("start migrationMMSData method migrationConvData %s", System.currentTimeMillis()));
			convCursor = migrationConvData(db, convCursor);
			// migration message data
			Print.d(TAG, String.format("start migrationMMSData method migrationMmsMsgData %s", System.currentTimeMillis()));
			mmsCursor = migrationMmsMsgData(db, mmsCursor);
			// migration draft data
			Print.d(TAG, String.format("start migrationMMSData method migrationDraftData %s", System.currentTimeMillis()));
			draftCursor = migrationDraftData(db, draftCursor);
			// Releases the map once messages are converted; nothing here refills it, so it stays
			// null afterwards.
			convMap = null;
		} catch (Exception e) {
			Print.e(TAG, e);
			throw new RuntimeException(e);
		} finally {
			try {
				// close cursor
				if (draftCursor != null) {
					draftCursor.close();
				}
				if (convCursor != null) {
					convCursor.close();
				}
				if (mmsCursor != null) {
					mmsCursor.close();
				}
			} catch (Exception e2) {
				Print.w(TAG, e2);
			}
		}
	}

	/**
	 * Copies messages from temp_convmsg into a recreated mms_conv_messages, remapping mime, type
	 * and status by direction and writing 1 into excol_1 for each row. Unlike the other copies,
	 * each kept row is inserted by its own statement, so the buffer does not grow with the row
	 * count.
	 */
	private Cursor migrationMmsMsgData(SQLiteDatabase db, Cursor mmsCursor) throws Exception {
		Print.d(TAG, String.format("start migrationMmsMsgData method %s", System.currentTimeMillis()));
		boolean isExist = false;

		isExist = validateTable(db, "mms_conv_messages");
		Print.d(TAG, String.format("migrationMmsMsgData method isTableExist result is %s", isExist));

		if (!isExist) {
			db.execSQL(MsgsColumns.SQL_TABLE_CREATE);
		} else {
			final String filedMsgId = "msg_id";
			final String filedContext = "text";
			final String filedNum = "number";
			final String filedFreeppId = "freepp_id";
			final String filedEventRule = "event_rule";
			final String filedLoadStatus = "load_status";

			// Values of the old excol_1 column that mark a picture as a doodle or as a normal
			// picture.
			final String doodlePic = "modify_graffiti";
			final String normalPic = "modify_normal";
			long id = 0;
			String msgId = null;
			String convId = null;
			String mime = null;
			int direction = 0;
			int status = 0;
			String content = null;
			int fileSize = 0;
			int duration = 0;
			String fileName = null;
			long msgTime = 0l;
			long createTime = 0l;
			String filePath = null;
			String thumbnailPath = null;
			int type = 0;
			String server = null;
			String sendNum = null;
			String sendFreeppId = null;
			int loadStatus = 0;
			int isDoodle = 0;
			String oldLabel = null;
			String eventrule = null;
			StringBuffer sqlBufMms = new StringBuffer();

			sqlBufMms.append("INSERT INTO ").append("mms_conv_messages").append("(")
					.append("_id").append(",").append("msg_serial_num").append(",")
					.append("conv_id").append(",").append("mime").append(",")
					.append("direction").append(",").append("status").append(",")
					.append("content").append(",").append("file_size").append(",")
					.append("duration").append(",").append("file_name").append(",")
					.append("msg_time").append(",").append("create_time").append(",")
					.append("file_path").append(",").append("thumbnail_path").append(",")
					.append("type").append(",").append("server").append(",")
					.append("sender_number").append(",").append("sender_freeppid").append(",")
					.append("is_doodle").append(",").append("excol_1").append(") ");
			// Length of the INSERT header alone. The buffer is cut back to this length after each
			// row, so any greater length later means a row is still pending.
			final int insertHeadLength = sqlBufMms.length();
			final String tempMsg = "temp_convmsg";
			// The old table is renamed before the query so its rows stay readable after the new
			// mms_conv_messages is created. The DROP IF EXISTS below only matters if a table with
			// that name is still present.
			String draftSql = String.format("ALTER TABLE %s RENAME TO %s", "mms_conv_messages", tempMsg);
			db.execSQL(draftSql);
			mmsCursor = db.query(tempMsg, null, null, null, null, null,
					String.format("%s %s", "_id", "ASC"));

			String delMmsTableSql = String.format("DROP TABLE IF EXISTS %s", "mms_conv_messages");
			db.execSQL(delMmsTableSql);

			db.execSQL(MsgsColumns.SQL_TABLE_CREATE);

			if (mmsCursor != null && mmsCursor.getCount() > 0) {
				Print.d(TAG, "migrationMmsMsgData method mmsCursor is not empty");
				// Every migrated message is written as read through the excol_1 column.
				int hasread = 1;
				mmsCursor.moveToFirst();
				while (!mmsCursor.isAfterLast()) {
					id = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
					msgId = mmsCursor.getString(mmsCursor.getColumnIndex(filedMsgId));
					convId = mmsCursor.getString(mmsCursor.getColumnIndex("conv_id"));
					mime = mmsCursor.getString(mmsCursor.getColumnIndex("mime"));
					direction = mmsCursor.getInt(mmsCursor.getColumnIndex("direction"));
					status = mmsCursor.getInt(mmsCursor.getColumnIndex("status"));
					// changeStringValue turns null or empty into an empty string and doubles
					// quotes, so these values are appended below without quoteValue.
					content = changeStringValue(mmsCursor.getString(mmsCursor.getColumnIndex(filedContext)));
					fileSize = mmsCursor.getInt(mmsCursor.getColumnIndex("file_size"));
					duration = mmsCursor.getInt(mmsCursor.getColumnIndex("duration"));

					fileName = changeStringValue(mmsCursor.getString(mmsCursor.getColumnIndex("file_name")));
					msgTime = mmsCursor.getLong(mmsCursor.getColumnIndex("msg_time"));

					createTime = mmsCursor.getLong(mmsCursor.getColumnIndex("create_time"));

					filePath = changeStringValue(mmsCursor.getString(mmsCursor.getColumnIndex("file_path")));
					thumbnailPath = changeStringValue(mmsCursor.getString(mmsCursor
							.getColumnIndex("thumbnail_path")));
					type = mmsCursor.getInt(mmsCursor.getColumnIndex("type"));
					server = changeStringValue(mmsCursor.getString(mmsCursor.getColumnIndex("server")));
					sendNum = changeStringValue(mmsCursor.getString(mmsCursor.getColumnIndex(filedNum)));
					sendFreeppId = changeStringValue(mmsCursor.getString(mmsCursor.getColumnIndex(filedFreeppId)));
					oldLabel = mmsCursor.getString(mmsCursor.getColumnIndex("excol_1"));
					eventrule = mmsCursor.getString(mmsCursor.getColumnIndex(filedEventRule));
					loadStatus = mmsCursor.getInt(mmsCursor.getColumnIndex(filedLoadStatus));

					Print.d(TAG, String
							.format("migrationMmsMsgData method mmsCursor result is %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
									id, msgId, convId, mime, direction, status, content, fileSize, duration, fileName,
									msgTime, createTime, filePath, thumbnailPath, type, server, sendNum, sendFreeppId,
									oldLabel, eventrule, loadStatus));

					// isDoodle is declared outside the loop. A label matching neither value leaves
					// it as set by an earlier row, or 0 before any match.
					if (doodlePic.equalsIgnoreCase(oldLabel)) {
						isDoodle = 1;
					} else if (normalPic.equalsIgnoreCase(oldLabel)) {
						isDoodle = 0;
					}

					// Direction 1: old types 13 and 14 are swapped, and both get status 4 and
					// content rebuilt from event_rule. For example, an old type 13 row gets mime
					// event/leave and new type 14, so parseEventMsg builds the exit text.
					switch (direction) {
					case 1:
						switch (type) {
						case 13:
							mime = "event/leave";
							status = 4;
							type = 14;
							// convMap supplies the conversation's reg_number. A conv_id that is
							// not in the map yields null, and parseEventMsg then returns an empty
							// string.
							content = changeStringValue(parseEventMsg(type, convMap.get(convId), eventrule));
							break;
						case 14:
							mime = "event/join";
							status = 4;
							type = 13;
							content = changeStringValue(parseEventMsg(type, convMap.get(convId), eventrule));
							break;
						default:
							break;
						}
						break;
					// Direction 2: types 8 and 9 are swapped first, so the status rules below test
					// the new type.
					case 2:
						switch (type) {
						case 8:
							type = 9;
							break;
						case 9:
							type = 8;
							break;
						default:
							break;
						}

						// For new types 5 and 9, status 4 becomes 15 and status 7 becomes 8; any
						// other status is kept.
						if (type == 5
								|| type == 9) {
							switch (status) {
							case 4:
								status = 15;
								break;
							case 7:
								status = 8;
								break;
							default:
								// ignore this
								break;
							}
						} else {
							// Other types take their status from the old load_status. A value of 0
							// gives 10 or 11 for type 6, depending on the thumbnail check, and 8
							// for any other type. A value of 1 gives 12, 2 gives 15 and 3 gives
							// 14. Any other value keeps the old status.
							switch (loadStatus) {
							case 0:
								if (type == 6) {
									if (thumbnailPath != null) {
										status = 10;
									} else {
										status = 11;
									}

								} else {
									status = 8;
								}
								break;
							case 1:
								status = 12;
								break;
							case 2:
								status = 15;
								break;
							case 3:
								status = 14;
								break;
							default:
								break;
							}
						}
						break;
					default:
						break;
					}

					// A row is written only if msg_id, mime and conv_id are all non-empty. Each
					// such row runs as its own INSERT, and the buffer is then cut back to the
					// header.
					if (!TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(mime) && !TextUtils.isEmpty(convId)) {
						sqlBufMms.append("SELECT ").append(id).append(",'").append(quoteValue(msgId)).append("','").append(quoteValue(convId))
								.append("','").append(quoteValue(mime)).append("',").append(direction).append(",").append(status)
								.append(",'").append(content).append("',").append(fileSize).append(",").append(duration)
								.append(",'").append(fileName).append("',").append(msgTime).append(",")
								.append(createTime).append(",'").append(filePath).append("','").append(thumbnailPath)
								.append("',").append(type).append(",'").append(server).append("','").append(sendNum)
								.append("','").append(sendFreeppId).append("',").append(isDoodle).append(",")
								.append(hasread).append(" UNION ALL ");
						db.execSQL(sqlBufMms.substring(0, sqlBufMms.length() - 10));
						sqlBufMms.setLength(insertHeadLength);
					}
					mmsCursor.moveToNext();
				}
			}

			// Runs only if a row is still appended when the loop ends.
			if (sqlBufMms.length() > insertHeadLength) {
				db.execSQL(sqlBufMms.substring(0, sqlBufMms.length() - 10));
			}

			Print.d(TAG, String.format("migrationMmsMsgData method sqlBUfMms result is %s",
					sqlBufMms.substring(0, sqlBufMms.length() - 10)));

			String delTempTableSql = String.format("DROP TABLE IF EXISTS %s", tempMsg);
			db.execSQL(delTempTableSql);
		}
		return mmsCursor;
	}

	/**
	 * Rebuilds mms_conv from temp_mmsconv and records each conv_id's reg_number in convMap for the
	 * message step. Rows with an empty conv_id are neither copied nor mapped. All kept rows go
	 * into one INSERT, which runs only when the old table had rows.
	 */
	private Cursor migrationConvData(SQLiteDatabase db, Cursor convCursor) throws Exception {
		boolean isExist;
		isExist = validateTable(db, "mms_conv");
		if (!isExist) {
			db.execSQL(ConvsColumns.SQL_TABLE_CREATE);
		} else {
			// Group conversations (conv_type 2) get max_users_cnt 150 and every other type gets 0;
			// last_quit_time is written as 0 for every row.
			int groupConvMaxUsers = 150;
			final String regFreeppId = "reg_freepp_id";
			final String lastDetailId = "last_detail_id";
			final String owner = "owner";

			long id = 0;
			String convId = null;
			String regNumber = null;
			String regFreeppid = null;
			String convName = null;
			int convType = 0;
			int isRemind = 0;
			int lastDetailIdValue = 0;
			long lastTime = 0l;
			String createNmu = null;
			long createTime = 0;
			String server = null;
			int maxUser = 0;

			StringBuffer sqlBufConv = new StringBuffer();
			sqlBufConv.append("INSERT INTO ").append("mms_conv").append("(")
					.append("_id").append(",").append("conv_id").append(",")
					.append("reg_number").append(",").append("reg_freeppid").append(",")
					.append("conv_name").append(",").append("conv_type").append(",")
					.append("is_remind").append(",").append("last_msg_id").append(",")
					.append("last_time").append(",").append("creater_number").append(",")
					.append("create_time").append(",").append("server").append(",")
					.append("max_users_cnt").append(",").append("last_quit_time")
					.append(") ");

			final String tempConv = "temp_mmsconv";
			String draftSql = String.format("ALTER TABLE %s RENAME TO %s", "mms_conv", tempConv);
			db.execSQL(draftSql);
			convCursor = db.query(tempConv, null, null, null, null, null,
					String.format("%s %s", "_id", "ASC"));

			// Drops any table still named mms_conv before the new schema is created.
			isExist = validateTable(db, "mms_conv");
			if (isExist) {
				db.execSQL(ConvsColumns.SQL_TABLE_DROP);
			}
			db.execSQL(ConvsColumns.SQL_TABLE_CREATE);

			if (convCursor != null && convCursor.getCount() > 0) {
				convCursor.moveToFirst();
				while (!convCursor.isAfterLast()) {
					id = convCursor.getInt(convCursor.getColumnIndex("_id"));

					convId = convCursor.getString(convCursor.getColumnIndex("conv_id"));

					regNumber = changeStringValue(convCursor.getString(convCursor
							.getColumnIndex("reg_number")));

					regFreeppid = changeStringValue(convCursor.getString(convCursor.getColumnIndex(regFreeppId)));

					convName = changeStringValue(convCursor.getString(convCursor.getColumnIndex("conv_name")));

					convType = convCursor.getInt(convCursor.getColumnIndex("conv_type"));

					isRemind = convCursor.getInt(convCursor.getColumnIndex("is_remind"));

					lastDetailIdValue = convCursor.getInt(convCursor.getColumnIndex(lastDetailId));

					lastTime = convCursor.getLong(convCursor.getColumnIndex("last_time"));

					createNmu = changeStringValue(convCursor.getString(convCursor.getColumnIndex(owner)));
					createTime = convCursor.getLong(convCursor.getColumnIndex("create_time"));
					server = changeStringValue(convCursor.getString(convCursor.getColumnIndex("server")));
					maxUser = convType == 2 ? groupConvMaxUsers : 0;
					if (!TextUtils.isEmpty(convId)) {
						convMap.put(convId, regNumber);
						// Only conv_id goes through quoteValue; the other text fields were already
						// escaped by changeStringValue.
						sqlBufConv.append("SELECT ").append(id).append(",'").append(quoteValue(convId)).append("','")
								.append(regNumber).append("','").append(regFreeppid).append("','").append(convName)
								.append("',").append(convType).append(",").append(isRemind).append(",")
								.append(lastDetailIdValue).append(",").append(lastTime).append(",'").append(createNmu)
								.append("',").append(createTime).append(",'").append(server).append("',")
								.append(maxUser).append(",").append(0).append(" UNION ALL ");
					}
					convCursor.moveToNext();
				}
			}

			if (convCursor != null && convCursor.getCount() > 0) {
				db.execSQL(sqlBufConv.substring(0, sqlBufConv.length() - 10));
			}
			Print.d(TAG, String.format("migrationConvData method sqlBufConv result is %s",
					sqlBufConv.substring(0, sqlBufConv.length() - 10)));

			String delTempTableSql = String.format("DROP TABLE IF EXISTS %s", tempConv);
			db.execSQL(delTempTableSql);

			// This only logs; its result does not change what this method returns.
			testConvData(db);
		}
		return convCursor;
	}

	/**
	 * Reads back mms_conv and logs success only when it has rows. Errors are logged and swallowed
	 * rather than rethrown.
	 */
	private void testConvData(SQLiteDatabase db) {
		Cursor testConvCursor = null;
		try {
			testConvCursor = db.query("mms_conv", null, null, null, null, null,
					String.format("%s %s", "_id", "ASC"));
			if (testConvCursor != null && testConvCursor.getCount() > 0) {
				Print.d(TAG, "migration mms conversion data successful...");
			}
		} catch (Exception e) {
			Print.e(TAG, e);
		} finally {
			try {
				if (testConvCursor != null) {
					testConvCursor.close();
				}
			} catch (Exception e2) {
				Print.w(TAG, e2);
			}
		}
	}

	/**
	 * Copies conv_id, text and create_time from temp_draft into a recreated
	 * mms_conv_draft_messages. The _id column is not copied, and rows with an empty conv_id are
	 * dropped. All kept rows go into one INSERT.
	 */
	private Cursor migrationDraftData(SQLiteDatabase db, Cursor draftCursor) throws Exception {
		boolean isExist = false;
		isExist = validateTable(db, "mms_conv_draft_messages");
		if (!isExist) {
			db.execSQL(ConvDraftMessagesColumns.SQL_TABLE_CREATE);
		} else {
			String convId = null;
			String text = null;
			long createTimestamp = 0;
			StringBuffer sqlBufDraft = new StringBuffer();
			sqlBufDraft.append("INSERT INTO ").append("mms_conv_draft_messages").append("(")
					.append("conv_id").append(",").append("text")
					.append(",").append("create_time").append(") ");
			final String tempDraft = "temp_draft";
			String draftSql = String.format("ALTER TABLE %s RENAME TO %s", "mms_conv_draft_messages", tempDraft);
			db.execSQL(draftSql);
			draftCursor = db.query(tempDraft, null, null, null, null, null,
					String.format("%s %s", "_id", "ASC"));
			String delOldTableSql = String.format("DROP TABLE IF EXISTS %s", "mms_conv_draft_messages");
			db.execSQL(delOldTableSql);
			db.execSQL(ConvDraftMessagesColumns.SQL_TABLE_CREATE);

			if (draftCursor != null && draftCursor.getCount() > 0) {
				draftCursor.moveToFirst();
				while (!draftCursor.isAfterLast()) {
					convId = draftCursor.getString(draftCursor.getColumnIndex("conv_id"));
					text = changeStringValue(draftCursor.getString(draftCursor.getColumnIndex("text")));
					createTimestamp = draftCursor.getLong(draftCursor.getColumnIndex("create_time"));
					if (!TextUtils.isEmpty(convId)) {
						sqlBufDraft.append("SELECT ").append("'").append(quoteValue(convId)).append("','").append(text)
								.append("',").append(createTimestamp).append(" UNION ALL ");
					}
					draftCursor.moveToNext();
				}
			}

			// Cuts the trailing "UNION ALL " the same way as the conversation copy.
			if (draftCursor != null && draftCursor.getCount() > 0) {
				db.execSQL(sqlBufDraft.substring(0, sqlBufDraft.length() - 10));
			}
			String delTempTableSql = String.format("DROP TABLE IF EXISTS %s", tempDraft);
			db.execSQL(delTempTableSql);
		}
		return draftCursor;
	}
	
	/**
	 * Builds the displayed text of a membership event. Type 13 splits eventRule at colons. The
	 * first part is parsed into numbers: the first entry is the inviter, and the rest, trimmed and
	 * comma-joined, are the attendees. The second part, if present, is passed on as
	 * lowVersionNums. For parsed numbers [a, b, c], the inviter is a and attendNums is b,c. Type
	 * 14 formats the exit string with the raw eventRule. An empty regNumber, an empty parse result
	 * or any other type yields an empty string.
	 */
	private static String parseEventMsg(int type, String regNumber, String eventRule){
		String context = EMPTY_STRING;
		if(TextUtils.isEmpty(regNumber)){
			return context;
		}
		String[] elements = null;
		String displayNumbers;
		List<String> addNumbers;
		switch (type) {
		case 13:
			elements = eventRule.split(":");
			
			if(elements == null || elements.length == 0){
				break;
			}
			
			String lowVersionNums = EMPTY_STRING; // 低版本的号码字段
			if(1 == elements.length){
				displayNumbers = elements[0];
			}else{
				displayNumbers = elements[0];
				lowVersionNums = elements[1];
			}
			
			addNumbers = ConvMMSUtil.parseNumbers(displayNumbers);
			if (addNumbers == null || addNumbers.isEmpty()) {
				break;
			}
			String inviter = addNumbers.get(0);
			StringBuilder attendeeNumbers = new StringBuilder();
			for (int i = 1; i < addNumbers.size(); i++) {
				attendeeNumbers.append(addNumbers.get(i).trim()).append(",");
			}
			// Drops the trailing comma; with only one parsed number, attendNums is empty.
			String attendNums = attendeeNumbers.length() > 0
					? attendeeNumbers.substring(0, attendeeNumbers.length() - 1) : EMPTY_STRING;
			context = ConvMMSUtil.getJoinMsg(mContext, regNumber, inviter, attendNums, lowVersionNums, false);
			break;
			
		case 14:
			context = String.format(mContext.getString(R.string.STR_MMS_EXIT_CONV_FORMAT), eventRule);
			break;
		default:
			break;
		}
		
		return context;
	}

	// null becomes empty; single quotes are doubled for use inside SQL string literals
	private static String changeStringValue(String value) {
		return TextUtils.isEmpty(value) ? EMPTY_STRING : value.replace("'", "''");
	}

	// single quotes are doubled for use inside SQL string literals; null is kept as "null"
	private static String quoteValue(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Adds forward, forward_id, excol_4 and excol_5 as TEXT columns, each only when
	 * checkColumnExists reports it absent, so rerunning the step adds nothing twice. A missing
	 * message table is created from MsgsColumns instead.
	 */
	@Override
	public void migrationV12ToV13(SQLiteDatabase db) {
		// add forward columns
		boolean isMmsExist = validateTable(db, "mms_conv_messages");
		if (isMmsExist) {
			String tableString = String.format("ALTER TABLE %s", "mms_conv_messages");
			if(!checkColumnExists(db, "mms_conv_messages", "forward")){
				String alterSql1 = String.format("%s ADD %s TEXT", tableString, "forward");
				db.execSQL(alterSql1);
			}
			
			if(!checkColumnExists(db, "mms_conv_messages", "forward_id")){
				String alterSql2 = String.format("%s ADD %s TEXT", tableString, "forward_id");
				db.execSQL(alterSql2);
			}
			if(!checkColumnExists(db, "mms_conv_messages", "excol_4")){
				String alterSql4 = String.format("%s ADD %s TEXT", tableString, "excol_4");
				db.execSQL(alterSql4);
			}
			if(!checkColumnExists(db, "mms_conv_messages", "excol_5")){
				String alterSql5 = String.format("%s ADD %s TEXT", tableString, "excol_5");
				db.execSQL(alterSql5);
			}
			
			
		} else {
			db.execSQL(MsgsColumns.SQL_TABLE_CREATE);
		}
		
	}

	/**
	 * Drops the old mms_sticker_pkg table if present, then creates the sticker package and package
	 * download tables. Rows of the dropped table are not carried over.
	 */
	@Override
	public void migrationV11ToV12(SQLiteDatabase db) {
		// drop the old mms sticker pkg table
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", STICERPKGV12));
		
		// build the new table of sticker pkg
		db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);

		// build the new table of sticker pkg download
		db.execSQL(StickerPkgDownloadColumns.SQL_TABLE_CREATE);

	}
}
