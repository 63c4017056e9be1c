package com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd;

import java.util.List;

/**
 * An agent's info as the robot info message carries it: info{description, commands[{label, description}]}.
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
        private List<CommandsBean> commands;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public List<CommandsBean> getCommands() {
            return commands;
        }

        public void setCommands(List<CommandsBean> commands) {
            this.commands = commands;
        }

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
