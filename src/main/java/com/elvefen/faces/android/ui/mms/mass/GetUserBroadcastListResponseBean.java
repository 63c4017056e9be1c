/*
 * A holder of the list answer that is filled only through its setters, with no logic. Every level,
 * the data list included, is null until set, so a reader checks each getter from getRsp() down to
 * getData(). Each data entry holds plain strings, a list of peer strings and one nested message.
 * That message's four fields match SendMassbean's body, so a listed message and a sent body can be
 * compared field by field.
 */
package com.elvefen.faces.android.ui.mms.mass;

import java.util.List;

/**
 * The GetUserBroadcastList answer: rsp{type, value{rlt{type, value{data[{broadId, state, scheduleTime, peerList, msg{type, value, stktype, duration}}]}}}}.
 */
public class GetUserBroadcastListResponseBean {
    private RspBean rsp;

    public RspBean getRsp() {
        return rsp;
    }

    public void setRsp(RspBean rsp) {
        this.rsp = rsp;
    }

    public static class RspBean {
        /**
         * The outer answer type; rlt holds its own type, stored apart from this one.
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
                     * Null when unset and possibly empty; iterate only after checking for both.
                     */
                    private List<DataBean> data;

                    public List<DataBean> getData() {
                        return data;
                    }

                    public void setData(List<DataBean> data) {
                        this.data = data;
                    }

                    public static class DataBean {
                        /**
                         * Same name and type as the broadId that the AddUserBroadcast answer
                         * returns.
                         */
                        private String broadId;
                        /**
                         * state and scheduleTime are plain strings; nothing here parses or checks
                         * them, so a reader compares or converts them itself.
                         */
                        private String state;
                        private String scheduleTime;
                        /**
                         * Same shape as SendMassbean's peerList, a list of strings, and null when
                         * unset.
                         */
                        private List<String> peerList;
                        /**
                         * The only nested object of an entry; it is null when unset, so check it
                         * before calling its getters.
                         */
                        private MsgBean msg;

                        public String getBroadId() {
                            return broadId;
                        }

                        public void setBroadId(String broadId) {
                            this.broadId = broadId;
                        }

                        public String getState() {
                            return state;
                        }

                        public void setState(String state) {
                            this.state = state;
                        }

                        public String getScheduleTime() {
                            return scheduleTime;
                        }

                        public void setScheduleTime(String scheduleTime) {
                            this.scheduleTime = scheduleTime;
                        }

                        public List<String> getPeerList() {
                            return peerList;
                        }

                        public void setPeerList(List<String> peerList) {
                            this.peerList = peerList;
                        }

                        public MsgBean getMsg() {
                            return msg;
                        }

                        public void setMsg(MsgBean msg) {
                            this.msg = msg;
                        }

                        public static class MsgBean {
                            /**
                             * type, value, stktype and duration match SendMassbean's BodyBean one
                             * for one, in both names and types.
                             */
                            private String type;
                            private String value;
                            private String stktype;
                            /**
                             * A string, not a number, so a reader converts it before doing any
                             * arithmetic.
                             */
                            private String duration;

                            public String getType() {
                                return type;
                            }

                            public void setType(String type) {
                                this.type = type;
                            }

                            public String getValue() {
                                return value;
                            }

                            public void setValue(String value) {
                                this.value = value;
                            }

                            public String getStktype() {
                                return stktype;
                            }

                            public void setStktype(String stktype) {
                                this.stktype = stktype;
                            }

                            public String getDuration() {
                                return duration;
                            }

                            public void setDuration(String duration) {
                                this.duration = duration;
                            }
                        }
                    }
                }
            }
        }
    }
}
