/*
 * Bean for the value of a SearchIdentityList result: a list of ids entries, each holding its own
 * list of profiles with a pid and an avatar. Reaching one avatar takes two indexes, as in
 * getIds().get(0).getProfile().get(0).getAvatar().
 */
package com.elvefen.faces.android.bean;

import java.util.List;

/**
 * The value of a SearchIdentityList result: ids[{profile[{pid, avatar{l}}]}].
 */
public class SearchIdentityListBean {
    private List<IdsBean> ids;

    public List<IdsBean> getIds() {
        return ids;
    }

    public void setIds(List<IdsBean> ids) {
        this.ids = ids;
    }

    public static class IdsBean {
        /**
         * Each entry carries a list of profiles rather than a single profile, and the list stays
         * null if it is never set.
         */
        private List<ProfileBean> profile;

        public List<ProfileBean> getProfile() {
            return profile;
        }

        public void setProfile(List<ProfileBean> profile) {
            this.profile = profile;
        }

        public static class ProfileBean {
            private String pid;
            /**
             * May be null for a profile whose avatar was never set.
             */
            private AvatarBean avatar;

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
            }

            public AvatarBean getAvatar() {
                return avatar;
            }

            public void setAvatar(AvatarBean avatar) {
                this.avatar = avatar;
            }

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
