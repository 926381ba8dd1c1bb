/*
 * Reuses the whole feedback conversation screen and changes only how the chat partner is read:
 * guid, type, member name and real name all come from MessageActivity's extra keys.
 */
package com.melrafen.message;

import com.melrafen.more.FeedBackActivity;

/**
 * 与会所或教练的对话：即意见反馈的会话页，会话对象取自MessageActivity、ClubDetailActivity传入的参数
 */
public class ChatingActivity extends FeedBackActivity {

	@Override
	protected void initBundleData() {
		mChatMemberGuid = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_GUID);
		mType = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_TYPE);
		mMemberName = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_NAME);
		mRealName = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_REAL_NAME);
	}
}
