/*
 * Models the answer as nested beans, one per JSON object, with rsp at the top and the authInfo ttl
 * at the bottom. A reader walks rsp, value, rlt, value and authInfo in that order. Any level may
 * be null when the answer leaves it out, so each step needs a null check.
 */
package com.elvefen.faces.android.bean.reg;

/**
 * The VerifyIdentity answer: rsp{type, value{rlt{type, value{authInfo{ttl}}}}}.
 */
public class ResponseJson {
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
         * Holds only rlt, which wraps the result type and its value.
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
             * Has the same type-and-value shape as RspBean but is a separate class.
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

                /**
                 * authInfo is null when the result carries no value for it.
                 */
                public static class ValueBean {
                    private AuthInfoBean authInfo;

                    public AuthInfoBean getAuthInfo() {
                        return authInfo;
                    }

                    public void setAuthInfo(AuthInfoBean authInfo) {
                        this.authInfo = authInfo;
                    }

                    public static class AuthInfoBean {
                        /**
                         * A primitive, so a missing ttl reads as 0, the same as an explicit zero.
                         */
                        private int ttl;

                        public int getTtl() {
                            return ttl;
                        }

                        public void setTtl(int ttl) {
                            this.ttl = ttl;
                        }
                    }
                }
            }
        }
    }
}
