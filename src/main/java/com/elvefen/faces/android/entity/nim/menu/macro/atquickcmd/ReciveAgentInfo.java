/*
 * Gson target for the whole answer, in which each level is a type string plus a value object,
 * nested as rsp, value, rlt, value, info. Only the innermost InfoBean carries data. Missing JSON
 * members stay null, so a reader must null-check every step before reading commands, as
 * NewHttpKit.checkUpgrade walks its own answer.
 */
package com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd;

/**
 * Whole GetAgentInfo response as received (Gson): rsp.value.rlt.value.info, whose commands feed the
 * quick command list.
 */
public class ReciveAgentInfo {
    /**
     * Null when the body has no rsp member, including for unrelated JSON that Gson can still map
     * onto this class.
     */
    private RspBean rsp;

    public RspBean getRsp() {
        return rsp;
    }

    public void setRsp(RspBean rsp) {
        this.rsp = rsp;
    }

    public static class RspBean {
        /**
         * Both type fields are kept as plain strings; nothing here checks them before value is
         * read.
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
            /**
             * The only member of this level; an answer without rlt leaves the whole chain below
             * null.
             */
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
                    private InfoBean info;

                    public InfoBean getInfo() {
                        return info;
                    }

                    public void setInfo(InfoBean info) {
                        this.info = info;
                    }

                    public static class InfoBean {
                        private String description;
                        /**
                         * Null when the info has no commands member; an empty JSON array gives an
                         * empty list instead, so an empty quick command list can come from either.
                         */
                        private java.util.List<CommandsBean> commands;

                        public String getDescription() {
                            return description;
                        }

                        public void setDescription(String description) {
                            this.description = description;
                        }

                        public java.util.List<CommandsBean> getCommands() {
                            return commands;
                        }

                        public void setCommands(java.util.List<CommandsBean> commands) {
                            this.commands = commands;
                        }

                        /**
                         * Same fields as AgentInfo.InfoBean.CommandsBean but a distinct type;
                         * lists of the two cannot be assigned to one another.
                         */
                        public static class CommandsBean {
                            private String label;
                            private String description;

                            public String getLabel() {
                                return label;
                            }

                            public void setLabel(String label) {
                                this.label = label;
                            }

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
}
