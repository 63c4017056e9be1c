package com.elvefen.faces.android.ui.mms.makefriend.ApplyRandomCallBean;

/**
 * The answer to ApplyRandomCall (a request to be matched with a stranger for a video call):
 * rsp{type "SIG", value{tag, rlt{type "ApplyRandomCall.Success" / ".AlreadyApplied", value{applyId}}}}.
 */
public class ResponesVideo {
    private RspBean rsp;

    public RspBean getRsp() {
        return rsp;
    }

    public void setRsp(RspBean rsp) {
        this.rsp = rsp;
    }

    public static class RspBean {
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
            private String tag;
            private RltBean rlt;

            public String getTag() {
                return tag;
            }

            public void setTag(String tag) {
                this.tag = tag;
            }

            public RltBean getRlt() {
                return rlt;
            }

            public void setRlt(RltBean rlt) {
                this.rlt = rlt;
            }

            public static class RltBean {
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
                    private String applyId;

                    public String getApplyId() {
                        return applyId;
                    }

                    public void setApplyId(String applyId) {
                        this.applyId = applyId;
                    }
                }
            }
        }
    }
}
