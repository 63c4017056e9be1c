/*
 * Request body for revoking the account's token, sent without the tok, uid and req wrapper that
 * the CheckUpdate request has. The caller builds ValueBean with token and uid, sets it and the
 * type on CmdBean, and then sets cid, tag and cmd on the outer object.
 */
package com.elvefen.faces.android.bean.ClearAcount;

/**
 * The RevokeToken request sent when the account is cleared: cid, tag, cmd{type, value{token, uid}}.
 */
public class RequestClear {
    private String cid;
    /**
     * Left at 0 if setTag is never called.
     */
    private int tag;
    private CmdBean cmd;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public CmdBean getCmd() {
        return cmd;
    }

    public void setCmd(CmdBean cmd) {
        this.cmd = cmd;
    }

    public static class CmdBean {
        private String type;
        private ValueBean value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ValueBean getValue() {
            return value;
        }

        public void setValue(ValueBean value) {
            this.value = value;
        }

        /**
         * Holds the token and uid exactly as given; nothing here checks them for null or
         * emptiness.
         */
        public static class ValueBean {
            private String token;
            private String uid;

            public String getToken() {
                return token;
            }

            public void setToken(String token) {
                this.token = token;
            }

            public String getUid() {
                return uid;
            }

            public void setUid(String uid) {
                this.uid = uid;
            }
        }
    }
}
