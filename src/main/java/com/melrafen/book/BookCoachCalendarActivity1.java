/*
 * Shows a month calendar with the dates that have classes highlighted, and opens a booking or
 * course screen for a tapped date. onCreate reads the origin and guids from the intent, makes sure
 * the member guid and token are loaded, attaches the listener and starts one of two SOAP fetches,
 * chosen by the origin. The fetch stores its rows in mDatas. On the first load onPostExecute
 * installs the calendar fragment; on later loads it only recolours dates. mIsFirstIn links these
 * steps: it is true until the calendar's first month-change callback, and it decides which path a
 * fetch result takes.
 */
package com.melrafen.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.MineCourseDetailActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class BookCoachCalendarActivity1 extends BaseActivity implements
        View.OnClickListener {
    /**
     * Created once in onCreate. Its listener is attached right away, but its arguments are set and
     * it is committed only when the first fetch finishes.
     */
    private CaldroidFragment mCaldroidFragment;
    /**
     * Rows from the last fetch, each a map with the single key CLASS_DATE. They are written on the
     * background thread and read in setCustomResourceForDates.
     */
    private ArrayList<HashMap<String, String>> mDatas;
    private Intent mIntent;
    private String mPlaceGuid;
    private String mTrainerGuid;
    private String mClubGuId;
    private String mCourseType;
    /**
     * Origin screen name. "BookGroupPlaceActivity" selects the group fetch keyed by mPlaceGuid,
     * "BookPTActivity" selects the private fetch keyed by mTrainerGuid, and any other value starts
     * no fetch.
     */
    private String mActivityFrom;

    /**
     * Dates parsed from mDatas. The list is cleared at each recolouring, so it reflects only the
     * latest fetch.
     */
    private ArrayList<Date> mMarkDates = new ArrayList<Date>();
    /**
     * Used both to parse CLASS_DATE strings and to format a tapped date for the next screen.
     * Server strings must match this four-digit year, two-digit month, two-digit day pattern, or
     * they are skipped when marking.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Result of the token check after the last empty fetch. It is handed to tokenInvaidToOtherAct
     * on failure.
     */
    private boolean mIsTokenInvalid = false;
    /**
     * Stays true until the calendar's first onChangeMonth call. While true, fetches show a
     * progress dialog, and a finished fetch builds the calendar instead of only recolouring it.
     */
    private boolean mIsFirstIn = true;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_schedule);
        changeSkin(findViewById(R.id.title));

        mPlaceGuid = getIntent().getStringExtra("placeGuid");
        mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
        mCourseType = getIntent().getStringExtra(Constant.COURSE_TYPE);
        mTrainerGuid = getIntent().getStringExtra("trainerGuid");
        mClubGuId = getIntent().getStringExtra("clubGuId");
        findViews();

        Constant.initServerData(getApplicationContext());
        // 如果token、guid为空，就从SharedPreferences中读取
        if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
                    "");
            Constant.UTOKEN = (String) SharedPreferenceUtils
                    .get(MyApplication.getGoalSharedPreferences(),
                            Constant.UTOKEN_SP, "");
        }

        // The fragment must exist before setListener runs, because setListener attaches the
        // listener to this instance.
        mCaldroidFragment = new CaldroidFragment();

        setListener();
        // The three values arrive in doInBackground as params[0], params[1] and params[2], in this
        // order: key guid, member guid, token.
        if ("BookGroupPlaceActivity".equals(mActivityFrom)) {
            new GetAllGroupClassDateAsyncTask().execute(mPlaceGuid,
                    Constant.GUID, Constant.UTOKEN);
        } else if ("BookPTActivity".equals(mActivityFrom)) {
            new GetAllPrivateClassDateAsyncTask().execute(mTrainerGuid,
                    Constant.GUID, Constant.UTOKEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Builds the calendar for the current month and then marks the class dates. Only the first
     * successful fetch calls this.
     */
    private void showClassDetails() {
        // Setup arguments
        Bundle args = new Bundle();

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so one is added: a month index of 0 is sent as 1.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));

        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
        mCaldroidFragment.setArguments(args);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, mCaldroidFragment);
        // Allowing state loss lets this commit run from an async callback that may arrive after
        // the activity has saved its state, where a plain commit would throw.
        t.commitAllowingStateLoss();

        setCustomResourceForDates();
    }

    /**
     * Same calendar setup as showClassDetails, but no dates are marked. Used when the first fetch
     * returns nothing.
     */
    private void showEmptyClassDetails() {
        // Setup arguments
        Bundle args = new Bundle();

        Calendar cal = Calendar.getInstance();
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));

        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
        mCaldroidFragment.setArguments(args);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, mCaldroidFragment);
        t.commitAllowingStateLoss();
    }

    private void setListener() {
        /**
         * Setup Caldroid listener
         */
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // Formats the tapped day with mDateFormat, so every target screen receives the
                // date as a yyyy-MM-dd string under "date".
                String day = mDateFormat.format(date);
                if ("BookPTActivity".equals(mActivityFrom)) {
                    mIntent = new Intent(BookCoachCalendarActivity1.this,
                            BookOrderCourseActivity.class);
                    mIntent.putExtra("trainerGuid", mTrainerGuid);
                    mIntent.putExtra("date", day);
                } else if ("BookGroupPlaceActivity".equals(mActivityFrom)) {
                    mIntent = new Intent(BookCoachCalendarActivity1.this,
                            BookOrderCourseActivity.class);
                    mIntent.putExtra("placeGuid", mPlaceGuid);
                    mIntent.putExtra("clubGuId", mClubGuId);
                    mIntent.putExtra("date", day);
                } else {
                    // Any origin other than the two booking screens goes to the course detail
                    // screen. The intent names this screen as the origin and carries the place
                    // guid and course type.
                    mIntent = new Intent(BookCoachCalendarActivity1.this,
                            MineCourseDetailActivity.class);
                    mIntent.putExtra("date", day);
                    mIntent.putExtra(Constant.ACTIVITY_FROM,
                            "BookCoachCalendarActivity");
                    mIntent.putExtra("placeGuid", mPlaceGuid);
                    mIntent.putExtra(Constant.COURSE_TYPE, mCourseType);
                }
                startActivity(mIntent);
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // The first callback only clears the flag, so it does not send a second request on
                // top of the one started in onCreate. Later month swipes refetch with the same
                // keys as onCreate and no month or year. Each refetch therefore asks for the full
                // date list again, and its result is applied through setCustomResourceForDates.
                if (!mIsFirstIn) {
                    if ("BookGroupPlaceActivity".equals(mActivityFrom)) {
                        new GetAllGroupClassDateAsyncTask().execute(mPlaceGuid,
                                Constant.GUID, Constant.UTOKEN);
                    } else if ("BookPTActivity".equals(mActivityFrom)) {
                        new GetAllPrivateClassDateAsyncTask().execute(
                                mTrainerGuid, Constant.GUID, Constant.UTOKEN);
                    }
                } else {
                    mIsFirstIn = false;
                }
            }

            @Override
            public void onLongClickDate(Date date, View view) {
            }

            @Override
            public void onCaldroidViewCreated() {
            }

        };

        // Setup Caldroid
        mCaldroidFragment.setCaldroidListener(listener);
    }

    private void findViews() {
        findViewById(R.id.btn_today).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    /**
     * Rebuilds mMarkDates from mDatas and paints each date blue with white text. An empty mDatas
     * returns right after clearing, so no date is added. A string that fails to parse is logged
     * and skipped while the rest are still marked: three rows with one unparsable string mark two
     * dates.
     */
    private void setCustomResourceForDates() {
        mMarkDates.clear();
        if (mDatas.size() == 0) {
            return;
        }
        for (int i = 0; i < mDatas.size(); i++) {
            try {
                mMarkDates.add(mDateFormat.parse(mDatas.get(i).get(
                        "CLASS_DATE")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mCaldroidFragment != null && !mMarkDates.isEmpty()) {
            for (int i = 0; i < mMarkDates.size(); i++) {
                mCaldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.blue),
                        mMarkDates.get(i));
                mCaldroidFragment.setTextColorForDate(R.color.white,
                        mMarkDates.get(i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        // The today button opens MainActivity and finishes this screen; it does not move the
        // calendar.
        case R.id.btn_today:
            mIntent = new Intent(BookCoachCalendarActivity1.this,
                    MainActivity.class);
            startActivity(mIntent);
            finish();
            break;
        }
    }

    /**
     * Fetches private class dates for a trainer. The params are trainer guid, member guid and
     * token, in that order.
     */
    class GetAllPrivateClassDateAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // {"trainerGuid", "memberGuid", "token"}
            String[] keys = new String[] { "trainerGuid", "memberGuid", "token" };
            String[] values = new String[] { params[0], params[1], params[2] };
            String properties = "CLASS_DATE";

            mDatas = getSoapResultLists("GetAllPrivateClassDate", keys,
                    values, properties);

            // Any non-empty list counts as success. On an empty list, the token check result
            // decides whether onPostExecute sends the user elsewhere.
            if (mDatas != null && mDatas.size() > 0) {
                return true;
            } else {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid(
                        "GetAllPrivateClassDate", keys, values, 0);
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opens only on the first load, so month swipes refresh without one.
            if (mIsFirstIn) {
                AndroidTools.showProgressDialog(BookCoachCalendarActivity1.this);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The first success builds the calendar and closes the dialog. Later successes only
            // recolour, since no dialog was opened for them.
            if (result) {
                if (!mIsFirstIn) {
                    setCustomResourceForDates();
                } else {
                    showClassDetails();
                    AndroidTools
                            .cancleProgressDialog(BookCoachCalendarActivity1.this);
                }
            } else {
                // On failure, the first load still shows an empty calendar. The dialog is closed
                // and the stored token result is passed on.
                if (mIsFirstIn) {
                    showEmptyClassDetails();
                }
                AndroidTools
                        .cancleProgressDialog(BookCoachCalendarActivity1.this);
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,
                        BookCoachCalendarActivity1.this);
            }
        }
    }

    /**
     * Same flow as the private task, but keyed by place guid and calling GetAllGroupClassDate.
     */
    class GetAllGroupClassDateAsyncTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // {"placeGuid", "memberGuid", "token"}
            String[] keys = new String[] { "placeGuid", "memberGuid", "token" };
            String[] values = new String[] { params[0], params[1], params[2] };
            String properties = "CLASS_DATE";

            mDatas = getSoapResultLists("GetAllGroupClassDate", keys, values,
                    properties);

            if (mDatas != null && mDatas.size() > 0 && !mDatas.isEmpty()) {
                return true;
            } else {
                mIsTokenInvalid = AndroidTools.checkIsTokenValid(
                        "GetAllGroupClassDate", keys, values, 0);
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mIsFirstIn) {
                AndroidTools.showProgressDialog(BookCoachCalendarActivity1.this);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (!mIsFirstIn) {
                    setCustomResourceForDates();
                } else {
                    showClassDetails();
                    AndroidTools
                            .cancleProgressDialog(BookCoachCalendarActivity1.this);
                }
            } else {
                if (mIsFirstIn) {
                    showEmptyClassDetails();
                }
                AndroidTools
                        .cancleProgressDialog(BookCoachCalendarActivity1.this);
                AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,
                        BookCoachCalendarActivity1.this);
            }
        }
    }

    /**
     * Sends a SOAP request and turns each child of the response's first property into a one-entry
     * map under the key given in properties. From this class that key is "CLASS_DATE", so a first
     * property with three children gives three maps, each holding one child's string form. The
     * list is returned empty, not null, when the response is null, and an exception mid-loop keeps
     * the rows already added.
     */
    public static ArrayList<HashMap<String, String>> getSoapResultLists(
            String methordName, String[] keys, String[] values,
            String properties) {
        ArrayList<HashMap<String, String>> alResult = new ArrayList<HashMap<String, String>>();
        SoapObject detail = ServerRequestApi.doSoapRequest(methordName, keys,
                values);

        if (detail != null) {
            try {
                SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);
                for (int i_1 = 0; i_1 < soapChilds1.getPropertyCount(); i_1++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(properties, soapChilds1.getProperty(i_1).toString());
                    alResult.add(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alResult;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
