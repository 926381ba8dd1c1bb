/*
 * Plain holder for one selected block on the timetable: its start and end positions plus a
 * background color, each set and read through its own getter and setter.
 */
package com.melrafen.bean;

/**
 * 排课表中一段被选中的格子：起止位置和背景色
 */
public class SchuleDataBean {

    private int mStart;
    private int mEnd;
    private int mBackColor;

    public int getmStart() {
        return mStart;
    }

    public void setmStart(int mStart) {
        this.mStart = mStart;
    }

    public int getmEnd() {
        return mEnd;
    }

    public void setmEnd(int mEnd) {
        this.mEnd = mEnd;
    }

    public int getmBackColor() {
        return mBackColor;
    }

    public void setmBackColor(int mBackColor) {
        this.mBackColor = mBackColor;
    }
}
