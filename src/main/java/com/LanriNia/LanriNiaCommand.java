package com.LanriNia;

import com.rendara.utility.Log;
import com.rendara.utility.TLV;
import com.rendara.utility.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: Smart Agent Command</p>
 * <p/>
 * <p>
 * Smart Agent Command Format(<b><i>Underline</i></b> is optional field.)<br/>
 * <table border="2" style="font-size: 15px; width: 800;">
 * <tr>
 * <th></th>
 * <th>Length(Byte)</th>
 * <th>Remark</th>
 * </tr>
 * <tr>
 * <td align="center">T(0xFFFF)L</td>
 * <td align="right">2</td>
 * <td>Command Tag(Prefix of Smart Agent Command)</td>
 * </tr>
 * <tr>
 * <td> <table border="2" style="font-size: 15px; width: 100%">
 * <tbody><tr>
 * <th>CMD_TYPE TLV</th>
 * <th>C</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>CLASS TLV</th>
 * <th>C</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>CMD TLV</th>
 * <th>V</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>VAL TLV</th>
 * <th>O</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>PID TLV</th>
 * <th>V</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>TIME TLV</th>
 * <th>O</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>USER TLV</th>
 * <th>O</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>NONCE TLV</th>
 * <th>O</th>
 * <th>T</th>
 * </tr>
 * <tr>
 * <th>SERIAL TLV</th>
 * <th>O</th>
 * <th>T</th>
 * </tr>
 * </tbody></table>
 * (T: Tag of TLV, L: Length of TLV, V: Value of TLV, C: Optional TLV, O: Optional TLV)
 * </td>
 * <td>TLV</td>
 * </tr>
 * </table>
 * Fig. Smart Agent Command Format<br/>
 * </p>
 * <p/>
 * <p>
 * Contains the following components:
 * <ul>
 * <li>CMD_TYPE TLV, <b><i>CommdType optional field.</i></b>
 * <li>CLASS TLV, <b><i>Classes optional field.</i></b>
 * <li>CMD TLV, Command field.
 * <li>VAL TLV, <b><i>Value optional field.</i></b>
 * <li>PID TLV, Unique Product ID field.
 * <li>TIME TLV, <b><i>Time optional field.</i></b>
 * <li>USER TLV, <b><i>Unique ID or UserName field.</i></b>
 * <li>NONCE TLV, <b><i>Number used once field.</i></b>
 * <li>SERIAL TLV, <b><i>Serial Number field.</i></b>
 * </ul>
 * </p>
 */
public class LanriNiaCommand {

        private static final String TAG = "LanriNiaCommand";
        
        /**
         * Tag that wraps a whole command; its value is the concatenation of the field TLVs below.
         */
        protected static final int PREFIX = 0xFFFF;
        /**
         * Field tags 0x0000 to 0x0009 double as indexes into the slot array in build(), so adding
         * a tag above 0x0009 means enlarging that array too.
         */
        protected static final int CMD_TYPE = 0x0000;
        protected static final int CLASS = 0x0001;
        protected static final int CMD = 0x0002;
        protected static final int VAL = 0x0003;
        protected static final int PID = 0x0004;
        protected static final int TIME = 0x0005;
        protected static final int USER = 0x0006;
        protected static final int NONCE = 0x0007;
        protected static final int SERIAL = 0x0008;
        protected static final int CODE = 0x0009;

        /**
         * -1 marks an absent integer field and null marks an absent string field; build(),
         * showInfo() and the parser all rely on these sentinels.
         */
        private int mCmdType = -1;
        private int mClasses = -1;
        private String mCmd = null;
        private String mVal = null;
        private String mPid = null;
        private String mTime = null;
        private String mUser = null;
        private String mNonce = null;
        private String mSerial = null;
        private int mCode = -1;

        public LanriNiaCommand() {

        }

