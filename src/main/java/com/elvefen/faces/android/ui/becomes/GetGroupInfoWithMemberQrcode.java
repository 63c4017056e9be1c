/*
 * Holds a nested answer object, with one static class per nesting level and a getter and setter
 * for each field. The setters let a deserializer fill it. Callers walk
 * getRsp().getValue().getRlt().getValue().getInfo() to reach the group name and member ids. A
 * field missing from the answer stays null, so each level of that chain needs a null check.
 */
package com.elvefen.faces.android.ui.becomes;

import java.util.List;

/**
 * The GetGroupInfo answer read for a group QR code: rsp{type, value{rlt{type, value{number, info{name, memberPidList}}}}}.
 */
public class GetGroupInfoWithMemberQrcode {
    /**
     * Root of the answer; null until set.
     */
    private RspBean rsp;

    public RspBean getRsp() {
        return rsp;
    }

    public void setRsp(RspBean rsp) {
        this.rsp = rsp;
    }

    /**
     * Outer level: a type string and the value that wraps the result.
     */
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
         * Wraps only rlt. The X suffix keeps its name apart from the inner ValueBean.
         */
        public static class ValueBeanX {
            private RltBean rlt;

            public RltBean getRlt() {
                return rlt;
            }

            public void setRlt(RltBean rlt) {
                this.rlt = rlt;
            }

            /**
             * Result level, with its own type string and the group value.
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
                 * number is kept as a String, and the group's details sit in info.
                 */
                public static class ValueBean {
                    private String number;
                    private InfoBean info;

                    public String getNumber() {
                        return number;
                    }

                    public void setNumber(String number) {
                        this.number = number;
                    }

                    public InfoBean getInfo() {
                        return info;
                    }

                    public void setInfo(InfoBean info) {
                        this.info = info;
                    }

                    public static class InfoBean {
                        private String name;
                        /**
                         * Member ids as strings, in the order received. It is null, not empty,
                         * when the list is missing.
                         */
                        private List<String> memberPidList;

                        public String getName() {
                            return name;
                        }

                        public void setName(String name) {
                            this.name = name;
                        }

                        public List<String> getMemberPidList() {
                            return memberPidList;
                        }

                        public void setMemberPidList(List<String> memberPidList) {
                            this.memberPidList = memberPidList;
                        }
                    }
                }
            }
        }
    }
}
