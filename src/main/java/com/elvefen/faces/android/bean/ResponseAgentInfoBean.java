/*
 * Answer bean for GetAgentInfo, filled from parsed JSON through rsp, value, rlt, value and info
 * down to a single description string. A caller reads it with
 * getRsp().getValue().getRlt().getValue().getInfo().getDescription(). Each step must be checked
 * for null, because any object the parser does not fill leaves its field unset.
 */
package com.elvefen.faces.android.bean;

/**
 * The GetAgentInfo answer: rsp{type, value{rlt{type, value{info{description}}}}}.
 */
public class ResponseAgentInfoBean {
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

            /**
             * rlt carries its own type next to its value, separate from RspBean's type at the
             * outer level.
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
                 * This level holds only info; the agent data sits one object deeper.
                 */
                public static class ValueBean {
                    private InfoBean info;

                    public InfoBean getInfo() {
                        return info;
                    }

                    public void setInfo(InfoBean info) {
                        this.info = info;
                    }

                    /**
                     * Only description has a field, so this bean cannot hold any other key inside
                     * info.
                     */
                    public static class InfoBean {
                        /**
                         * Stays null until a description is set.
                         */
                        private String description;

                        public String getDescription() {
                            return description;
                        }

                        public void setDescription(String description) {
                            this.description = description;
                        }
                    }
                }
            }
        }
    }
}