        /**
         * Passing -1 or null for a field leaves it absent; values the setters reject are logged
         * and also left absent.
         */
        public LanriNiaCommand(int commdType, int classes, String cmd, String val, String unuiquePID, String time,
                String user, String nonce, String serial, int code) {
                // Optional Field
                if (commdType != -1) setCmdType(commdType);
                if (classes != -1) setClasses(classes);

                // Mandatory Field
                if (cmd != null) setCmd(cmd);

                // Optional Field
                if (val != null) setVal(val);

                // Mandatory Field
                if (unuiquePID != null) setPid(unuiquePID);

                // Optional Field
                if (time != null) setTime(time);
                if (user != null) setUser(user);
                if (nonce != null) setNonce(nonce);
                if (serial != null) setSerial(serial);

                if (code != -1) setCode(code);
        }

        /**
         * get Commd Type(Tag=0x0000)
         * 
         * @return Commd Type (-1 means no Commd Type)
         */
        public int getCmdType() {
                return mCmdType;
        }

        /**
         * get Classes(Tag=0x0001)
         * 
         * @return Classes (-1 means no Classes)
         */
        public int getClasses() {
                return mClasses;
        }

        /**
         * get Cmd(Tag=0x0002)
         * 
         * @return Cmd
         */
        public String getCmd() {
                return mCmd;
        }

        /**
         * get Val(Tag=0x0003)
         * 
         * @return Val (null means no Val)
         */
        public String getVal() {
                return mVal;
        }

        /**
         * get Unique Product ID(Tag=0x0004)
         * 
         * @return unique Product ID
         */
        public String getPid() {
                return mPid;
        }

        /**
         * get Time(Tag=0x0005)
         * 
         * @return Time
         */
        public String getTime() {
                return mTime;
        }

        /**
         * get Unique ID or UserName(Tag=0x0006)
         * 
         * @return Unique ID or UserName
         */
        public String getUser() {
                return mUser;
        }

        /**
         * get Number used once(Tag=0x0007)
         * 
         * @return Number used once
         */
        public String getNonce() {
                return mNonce;
        }

        /**
         * get Serial Number(Tag=0x0008)
         * 
         * @return Serial Number (null means no Serial)
         */
        public String getSerial() {
                return mSerial;
        }

        /**
         * get Code(Tag=0x0009)
         * 
         * @return Code (-1 means no Code)
         */
        public int getCode() {
                return mCode;
        }

        /**
         * set Commd Type(Tag=0x0000)
         * 
         * @param cmdType
         *                Commd Type
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setCmdType(int cmdType) {
                // Integer fields are encoded in two bytes by build(), so only 0x0000 to 0xFFFF is
                // kept; anything else leaves the previous value in place.
                if (cmdType >= 0x0000 && cmdType <= 0xFFFF) {
                        mCmdType = cmdType;
                } else {
                        Log.w(TAG, "CMD_TYPE (%d) is out of range (0x0000~0xFFFF)", cmdType);
                }
                return this;
        }

        /**
         * set Classes(Tag=0x0001)
         * 
         * @param classes
         *                Classes
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setClasses(int classes) {
                if (classes >= 0x0000 && classes <= 0xFFFF) {
                        mClasses = classes;
                } else {
                        Log.w(TAG, "CLASS (%d) is out of range (0x0000~0xFFFF)", classes);
                }
                return this;
        }

        /**
         * set Cmd(Tag=0x0002)
         * 
         * @param cmd
         *                Cmd
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setCmd(String cmd) {
                // Empty strings are refused so that an absent field is always null, never a
                // zero-length TLV.
                if (cmd != null && cmd.length() > 0) {
                        mCmd = cmd;
                } else {
                        Log.w(TAG, "CMD (%s) should not be null or empty", cmd);
                }
                return this;
        }

        /**
         * set Val(Tag=0x0003)
         * 
         * @param val
         *                Val
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setVal(String val) {
                if (val != null && val.length() > 0) {
                        mVal = val;
                } else {
                        Log.w(TAG, "VAL (%s) should not be null or empty", val);
                }
                return this;
        }

        /**
         * set Unique Product ID(Tag=0x0004)
         * 
         * @param unuiquePID
         *                Unique Product ID
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setPid(String unuiquePID) {
                if (unuiquePID != null && unuiquePID.length() > 0) {
                        mPid = unuiquePID;
                } else {
                        Log.w(TAG, "PID (%s) should not be null or empty", unuiquePID);
                }
                return this;
        }

        /**
         * Set Time(Tag=0x0005)
         * 
         * @param time
         *                Time
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setTime(String time) {
                if (time != null && time.length() > 0) {
                        mTime = time;
                } else {
                        Log.w(TAG, "TIME (%s) should not be null or empty", time);
                }
                return this;
        }

        /**
         * Set Unique ID or UserName(Tag=0x0006)
         * 
         * @param user
         *                Unique ID or UserName
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setUser(String user) {
                if (user != null && user.length() > 0) {
                        mUser = user;
                } else {
                        Log.w(TAG, "USER (%s) should not be null or empty", user);
                }
                return this;
        }

        /**
         * Set Number used once(Tag=0x0007)
         * 
         * @param nonce
         *                Number used once
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setNonce(String nonce) {
                if (nonce != null && nonce.length() > 0) {
                        mNonce = nonce;
                } else {
                        Log.w(TAG, "NONCE (%s) should not be null or empty", nonce);
                }
                return this;
        }

        /**
         * Set Serial Number(Tag=0x0008)
         * 
         * @param serial
         *                Serial Number
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setSerial(String serial) {
                if (serial != null && serial.length() > 0) {
                        mSerial = serial;
                } else {
                        Log.w(TAG, "SERIAL (%s) should not be null or empty", serial);
                }
                return this;
        }

        /**
         * Set Code(Tag=0x0009)
         * 
         * @param code
         *                Code
         * @return this Object (For concatenation Statement)
         */
        public LanriNiaCommand setCode(int code) {
                if (code >= 0x0000 && code <= 0xFFFF) {
                        mCode = code;
                } else {
                        Log.w(TAG, "CODE (%d) is out of range (0x0000~0xFFFF)", code);
                }
                return this;
        }

