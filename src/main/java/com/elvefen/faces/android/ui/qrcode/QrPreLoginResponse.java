/*
 * Gson model for the QR login replies. rsp holds a type string and a value whose rlt holds the
 * result type, and each level is a static nested class with getters and setters. Field names match
 * the JSON keys, which Gson maps by name.
 */
package com.elvefen.faces.android.ui.qrcode;

/**
 * The QrPreLogin answer: rsp{type, value{rlt{type}}}.
 */
public class QrPreLoginResponse {
    /**
     * Null when the body has no rsp key; the caller checks for this.
     */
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
            private RltBean rlt;

            public RltBean getRlt() {
                return rlt;
            }

            public void setRlt(RltBean rlt) {
                this.rlt = rlt;
            }

            public static class RltBean {
                private String type;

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
