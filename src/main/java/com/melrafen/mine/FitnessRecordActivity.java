/*
 * Shows four tabs of notes for one course order, each a FitnessRecordFragment built with the order
 * GUID, the course type and a RecordType. The order GUID, course type and edit permission come
 * from the starting intent and are read before the layout and pager are set up. Edit mode is
 * passed on by broadcast: the edit button and page changes call changeEditMode, which sends the
 * current edit flag and tab index under the RECORD_EDIT_FLITER action. Which tabs show the edit
 * button depends on mEditEnable and mCurrentRole.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.fragment.FitnessRecordFragment;
import com.melrafen.utils.SystemUtil;

/**
 * 会员上课信息界面
 */
public class FitnessRecordActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Keys for intent extras and fragment arguments. RECORD_GROUP_COURSE and RECORD_PERSON_COURSE
     * are the two values of RECORD_COURSE_TYPE, and RECORD_EDIT_FLITER is used as the broadcast
     * action rather than as an extra key.
     */
    public static final String RECORD_TAB_POSITION = "record_tab_position";
    public static final String RECORD_CONTENT = "record_content";
    public static final String RECORD_TYPE = "record_type";
    public static final String RECORD_ORDER_GUID = "record_order_guid";
    public static final String RECORD_COURSE_TYPE = "record_course_type";
    public static final String RECORD_GROUP_COURSE = "0";
    public static final String RECORD_PERSON_COURSE = "1";
    public static final String RECORD_EDIT_STATUS = "record_edit_status";
    public static final String RECORD_EDIT_FLITER = "record_edit_fliter";
    public static final String RECORD_EDIT_ENABLE = "record_edit_enable";

    private TabLayout mTabLayout;
    private ViewPager mViewpager;
    private View mEditView;
    /**
     * Tab titles in pager order; their count sets getCount, and positions 0 to 3 line up with the
     * RecordType cases in getItem and with the position checks in initEditView.
     */
    private String[] mTabTittle = {"会员留言","健身日记","教练留言","指导笔记"};
    private RecordFragmentAdapter mPagerAdapter;
    /**
     * Index of the selected tab, 0 until the first page change; sent with every edit broadcast.
     */
    private int mTabPosition;
    /**
     * mIsEdit is the flag sent in each broadcast; mEditEnable comes from the intent and defaults
     * to false when the extra is absent.
     */
    private boolean mIsEdit,mEditEnable;
    private String mOrderGuid,mCourseType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrderGuid = getIntent().getStringExtra(RECORD_ORDER_GUID);
        mCourseType = getIntent().getStringExtra(RECORD_COURSE_TYPE);
        mEditEnable = getIntent().getBooleanExtra(RECORD_EDIT_ENABLE,false);

        setContentView(R.layout.activity_fitness_record);
        initWidget();
        // Called after initWidget because it sets the background of mTabLayout, which is only
        // assigned there.
        switchSkin();
    }

    private void switchSkin(){
        changeSkin(findViewById(R.id.title));
        mTabLayout.setBackgroundResource(mCurrentRole ? R.color.color_trainer : R.color.color_member);
    }

    private void initWidget(){
        mTabLayout = (TabLayout) findViewById(R.id.record_tabs);
        mViewpager = (ViewPager) findViewById(R.id.record_content);
        mEditView =  findViewById(R.id.btn_edit);

        // Runs before the pager is attached, using the default tab index 0.
        initEditView(mTabPosition);
        initViewpager();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
    }

    private void initViewpager() {
        mPagerAdapter = new RecordFragmentAdapter(getSupportFragmentManager());
        mViewpager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewpager);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mViewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Switching tabs always leaves edit mode and broadcasts that, then recomputes
                // whether the edit button applies to the new tab.
                mTabPosition = position;
                mIsEdit = false;
                changeEditMode();
                initEditView(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // Scrolling hides the keyboard and clears mIsEdit but sends no broadcast; a
                // broadcast only goes out when a page is selected.
                SystemUtil.hideSoftKeyBroad(FitnessRecordActivity.this, mViewpager);
                mIsEdit = false;
            }
        });
    }

    private void initEditView(int position) {
        // Without edit permission the button stays hidden on every tab. Otherwise it shows only on
        // tabs 0 and 1 when mCurrentRole is false, and only on tabs 2 and 3 when it is true.
        if (!mEditEnable){
            mEditView.setVisibility(View.GONE);
        }else if (!mCurrentRole){ //会员身份
            if (position == 2 || position == 3){
                mEditView.setVisibility(View.GONE);
            }else{
                mEditView.setVisibility(View.VISIBLE);
            }
        }else{
            if (position == 0 || position == 1){
                mEditView.setVisibility(View.GONE);
            }else{
                mEditView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_edit:
                // Entering edit mode is broadcast together with mTabPosition; edit mode is left
                // only through page changes.
                mIsEdit = true;
                changeEditMode();
                break;
        }
    }

    private void changeEditMode() {
        // Receivers match on the RECORD_EDIT_FLITER action string and read the edit flag and tab
        // index from the extras.
        Intent editIntent=new Intent(RECORD_EDIT_FLITER);
        editIntent.putExtra(RECORD_EDIT_STATUS,mIsEdit);
        editIntent.putExtra(RECORD_TAB_POSITION,mTabPosition);
        sendBroadcast(editIntent);
    }

    private class RecordFragmentAdapter extends FragmentPagerAdapter {

        public RecordFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            FitnessRecordFragment fragment;
            // Each fragment gets a fresh bundle with the order GUID and course type, and the
            // switch adds the RecordType for its position.
            Bundle bundle = new Bundle();
            bundle.putString(RECORD_ORDER_GUID, mOrderGuid);
            bundle.putString(RECORD_COURSE_TYPE, mCourseType);

            switch (position){
                case 0:
                    fragment = new FitnessRecordFragment();
                    bundle.putSerializable(RECORD_TYPE,RecordType.memberMsg);
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new FitnessRecordFragment();
                    bundle.putSerializable(RECORD_TYPE,RecordType.memberDairy);
                    fragment.setArguments(bundle);

                    break;
                case 2:
                    fragment = new FitnessRecordFragment();
                    bundle.putSerializable(RECORD_TYPE,RecordType.trainerMsg);
                    fragment.setArguments(bundle);
                    break;
                case 3:
                    fragment = new FitnessRecordFragment();
                    bundle.putSerializable(RECORD_TYPE,RecordType.trainerNote);
                    fragment.setArguments(bundle);
                    break;
                default:
                    // A position outside 0 to 3 gets a fragment with no arguments.
                    fragment = new FitnessRecordFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabTittle.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTittle[position];
        }
    }

    /**
     * Record kinds, one per tab, in the same order as mTabTittle.
     */
    public static enum RecordType {
        memberMsg,//会员留言
        memberDairy,//健身日记
        trainerMsg,//教练留言
        trainerNote,//指导笔记
    }
}
