/*
 * Models the pin-code request as nested beans in the same envelope as the activation request: cid,
 * tag, and a command whose value carries the token and two ids. A caller fills actToken, id and
 * validId and sets them into a ValueBean. It then wraps that in a CmdBean and sets the CmdBean
 * here. Unset fields stay null and tag defaults to 0.
 */
package com.elvefen.faces.android.bean.register.sendPincode;

/**
 * The SendPincode request: cid, tag, cmd{type, value{actToken{nonce, secret}, id{id, type}, validId{id, type}}}.
 */
public class ReqSendPincode {
    private String cid;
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
            private ActTokenBean actToken;
            private IdBean id;
            /**
             * validId is a second identity beside id; both have an id and a type but are sent
             * under different keys.
             */
            private ValidIdBean validId;

            public ActTokenBean getActToken() {
                return actToken;
            }

            public void setActToken(ActTokenBean actToken) {
                this.actToken = actToken;
            }

            public IdBean getId() {
                return id;
            }

            public void setId(IdBean id) {
                this.id = id;
            }

            public ValidIdBean getValidId() {
                return validId;
            }

            public void setValidId(ValidIdBean validId) {
                this.validId = validId;
            }

            /**
             * Has the same fields as the activation request's ActTokenBean yet is its own class,
             * so a token bean from one request cannot be set into the other.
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

            /**
             * id and type are free strings; nothing checks that type matches the form of id.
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

            /**
             * Its own class even though its fields match IdBean, so setValidId accepts only this
             * type and the compiler rejects an IdBean put under the wrong key.
             */
            public static class ValidIdBean {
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
