/*
 * Lets a coach mark time ranges for one day on a 108-cell grid, where each cell is ten minutes
 * starting at 6:00, and then passes those ranges to the next step. onItemClick runs a two-tap
 * cycle: the first tap fixes a start cell and reserves a colour, and the second closes the range,
 * checks it for overlap against the stored SchuleDataBean list and paints it. A tap inside a
 * stored range offers to delete it instead. Each range keeps the colour it reserved and returns it
 * to mColorState when it is removed or rejected. The Next button reads the painted labels back as
 * "H:MM-H:MM" strings.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.SchuleDataBean;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MineCoachAddSchuleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // 添加档期Activity
    private ImageButton mBtnBack;
    private Button mBtnNext;
    private GridViewMember mGridView;
    private SimpleAdapter mAdapter; // gridview适配
    private List<HashMap<String, String>> mInitData; // 适配初始数据
    /**
     * Static, so its values belong to the class and outlive one activity instance; initData uses
     * only its length, which fixes the grid at 108 cells covering 6:00 to 24:00 in ten-minute
     * steps.
     */
    private static int[] mAllViewState = new int[108]; // gridView里所有View的状态 0未被添加，1已添加
    /**
     * Colour values handed out by getUnUsedColor, one per range; there are ten of them, matching
     * the limit of ten ranges checked in onItemClick.
     */
    private int[] colors = new int[]{-16758883, -7372100, -10187763, -9815545, -6029311, -10479226, -1834881,
            -16735767, -1351423, -8426662}; // 颜色数组
    /**
     * Each entry holds inclusive start and end cell positions, with start never above end, plus
     * the colour it reserved.
     */
    private ArrayList<SchuleDataBean> mSelectedPositions = new ArrayList<SchuleDataBean>(); // 用来保存当前被添加过位置的集合
    /**
     * False only between the two taps that define a range; mStartPosition is meaningful only
     * during that time.
     */
    private boolean mIsFirstClick = true; // 是否是第一次添加
    private int mStartPosition = -1; // 开始时间
    private int mEndPosition = -1; // 结束时间
    private TextView mTvText; // 当前文本
    /**
     * Holds the colour value itself, not an index into colors, as returned by getUnUsedColor and
     * passed straight to setBackgroundColor.
     */
    private int mColorIndex = 0; // 当前颜色
    private String mCurrentDate;
    /**
     * Keyed by the decimal string of each colour value, so every lookup must use String.valueOf of
     * the same int.
     */
    private HashMap<String, Integer> mColorState = new HashMap<String, Integer>(); // 颜色状态的map，保证不重复出现，0可使用，1已使用
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_coach_add_schedule);
        changeSkin(findViewById(R.id.title));

        findViews();
        initData();

        // Passed on unchanged to the next activity; the grid itself does not use it.
        mCurrentDate = getIntent().getStringExtra("date");

        // 添加数据
        mAdapter = new SimpleAdapter(this, mInitData, R.layout.mine_coach_add_schedule_template, new String[]{"text"},
                new int[]{R.id.tv_text});
        // Every row maps "text" to an empty string, so the grid starts blank; labels are later set
        // directly on the child TextViews, not through mInitData.
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }

    private void initData() {
        // 初始化数据
        mInitData = new ArrayList<HashMap<String, String>>();
        // One empty entry per cell keeps the adapter count equal to mAllViewState.length.
        for (int i = 0; i < mAllViewState.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("text", "");
            mInitData.add(map);
        }

        // 初始化颜色数据
        for (int i = 0; i < colors.length; i++) {
            // Every colour starts free (0).
            mColorState.put(colors[i] + "", 0);
        }
    }

    private void findViews() {
        mBtnBack = (ImageButton) findViewById(R.id.btn_back);
        mBtnNext = (Button) findViewById(R.id.btnNext);
        mGridView = (GridViewMember) findViewById(R.id.gridView);

        mBtnBack.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btnNext:
                // Yields one "start-end" string per stored range, in insertion order; an empty
                // list blocks moving on.
                ArrayList<String> data = getSelectedData();
                if (data != null && data.size() > 0) {
                    intent = new Intent(MineCoachAddSchuleActivity.this, MineCoachAddSchule2Activity.class);
                    intent.putStringArrayListExtra("timeData", data);
                    intent.putExtra("date", mCurrentDate);
                    startActivity(intent);
                    // Finishing here means going back from the next step skips this grid.
                    finish();
                } else {
                    CroutonUtil.showCrouton(this, "请添加时间段!", 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the times back from the labels, except the start of a one-cell range, whose label
     * shows the end time and so is recomputed. getChildAt indexes
     * attached child views, so using a grid position as the index assumes the first child is
     * position 0.
     */
    private ArrayList<String> getSelectedData() {
        if (mSelectedPositions == null) {
            return null;
        }
        ArrayList<String> datas = new ArrayList<String>();
        for (int i = 0; i < mSelectedPositions.size(); i++) {
            SchuleDataBean item = mSelectedPositions.get(i);
            if (item != null) {
                mTvText = (TextView) mGridView.getChildAt(item.getmStart()).findViewById(R.id.tv_text);
                String sTime = mTvText.getText().toString();
                if (item.getmStart() == item.getmEnd()) { // 单格档期的开始文字显示的是结束时间
                    int sMinute = (item.getmStart() % 6) * 10;
                    sTime = (item.getmStart() / 6 + 6) + ":" + ((sMinute == 0) ? "00" : String.valueOf(sMinute));
                }
                mTvText = (TextView) mGridView.getChildAt(item.getmEnd()).findViewById(R.id.tv_text);
                String eTime = mTvText.getText().toString();
                // For a one-cell range at position 13 this gives "8:10-8:20".
                datas.add(sTime + "-" + eTime);
            }
        }
        return datas;
    }

    @Override
    public void onItemClick(final AdapterView<?> views, final View view, final int position, long arg3) {
        // Second tap, completing the range begun at mStartPosition; the flag resets first, so the
        // next tap starts a new range whether this one is accepted or rejected.
        if (!mIsFirstClick) {// 第二次点击
            mIsFirstClick = true;// 将开始标志改为true
            // The overlap test orders the two positions itself, so it can run before the swap
            // below.
            SchuleDataBean existData = isElementExist(mSelectedPositions, mStartPosition, position);
            if (existData == null) {// 如果当前位置没有被添加过
                // Tapping above the start makes the tap the start and the old start the end; for
                // example, 20 then 13 gives the range 13 to 20.
                if (position < mStartPosition) {
                    mEndPosition = mStartPosition;
                    mStartPosition = position;
                } else {
                    mEndPosition = position;
                }
                SchuleDataBean schule = new SchuleDataBean();
                schule.setmStart(mStartPosition);
                schule.setmEnd(mEndPosition);
                schule.setmBackColor(mColorIndex);
                mSelectedPositions.add(schule); // 添加进集合
                // Paints every cell in the inclusive range and marks it taken.
                for (int i = mStartPosition; i <= mEndPosition; i++) {
                    views.getChildAt(i).setBackgroundColor(mColorIndex);
                    mAllViewState[i] = 1;
                }
                // 开始设置文字
                mTvText = (TextView) views.getChildAt(mStartPosition).findViewById(R.id.tv_text); // 获取开始时间控件
                // The start label shows when the start cell begins: 13 gives 13/6+6 = 8 and
                // (13%6)*10 = 10, so "8:10".
                int hour = mStartPosition / 6 + 6;
                int minute = (mStartPosition % 6) * 10;
                String min = (minute == 0) ? ("00") : String.valueOf(minute);
                mTvText.setText(hour + ":" + min);
                mTvText.setBackgroundColor(mColorIndex);
                mTvText.setTextColor(0xFFFFFFFF);
                // 设置结束时间
                mTvText = (TextView) views.getChildAt(mEndPosition).findViewById(R.id.tv_text); // 获取结束时间控件
                // For a one-cell range this targets the same TextView as the start label and
                // replaces its text.
                hour = (mEndPosition + 1) / 6 + 6;
                // The end label shows when the end slot finishes: position 13 gives 14/6+6 = 8 and
                // (14%6)*10 = 20, so "8:20".
                minute = ((mEndPosition + 1) % 6) * 10;
                min = (minute == 0) ? ("00") : String.valueOf(minute);
                mTvText.setText(hour + ":" + min);
                mTvText.setBackgroundColor(mColorIndex);
                mTvText.setTextColor(0xFFFFFFFF);
            } else {// 已被其他档期占用
                CroutonUtil.showCrouton(this, "此时间段已有课程，不能重复！", 1);
                // The first tap painted only the start label, so clearing that one TextView and
                // freeing its colour undoes it.
                mColorState.put(String.valueOf(mColorIndex), 0); // 释放第一次点击占用的颜色
                mTvText = (TextView) views.getChildAt(mStartPosition).findViewById(R.id.tv_text); // 获取开始时间控件
                mTvText.setText("");
                mTvText.setBackgroundDrawable(null);
            }
        } else {// 第一次点击
            mTvText = (TextView) views.getChildAt(position).findViewById(R.id.tv_text); // 获取控件
            // A first tap inside a stored range means delete that range rather than start a new
            // one.
            final SchuleDataBean existData = isElementExist(mSelectedPositions, position); // 判断当前点击的位置是否存在于标志集合中
            if (existData != null) {// 点击的位置是否存在于标志集合中
                String msg = "确实要删除这段档期？";
                DialogUtils.showCommonDialog(this, "", msg, "", "", new DialogUtils.CommonDialogListener() {
                    @Override
                    public void onConfirm() {
                        int start = existData.getmStart();
                        int end = existData.getmEnd();
                        // The key is built the same way as in initData, so the later put frees the
                        // matching colour entry.
                        String color = String.valueOf(existData.getmBackColor());
                        // Restores every cell of the range to the default background drawable and
                        // frees it in mAllViewState.
                        for (int j = start; j <= end; j++) {
                            views.getChildAt(j).setBackgroundColor(0xFFFFFFFF);
                            views.getChildAt(j).setBackgroundResource(R.drawable.tv_coach_add_schdule_bg);
                            mAllViewState[j] = 0;
                        }
                        // 开始文本设置
                        mTvText = (TextView) views.getChildAt(start).findViewById(R.id.tv_text); // 获取控件
                        mTvText.setText("");
                        mTvText.setBackgroundDrawable(null);
                        // 结束文本设置
                        mTvText = (TextView) views.getChildAt(end).findViewById(R.id.tv_text); // 获取控件
                        mTvText.setText("");
                        mTvText.setBackgroundDrawable(null);
                        // 颜色设计
                        mColorState.put(color, 0); // 清空占用的颜色

                        mSelectedPositions.remove(existData); // 从已添加集合中删除此项
                    }

                    @Override
                    public void onCancel() {
                        return;
                    }
                });
            } else {// 最多只能添加10个档期
                // Ten is the cap on stored ranges; a pending start is not counted until its second
                // tap adds it.
                if (mSelectedPositions != null && mSelectedPositions.size() >= 10) {
                    CroutonUtil.showCrouton(this, "最多只能添加10次课程!", 1);
                } else {
                    mIsFirstClick = false;
                    mStartPosition = position;
                    // Reserves a colour now; it is released in the rejection branch if the second
                    // tap overlaps.
                    mColorIndex = getUnUsedColor(mColorState);
                    int hour = position / 6 + 6;
                    int minute = (position % 6) * 10;
                    String s = (minute == 0) ? ("00") : String.valueOf(minute);
                    mTvText.setText(hour + ":" + s);
                    mTvText.setBackgroundColor(mColorIndex);
                    mTvText.setTextColor(0xFFFFFFFF);
                }
            }
        }
    }

    /**
     * 获取一种没有使用的颜色
     *
     * @param colorMap 0未使用,1已使用
     * @return 颜色值
     */
    public int getUnUsedColor(HashMap<String, Integer> colorMap) {
        String key = null;
        // Scans in HashMap key order, not in colors order, and returns the first free colour after
        // marking it used (1); if no key is free, this first value of colors is returned.
        int colorRet = -16758883;
        for (Iterator<String> iterator = colorMap.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            int colorTmp = (Integer) colorMap.get(key);
            if (colorTmp == 0) { // 此颜色未占用
                colorRet = Integer.valueOf(key);
                break;
            }
        }
        if (!TextUtils.isEmpty(key)) {
            colorMap.put(key, 1); // 标记为已使用
        }
        return colorRet;
    }

    // 判断某个数是否已存在于list中
    private SchuleDataBean isElementExist(ArrayList<SchuleDataBean> data, int start) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        SchuleDataBean bean = null;
        for (SchuleDataBean item : data) {
            if (item == null) {
                continue;
            }
            int startTmp = item.getmStart();
            int endTmp = item.getmEnd();
            if (startTmp <= start && endTmp >= start) {
                return item;
            }
        }
        return bean;
    }

    // 判断这个时间段如果添加进去，是否超出已添加范围
    private SchuleDataBean isElementExist(ArrayList<SchuleDataBean> data, int start, int end) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        SchuleDataBean bean = null;
        if (start > end) { // 如果开始大于结束，则两个数交换
            int temp = start;
            start = end;
            end = temp;
        }
        for (SchuleDataBean item : data) {
            if (item == null) {
                continue;
            }
            int startTmp = item.getmStart();
            int endTmp = item.getmEnd();
            if ((startTmp <= start && endTmp >= start) || (end >= startTmp && end <= endTmp)) { // 开始或结束有重复
                return item;
            } else if ((startTmp > start && endTmp <= end) || (startTmp <= start && endTmp >= end)) {// 如果新增实际已经包含了之前的档期
                return item;
            }
        }
        return bean;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Constant.initServerData(getApplicationContext());
        // Reloads the session values from shared preferences when AndroidTools.checkIfNULL flags
        // either of them after initServerData.
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
                    Constant.UTOKEN_SP, "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
