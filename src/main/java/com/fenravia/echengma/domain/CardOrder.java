/*
 * Serializable card order that travels between screens in intent extras; PayActivity reads it
 * under "cardOrder" and pays using its id, name and totalMoney. Both time fields have two getters,
 * one formatted and one raw.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

import com.fenravia.echengma.utils.RelativeDateFormat;

/**
 * 网卡订单实体类. time/payTime hold "yyyy-MM-dd HH:mm:ss"; getTime/getPayTime give the
 * relative text for the lists, getOriginalTime/getOriginalPayTime the stored text.
 */
public class CardOrder implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private String name;//订单名字,即卡的名字
	private String headerImage;//卡的图片
	/**
	 * PayActivity unboxes this into a double, so it must be set before an order is sent there to
	 * be paid.
	 */
	private Double totalMoney;//总金额
	/**
	 * Defaults to false for objects built with new; the setter accepts null.
	 */
	private Boolean paid = false;//是否已付款
	private String time;//下单时间
	private String payTime;//付款时间
	private String tempAddress;//收货地址
	private String contactPhone;//网卡订单同学电话
	private String buyer_email;//付款账号
	private User2 buyer;//购买的用户
	private Card card;//卖出的卡
	private StateAndStep stateAndStep;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHeaderImage() {
		return headerImage;
	}
	public void setHeaderImage(String headerImage) {
		this.headerImage = headerImage;
	}
	public Double getTotalMoney() {
		return totalMoney;
	}
	public void setTotalMoney(Double totalMoney) {
		this.totalMoney = totalMoney;
	}
	public Boolean getPaid() {
		return paid;
	}
	public void setPaid(Boolean paid) {
		this.paid = paid;
	}
	public String getTime() {
		// Formats on every call, so the text changes with the current time while the stored value
		// stays as set.
		return RelativeDateFormat.format(time);
	}
	/**
	 * The raw text is the one to compare or send on, because the relative text depends on when it
	 * is read.
	 */
	public String getOriginalTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPayTime() {
		return RelativeDateFormat.format(payTime);
	}
	public String getOriginalPayTime() {
		return payTime;
	}
	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}
	public String getTempAddress() {
		return tempAddress;
	}
	public void setTempAddress(String tempAddress) {
		this.tempAddress = tempAddress;
	}
	public String getContactPhone() {
		return contactPhone;
	}
	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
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
	public Card getCard() {
		return card;
	}
	public void setCard(Card card) {
		this.card = card;
	}
	public StateAndStep getStateAndStep() {
		return stateAndStep;
	}
	public void setStateAndStep(StateAndStep stateAndStep) {
		this.stateAndStep = stateAndStep;
	}
	
}
