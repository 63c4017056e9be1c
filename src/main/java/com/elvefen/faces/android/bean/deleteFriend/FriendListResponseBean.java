/*
 * Holds the friend-list answer as nested mutable holders, down to a list of friend entries. Each
 * entry groups identity strings, a boxed idx, an avatar holder, a profile holder and a list of id
 * wrappers. Getters return the stored references themselves, so a list obtained from getFriendList
 * or getId is the same object held inside, and changes made through it show up in the bean.
 * Nothing checks for null, so a reader walks rsp, value, rlt, value and friendList, checking each
 * step.
 */
package com.elvefen.faces.android.bean.deleteFriend;

import java.util.List;

/**
 * The GetFriendList answer: rsp{type, value{pid, rlt{type, value{friendList[...]}}}}; each friend with the fields NIMFriendManager reads.
 */
public class FriendListResponseBean {
    private RspBean rsp;

    public RspBean getRsp() {
        return rsp;
    }

    public void setRsp(RspBean rsp) {
        this.rsp = rsp;
    }

    /**
     * Its type string is separate from the second type string one level down in RltBean; the two
     * can hold different values.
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

        public static class ValueBeanX {
            /**
             * Outer pid; each FriendListBean has its own pid as well, and the two are independent
             * fields.
             */
            private String pid;
            private RltBean rlt;

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
            }

            public RltBean getRlt() {
                return rlt;
            }

            public void setRlt(RltBean rlt) {
                this.rlt = rlt;
            }

            /**
             * Pairs its own type string with the ValueBean that carries the list; if value is
             * never set, it stays null and the list cannot be reached.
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
                     * Null until setFriendList is called; a null list and an empty list are
                     * distinct states that a reader has to handle separately.
                     */
                    private List<FriendListBean> friendList;

                    public List<FriendListBean> getFriendList() {
                        return friendList;
                    }

                    /**
                     * Stores the caller's list reference without copying, so later changes to that
                     * list are seen through getFriendList.
                     */
                    public void setFriendList(List<FriendListBean> friendList) {
                        this.friendList = friendList;
                    }

                    /**
                     * One entry of the list. Names such as pid, locale and id reappear in classes
                     * nested below, each as a separate field on its own class.
                     */
                    public static class FriendListBean {
                        private String pid;
                        /**
                         * name, nick and alias are three separate strings; nothing here picks one
                         * over another or fills one from another.
                         */
                        private String name;
                        /**
                         * A plain string, so any value is accepted as given.
                         */
                        private String friendType;
                        /**
                         * Boxed Integer, unlike the int tag fields of the request classes, so it
                         * can be null; unboxing it into an int while it is null throws
                         * NullPointerException.
                         */
                        private Integer idx;
                        private String nick;
                        /**
                         * This entry-level locale is distinct from PropertiesBean.locale; neither
                         * is copied into the other here.
                         */
                        private String locale;
                        /**
                         * Stored as a plain string with no parsing.
                         */
                        private String cover;
                        private String alias;
                        /**
                         * May be null, in which case calling getAvatar().getS() without a check
                         * throws.
                         */
                        private AvatarBean avatar;
                        private PropertiesBean properties;
                        /**
                         * A list of wrapper objects, each holding one id string, rather than a
                         * list of strings, so reading the ids means calling getId() on every
                         * element.
                         */
                        private List<IdBean> id;

                        public String getPid() {
                            return pid;
                        }

                        public void setPid(String pid) {
                            this.pid = pid;
                        }

                        public String getName() {
                            return name;
                        }

                        public void setName(String name) {
                            this.name = name;
                        }

                        public String getFriendType() {
                            return friendType;
                        }

                        public void setFriendType(String friendType) {
                            this.friendType = friendType;
                        }

                        public Integer getIdx() {
                            return idx;
                        }

                        public void setIdx(Integer idx) {
                            this.idx = idx;
                        }

                        public String getNick() {
                            return nick;
                        }

                        public void setNick(String nick) {
                            this.nick = nick;
                        }

                        public String getLocale() {
                            return locale;
                        }

                        public void setLocale(String locale) {
                            this.locale = locale;
                        }

                        public String getCover() {
                            return cover;
                        }

                        public void setCover(String cover) {
                            this.cover = cover;
                        }

                        public String getAlias() {
                            return alias;
                        }

                        public void setAlias(String alias) {
                            this.alias = alias;
                        }

                        public AvatarBean getAvatar() {
                            return avatar;
                        }

                        public void setAvatar(AvatarBean avatar) {
                            this.avatar = avatar;
                        }

                        public PropertiesBean getProperties() {
                            return properties;
                        }

                        public void setProperties(PropertiesBean properties) {
                            this.properties = properties;
                        }

                        /**
                         * Returns the held list itself, so adding or removing through it changes
                         * this entry.
                         */
                        public List<IdBean> getId() {
                            return id;
                        }

                        public void setId(List<IdBean> id) {
                            this.id = id;
                        }

                        /**
                         * Holds exactly one string; an entry with several ids has several IdBean
                         * elements in the outer id list.
                         */
                        public static class IdBean {
                            private String id;

                            public String getId() {
                                return id;
                            }

                            public void setId(String id) {
                                this.id = id;
                            }
                        }

                        /**
                         * Five independent strings with no link between them. Any subset can be
                         * null, and ver is a string like the others rather than a number.
                         */
                        public static class AvatarBean {
                            private String s;
                            private String m;
                            private String l;
                            private String xl;
                            private String ver;

                            public String getS() {
                                return s;
                            }

                            public void setS(String s) {
                                this.s = s;
                            }

                            public String getM() {
                                return m;
                            }

                            public void setM(String m) {
                                this.m = m;
                            }

                            public String getL() {
                                return l;
                            }

                            public void setL(String l) {
                                this.l = l;
                            }

                            public String getXl() {
                                return xl;
                            }

                            public void setXl(String xl) {
                                this.xl = xl;
                            }

                            public String getVer() {
                                return ver;
                            }

                            public void setVer(String ver) {
                                this.ver = ver;
                            }
                        }

                        /**
                         * Uses the same seven names as SettingBean in UserSettingRequest, but as a
                         * different class and in a different order. Moving values between them
                         * therefore has to go field by field through the getters and setters.
                         */
                        public static class PropertiesBean {
                            private String birthday;
                            private String company;
                            private String education;
                            private String gender;
                            private String interest;
                            private String locale;
                            private String marriage;

                            public String getBirthday() {
                                return birthday;
                            }

                            public void setBirthday(String birthday) {
                                this.birthday = birthday;
                            }

                            public String getCompany() {
                                return company;
                            }

                            public void setCompany(String company) {
                                this.company = company;
                            }

                            public String getEducation() {
                                return education;
                            }

                            public void setEducation(String education) {
                                this.education = education;
                            }

                            public String getGender() {
                                return gender;
                            }

                            public void setGender(String gender) {
                                this.gender = gender;
                            }

                            public String getInterest() {
                                return interest;
                            }

                            public void setInterest(String interest) {
                                this.interest = interest;
                            }

                            public String getLocale() {
                                return locale;
                            }

                            public void setLocale(String locale) {
                                this.locale = locale;
                            }

                            public String getMarriage() {
                                return marriage;
                            }

                            public void setMarriage(String marriage) {
                                this.marriage = marriage;
                            }
                        }
                    }
                }
            }
        }
    }
}
