/*
 * Answer bean for GetMenu, filled along rsp, value, rlt and value down to the menu. The menu is
 * held as a Gson JsonArray rather than as typed beans, so its items stay generic JSON trees that a
 * later step can read in whatever shape each item has.
 */
package com.elvefen.faces.android.bean.MessageMenu;

/**
 * The GetMenu answer: rsp{type, value{rlt{type, value{menu}}}}; the menu items are kept as JSON for RobotMenu.build.
 */
public class ReviceBean {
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
             * Type of the rlt level, separate from RspBean's own type.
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

                public static class ValueBean {
                    /**
                     * A JsonArray keeps the items as generic JSON elements; it stays null until
                     * set and has size 0 for an empty array.
                     */
                    private com.google.gson.JsonArray menu;

                    public com.google.gson.JsonArray getMenu() {
                        return menu;
                    }

                    public void setMenu(com.google.gson.JsonArray menu) {
                        this.menu = menu;
                    }
                }
            }
        }
    }
}
