/*
 * A holder filled only through its setters, with no logic. Every level starts null and stays null
 * unless set, so a reader walks getRsp().getValue().getRlt().getValue().getApplyId() and checks
 * each step.
 */
package com.elvefen.faces.android.ui.mms.makefriend.ApplyRandomCallBean;

/**
 * The ApplyRandomCall answer (SIG): rsp{type, value{rlt{type, value{applyId}}}}.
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
        /**
         * The outer answer type; the rlt level carries its own type, which is stored apart from
         * this one.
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

        /**
         * ValueBeanX and ValueBean are separate classes for the two value levels; the suffix only
         * keeps their names apart.
         */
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
                     * The only data value of the answer, kept as the string it arrives as.
                     */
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
