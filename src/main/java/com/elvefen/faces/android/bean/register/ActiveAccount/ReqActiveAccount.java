/*
 * Models the activation command as nested beans, from cid and tag at the top down to the token,
 * the validation info and the identity. A caller fills the three leaf beans and sets them into a
 * ValueBean. It then wraps that in a CmdBean with its type and sets the CmdBean here; unset fields
 * stay null. Unlike the identity request there is no tok, uid or outer req wrapper, so this object
 * is itself the command envelope.
 */
package com.elvefen.faces.android.bean.register.ActiveAccount;

/**
 * The ActiveAccount request: cid, tag, cmd{type, value{actToken{nonce, secret}, actValidateInfo{type, info}, id{id, type}}}.
 */
public class ReqActiveAccount {
    private String cid;
    /**
     * A primitive, so it is 0 when never set.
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

    /**
     * type names the command and value holds its arguments.
     */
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

        public static class ValueBean {
            /**
             * actToken pairs a nonce with a secret; nothing here checks or generates either, so
             * the caller supplies both.
             */
            private ActTokenBean actToken;
            /**
             * type names the kind of validation and info holds its content; both are free strings.
             */
            private ActValidateInfoBean actValidateInfo;
            private IdBean id;

            public ActTokenBean getActToken() {
                return actToken;
            }

            public void setActToken(ActTokenBean actToken) {
                this.actToken = actToken;
            }

            public ActValidateInfoBean getActValidateInfo() {
                return actValidateInfo;
            }

            public void setActValidateInfo(ActValidateInfoBean actValidateInfo) {
                this.actValidateInfo = actValidateInfo;
            }

            public IdBean getId() {
                return id;
            }

            public void setId(IdBean id) {
                this.id = id;
            }

            /**
             * Has the same fields as the SendPincode request's ActTokenBean but is a separate
             * class, so a bean made for one request cannot be set into the other.
             */
            public static class ActTokenBean {
                private String nonce;
                private String secret;

                public String getNonce() {
                    return nonce;
                }

                public void setNonce(String nonce) {
                    this.nonce = nonce;
                }

                public String getSecret() {
                    return secret;
                }

                public void setSecret(String secret) {
                    this.secret = secret;
                }
            }

            public static class ActValidateInfoBean {
                private String type;
                private String info;

                public String getType() {
                    return type;
                }

                public void setType(String type) {
                    this.type = type;
                }

                public String getInfo() {
                    return info;
                }

                public void setInfo(String info) {
                    this.info = info;
                }
            }

            /**
             * Likewise a separate class from the other requests' id beans, even though the fields
             * match.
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
