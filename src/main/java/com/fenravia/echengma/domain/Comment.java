/*
 * Serializable comment record; unlike the order types, getTime returns the stored text without any
 * formatting.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

/**
 * 评论实体类: 对订餐订单,快递或网卡订单的评论
 */
public class Comment implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private String content;//评论内容
	private String time;//评论时间 "yyyy-MM-dd HH:mm:ss"
	private String telphone;//评论人手机号
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTelphone() {
		return telphone;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	
}
