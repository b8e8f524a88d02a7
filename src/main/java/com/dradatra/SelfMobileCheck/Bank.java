/*
 * Holds string keys shared by the bank JSON records and the result bundles that carry a chosen
 * bank.
 */
package com.dradatra.SelfMobileCheck;

public class Bank {
	
	public static final String BANK_TYPE_CODE = "bank_type_code";//银行代码
	public static final String BANK_TYPE_NAME = "bank_type_name";//银行名称
	public static final String BANK_ICON = "bank_icon";
	public static final String IS_ONE_OF_EIGHT_BANK = "is_one_of_eight_bank";
}