        /**
         * The remove methods reset a field to its absent sentinel, which drops its TLV from the
         * next build().
         */
        public LanriNiaCommand removeCmdType() {
                mCmdType = -1;
                return this;
        }

        public LanriNiaCommand removeClasses() {
                mClasses = -1;
                return this;
        }

        public LanriNiaCommand removeCmd() {
                mCmd = null;
                return this;
        }

        public LanriNiaCommand removeVal() {
                mVal = null;
                return this;
        }

        public LanriNiaCommand removePid() {
                mPid = null;
                return this;
        }

        public LanriNiaCommand removeTime() {
                mTime = null;
                return this;
        }

        public LanriNiaCommand removeUser() {
                mUser = null;
                return this;
        }

        public LanriNiaCommand removeNonce() {
                mNonce = null;
                return this;
        }

        public LanriNiaCommand removeSerial() {
                mSerial = null;
                return this;
        }

        public LanriNiaCommand removeCode() {
                mCode = -1;
                return this;
        }

        /**
         * Clone to return a new {@link LanriNiaCommand} object
         * 
         * @return a clone {@link LanriNiaCommand}
         */
        @Override
        public LanriNiaCommand clone() {
                LanriNiaCommand clone = new LanriNiaCommand();
                clone.mCmdType = mCmdType;
                clone.mClasses = mClasses;
                clone.mCmd = mCmd;
                clone.mVal = mVal;
                clone.mPid = mPid;
                clone.mTime = mTime;
                clone.mUser = mUser;
                clone.mNonce = mNonce;
                clone.mSerial = mSerial;
                clone.mCode = mCode;

                return clone;
        }

        /**
         * Logs only the fields that are present and returns this, so it can sit inside a call
         * chain.
         */
        public LanriNiaCommand showInfo() {
                if (mCmdType != -1) {
                        Log.i(TAG, "CMD_TYPE = " + mCmdType);
                }
                if (mClasses != -1) {
                        Log.i(TAG, "   CLASS = " + mClasses);
                }
                if (mCmd != null) {
                        Log.i(TAG, "     CMD = " + mCmd);
                }
                if (mVal != null) {
                        Log.i(TAG, "     VAL = " + mVal);
                }
                if (mPid != null) {
                        Log.i(TAG, "     PID = " + mPid);
                }
                if (mTime != null) {
                        Log.i(TAG, "    TIME = " + mTime);
                }
                if (mUser != null) {
                        Log.i(TAG, "    USER = " + mUser);
                }
                if (mNonce != null) {
                        Log.i(TAG, "   NONCE = " + mNonce);
                }
                if (mSerial != null) {
                        Log.i(TAG, "  SERIAL = " + mSerial);
                }
                if (mCode != -1) {
                        Log.i(TAG, "    CODE = " + mCode);
                }
                return this;
        }

