/*
 * Serializable parcel-pickup order with plain accessors and two users, the buyer and the courier.
 * postTime has both a formatted and a raw getter, while payTime has only the raw getter, so
 * callers get the stored text for it.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

import com.fenravia.echengma.utils.RelativeDateFormat;

/**
 * 快递代取订单实体类. postTime/payTime hold "yyyy-MM-dd HH:mm:ss"; getPostTime gives the
 * relative text for the lists, getOriginalPostTime/getOriginalPayTime the stored text.
 */
public class Express implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private String content;//快递短信内容
	private String tempAddress;//收货地址
	private String remark;//备注
	private String header;//图片
	/**
	 * Defaults to false for objects built with new; the setter accepts null.
	 */
	private Boolean paid = false;//是否已付款
	private String postTime;//提交时间
	private String payTime;//付款时间
	private String buyer_email;//付款账号
	private User2 buyer;//提交的用户
	private User2 expressman;//快递员
	private StateAndStep stateAndStep;
	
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
	public String getTempAddress() {
		return tempAddress;
	}
	public void setTempAddress(String tempAddress) {
		this.tempAddress = tempAddress;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public Boolean getPaid() {
		return paid;
	}
	public void setPaid(Boolean paid) {
		this.paid = paid;
	}
	public String getPostTime() {
		// Formats on every call; compare or send getOriginalPostTime, since this text depends on
		// when it is read.
		return RelativeDateFormat.format(postTime);
	}
	public String getOriginalPostTime() {
		return postTime;
	}
	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}
	public String getOriginalPayTime() {
		return payTime;
	}
	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}
	public String getBuyer_email() {
		return buyer_email;
	}
	public void setBuyer_email(String buyer_email) {
		this.buyer_email = buyer_email;
	}
	public User2 getBuyer() {
		return buyer;
	}
	public void setBuyer(User2 buyer) {
		this.buyer = buyer;
	}
	public User2 getExpressman() {
		return expressman;
	}
	public void setExpressman(User2 expressman) {
		this.expressman = expressman;
	}
	public StateAndStep getStateAndStep() {
		return stateAndStep;
	}
	public void setStateAndStep(StateAndStep stateAndStep) {
		this.stateAndStep = stateAndStep;
	}
	
}
