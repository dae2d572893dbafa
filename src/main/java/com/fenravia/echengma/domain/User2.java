/*
 * Serializable account record for the logged-in user: a phone number that doubles as login name, a
 * password, a privilege string and a saved delivery address. The privilege field holds one or more
 * of the token constants below, and other code tests roles against it.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

/**
 * 用户实体类: 登录账号,权限字符串(以逗号连接多个权限),常用收货地址
 */
public class User2 implements Serializable{
	/**
	 * Fixed so that serialized copies keep matching this class while its fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Privilege tokens. User2Utils tests them with String.contains, so no token contains
	 * another; a staff account joins several with a comma, e.g. "normalUser,mealPostman".
	 */
	public static final String user2PrivilegeNormal = "normalUser";//普通用户
	public static final String user2PrivilegePost = "mealPostman";//送餐人员
	public static final String user2PrivilegePostAdmin = "mealManager";//送餐管理
	public static final String user2PrivilegeExpressman = "expressCourier";//快递员
	public static final String user2PrivilegeExpressmanAdmin = "expressManager";//快递管理
	public static final String user2PrivilegeCardOrderAdmin = "cardManager";//网卡管理
	public static final String user2PrivilegeAdmin = "superAdmin";//超级管理员,拥有全部权限
	
	/**
	 * Null until the record is given one; nothing in this class sets it.
	 */
	private Long id;
	private String telphone;//手机号,也是登录名
	private String password;
	/**
	 * Either a single token or several joined by commas, e.g. "normalUser,mealPostman"; null when
	 * unset.
	 */
	private String privilege;//权限
	private String tempAddress;//收货地址
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getTelphone() {
		return telphone;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPrivilege() {
		return privilege;
	}
	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}
	public String getTempAddress() {
		return tempAddress;
	}
	public void setTempAddress(String tempAddress) {
		this.tempAddress = tempAddress;
	}
	
}
