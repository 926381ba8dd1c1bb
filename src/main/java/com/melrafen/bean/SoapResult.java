/*
 * Holds a parsed service result as a return code, an error message and a list of string-to-string
 * maps, one map per data row. It is created through its only constructor and then changed through
 * setters. equals and hashCode both compare all three fields with null-safe checks, so two results
 * match exactly when their codes, messages and data lists are equal.
 */
package com.melrafen.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class SoapResult {
    private String retCode;
    private String ERRORMESSAGE;
    /**
     * Each HashMap is one row; the getter returns the same list, so edits made through it change
     * this object's equality and hash code.
     */
    private ArrayList<HashMap<String,String>> datas;

    /**
     * This is the only constructor, so there is no no-argument form; all three values may be null.
     */
    public SoapResult(String retCode, String ERRORMESSAGE, ArrayList<HashMap<String,String>> datas) {
        super();
        this.retCode = retCode;
        this.ERRORMESSAGE = ERRORMESSAGE;
        this.datas = datas;
    }

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getERRORMESSAGE() {
        return ERRORMESSAGE;
    }

    public void setERRORMESSAGE(String ERRORMESSAGE) {
        this.ERRORMESSAGE = ERRORMESSAGE;
    }

    public ArrayList<HashMap<String,String>> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<HashMap<String,String>> datas) {
        this.datas = datas;
    }

    @Override
    public String toString() {
        return "SoapResult{" +
                "retCode='" + retCode + '\'' +
                ", ERRORMESSAGE='" + ERRORMESSAGE + '\'' +
                ", datas=" + datas +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares classes with getClass, so an instance of a subclass is never equal to a plain
        // SoapResult.
        if (o == null || getClass() != o.getClass()) return false;

        SoapResult that = (SoapResult) o;

        // Null-safe: two null codes count as equal, while a null and a non-null code do not.
        if (retCode != null ? !retCode.equals(that.retCode) : that.retCode != null) return false;
        if (ERRORMESSAGE != null ? !ERRORMESSAGE.equals(that.ERRORMESSAGE) : that.ERRORMESSAGE != null)
            return false;
        // The double negation returns true exactly when both lists are null or
        // datas.equals(that.datas) holds.
        return !(datas != null ? !datas.equals(that.datas) : that.datas != null);

    }

    @Override
    public int hashCode() {
        // Null fields count as 0. For example, if only retCode is set, with hash h, the result
        // becomes h, then 31h, then 961h.
        int result = retCode != null ? retCode.hashCode() : 0;
        result = 31 * result + (ERRORMESSAGE != null ? ERRORMESSAGE.hashCode() : 0);
        // The list's hash depends on its current contents, so changing datas while this object
        // sits in a HashSet or HashMap key leaves it stored under a stale hash.
        result = 31 * result + (datas != null ? datas.hashCode() : 0);
        return result;
    }
}
