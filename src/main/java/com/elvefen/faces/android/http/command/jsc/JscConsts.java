/*
 * Holds the shared keys and codes for the JSC commands: JSON field names, endpoint paths,
 * request-type codes, error codes, preference keys, rule action names and share types. Commands
 * combine Api paths with the apiHost prefix. They tag requests with ApiType codes and store or
 * read the token through the Pref keys.
 */
package com.elvefen.faces.android.http.command.jsc;

public interface JscConsts {
    public String NULL_STR = "null";
    
    /**
     * JscToken sends these two values as the appId and secret query values.
     */
    public String APPID = "YOUR_APP_ID";
    public String SECRET = "YOUR_APP_SECRET";

    public String ZMER_BOT_PID = "63de8e39-ea1f-428f-85b6-355df1df9d7a";
    public String MESSAGE_BOT_PID = "237a5cc2-979a-4953-97c8-6bcebd053655";
    public String TIME_BOT_PID = "df90aa49-afd1-45f6-9703-e3ffdb0aa0ba";
    
    public interface JsonKey {
        public String ID = "id";
        public String PID = "pid";
        public String GID = "gid";
        public String GIDS = "gids";
        public String APPLETS = "applets";
        public String RULES = "rules";
        public String TOKEN = "token";
        public String CREATE_BY = "createdBy";
        public String CREATE_AT = "createdAt";
        public String LAST_MODIFIED = "lastModified";
        public String DESCRIPTION = "description";
        public String ACTION_ID = "actionId";
        public String SERVICES = "services";
        public String ACTIVATED = "activated";
        public String CONFIGURED = "configured";
        public String RULE= "rule";
        public String VALID_BEFORE = "validBefore";
        public String TRIGGER_ID = "triggerId";
        public String RULE_ID = "ruleId";
        public String APPLET_ID = "appletId";
    }

    public interface Api {
        public String TOKEN = "/token";
        public String RULES = "/rules";
        /**
         * RECOMMEND_SERVICE and SERVICES hold the same path, so both reach the same endpoint.
         */
        public String RECOMMEND_SERVICE = "/services";
        public String RULER = "/ruler";
        public String APPLET = "/applets";
        public String SHARE_ASSIGN = "/share/assign";
        public String SERVICES = "/services";
    }

    public interface ApiType {
        /**
         * The codes run from 20001 (TOKEN) to 20009 (DELETE_RULE), one per request kind.
         */
        public int COMMAND_TYPE_BASE = 20000;

        public int COMMAND_TYPE_TOKEN = COMMAND_TYPE_BASE + 1;
        public int COMMAND_TYPE_RECOMMEND_SERVICE = COMMAND_TYPE_BASE + 2;
        public int COMMAND_TYPE_APPLET = COMMAND_TYPE_BASE + 3;
        public int COMMAND_TYPE_RULES = COMMAND_TYPE_BASE + 4;
        public int COMMAND_TYPE_SHARED = COMMAND_TYPE_BASE + 5;
        public int COMMAND_TYPE_NEW_RULE = COMMAND_TYPE_BASE + 6;
        public int COMMAND_TYPE_RULE_ACTION = COMMAND_TYPE_BASE + 7;
        public int COMMAND_TYPE_SERVICE_MENU = COMMAND_TYPE_BASE + 8;
        public int COMMAND_TYPE_DELETE_RULE = COMMAND_TYPE_BASE + 9;
    }

    public interface Error {
        /**
         * These are negative, so they can never equal the positive request codes; EMPTY is -20999
         * and EXPIRED is -20998.
         */
        public int UNKNOWN = -21000;
        public int ACCESS_TOKEN_IS_EMPTY = UNKNOWN + 1;
        public int ACCESS_TOKEN_IS_EXPIRED = UNKNOWN + 2;
    }

    public interface Pref {
        public String KEY_TOKEN = "jsc.token";
        /**
         * JscCommand.execute compares this value with the current epoch time in seconds, so it
         * holds an expiry moment, not a duration.
         */
        public String KEY_TTL = "jsc.token.ttl";
    }

    public interface RuleAction {
        public String INFO = "info";
        public String EDIT = "edit";
        public String ACTIVATE = "activate";
        public String DEACTIVATE = "deactivate";
        public String VIEW = "view";
    }

    public interface RuleShare {
        /**
         * ShareV11 sends ids under "rules" when the type is 17 and under "applets" for any other
         * value.
         */
        public int TYPE_RULES = 17;
        public int TYPE_APPLETS = 18;
    }
}
