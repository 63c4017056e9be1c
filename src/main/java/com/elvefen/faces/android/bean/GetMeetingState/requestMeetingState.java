/*
 * Request body for GetMeetingState, wrapped like the CheckUpdate request with tok and uid outside
 * and req around the command, plus a pid beside cid and tag. The caller builds it from the inside
 * out: ValueBean with gid, then CmdBean with type and value, then ValueBeanX with cid, pid, tag
 * and cmd, then ReqBean with type and value, and finally tok, uid and req on the outer object.
 * Setters keep the references they are given, so one nested object must not be shared by two
 * requests that need different values.
 */
package com.elvefen.faces.android.bean.GetMeetingState;

/**
 * The GetMeetingState request (PFL): tok, uid, req{type, value{cid, pid, tag, cmd{type, value{gid}}}}.
 */
public class requestMeetingState {
    private String tok;
    private String uid;
    private ReqBean req;

    public String getTok() {
        return tok;
    }

    public void setTok(String tok) {
        this.tok = tok;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ReqBean getReq() {
        return req;
    }

    public void setReq(ReqBean req) {
        this.req = req;
    }

    public static class ReqBean {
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

        /**
         * The outer value level inside req; the ValueBean inside CmdBean is the inner one.
         */
        public static class ValueBeanX {
            private String cid;
            private String pid;
            /**
             * An int, so an unset tag is sent as 0.
             */
            private int tag;
            private CmdBean cmd;

            public String getCid() {
                return cid;
            }

            public void setCid(String cid) {
                this.cid = cid;
            }

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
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
                 * Innermost level, holding only gid, which stays null until setGid is called.
                 */
                public static class ValueBean {
                    private String gid;

                    public String getGid() {
                        return gid;
                    }

                    public void setGid(String gid) {
                        this.gid = gid;
                    }
                }
            }
        }
    }
}
