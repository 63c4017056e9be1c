/*
 * Receiving side of the CheckUpdate exchange: parsed JSON fills these beans from rsp down to the
 * innermost ValueBean. The caller reaches minVer and latestVer by calling getRsp, getValue, getRlt
 * and getValue in turn. Any level the parser does not fill stays null, so each getter's result
 * must be checked before the next call.
 */
package com.elvefen.faces.android.bean.CheckUpdate;

/**
 * The CheckUpdate answer: rsp{type, value{rlt{type, value{minVer, latestVer}}}}.
 */
public class ResponseCheckUpdate {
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

        /**
         * The outer value level; ValueBean below is the inner one, and both sit under a key named
         * value.
         */
        public static class ValueBeanX {
            private RltBean rlt;

            public RltBean getRlt() {
                return rlt;
            }

            public void setRlt(RltBean rlt) {
                this.rlt = rlt;
            }

            /**
             * rlt sits inside rsp.value here, one level deeper than in the ResponseClear and
             * ResponsePws answers, where rlt is at the top.
             */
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
                    /**
                     * Both versions are kept as Strings exactly as received, and nothing here
                     * parses them.
                     */
                    private String minVer;
                    private String latestVer;

                    public String getMinVer() {
                        return minVer;
                    }

                    public void setMinVer(String minVer) {
                        this.minVer = minVer;
                    }

                    public String getLatestVer() {
                        return latestVer;
                    }

                    public void setLatestVer(String latestVer) {
                        this.latestVer = latestVer;
                    }
                }
            }
        }
    }
}
