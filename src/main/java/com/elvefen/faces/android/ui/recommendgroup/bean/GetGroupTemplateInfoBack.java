/*
 * Holds the reply to a request for one group template's details as nested static classes that copy
 * the answer's layout, each field reachable only through its getter and setter. The two type
 * strings, on rsp and on rlt, sit at different depths, and the template itself is at
 * rsp.value.rlt.value.info. Any level absent from the answer stays null, so each step needs a null
 * test before the next is read.
 */
package com.elvefen.faces.android.ui.recommendgroup.bean;

import java.util.List;

/**
 * The GetGroupTemplateInfo answer: rsp{type, value{rlt{type, value{info{gtid, name, agids}}}}}.
 */
public class GetGroupTemplateInfoBack {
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

        /**
         * The X suffix is required: ValueBean is nested inside this class, and a nested class may
         * not reuse an enclosing class's simple name.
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
                    private InfoBean info;

                    public InfoBean getInfo() {
                        return info;
                    }

                    public void setInfo(InfoBean info) {
                        this.info = info;
                    }

                    public static class InfoBean {
                        private String gtid;
                        private String name;
                        /**
                         * Kept as given, in the answer's order; null when the answer has no agids,
                         * which is not the same as an empty list.
                         */
                        private List<String> agids;

                        public String getGtid() {
                            return gtid;
                        }

                        public void setGtid(String gtid) {
                            this.gtid = gtid;
                        }

                        public String getName() {
                            return name;
                        }

                        public void setName(String name) {
                            this.name = name;
                        }

                        public List<String> getAgids() {
                            return agids;
                        }

                        /**
                         * Stores the caller's list itself, with no copy, so later changes to that
                         * list show through getAgids.
                         */
                        public void setAgids(List<String> agids) {
                            this.agids = agids;
                        }
                    }
                }
            }
        }
    }
}
