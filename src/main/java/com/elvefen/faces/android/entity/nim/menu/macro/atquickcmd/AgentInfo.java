/*
 * Gson-style bean tree for an agent: AgentInfo holds one InfoBean, which holds a description and a
 * list of CommandsBean label/description pairs; there are only getters and setters, no logic.
 */
package com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd;

/**
 * Value of a GetAgentInfo.Success result: the agent's info, its description and the quick commands
 * it offers (label and description).
 */
public class AgentInfo {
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
         * Null when the data has no commands, so loops over getCommands need a null check; a list
         * is never created here.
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
         * A separate type from ReciveAgentInfo's CommandsBean with the same two fields, so items
         * from a parsed response must be copied field by field to fill this list.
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
