/*
 * Holds the URL-filter answer as nested holders whose bottom level carries two lists and one
 * redirect string. Getters hand back the stored lists themselves, not copies, so changes made
 * through them alter the bean. Nothing checks for null at any level.
 */
package com.elvefen.faces.android.bean.getUrl;

import java.util.List;

/**
 * The GetUrlFilters answer: rsp{type, value{rlt{type, value{urlList, type, redirectUrl}}}}.
 */
public class GetUrlFiltersResponseBean {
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
                     * Returned as held; no code here pairs its entries with those of the type list
                     * by index or checks that the two lists have the same size.
                     */
                    private List<String> urlList;
                    /**
                     * Unlike every other type field in these classes, this one is a List<Integer>,
                     * so getType() at this level returns a list while RltBean.getType() returns a
                     * string.
                     */
                    private List<Integer> type;
                    /**
                     * A single string, independent of the two lists.
                     */
                    private String redirectUrl;

                    public List<String> getUrlList() {
                        return urlList;
                    }

                    public void setUrlList(List<String> urlList) {
                        this.urlList = urlList;
                    }

                    public List<Integer> getType() {
                        return type;
                    }

                    public void setType(List<Integer> type) {
                        this.type = type;
                    }

                    public String getRedirectUrl() {
                        return redirectUrl;
                    }

                    public void setRedirectUrl(String redirectUrl) {
                        this.redirectUrl = redirectUrl;
                    }
                }
            }
        }
    }
}
