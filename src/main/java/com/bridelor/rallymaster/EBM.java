/*
 * Wraps one string value, set only by the constructor and read back.
 */
package com.bridelor.rallymaster;

public class EBM {
    private String ebm;

    public EBM() {
    }

    public EBM(String ebm) {
        this.ebm = ebm;
    }

    public String getebm() {
        return ebm;
    }
}
