/*
 * Shows a friend-search filter screen (sex, has-photo, online, same-club, age range), loads the
 * saved filter from a SOAP service and saves edits back. Each onResume starts
 * GetSnsFilterAsyncTask, whose result flows through bindFilterData into the widgets and the
 * boolean and sex fields, then into shared preferences via saveWebFilterData. Clicks flip the
 * toggle fields or open a numeric keypad dialog that writes into an age TextView. The filter
 * button builds an XML string from those fields and sends it with SaveSnsFilterAsyncTask, which on
 * success sets a result code and finishes. The GUID and token in Constant are shared static state
 * used by both tasks.
 */
package com.melrafen.mine.friends;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MineSNSFriendsFilterActivity extends BaseActivity implements OnClickListener {

    /**
     * Public preference keys under which saveWebFilterData stores the last filter read from the
     * server.
     */
    public static final String FRIEND_FILTER_PHOTO = "friend_filter_photo";
    public static final String FRIEND_FILTER_ONLINE = "friend_filter_online";
    public static final String FRIEND_FILTER_SAME_CLUB = "friend_filter_same_club";
    public static final String FRIEND_FILTER_SEX = "friend_filter_sex";
    public static final String FRIEND_FILTER_START_AGE = "friend_filter_start_age";
    public static final String FRIEND_FILTER_END_AGE = "friend_filter_end_age";
    /**
     * Set to true on every successful bind, marking that a stored filter is present.
     */
    private static final String FRIEND_FILTER_USE_FILTER = "friend_filter_use_filter";

    private Button mBtnHavePhoto;
    private Button mBtnOnline;
    private Button mBtnSameClub;
    private Button mBtnSelect;
    private ImageButton mIbBack;

    private TextView mStartAge;
    private TextView mEndAge;
    private TextView mTvSex;
    /**
     * Digit buttons 0 to 9, indexed by the digit they type; refilled from the new layout each time
     * showDialog builds a keypad.
     */
    private Button[] mBtnNumbers = new Button[10];

    /**
     * Local filter state; onClick toggles these, bindFilterData overwrites them from the server,
     * and saveFilterData reads them.
     */
    private boolean mIsHavePhoto;
    private boolean mIsOnline;
    private boolean mIsInSameClub;
    /**
     * Starts as ALL so a save before any load or pick sends SEX 0.
     */
    private SexType mSelectedSex = MineSNSFriendsFilterActivity.SexType.ALL;

    private Dialog mNumberDialog;
    /**
     * Working text of the open keypad dialog, shared by its button listeners and cleared each time
     * a dialog opens.
     */
    private String mNumberContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_friends_select_panel);
        changeSkin(findViewById(R.id.title));
        initWidget();
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Either value being empty reloads both from shared preferences, so the task below gets
        // the stored login.
        if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
        }

        // Runs on every resume, so server values replace any unsaved toggle or age edits whenever
        // the screen comes back.
        new GetSnsFilterAsyncTask().execute(Constant.GUID, Constant.UTOKEN);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initWidget() {
        mTvSex = (TextView) findViewById(R.id.fliter_sex);
        mBtnHavePhoto = (Button) findViewById(R.id.cb_has_photo);
        mBtnOnline = (Button) findViewById(R.id.cb_is_online);
        mBtnSameClub = (Button) findViewById(R.id.cb_in_club);
        mStartAge = (TextView) findViewById(R.id.et_filter_age1);
        mEndAge = (TextView) findViewById(R.id.et_filter_age2);
        mBtnSelect = (Button) findViewById(R.id.btn_filter);
        mIbBack = (ImageButton) findViewById(R.id.btn_back);

        mTvSex.setOnClickListener(this);
        mBtnHavePhoto.setOnClickListener(this);
        mBtnOnline.setOnClickListener(this);
        mBtnSameClub.setOnClickListener(this);
        mStartAge.setOnClickListener(this);
        mEndAge.setOnClickListener(this);
        mBtnSelect.setOnClickListener(this);
        mIbBack.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == mTvSex) {
            // Positions 0, 1 and 2 of this list line up with SexType ALL, MALE and FEMALE, which
            // the callback relies on.
            final String[] sexList = new String[]{"全部", "男", "女"};
            DialogUtils.showDialogList(MineSNSFriendsFilterActivity.this, "性别", sexList, null, true, new DialogUtils.DialogItemClickLister() {
                @Override
                public void onItemClick(int position) {
                    mTvSex.setText(sexList[position]);
                    if (position == 0) {
                        mSelectedSex = SexType.ALL;
                    } else if (position == 1) {
                        mSelectedSex = SexType.MALE;
                    } else if (position == 2) {
                        mSelectedSex = SexType.FEMALE;
                    }
                }
            });

        } else if (v == mBtnHavePhoto) {
            // The background is set from the old value, so it shows the new state once the flag is
            // flipped just after; the same pattern serves the online and club toggles.
            if (mIsHavePhoto) {
                mBtnHavePhoto.setBackgroundResource(R.drawable.btn_switch_off);
            } else {
                mBtnHavePhoto.setBackgroundResource(R.drawable.btn_switch_on);
            }
            mIsHavePhoto = !mIsHavePhoto;
        } else if (v == mBtnOnline) {
            if (mIsOnline) {
                mBtnOnline.setBackgroundResource(R.drawable.btn_switch_off);
            } else {
                mBtnOnline.setBackgroundResource(R.drawable.btn_switch_on);
            }
            mIsOnline = !mIsOnline;
        } else if (v == mBtnSameClub) {
            if (mIsInSameClub) {
                mBtnSameClub.setBackgroundResource(R.drawable.btn_switch_off);
            } else {
                mBtnSameClub.setBackgroundResource(R.drawable.btn_switch_on);
            }
            mIsInSameClub = !mIsInSameClub;
        } else if (v == mStartAge) {
            // Both age fields open the keypad with the decimal point enabled.
            showDialog(mStartAge, true);

        } else if (v == mEndAge) {
            showDialog(mEndAge, true);

        } else if (v == mBtnSelect) {
            saveFilterData();

        } else if (v == mIbBack) {
            finish();

        }
    }

    /**
     * Builds the filter XML from the current fields; for example female, photo on, the rest off,
     * ages 20 and 30 gives SEX 2, HAS_PHOTO 1, ONLINE 0, IN_CLUB 0, AGE_MIN 20, AGE_MAX 30, with
     * USE_STATE always 1.
     */
    private void saveFilterData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<FILTER>");
        sb.append("<USE_STATE>1</USE_STATE> ");
        sb.append("<SEX>" + mSelectedSex.getValue() + "</SEX>");
        sb.append("<HAS_PHOTO>" + getStateByBoolean(mIsHavePhoto) + "</HAS_PHOTO> ");
        sb.append("<ONLINE>" + getStateByBoolean(mIsOnline) + "</ONLINE> ");
        sb.append("<IN_CLUB>" + getStateByBoolean(mIsInSameClub) + "</IN_CLUB> ");
        // An empty age field is sent as the literal text NULL rather than a number.
        sb.append("<AGE_MIN>" + (TextUtils.isEmpty(mStartAge.getText().toString()) ? "NULL" : mStartAge.getText().toString()) + "</AGE_MIN> ");
        sb.append("<AGE_MAX>" + (TextUtils.isEmpty(mEndAge.getText().toString()) ? "NULL" : mEndAge.getText().toString()) + "</AGE_MAX> ");
        sb.append("</FILTER>");
        // Login values are read from Constant at click time, so they are whatever onResume last
        // loaded.
        new SaveSnsFilterAsyncTask().execute(sb.toString(), Constant.GUID, Constant.UTOKEN);
    }

    /**
     * Maps a toggle to the 1 or 0 used in the filter XML.
     */
    public int getStateByBoolean(boolean input) {
        return input ? 1 : 0;
    }

    /**
     * Opens a keypad dialog whose OK button copies a valid number into etNumber; dotNumber
     * controls whether the decimal point key works.
     */
    private void showDialog(final TextView etNumber, boolean dotNumber) {
        // 输入数字
        mNumberDialog = new Dialog(this, R.style.dialog2);
        mNumberContent = "";
        View view = LayoutInflater.from(this).inflate(R.layout.mine_measure_add_data_input, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mNumberDialog.setContentView(view, lp);
        mNumberDialog.setCanceledOnTouchOutside(true);
        final EditText etContent = (EditText) view.findViewById(R.id.et_content);
        Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
        final Button btnDot = (Button) view.findViewById(R.id.btn_dot);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnNumbers[0] = (Button) view.findViewById(R.id.btn_0);
        mBtnNumbers[1] = (Button) view.findViewById(R.id.btn_1);
        mBtnNumbers[2] = (Button) view.findViewById(R.id.btn_2);
        mBtnNumbers[3] = (Button) view.findViewById(R.id.btn_3);
        mBtnNumbers[4] = (Button) view.findViewById(R.id.btn_4);
        mBtnNumbers[5] = (Button) view.findViewById(R.id.btn_5);
        mBtnNumbers[6] = (Button) view.findViewById(R.id.btn_6);
        mBtnNumbers[7] = (Button) view.findViewById(R.id.btn_7);
        mBtnNumbers[8] = (Button) view.findViewById(R.id.btn_8);
        mBtnNumbers[9] = (Button) view.findViewById(R.id.btn_9);

        // With dotNumber false the dot key is blanked and made unclickable; both callers pass
        // true.
        if (!dotNumber) { // 如果不需要显示小数点
            btnDot.setText("");
            btnDot.setClickable(false);
        } else {
            btnDot.setText(".");
            btnDot.setClickable(true);
        }

        for (int i = 0; i < mBtnNumbers.length; i++) {
            final int p = i;
            // Buttons missing from the inflated layout are left without a listener instead of
            // throwing.
            if (mBtnNumbers[i] != null) {
                mBtnNumbers[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts from the field's text, not the buffer, then appends the pressed
                        // digit.
                        mNumberContent = etContent.getText().toString();
                        mNumberContent += mBtnNumbers[p].getText().toString();
                        // replace swaps every copy of the first character, so with "0" in the
                        // field a further 0 gives "00", then two spaces, and trim leaves the field
                        // blank.
                        if (mNumberContent.startsWith("00")) {
                            mNumberContent = mNumberContent.replace(mNumberContent.charAt(0), ' ');
                        }
                        etContent.setText(mNumberContent.trim());
                    }
                });
            }
        }

        btnDot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumberContent = etContent.getText().toString();
                // Only one decimal point is allowed; a second press shows an error and leaves the
                // text unchanged.
                if (mNumberContent.contains(".")) {
                    CroutonUtil.showCrouton(MineSNSFriendsFilterActivity.this, "输入有误，请重试!", 2);
                    return;
                }
                mNumberContent += btnDot.getText().toString();
                etContent.setText(mNumberContent.trim());
            }
        });

        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last character of the buffer; an empty buffer is left as is.
                if (mNumberContent.length() > 0) {
                    mNumberContent = mNumberContent.substring(0, mNumberContent.length() - 1);
                    etContent.setText(mNumberContent.trim());
                }
            }
        });

        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty buffer just closes the dialog and keeps the target's old text.
                if (!"".equals(mNumberContent) && mNumberContent != null && mNumberContent.length() > 0) {
                    // Invalid text such as "5." keeps the dialog open with an error so the user
                    // can correct it.
                    if (!isNum(mNumberContent)) {
                        CroutonUtil.showCrouton(MineSNSFriendsFilterActivity.this, "请输入正确的数字!", 2);
                        return;
                    }
                    etNumber.setText(mNumberContent);
                }
                mNumberDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumberDialog.dismiss();
            }
        });
        mNumberDialog.show();
    }

    /**
     * Accepts an optional sign, then digits with an optional fraction or a bare fraction: "12.5"
     * and ".5" pass, "5." and "1.2.3" fail; the whole-alternative group is optional, so an empty
     * string also matches.
     */
    public static boolean isNum(String str) {
        return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
    }


    /**
     * Copies a server filter map into the widgets and fields, then persists it; a null or empty
     * map leaves everything untouched.
     */
    private void bindFilterData(HashMap<String, String> filterData) {
        if (filterData == null || filterData.size() <= 0) {
            return;
        }
        String sexString = filterData.get("SEX");
        // Only "0" and "1" are matched, so any other value, including a missing SEX, selects
        // FEMALE.
        if ("0".equals(sexString)) {
            mTvSex.setText(MineSNSFriendsFilterActivity.SexType.ALL.getName());
            mSelectedSex = MineSNSFriendsFilterActivity.SexType.ALL;
        } else if ("1".equals(sexString)) {
            mTvSex.setText(MineSNSFriendsFilterActivity.SexType.MALE.getName());
            mSelectedSex = MineSNSFriendsFilterActivity.SexType.MALE;
        } else {
            mTvSex.setText(MineSNSFriendsFilterActivity.SexType.FEMALE.getName());
            mSelectedSex = MineSNSFriendsFilterActivity.SexType.FEMALE;
        }

        String HAS_PHOTO = filterData.get("HAS_PHOTO");
        if ("1".equals(HAS_PHOTO)) {
            mBtnHavePhoto.setBackgroundResource(R.drawable.btn_switch_on);
            mIsHavePhoto = true;
        } else {
            mBtnHavePhoto.setBackgroundResource(R.drawable.btn_switch_off);
            mIsHavePhoto = false;
        }

        String ONLINE = filterData.get("ONLINE");
        if ("1".equals(ONLINE)) {
            mBtnOnline.setBackgroundResource(R.drawable.btn_switch_on);
            mIsOnline = true;
        } else {
            mBtnOnline.setBackgroundResource(R.drawable.btn_switch_off);
            mIsOnline = false;
        }

        String IN_CLUB = filterData.get("IN_CLUB");
        if ("1".equals(IN_CLUB)) {
            mBtnSameClub.setBackgroundResource(R.drawable.btn_switch_on);
            mIsInSameClub = true;
        } else {
            mBtnSameClub.setBackgroundResource(R.drawable.btn_switch_off);
            mIsInSameClub = false;
        }

        String AGE_MIN = filterData.get("AGE_MIN");
        // When checkIfNULL reports the age absent, the field shows "0" instead of staying blank.
        if (!AndroidTools.checkIfNULL(AGE_MIN)) {
            mStartAge.setText(AGE_MIN);
        } else {
            mStartAge.setText("0");
        }

        String AGE_MAX = filterData.get("AGE_MAX");
        if (!AndroidTools.checkIfNULL(AGE_MAX)) {
            mEndAge.setText(AGE_MAX);
        } else {
            mEndAge.setText("0");
        }

        // Passes the raw server strings, not the normalised fields, so the stored ages use
        // parseIntOrDefault on the originals.
        saveWebFilterData(sexString, HAS_PHOTO, ONLINE, IN_CLUB, AGE_MIN, AGE_MAX);

    }

    /**
     * Writes the filter to shared preferences: booleans are true only for "1", numbers fall back
     * when unparsable.
     */
    private void saveWebFilterData(String sexString, String HAS_PHOTO, String ONLINE, String IN_CLUB, String AGE_MIN, String AGE_MAX) {
        SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), FRIEND_FILTER_USE_FILTER, true);
        // The fallback is the sex just chosen by bindFilterData, so an unknown value like "x" is
        // stored as 2, the same as FEMALE.
        SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), FRIEND_FILTER_SEX, parseIntOrDefault(sexString, mSelectedSex.getValue()));
        SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), MineSNSFriendsFilterActivity.FRIEND_FILTER_PHOTO, "1".equals(HAS_PHOTO));
        SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), MineSNSFriendsFilterActivity.FRIEND_FILTER_ONLINE, "1".equals(ONLINE));
        SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), MineSNSFriendsFilterActivity.FRIEND_FILTER_SAME_CLUB, "1".equals(IN_CLUB));
        SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), MineSNSFriendsFilterActivity.FRIEND_FILTER_START_AGE, parseIntOrDefault(AGE_MIN, 0));
        SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), MineSNSFriendsFilterActivity.FRIEND_FILTER_END_AGE, parseIntOrDefault(AGE_MAX, 0));
    }

    /**
     * Returns defaultValue for null or non-integer text; surrounding spaces are trimmed first, so
     * " 25 " gives 25.
     */
    private static Integer parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }


    /**
     * Calls a SOAP method and reads only properties[0] from the first child of the response, so
     * the map has at most one entry.
     */
    public static HashMap<String, String> getSoapResult(String method, String[] keys, String[] values, String[] properties) {
        HashMap<String, String> result = new HashMap<String, String>();
        SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
        // A null response or any error while reading the property, such as a bad cast or a missing
        // name, yields an empty map.
        if (null != detail) {
            try {
                String value = ((SoapObject) detail.getProperty(0)).getProperty(properties[0]).toString();
                result.put(properties[0], value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fetches the saved filter off the main thread and binds it on the main thread.
     */
    class GetSnsFilterAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Holds the token check made after a failed fetch, for onPostExecute to act on.
         */
        private boolean isTokenInvalid = false;
        private HashMap<String, String> filterData;

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = new String[]{"memberGuid", "token"};
            String[] values = new String[]{params[0], params[1]};
            // Names of the filter fields read from the response; USE_STATE is requested but not
            // bound.
            final String[] properties = new String[]{"USE_STATE", "SEX", "HAS_PHOTO", "ONLINE", "IN_CLUB", "AGE_MIN", "AGE_MAX"};

            filterData = AndroidTools.getSoapResult("GetSnsFilter", keys, values, properties, 2);
            if (filterData != null && filterData.size() > 0) {
                return true;
            } else {
                // Runs only when no filter data came back, to tell a bad token apart from other
                // failures.
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetSnsFilter", keys, values, 1);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both branches bind the data; on failure the map is empty or null, so binding returns
            // early and the screen keeps its current state.
            if (result) {
                bindFilterData(filterData);
            } else {
                // Passes the token check result so that helper can act on an invalid token.
                AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineSNSFriendsFilterActivity.this);
                bindFilterData(filterData);
            }
        }
    }

    /**
     * Each sex pairs its display text with the number sent in the filter XML and stored in
     * preferences.
     */
    public enum SexType {
        ALL("全部", 0), MALE("男", 1), FEMALE("女", 2);
        private String name;
        private int value;

        SexType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Sends the filter XML with login values and reads back a single VALUE status.
     */
    class SaveSnsFilterAsyncTask extends AsyncTask<String, Void, Boolean> {

        private HashMap<String, String> saveFilterData;
        /**
         * Server status: "0" means saved, "1" is shown as token expired, and anything else
         * including null as another error.
         */
        private String mSucsessValue;

        @Override
        protected Boolean doInBackground(String... params) {
            String[] keys = new String[]{"xmlFilter", "memberGuid", "token"};
            String[] values = new String[]{params[0], params[1], params[2]};
            final String[] properties = new String[]{"VALUE"};

            // Uses this class's single-property helper, so a failed request leaves the map empty
            // and the task returns false.
            saveFilterData = MineSNSFriendsFilterActivity.getSoapResult("SaveSnsFilter", keys, values, properties);
            if (saveFilterData != null && saveFilterData.size() > 0) {
                mSucsessValue = saveFilterData.get("VALUE");
                if ("0".equals(mSucsessValue)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only on success does the screen close; on failure it stays open with the user's
            // edits intact.
            if (result) {
                CroutonUtil.showCrouton(MineSNSFriendsFilterActivity.this, "保存成功!", 1);

                // FRIEND_RESULT_CODE tells the calling screen that the filter changed, and it is
                // set before finish() so it is delivered.
                setResult(MineSNSFriendsActivity.FRIEND_RESULT_CODE);
                MineSNSFriendsFilterActivity.this.finish();
            } else if ("1".equals(mSucsessValue)) {
                CroutonUtil.showCrouton(MineSNSFriendsFilterActivity.this, "token过期!", 2);
            } else {
                CroutonUtil.showCrouton(MineSNSFriendsFilterActivity.this, "其他错误!", 2);
            }
        }
    }

    /**
     * Adds nothing beyond the base class teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
