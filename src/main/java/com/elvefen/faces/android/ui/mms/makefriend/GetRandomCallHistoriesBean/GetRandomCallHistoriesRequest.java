/*
 * A holder of the history answer that is filled only through its setters, with no logic. Each
 * level, the list included, is null until set, so a reader checks getRsp(), getValue(), getRlt()
 * and getValue() before reaching getCallLogs(). Each log entry is flat strings except the avatar,
 * which sits one level further down.
 */
package com.elvefen.faces.android.ui.mms.makefriend.GetRandomCallHistoriesBean;

import java.util.List;

/**
 * The GetRandomCallHistories answer (SIG): rsp{type, value{rlt{type, value{callLogs[{peer, peerName, peerCountry, peerAvatar{l}, dateTime}]}}}}.
 */
public class GetRandomCallHistoriesRequest {
    private RspBean rsp;

    public RspBean getRsp() {
        return rsp;
    }

    public void setRsp(RspBean rsp) {
        this.rsp = rsp;
    }

    public static class RspBean {
        /**
         * The outer answer type; rlt carries a second type of its own, stored apart from this one.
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
                /**
                 * The type of the result itself, held apart from the outer rsp type.
                 */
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
                     * Null when unset and possibly empty; a reader must handle both cases before
                     * iterating.
                     */
                    private List<CallLogsBean> callLogs;

                    public List<CallLogsBean> getCallLogs() {
                        return callLogs;
                    }

                    public void setCallLogs(List<CallLogsBean> callLogs) {
                        this.callLogs = callLogs;
                    }

                    public static class CallLogsBean {
                        /**
                         * peer, peerName, peerCountry and dateTime are kept as the strings they
                         * arrive as; nothing here parses or checks them.
                         */
                        private String peer;
                        private String peerName;
                        private String peerCountry;
                        /**
                         * Text, as is RandomCallInfoDao's dateTime, so the value can be copied
                         * across without conversion.
                         */
                        private String dateTime;
                        /**
                         * The one nested field of an entry; it is null when the entry carries no
                         * avatar, so check it before calling getL().
                         */
                        private PeerAvatarBean peerAvatar;

                        public String getPeer() {
                            return peer;
                        }

                        public void setPeer(String peer) {
                            this.peer = peer;
                        }

                        public String getPeerName() {
                            return peerName;
                        }

                        public void setPeerName(String peerName) {
                            this.peerName = peerName;
                        }

                        public String getPeerCountry() {
                            return peerCountry;
                        }

                        public void setPeerCountry(String peerCountry) {
                            this.peerCountry = peerCountry;
                        }

                        public String getDateTime() {
                            return dateTime;
                        }

                        public void setDateTime(String dateTime) {
                            this.dateTime = dateTime;
                        }

                        public PeerAvatarBean getPeerAvatar() {
                            return peerAvatar;
                        }

                        public void setPeerAvatar(PeerAvatarBean peerAvatar) {
                            this.peerAvatar = peerAvatar;
                        }

                        /**
                         * Only l is held, so the avatar object yields one string and nothing else.
                         */
                        public static class PeerAvatarBean {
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
