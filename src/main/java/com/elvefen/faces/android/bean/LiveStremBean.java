/*
 * Bean for a list of actions, each of which wraps a macro with a type and a value that carries one
 * url. It is read by indexing getActions() and then calling getMacro().getValue().getUrl() on the
 * item.
 */
package com.elvefen.faces.android.bean;

import java.util.List;

/**
 * A robot menu macro action: type and value{url}, the URL the action calls.
 */
public class LiveStremBean {
    /**
     * Null if never set and empty for an empty array, so callers must handle both cases before
     * indexing.
     */
    private List<ActionsBean> actions;

    public List<ActionsBean> getActions() {
        return actions;
    }

    public void setActions(List<ActionsBean> actions) {
        this.actions = actions;
    }

    public static class ActionsBean {
        private MacroBean macro;

        public MacroBean getMacro() {
            return macro;
        }

        public void setMacro(MacroBean macro) {
            this.macro = macro;
        }

        public static class MacroBean {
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
                 * The url is kept as a String, with no parsing or checking here.
                 */
                private String url;

                public String getUrl() {
                    return url;
                }

                public void setUrl(String url) {
                    this.url = url;
                }
            }
        }
    }
}
