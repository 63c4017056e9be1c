/*
 * Bean tree that Gson turns into the request JSON. uid and tok sit at the top, then req, whose
 * value carries cid, tag and cmd; cmd's value carries agid and locale. Every level must be created
 * and linked by its parent's setter before serialization, because an unlinked level is null.
 */
package com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd;

/**
 * Request body of the GetAgentInfo command sent as JSON (Gson): the user's token and a USR request
 * whose command asks for an agent's info (agent id and locale).
 */
public class AtComSend {
    private String uid;
    private String tok;
    /**
     * With Gson's default settings null fields are left out of the JSON, so an unset req, cmd or
     * value drops that whole branch from the body.
     */
    private ReqBean req;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTok() {
        return tok;
    }

    public void setTok(String tok) {
        this.tok = tok;
    }

    public ReqBean getReq() {
        return req;
    }

    public void setReq(ReqBean req) {
        this.req = req;
    }

    public static class ReqBean {
        /**
         * req and cmd share the same shape, a type string with a value object beneath it.
         */
        private String type;
        private ValueBeanX value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ValueBeanX getValue() {
            return value;
        }

        public void setValue(ValueBeanX value) {
            this.value = value;
        }

        public static class ValueBeanX {
            private String cid;
            /**
             * A primitive int, so it is always written and reads 0 when never set;
             * NewHttpKit.checkUpgrade fills the same-named slot of its own request from its shared
             * counter.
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

                public static class ValueBean {
                    private String agid;
                    private String locale;

                    public String getAgid() {
                        return agid;
                    }

                    public void setAgid(String agid) {
                        this.agid = agid;
                    }

                    public String getLocale() {
                        return locale;
                    }

                    public void setLocale(String locale) {
                        this.locale = locale;
                    }
                }
            }
        }
    }
}
