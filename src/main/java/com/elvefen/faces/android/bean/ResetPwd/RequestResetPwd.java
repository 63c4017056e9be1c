/*
 * Request body for ResetPassword, sent without a tok, uid or req wrapper. The caller builds it
 * from the inside: an IdBean with id and type goes with the token into an AuthTokenBean. That goes
 * with pw into ValueBean, then into CmdBean with its type, and cid, tag and cmd are set last on
 * the outer object.
 */
package com.elvefen.faces.android.bean.ResetPwd;

/**
 * The ResetPassword request: cid, tag, cmd{type, value{authToken{id{id, type}, token}, pw}}.
 */
public class RequestResetPwd {
    private String cid;
    /**
     * An int, left at 0 when setTag is not called.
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
         * pw and authToken sit side by side at this level, so both are set on the same object
         * before it goes into CmdBean.
         */
        public static class ValueBean {
            private String pw;
            private AuthTokenBean authToken;

            public String getPw() {
                return pw;
            }

            public void setPw(String pw) {
                this.pw = pw;
            }

            public AuthTokenBean getAuthToken() {
                return authToken;
            }

            public void setAuthToken(AuthTokenBean authToken) {
                this.authToken = authToken;
            }

            public static class AuthTokenBean {
                private String token;
                private IdBean id;

                public String getToken() {
                    return token;
                }

                public void setToken(String token) {
                    this.token = token;
                }

                public IdBean getId() {
                    return id;
                }

                public void setId(IdBean id) {
                    this.id = id;
                }

                /**
                 * Has the same fields as requestPws.IdBean but is a separate class, so an id
                 * object from the ForgetPwd request cannot be passed here and must be copied field
                 * by field.
                 */
                public static class IdBean {
                    private String id;
                    private String type;

                    public String getId() {
                        return id;
                    }

                    public void setId(String id) {
                        this.id = id;
                    }

                    public String getType() {
                        return type;
                    }

                    public void setType(String type) {
                        this.type = type;
                    }
                }
            }
        }
    }
}
