/*
 * Serializable food order that travels between screens in intent extras; PayActivity reads it
 * under "order" and builds the trade number from its id. Each time field has a formatted and a raw
 * getter, and the meals are kept in a set that preserves the order they were added in.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.fenravia.echengma.utils.RelativeDateFormat;

/**
 * 订餐订单实体类. time/payTime hold "yyyy-MM-dd HH:mm:ss"; getTime/getPayTime give the
 * relative text for the lists, getOriginalTime/getOriginalPayTime the stored text.
 */
public class Order implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private String name;//订单名字,由菜名组成
	private String headerImage;//订单图片
	/**
	 * PayActivity unboxes this into a double, so it must be set before an order is sent there to
	 * be paid.
	 */
	private Double totalMoney;//总金额
	private Seller seller;//所属商家
	private User2 buyer;//下单用户
	private User2 postMan;//送餐人员
	private String tempAddress;//收货地址
	private String remark;//备注
	/**
	 * Defaults to false for objects built with new; the setter accepts null.
	 */
	private Boolean paid = false;//是否已付款
	private String time;//下单时间
	private String payTime;//付款时间
	private String buyer_email;//付款账号
	/**
	 * LinkedHashSet keeps insertion order and drops meals that equal one already present under
	 * Meal's equals and hashCode; setMeals replaces the set, so after that the order depends on
	 * the set passed in.
	 */
	private Set<Meal> meals = new LinkedHashSet<Meal>();//订单中的菜,count为数量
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
	public Seller getSeller() {
		return seller;
	}
	public void setSeller(Seller seller) {
		this.seller = seller;
	}
	public User2 getBuyer() {
		return buyer;
	}
	public void setBuyer(User2 buyer) {
		this.buyer = buyer;
	}
	public User2 getPostMan() {
		return postMan;
	}
	public void setPostMan(User2 postMan) {
		this.postMan = postMan;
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
	public Boolean getPaid() {
		return paid;
	}
	public void setPaid(Boolean paid) {
		this.paid = paid;
	}
	/**
	 * Formats on every call; getOriginalTime gives the stored text for comparing or sending.
	 */
	public String getTime() {
		return RelativeDateFormat.format(time);
	}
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
	public String getBuyer_email() {
		return buyer_email;
	}
	public void setBuyer_email(String buyer_email) {
		this.buyer_email = buyer_email;
	}
	public Set<Meal> getMeals() {
		return meals;
	}
	public void setMeals(Set<Meal> meals) {
		this.meals = meals;
	}
	public StateAndStep getStateAndStep() {
		return stateAndStep;
	}
	public void setStateAndStep(StateAndStep stateAndStep) {
		this.stateAndStep = stateAndStep;
	}
	
}
