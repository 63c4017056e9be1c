/*
 * Holds the reply listing recommended group templates, as nested static classes that follow the
 * answer's layout level by level with one getter and setter per field. The list sits at
 * rsp.value.rlt.value.data, each DataBean carrying one template's gtid, name, description, avatar
 * and agids. No field is filled in or checked by these classes, so anything the answer leaves out
 * reads as null, including the data list and the avatar object. Callers go through each level and
 * test it before use.
 */
package com.elvefen.faces.android.ui.recommendgroup.bean;

import java.util.List;

/**
 * The GetRecommendGroup answer: rsp{type, value{rlt{type, value{data[{gtid, name, description, avatar{l}, agids}]}}}}.
 */
public class GetRecommendGroupback {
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
         * Named ValueBeanX since the deeper ValueBean lives inside it, and a nested class can't
         * take the simple name of any class around it.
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
                     * Null, not empty, when the answer has no data; the list keeps the answer's
                     * order, and the setter stores the caller's list without copying.
                     */
                    private List<DataBean> data;

                    public List<DataBean> getData() {
                        return data;
                    }

                    public void setData(List<DataBean> data) {
                        this.data = data;
                    }

                    /**
                     * One entry of the list: gtid, name and description are plain strings, the
                     * avatar is its own object and agids is a list of strings.
                     */
                    public static class DataBean {
                        private String gtid;
                        private String name;
                        private String description;
                        private AvatarBean avatar;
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

                        public String getDescription() {
                            return description;
                        }

                        public void setDescription(String description) {
                            this.description = description;
                        }

                        public AvatarBean getAvatar() {
                            return avatar;
                        }

                        public void setAvatar(AvatarBean avatar) {
                            this.avatar = avatar;
                        }

                        public List<String> getAgids() {
                            return agids;
                        }

                        public void setAgids(List<String> agids) {
                            this.agids = agids;
                        }

                        /**
                         * Its one String field, l, is read through getL; a DataBean without an
                         * avatar has a null avatar, so getAvatar() needs a null test before
                         * getL().
                         */
                        public static class AvatarBean {
                            private String l;

                            public String getL() {
                                return l;
                            }

                            public void setL(String l) {
                                this.l = l;
                            }
                        }
                    }
                }
            }
        }
    }
}
