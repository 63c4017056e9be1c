/*
 * Models the pin-code answer as rlt, which holds a type and a value carrying sendTtl and the
 * nested authInfo ttl. Both counts are primitives, so a reader cannot tell a missing number from
 * zero.
 */
package com.elvefen.faces.android.bean.register.sendPincode;

/**
 * The SendPincode answer: rlt{type, value{sendTtl, authInfo{ttl}}}.
 */
public class RspSendPinCode {
    private RltBean rlt;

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
            /**
             * Sits beside authInfo in the same value, so both counts come from one answer.
             */
            private int sendTtl;
            private AuthInfoBean authInfo;

            public int getSendTtl() {
                return sendTtl;
            }

            public void setSendTtl(int sendTtl) {
                this.sendTtl = sendTtl;
            }

            public AuthInfoBean getAuthInfo() {
                return authInfo;
            }

            public void setAuthInfo(AuthInfoBean authInfo) {
                this.authInfo = authInfo;
            }

            /**
             * Has the same shape as the identity answer's AuthInfoBean but is a separate class, so
             * the two are not interchangeable.
             */
            public static class AuthInfoBean {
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
