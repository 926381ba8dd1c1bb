/*
 * Returns a card number to the caller as icCardNo with RESULT_OK. The number comes either from an
 * NFC tag read while this screen is in front or from the typed field. NFC reading is switched on
 * in onResume and off in onPause, and tags arrive through onNewIntent.
 */
package com.melrafen.more;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.CroutonUtil;

/**
 * 读取智能卡钥卡号：贴卡（NFC）或手动输入，结果以 "icCardNo" 返回给调用者
 */
public class SmartCardBindActivity2 extends BaseActivity implements View.OnClickListener {

	private EditText mEtCardNo;
	private NfcAdapter mNfcAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_card_read);
		changeSkin(findViewById(R.id.title));
		mEtCardNo = (EditText) findViewById(R.id.et_card_no);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_read_ok).setOnClickListener(this);
		// null on devices without NFC; then only the typed number is offered.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
			// SINGLE_TOP sends the tag intent back to this instance through onNewIntent instead of
			// starting a new copy.
			Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Mutable so the system can add the tag extras to the intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
			// Null filters and tech lists send every discovered tag to this activity.
			mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch may stay active only while the activity is resumed, so it is turned
		// off on each pause.
		if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A card held to the phone while this screen is in front: its id is the card number.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			returnCardNo(SmartCardBindActivity.bytesToHex(tag.getId()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_read_ok:
			String cardNo = mEtCardNo.getText().toString().trim();
			// The text was trimmed, so spaces alone count as empty.
			if (TextUtils.isEmpty(cardNo)) {
				CroutonUtil.showCrouton(this, "请贴卡或输入卡号!", 2);
			} else {
				returnCardNo(cardNo);
			}
			break;
		default:
			break;
		}
	}

	private void returnCardNo(String cardNo) {
		Intent data = new Intent();
		data.putExtra("icCardNo", cardNo);
		// Both input routes end here, so the key is always icCardNo.
		setResult(RESULT_OK, data);
		finish();
	}
}
