/*
 * Holds a seller's data (name, discount, info, monthly sales, minimum order amount, image, open
 * state and sort number) through getters and setters. Only getLessMoney does any work, rounding
 * the minimum amount to two decimal places on each read.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * @ClassName: Seller
 * @Description: 商家实体类
 */
public class Seller implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static and shared by every instance; getLessMoney declares a local formatter with the same
	 * name that hides it.
	 */
	public static DecimalFormat df = new DecimalFormat("######0.00");
	
	/**
	 * String forms of the state values 1 (open) and 2 (closed), while the state field itself is an
	 * Integer, so comparing the two needs a conversion.
	 */
	public static String sellerStateOpen = "1";
	public static String sellerStateClose = "2";
	
	private Long id;
	private String name;//商店名字
	private String discount;//商家给的折扣
	private String info;
	private Integer monthlySales;//月销量
	private Double lessMoney;//起送价，购物满多少才可以进行配送
	private String headerImage;//商户图像
	private Integer state;//商家状态 1-打开营业，2-关闭休息
	private Integer myOrderBy;//排序号
	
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
	public String getDiscount() {
		return discount;
	}
	public void setDiscount(String discount) {
		this.discount = discount;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getHeaderImage() {
		return headerImage;
	}
	public void setHeaderImage(String headerImage) {
		this.headerImage = headerImage;
	}
	public Integer getMonthlySales() {
		return monthlySales;
	}
	public void setMonthlySales(Integer monthlySales) {
		this.monthlySales = monthlySales;
	}
	/**
	 * Uses the default locale's symbols, unlike Meal and Card; e.g. 20.0 formats to "20.00" and
	 * parses back to 20.0. lessMoney must be non-null.
	 */
	public Double getLessMoney() {
		DecimalFormat df = new DecimalFormat("######0.00");
		return Double.parseDouble(df.format(lessMoney));
	}
	public void setLessMoney(Double lessMoney) {
		this.lessMoney = lessMoney;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public Integer getMyOrderBy() {
		return myOrderBy;
	}
	public void setMyOrderBy(Integer myOrderBy) {
		this.myOrderBy = myOrderBy;
	}
	
	
}
