/*
 * Builds the nested JSON envelopes the app sends for chat messages, signal commands and read
 * receipts. It also reads the numeric tag out of received envelopes and escapes or unescapes text
 * for use inside JSON strings. Every member is a stateless companion function marked @JvmStatic,
 * so Java callers can invoke it on the class itself. Each builder constructs the innermost object
 * first and wraps it outward layer by layer, ending in a root whose "type" is "MSG" or "SIG". The
 * three tag parsers walk the same value.evt.value.msg path and differ only in the last key they
 * descend into.
 */
package com.elvefen.faces.android.utility

import android.text.TextUtils
import com.elvefen.faces.android.entity.nim.BaseMessage
import com.elvefen.faces.android.entity.nim.MessageOfGroupOnly
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.JvmStatic

class JsonUtil {
    companion object {
        /**
         * Log tag for the warnings written by the tag parsers.
         */
        private val TAG = JsonUtil::class.java.simpleName
        /**
         * Event type placed in the "evt" layer of every MSG envelope built here.
         */
        val TX_MSG = "TxMsg"
        val RX_MSG = "RxMsg"

        /**
         * Reads value.evt.value.msg.ack.tag from a received JSON string. Returns -1 when any
         * object on that path is missing or the text cannot be parsed, 0 when the ack object
         * exists but has no tag, and the tag otherwise. A tag of 0 or -1 in the data therefore
         * returns the same number as those outcomes. For example,
         * {"value":{"evt":{"value":{"msg":{"ack":{"tag":7}}}}}} gives 7.
         */
        @JvmStatic
        fun parseTagVal(json: String): Int {
            try {
                val jsonObject = JSONObject(json)
                if (!jsonObject.has("value")) return -1
                val jsonObjectValue = jsonObject.getJSONObject("value")
                if (!jsonObjectValue.has("evt")) return -1
                val jsonObjectEvt = jsonObjectValue.getJSONObject("evt")
                if (!jsonObjectEvt.has("value")) return -1
                val jsonObjectBody = jsonObjectEvt.getJSONObject("value")
                if (!jsonObjectBody.has("msg")) return -1
                val jsonObjectMsg = jsonObjectBody.getJSONObject("msg")
                if (!jsonObjectMsg.has("ack")) return -1
                val jsonObjectTag = jsonObjectMsg.getJSONObject("ack")
                if (!jsonObjectTag.has("tag")) {
                    Print.w(TAG, "Recv JSON with wrong format, cannot check tag value")
                    return 0
                }
                return jsonObjectTag.getInt("tag")
            } catch (e: Exception) {
                Print.w(TAG, "JSON get TAG error with exception ::" + e.message)
                return -1
            }
        }

        /**
         * Same walk and return codes as parseTagVal, but the last object read is "reject" instead
         * of "ack".
         */
        @JvmStatic
        fun parseTagValdeleteReject(json: String): Int {
            try {
                val jsonObject = JSONObject(json)
                if (!jsonObject.has("value")) return -1
                val jsonObjectValue = jsonObject.getJSONObject("value")
                if (!jsonObjectValue.has("evt")) return -1
                val jsonObjectEvt = jsonObjectValue.getJSONObject("evt")
                if (!jsonObjectEvt.has("value")) return -1
                val jsonObjectBody = jsonObjectEvt.getJSONObject("value")
                if (!jsonObjectBody.has("msg")) return -1
                val jsonObjectMsg = jsonObjectBody.getJSONObject("msg")
                if (!jsonObjectMsg.has("reject")) return -1
                val jsonObjectTag = jsonObjectMsg.getJSONObject("reject")
                if (!jsonObjectTag.has("tag")) {
                    Print.w(TAG, "Recv JSON with wrong format, cannot check tag value")
                    return 0
                }
                return jsonObjectTag.getInt("tag")
            } catch (e: Exception) {
                Print.w(TAG, "JSON get TAG error with exception ::" + e.message)
                return -1
            }
        }

        /**
         * Same walk and return codes as parseTagVal, but the last object read is "peerNF" instead
         * of "ack".
         */
        @JvmStatic
        fun parseTagValdeletePeerNF(json: String): Int {
            try {
                val jsonObject = JSONObject(json)
                if (!jsonObject.has("value")) return -1
                val jsonObjectValue = jsonObject.getJSONObject("value")
                if (!jsonObjectValue.has("evt")) return -1
                val jsonObjectEvt = jsonObjectValue.getJSONObject("evt")
                if (!jsonObjectEvt.has("value")) return -1
                val jsonObjectBody = jsonObjectEvt.getJSONObject("value")
                if (!jsonObjectBody.has("msg")) return -1
                val jsonObjectMsg = jsonObjectBody.getJSONObject("msg")
                if (!jsonObjectMsg.has("peerNF")) return -1
                val jsonObjectTag = jsonObjectMsg.getJSONObject("peerNF")
                if (!jsonObjectTag.has("tag")) {
                    Print.w(TAG, "Recv JSON with wrong format, cannot check tag value")
                    return 0
                }
                return jsonObjectTag.getInt("tag")
            } catch (e: Exception) {
                Print.w(TAG, "JSON get TAG error with exception ::" + e.message)
                return -1
            }
        }

        /**
         * Wraps one chat message as
         * {"type":"MSG","value":{"evt":{"type":TX_MSG,"value":{"msg":{"msg":{pid,tag,dst,body}}}}}},
         * with dst taken from anotherProfileId. On JSONException it prints the trace and returns
         * an empty JSONObject, so callers must cope with a result that has no keys.
         */
        @JvmStatic
        fun generateMsgJson(pid: String, baseMessage: BaseMessage, tag: Int): JSONObject {
            try {
                val jsonBody = JSONObject()
                // The body always carries the mime as "type". The branches below add fields only
                // for the four mimes they test, so any other mime yields a body holding just
                // "type". The comparisons are case-sensitive.
                jsonBody.put("type", baseMessage.mime)
                if (baseMessage.mime == "Text") {
                    jsonBody.put("value", baseMessage.content)
                } else if (baseMessage.mime == "Contact") {
                    val jsonValue = JSONObject()
                    // Contact cards reuse the message fields: content holds the contact id,
                    // filePath the nick and thumbPath the avatar URL.
                    jsonBody.put("contactId", baseMessage.content)
                    jsonBody.put("nick", baseMessage.filePath)
                    jsonBody.put("avatarUrl", baseMessage.thumbPath)
                }
                else if (baseMessage.mime == "Sticker") {
                    jsonBody.put("stktype", baseMessage.content)
                }
                else if (baseMessage.mime == "Rule") {
                    // Rule messages nest the rule's fields under a "rule" object instead of
                    // placing them directly on the body.
                    val jsonValue = JSONObject()
                    jsonValue.put("triggerId", baseMessage.rule.triggerId)
                    jsonValue.put("actionId", baseMessage.rule.actionId)
                    jsonValue.put("description", baseMessage.rule.description)
                    jsonValue.put("ruleId", baseMessage.rule.id)
                    jsonBody.put("rule", jsonValue)
                }
                val jsonMsg = JSONObject()
                jsonMsg.put("pid", pid)
                jsonMsg.put("tag", tag)
                jsonMsg.put("dst", baseMessage.anotherProfileId)
                jsonMsg.put("body", jsonBody)

                val jsonValue = JSONObject()
                jsonValue.put("msg", jsonMsg)

                val jsonE = JSONObject()
                jsonE.put("msg", jsonValue)

                val jsonEvt = JSONObject()
                jsonEvt.put("type", TX_MSG)
                jsonEvt.put("value", jsonE)

                val jsonType = JSONObject()
                jsonType.put("evt", jsonEvt)

                val jsonFinal = JSONObject()
                jsonFinal.put("type", "MSG")
                jsonFinal.put("value", jsonType)
                return jsonFinal
            } catch (e: JSONException) {
                e.printStackTrace()
                return JSONObject()
            }
        }

        /**
         * Builds a SIG envelope for a message inside a group command: root "SIG", evt type
         * "TxSignal", then sig.cmd holding pid, tag, rid (the message's anotherProfileId), via,
         * and a command of type "GroupOnlyMsg". That command's value carries the message type, the
         * content and the only field. Unlike generateMsgJson, the inner message is always just
         * type plus raw content, whatever the mime. Returns an empty JSONObject on JSONException.
         */
        @JvmStatic
        fun generateGroupOnlyMsgJson(pid: String, baseMessage: MessageOfGroupOnly, tag: Int): JSONObject {
            try {
                val jsonCmd = JSONObject()
                jsonCmd.put("type", baseMessage.message.mime)
                jsonCmd.put("value", baseMessage.message.content)

                val jsonValue = JSONObject()
                jsonValue.put("msg", jsonCmd)
                jsonValue.put("only", baseMessage.only)

                val jsonCmdType = JSONObject()
                jsonCmdType.put("type", "GroupOnlyMsg")
                jsonCmdType.put("value", jsonValue)

                val jsonCmdBody = JSONObject()
                jsonCmdBody.put("pid", pid)
                jsonCmdBody.put("tag", tag)
                jsonCmdBody.put("rid", baseMessage.message.anotherProfileId)
                jsonCmdBody.put("cmd", jsonCmdType)
                jsonCmdBody.put("via", baseMessage.via)

                val jsonSig = JSONObject()
                jsonSig.put("cmd", jsonCmdBody)

                val jsonSigType = JSONObject()
                jsonSigType.put("sig", jsonSig)

                val jsonEvt = JSONObject()
                jsonEvt.put("type", "TxSignal")
                jsonEvt.put("value", jsonSigType)

                val jsonMsg = JSONObject()
                jsonMsg.put("evt", jsonEvt)

                val jsonFinal = JSONObject()
                jsonFinal.put("type", "SIG")
                jsonFinal.put("value", jsonMsg)

                return jsonFinal
            } catch (e: JSONException) {
                e.printStackTrace()
                return JSONObject()
            }
        }

        /**
         * Builds a SIG envelope carrying a "TmpAction" command whose act is a Postback with the
         * given label and data, addressed to rid. The layers above the command match those of
         * generateGroupOnlyMsgJson.
         */
        @JvmStatic
        fun generateTmpActionJson(pid: String, rid: String, label: String, gid: String, data: String, isOnly: Boolean, tag: Int): JSONObject {
            try {
                val jsonAct = JSONObject()
                jsonAct.put("type", "Postback")
                jsonAct.put("label", label)
                jsonAct.put("data", data)

                val jsonValue = JSONObject()
                jsonValue.put("act", jsonAct)

                val jsonCmdType = JSONObject()
                jsonCmdType.put("type", "TmpAction")
                jsonCmdType.put("value", jsonValue)
                // When isOnly is set, "only" is filled with the sender's own pid. It sits on the
                // command object itself, not on its value as in generateGroupOnlyMsgJson.
                if (isOnly) { jsonCmdType.put("only", pid) }

                val jsonCmdBody = JSONObject()
                jsonCmdBody.put("pid", pid)
                jsonCmdBody.put("tag", tag)
                jsonCmdBody.put("rid", rid)
                jsonCmdBody.put("cmd", jsonCmdType)
                // TextUtils.isEmpty is true for both null and "", so in either case "via" is left
                // out entirely rather than sent empty.
                if(!TextUtils.isEmpty(gid)){ jsonCmdBody.put("via", gid) }

                val jsonSig = JSONObject()
                jsonSig.put("cmd", jsonCmdBody)

                val jsonSigType = JSONObject()
                jsonSigType.put("sig", jsonSig)

                val jsonEvt = JSONObject()
                jsonEvt.put("type", "TxSignal")
                jsonEvt.put("value", jsonSigType)

                val jsonMsg = JSONObject()
                jsonMsg.put("evt", jsonEvt)

                val jsonFinal = JSONObject()
                jsonFinal.put("type", "SIG")
                jsonFinal.put("value", jsonMsg)

                return jsonFinal
            } catch (e: JSONException) {
                e.printStackTrace()
                return JSONObject()
            }
        }

        /**
         * Builds a MSG read receipt for one message, where msg.read holds pid, mid and peerId.
         * Unlike generateMsgJson, there is only a single "msg" layer above the payload.
         */
        @JvmStatic
        fun generateReadJson(pid: String, msgSerialNum: String, peerId: String): JSONObject {
            try {
                val jsonBody = JSONObject()
                jsonBody.put("pid", pid)
                jsonBody.put("mid", msgSerialNum)
                jsonBody.put("peerId", peerId)

                val jsonValue = JSONObject()
                jsonValue.put("read", jsonBody)

                val jsonE = JSONObject()
                jsonE.put("msg", jsonValue)

                val jsonEvt = JSONObject()
                jsonEvt.put("type", TX_MSG)
                jsonEvt.put("value", jsonE)

                val jsonType = JSONObject()
                jsonType.put("evt", jsonEvt)

                val jsonFinal = JSONObject()
                jsonFinal.put("type", "MSG")
                jsonFinal.put("value", jsonType)
                return jsonFinal
            } catch (e: JSONException) {
                e.printStackTrace()
                return JSONObject()
            }

        }

        /**
         * Same read receipt as the three-argument overload, but without "peerId".
         */
        @JvmStatic
        fun generateReadJson(pid: String, msgSerialNum: String): JSONObject {
            try {
                val jsonBody = JSONObject()
                jsonBody.put("pid", pid)
                jsonBody.put("mid", msgSerialNum)
                val jsonValue = JSONObject()
                jsonValue.put("read", jsonBody)

                val jsonE = JSONObject()
                jsonE.put("msg", jsonValue)

                val jsonEvt = JSONObject()
                jsonEvt.put("type", TX_MSG)
                jsonEvt.put("value", jsonE)

                val jsonType = JSONObject()
                jsonType.put("evt", jsonEvt)

                val jsonFinal = JSONObject()
                jsonFinal.put("type", "MSG")
                jsonFinal.put("value", jsonType)
                return jsonFinal
            } catch (e: JSONException) {
                e.printStackTrace()
                return JSONObject()
            }

        }

        /**
         * Read receipt for many messages at once: msg.readMulti holds pid and midList, a JSON
         * array of the ids in list order. An empty list still sends "midList":[].
         */
        @JvmStatic
        fun generateReadMultiJson(pid: String, msgSerialNumList: ArrayList<String>): JSONObject {
            try {
                val jsonBody = JSONObject()
                jsonBody.put("pid", pid)

                val midArray = JSONArray()
                if (msgSerialNumList.size > 0) {
                    for (i in 0 until msgSerialNumList.size) {
                        midArray.put(msgSerialNumList[i])
                    }
                }
                jsonBody.put("midList", midArray)
                val jsonValue = JSONObject()
                jsonValue.put("readMulti", jsonBody)

                val jsonE = JSONObject()
                jsonE.put("msg", jsonValue)

                val jsonEvt = JSONObject()
                jsonEvt.put("type", TX_MSG)
                jsonEvt.put("value", jsonE)

                val jsonType = JSONObject()
                jsonType.put("evt", jsonEvt)

                val jsonFinal = JSONObject()
                jsonFinal.put("type", "MSG")
                jsonFinal.put("value", jsonType)
                return jsonFinal
            } catch (e: JSONException) {
                e.printStackTrace()
                return JSONObject()
            }

        }

        /**
         * Escapes text for placement between JSON quotes. It covers backslash, quote, slash and
         * the five control characters backspace, form feed, newline, carriage return and tab; any
         * other control character is left as it is.
         */
        @JvmStatic
        fun convertToJsonString(str: String): String {
            // Backslashes must be doubled first. If this step ran after the quote step, the
            // backslash inserted before each quote would be doubled too, leaving the quote
            // preceded by three backslashes instead of one.
            return str.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("/", "\\/")
                    .replace("\b", "\\b")
                    .replace("\u000C", "\\f")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t")
        }

        /**
         * Reverses convertToJsonString. Each regex turns a backslash-letter escape into its
         * control character only when it follows an even number of backslashes (zero included), so
         * an escaped backslash followed by a letter stays text. The backslash pairs captured in
         * group 1 are put back unchanged and are halved only by the final replace.
         */
        @JvmStatic
        fun convertFromJsonString(jsonStr: String): String {
            // Worked example: for input a\\tb (two backslashes then t), the pair is not followed
            // by a third backslash, and the second backslash is itself preceded by one, so nothing
            // matches. The last step then yields a\tb with a literal backslash. By contrast, a\tb
            // written with one backslash becomes a, tab, b.
            var str = Regex("(?<!\\\\)((?:\\\\\\\\)*)\\\\t").replace(jsonStr, "\$1\t")
            str = Regex("(?<!\\\\)((?:\\\\\\\\)*)\\\\r").replace(str, "\$1\r")
            str = Regex("(?<!\\\\)((?:\\\\\\\\)*)\\\\n").replace(str, "\$1\n")
            str = Regex("(?<!\\\\)((?:\\\\\\\\)*)\\\\f").replace(str, "\$1\u000C")
            str = Regex("(?<!\\\\)((?:\\\\\\\\)*)\\\\b").replace(str, "\$1\b")
            // Unlike the regexes above, these plain replaces do not check how many backslashes
            // precede each match.
            return str.replace("\\/", "/")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
        }

        /**
         * Builds JSON array text by wrapping each string in quotes and separating the items with
         * commas; for example, a list of a and b gives the text ["a","b"]. Elements are inserted
         * verbatim, without passing through convertToJsonString.
         */
        @JvmStatic
        fun getJsonArrayByList(arrayList: ArrayList<String>) : String {
            var str = "["
            for (i in 0 until arrayList.size){
                str += "\"${arrayList[i]}\""
                if(i != arrayList.size - 1){
                    str += ","
                }else{
                    str += "]"
                }
            }
            // For an empty list the loop never runs, so the closing bracket is never appended and
            // str is just "["; this check returns "[]" instead.
            return if (arrayList.isEmpty()) "[]" else str
        }
    }
}
