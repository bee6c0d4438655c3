/*
 * Holds an account name and account type pair, set by the constructor.
 */
package com.renratro.android.dao;

public class SimContactDao {
	public String account_name;
	public String account_type;

	public SimContactDao(String account_name, String account_type){
		this.account_name = account_name;
		this.account_type = account_type;
	}
}
