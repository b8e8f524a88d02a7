/*
 * Wires up a bank account form found inside a supplied view. Tapping the bank name row or the bank
 * area row starts BankList or CityList for a result. The picks come back through bankNameResult
 * and bankAreaResult, which fill the two text views. The card number field gets a
 * BankAccountWatcher. verifyBankAccount reads every field back to decide whether the form can be
 * submitted, and shows a TipsDialog alert when it cannot.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradatra.listeners.BankAccountWatcher;

/**
 * Binds the bank account form inside the given view and validates it. The owning Activity must
 * pass results for request codes RESULT_BANKNAME and RESULT_BANKAREA to bankNameResult and
 * bankAreaResult.
 */
public class BankInfo {
	public TextView mBankName;
	public TextView mBankArea;
	public EditText mAccountName;
	public EditText mCardNum;
	public LinearLayout mBankAreaLayout;
	public LinearLayout mBankNameLayout;
	
	private Activity mActivity;
	
	public BankInfo(Activity activity,View view) {
		mActivity = activity;
		
		mBankName = (TextView)view.findViewById(R.id.bankName);
		mBankArea = (TextView)view.findViewById(R.id.bankArea);
		mAccountName = (EditText)view.findViewById(R.id.accountName);
		mCardNum = (EditText)view.findViewById(R.id.cardNum);
		// verifyBankAccount removes every space before checking the length, so spaces in this
		// field don't count toward it.
		mCardNum.addTextChangedListener(new BankAccountWatcher(mCardNum));
		
		mBankAreaLayout = (LinearLayout)view.findViewById(R.id.bankAreaLayout);
		mBankNameLayout = (LinearLayout)view.findViewById(R.id.bankNameLayout);
		
		mBankNameLayout.setOnClickListener(mBankNameLayoutClickListener);
		mBankAreaLayout.setOnClickListener(mBankAreaLayoutClickListener);
	}
	
	public void bankNameResult(Intent data){
		Bundle bundle = data.getExtras();
		String bankName = bundle.getString(Bank.BANK_TYPE_NAME);
		mBankName.setText(bankName);
		// The whole bundle is kept as the view's tag, and when it comes from BankList it also
		// carries BANK_TYPE_CODE; only the name is displayed.
		mBankName.setTag(bundle);
	}
	
	public void bankAreaResult(Intent data){
		Bundle bundle = data.getExtras();
		// CityList puts the chosen city under the literal key "bankarea" rather than a shared
		// constant, so the two keys must be changed together.
		mBankArea.setText(bundle.getString("bankarea"));
	}
	
	View.OnClickListener mBankNameLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity,BankList.class);
			mActivity.startActivityForResult(intent, GuidedTakePicture.RESULT_BANKNAME);
		}
	};
	
	View.OnClickListener mBankAreaLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity,CityList.class);
			mActivity.startActivityForResult(intent, GuidedTakePicture.RESULT_BANKAREA);
		}
	};
	
	public boolean verifyBankAccount() {
		boolean result =false;
		// Spaces are removed anywhere in the number; e.g. "6222 0212 3456 7890" becomes 16
		// characters and passes the length check.
		String cardnum = mCardNum.getText().toString().trim().replace(" ", "");
		String bankarea = mBankArea.getText().toString();
		String bankname = mBankName.getText().toString();
		String accountname = mAccountName.getText().toString();
		// Any empty field fails first with the missing-info alert; the length rule only runs once
		// all four fields are filled.
		if (cardnum.equals("")||bankarea.equals("")||bankname.equals("")||accountname.equals("")) {
			TipsDialog.showDialog(mActivity, TipsDialog.TIPSDIALOG_ALERT, R.string.bankinfo_tipsdialog_bankaccountLack_message);
		} else {
			// Only 16 or 19 characters are accepted; e.g. an 18-character number shows the length
			// alert and the method returns false.
			if (cardnum.length()!=19&&cardnum.length()!=16) {
				TipsDialog.showDialog(mActivity, TipsDialog.TIPSDIALOG_ALERT, R.string.bankinfo_tipsdialog_cardnumLenght_message);
			}else {
				result = true;
			}
		}
		return result;
	}
}
