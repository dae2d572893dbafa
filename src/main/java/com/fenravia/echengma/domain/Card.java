/*
 * Holds a card's data (image, name, amount, sale state, monthly sales, card number, remark,
 * password and its card order) along with a parent link and a set of children of the same type.
 * Apart from getMoney, every member is a plain getter or setter; getMoney rounds the stored amount
 * to two decimal places on each read.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Card implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * The two values the state field takes: NOTSALED for 0 and SALED for 1.
	 */
	public static final Integer NOTSALED = 0;
	public static final Integer SALED = 1;
	
	private String headerImage;//卡的图片
	private Long id;
	private String name;//卡的名字
	private Double money;//卡的金额
	private Integer state;//state==0是未销售，state==1表示已销售
	private Integer monthlySales;//月销量
	private String cardNum;//卡号或二维码信息
	private String remark;//备注
	private String cardPassword;//卡的密码
	private CardOrder cardOrder;
	/**
	 * Transient, so Java serialization skips it and Gson ignores it by default; getMoney does not
	 * read it and builds its own formatter.
	 */
	transient DecimalFormat df = new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
	
	//自关联
	private Set<Card> children = new HashSet<Card>();
	private Card parent;
	public Set<Card> getChildren() {
		return children;
	}
	public void setChildren(Set<Card> children) {
		this.children = children;
	}
	public Card getParent() {
		return parent;
	}
	public void setParent(Card parent) {
		this.parent = parent;
	}
	public DecimalFormat getDf() {
		return df;
	}
	public void setDf(DecimalFormat df) {
		this.df = df;
	}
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
	/**
	 * Formats with US symbols so the decimal separator is a dot and the text parses back, e.g.
	 * 7.456 becomes "7.46" and then 7.46, and 8.0 becomes "8.00" and then 8.0; money must be
	 * non-null, since DecimalFormat cannot format null.
	 */
	public Double getMoney() {
		DecimalFormat df = new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
		return Double.parseDouble(df.format(money));
	}
	public void setMoney(Double money) {
		this.money = money;
	}
	public String getHeaderImage() {
		return headerImage;
	}
	public void setHeaderImage(String headerImage) {
		this.headerImage = headerImage;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public Integer getMonthlySales() {
		return monthlySales;
	}
	public void setMonthlySales(Integer monthlySales) {
		this.monthlySales = monthlySales;
	}
	public String getCardNum() {
		return cardNum;
	}
	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getCardPassword() {
		return cardPassword;
	}
	public void setCardPassword(String cardPassword) {
		this.cardPassword = cardPassword;
	}
	public CardOrder getCardOrder() {
		return cardOrder;
	}
	public void setCardOrder(CardOrder cardOrder) {
		this.cardOrder = cardOrder;
	}
	
	
}