        /**
         * Build this command to byte array.
         * 
         * @return byte array
         */
        public byte[] build() {
                // One slot per field tag, indexed by the tag value. Writing from this array puts
                // fields on the wire in ascending tag order no matter the order they were set.
                byte[][] tlvs = new byte[10][];

                // Running total of encoded TLV sizes, so the buffer is allocated once at its exact
                // size.
                int bufferLength = 0;
                if (mCmdType != -1) {
                        // Integer fields always take a 2-byte value; for example CMD_TYPE 5
                        // becomes value bytes 0x00 0x05.
                        tlvs[CMD_TYPE] = TLV.builder(Util.intToByte(CMD_TYPE, 2), Util.intToByte(mCmdType, 2));
                        bufferLength += tlvs[CMD_TYPE].length;
                }
                if (mClasses != -1) {
                        tlvs[CLASS] = TLV.builder(Util.intToByte(CLASS, 2), Util.intToByte(mClasses, 2));
                        bufferLength += tlvs[CLASS].length;
                }
                if (mCmd != null) {
                        // String fields use the platform default charset; the parser decodes with
                        // the same default, so both ends must share it.
                        tlvs[CMD] = TLV.builder(Util.intToByte(CMD, 2), mCmd.getBytes());
                        bufferLength += tlvs[CMD].length;
                }
                if (mVal != null) {
                        tlvs[VAL] = TLV.builder(Util.intToByte(VAL, 2), mVal.getBytes());
                        bufferLength += tlvs[VAL].length;
                }
                if (mPid != null) {
                        tlvs[PID] = TLV.builder(Util.intToByte(PID, 2), mPid.getBytes());
                        bufferLength += tlvs[PID].length;
                }
                if (mTime != null) {
                        tlvs[TIME] = TLV.builder(Util.intToByte(TIME, 2), mTime.getBytes());
                        bufferLength += tlvs[TIME].length;
                }
                if (mUser != null) {
                        tlvs[USER] = TLV.builder(Util.intToByte(USER, 2), mUser.getBytes());
                        bufferLength += tlvs[USER].length;
                }
                if (mNonce != null) {
                        tlvs[NONCE] = TLV.builder(Util.intToByte(NONCE, 2), mNonce.getBytes());
                        bufferLength += tlvs[NONCE].length;
                }
                if (mSerial != null) {
                        tlvs[SERIAL] = TLV.builder(Util.intToByte(SERIAL, 2), mSerial.getBytes());
                        bufferLength += tlvs[SERIAL].length;
                }
                // CODE uses slot 9, the last slot in the size-10 array.
                if (mCode != -1) {
                        tlvs[CODE] = TLV.builder(Util.intToByte(CODE, 2), Util.intToByte(mCode, 2));
                        bufferLength += tlvs[CODE].length;
                }

                // If no field is set, bufferLength is 0 and the result is a PREFIX TLV with an
                // empty value.
                ByteBuffer buffer = ByteBuffer.allocate(bufferLength);
                // Null slots are fields that were not set and are skipped.
                for (byte[] tlv : tlvs) {
                        if (tlv != null) {
                                buffer.put(tlv);
                        }
                }

                // The field TLVs are wrapped in one outer TLV tagged PREFIX (0xFFFF).
                return TLV.builder(Util.intToByte(PREFIX, 2), buffer.array());
        }

