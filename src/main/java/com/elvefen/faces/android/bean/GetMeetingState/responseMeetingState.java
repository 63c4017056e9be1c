/*
 * Answer bean for GetMeetingState, filled from parsed JSON along rsp, value, rlt and value down to
 * the meeting data. Each level is a separate static class, so any object the parser leaves
 * unfilled makes its getter return null. A caller must therefore check every step of
 * getRsp().getValue().getRlt().getValue().
 */
package com.elvefen.faces.android.bean.GetMeetingState;

import java.util.List;

/**
 * The GetMeetingState answer: rsp{type, value{rlt{type, value{members, invitee, relay}}}}.
 */
public class responseMeetingState {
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
             * The rlt level has its own type, separate from RspBean's type, so the two can be
             * checked apart.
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
                     * The getters hand out the same List objects the bean holds, so changes a
                     * caller makes to them show up in the bean.
                     */
                    private List<String> members;
                    private List<String> invitee;
                    /**
                     * relay is a single String rather than a list, and it stays null if it is
                     * never set.
                     */
                    private String relay;

                    public List<String> getMembers() {
                        return members;
                    }

                    public void setMembers(List<String> members) {
                        this.members = members;
                    }

                    public List<String> getInvitee() {
                        return invitee;
                    }

                    public void setInvitee(List<String> invitee) {
                        this.invitee = invitee;
                    }

                    public String getRelay() {
                        return relay;
                    }

                    public void setRelay(String relay) {
                        this.relay = relay;
                    }
                }
            }
        }
    }
}
