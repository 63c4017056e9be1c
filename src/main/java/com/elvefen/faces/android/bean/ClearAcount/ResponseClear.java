/*
 * Answer bean for the token revocation: after parsing, getRlt().getType() holds the result type,
 * and getRlt() stays null if the parser finds no rlt object.
 */
package com.elvefen.faces.android.bean.ClearAcount;

/**
 * The RevokeToken answer: rlt{type}.
 */
public class ResponseClear {
    private RltBean rlt;

    public RltBean getRlt() {
        return rlt;
    }

    public void setRlt(RltBean rlt) {
        this.rlt = rlt;
    }

    public static class RltBean {
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
