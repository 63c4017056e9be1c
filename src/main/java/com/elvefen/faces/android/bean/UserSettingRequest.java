/*
 * Builds a user-setting request out of nested mutable holder objects. Every class has only the
 * implicit no-argument constructor, private fields and plain getter/setter pairs. A caller creates
 * each level with new and links it through the parent's setter, and can do so top-down or
 * bottom-up, since a setter only stores the reference it is given. No level checks its input. Any
 * link that is never set stays null, and everything below it is then unreachable from the root.
 */
package com.elvefen.faces.android.bean;

/**
 * The SetUserSetting request (USR): tok, uid, req{type, value{cid, tag, cmd{type, value{setting{gender, birthday, interest, education, marriage, company, locale}}}}}.
 */
public class UserSettingRequest {
    /**
     * Kept exactly as passed; nothing here checks that tok or uid is non-null or non-empty.
     */
    private String tok;
    private String uid;
    /**
     * Stays null until setReq is called, so a request built with only tok and uid has no req
     * subtree at all.
     */
    private ReqBean req;

    public String getTok() {
        return tok;
    }

    public void setTok(String tok) {
        this.tok = tok;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ReqBean getReq() {
        return req;
    }

    public void setReq(ReqBean req) {
        this.req = req;
    }

    /**
     * Static nested class, so it is created with new UserSettingRequest.ReqBean() and needs no
     * outer instance. It is a separate type from the ReqBean classes of the other request files,
     * even where the fields match, so instances cannot be passed between them.
     */
    public static class ReqBean {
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
            private String cid;
            /**
             * Primitive int, so an unset tag reads as 0 and cannot be told apart from an explicit
             * 0; setTag stores any int, negative values included.
             */
            private int tag;
            private CmdBean cmd;

            public String getCid() {
                return cid;
            }

            public void setCid(String cid) {
                this.cid = cid;
            }

            public int getTag() {
                return tag;
            }

            public void setTag(int tag) {
                this.tag = tag;
            }

            public CmdBean getCmd() {
                return cmd;
            }

            public void setCmd(CmdBean cmd) {
                this.cmd = cmd;
            }

            /**
             * Its type field is separate from ReqBean.type above; setting one never changes the
             * other.
             */
            public static class CmdBean {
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
                     * The only link between the command and the settings; if it stays null, the
                     * SettingBean below cannot be reached from the root.
                     */
                    private SettingBean setting;

                    public SettingBean getSetting() {
                        return setting;
                    }

                    public void setSetting(SettingBean setting) {
                        this.setting = setting;
                    }

                    /**
                     * All seven fields are free strings with no format check, so birthday, locale
                     * and the rest are stored exactly as passed; any field that is never set stays
                     * null.
                     */
                    public static class SettingBean {
                        private String gender;
                        private String birthday;
                        private String interest;
                        private String education;
                        private String marriage;
                        private String company;
                        private String locale;

                        public String getGender() {
                            return gender;
                        }

                        public void setGender(String gender) {
                            this.gender = gender;
                        }

                        public String getBirthday() {
                            return birthday;
                        }

                        public void setBirthday(String birthday) {
                            this.birthday = birthday;
                        }

                        public String getInterest() {
                            return interest;
                        }

                        public void setInterest(String interest) {
                            this.interest = interest;
                        }

                        public String getEducation() {
                            return education;
                        }

                        public void setEducation(String education) {
                            this.education = education;
                        }

                        public String getMarriage() {
                            return marriage;
                        }

                        public void setMarriage(String marriage) {
                            this.marriage = marriage;
                        }

                        public String getCompany() {
                            return company;
                        }

                        public void setCompany(String company) {
                            this.company = company;
                        }

                        public String getLocale() {
                            return locale;
                        }

                        public void setLocale(String locale) {
                            this.locale = locale;
                        }
                    }
                }
            }
        }
    }
}