        /**
         * 
         * @param data
         *                byte array
         * @return List of LanriNiaCommand
         * @throws TLV.TlvException TLV Exception
         */
        public static List<LanriNiaCommand> parser(byte[] data) throws TLV.TlvException {
                List<LanriNiaCommand> Q = new ArrayList<LanriNiaCommand>();

                List<byte[][]> parser = TLV.parser(data);
                for (byte[][] tlv : parser) {
                        byte[] title = tlv[0];
                        byte[] value = tlv[1];

                        int titleV = Util.byteToInt(title);
                        if (titleV == PREFIX) {
                                Q.add(transContinuousTlvToSmartAgnetCommand(value));
                        }
                }

                return Q;
        }

        /**
         * Decodes the inner TLVs of one PREFIX payload. Fields go through the normal setters, so
         * out-of-range or empty values are logged and dropped instead of stored.
         */
        private static LanriNiaCommand transContinuousTlvToSmartAgnetCommand(byte[] buf) {
                LanriNiaCommand command = new LanriNiaCommand();
                
                List<byte[][]> parser = TLV.parser(buf);
                for (byte[][] tlv : parser) {
                        byte[] title = tlv[0];
                        byte[] value = tlv[1];

                        int titleV = Util.byteToInt(title);
                        switch (titleV) {
                        case CMD_TYPE:
                                // Integer fields are read from whatever value length arrives, and
                                // setCmdType enforces the 0x0000 to 0xFFFF range.
                                int cmdType = Util.byteToInt(value);
                                // A repeated tag is logged, and then the later occurrence
                                // overwrites the earlier one.
                                if (command.getCmdType() != -1) {
                                        showWarning("CMD_TYPE", command.getCmdType(), cmdType);
                                }
                                command.setCmdType(cmdType);
                                break;
                        case CLASS:
                                int classes = Util.byteToInt(value);
                                if (command.getClasses() != -1) {
                                        showWarning("CLASS", command.getClasses(), classes);
                                }
                                command.setClasses(classes);
                                break;
                        case CMD:
                                String cmd = new String(value, 0, value.length);
                                if (command.getCmd() != null) {
                                        showWarning("CMD", command.getCmd(), cmd);
                                }
                                command.setCmd(cmd);
                                break;
                        case VAL:
                                String val = new String(value, 0, value.length);
                                if (command.getVal() != null) {
                                        showWarning("VAL", command.getVal(), val);
                                }
                                command.setVal(val);
                                break;
                        case PID:
                                String pid = new String(value, 0, value.length);
                                if (command.getPid() != null) {
                                        showWarning("PID", command.getPid(), pid);
                                }
                                command.setPid(pid);
                                break;
                        case TIME:
                                String time = new String(value, 0, value.length);
                                if (command.getTime() != null) {
                                        showWarning("TIME", command.getTime(), time);
                                }
                                command.setTime(time);
                                break;
                        case USER:
                                String user = new String(value, 0, value.length);
                                if (command.getUser() != null) {
                                        showWarning("USER", command.getUser(), user);
                                }
                                command.setUser(user);
                                break;
                        case NONCE:
                                String nonce = new String(value, 0, value.length);
                                if (command.getNonce() != null) {
                                        showWarning("NONCE", command.getNonce(), nonce);
                                }
                                command.setNonce(nonce);
                                break;
                        case SERIAL:
                                String serial = new String(value, 0, value.length);
                                if (command.getSerial() != null) {
                                        showWarning("SERIAL", command.getSerial(), serial);
                                }
                                command.setSerial(serial);
                                break;
                        case CODE:
                                int code = Util.byteToInt(value);
                                if (command.getCode() != -1) {
                                        showWarning("CODE", command.getCode(), code);
                                }
                                command.setCode(code);
                                break;
                        // Unknown tags are logged and ignored, so the rest of the command is still
                        // decoded.
                        default:
                                Log.w(TAG, "Unknown Title");
                                Util.showByteArray(title, "title");
                        }
                }

                return command;
        }

        /**
         * Formats integer values as strings so both overloads share one log format.
         */
        private static void showWarning(String head, int old, int now) {
                showWarning(head, String.valueOf(old), String.valueOf(now));
        }

        private static void showWarning(String head, String old, String now) {
                Log.w(TAG, "%s is repeated. Replace value from '%s' to '%s'", head, old, now);
        }
}
