/*
 * Holds the home page data: a message string, a tip string and a list of sellers, reachable both
 * as public fields and through getters and setters.
 */
package com.fenravia.echengma.domain;

import java.util.ArrayList;

/**
 * 首页数据的bean
 */
public class HomeBean {
	public String msg;
	public String tbTip;
	public ArrayList<Seller> list;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTbTip() {
		return tbTip;
	}

	public void setTbTip(String tbTip) {
		this.tbTip = tbTip;
	}

	public ArrayList<Seller> getList() {
		return list;
	}

	public void setList(ArrayList<Seller> list) {
		this.list = list;
	}
	
	
}
