/*
 * Models the activation answer as rlt, which holds a type and a value carrying uid and pid. A
 * reader must check rlt and value for null before reading the ids, because an answer without them
 * leaves those levels unset.
 */
package com.elvefen.faces.android.bean.register.ActiveAccount;

/**
 * The ActiveAccount answer: rlt{type, value{uid, pid}}.
 */
public class RspActiveAccount {
    private RltBean rlt;

    public RltBean getRlt() {
        return rlt;
    }

    public void setRlt(RltBean rlt) {
        this.rlt = rlt;
    }

    /**
     * Has the same type-and-value shape as the other answers' rlt.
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
         * Both ids are kept exactly as received; nothing here checks that they are non-empty.
         */
        public static class ValueBean {
            private String uid;
            private String pid;

            public String getUid() {
                return uid;
            }

            public void setUid(String uid) {
                this.uid = uid;
            }

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
            }
        }
    }
}
